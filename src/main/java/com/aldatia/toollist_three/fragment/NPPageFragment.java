package com.aldatia.toollist_three.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldatia.toollist_three.tool.ToolListHttpClient;

import org.json.JSONObject;

/**
 * A tab of the tool list: its title and a message line above the page that the tool-list server
 * names. Each tab asks ToolListHttpClient for its content in refreshPage, when its view is first
 * made; a re-tapped tab keeps its view and NPToolListActivity calls refreshPage again.
 */
public abstract class NPPageFragment extends Fragment {

	protected LinearLayout layout;
	protected TextView messageView;
	protected WebView webView;
	protected ToolListHttpClient client;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A tab shown again returns its kept view without sending another request.
		if (layout != null) {
			return layout;
		}
		layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		// the tool list hands each tab the bookmark titles under their types; opened alone it has none
		TextView title = new TextView(getActivity());
		// The title is the argument stored under this tab's bookmarkType.
		title.setText(getArguments() == null ? "" : getArguments().getString(bookmarkType(), ""));
		layout.addView(title);
		messageView = new TextView(getActivity());
		layout.addView(messageView);
		webView = new WebView(getActivity());
		layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// Each tab has its own client, so listeners set on it affect only this tab.
		client = new ToolListHttpClient(getActivity());
		// the Banner tab's answers; each other tab sets its own listener as well
		client.setBannerHttpListener(this::onAnswer);
		// refreshPage runs only after all the views and the client exist, because subclasses use
		// messageView, webView and client in it.
		refreshPage();
		return layout;
	}

	public abstract void refreshPage();

	/** The bookmark type of this tab ("Banner", "9sGroup", "Account", "9sCs" or "VIP"). */
	protected abstract String bookmarkType();

	/** An answer of ToolListHttpClient: code 1 with the answer's JSON, or an error code and its text. */
	protected void onAnswer(int code, String message, String data, int type) {
		showPage(code, message, data);
	}

	/** Loads the answer's page ("Url"), or shows the error. */
	protected void showPage(int code, String message, String data) {
		try {
			if (code == 1) {
				messageView.setText("");
				// A code of 1 with no Url falls through and shows the exception text.
				webView.loadUrl(new JSONObject(data).getString("Url"));
				return;
			}
		} catch (Exception e) {
			// The code is kept, so a parse error shows, for example, "(1)" followed by the
			// exception text.
			message = e.toString();
		}
		messageView.setText("(" + code + ") " + message);
	}
}
