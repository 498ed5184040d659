/*
 * Asks for the announcement list on each refresh and builds a clickable title for each entry
 * between the message line and the page. Clicking asks for that entry's page, whose answer goes
 * through showPage as the other tabs' answers do.
 */
package com.aldatia.toollist_three.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldatia.toollist_three.tool.ToolListCommandType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The 9sGroup tab: the announcement titles; choosing one shows its page.
 */
public class NPBoardFragment extends NPPageFragment {

	private LinearLayout titles;

	@Override
	protected String bookmarkType() {
		return "9sGroup";
	}

	@Override
	public void refreshPage() {
		// Set on each refresh so this tab's answers reach onAnswer.
		client.setBoardHttpListener(this::onAnswer);
		client.toolListHttpConnection(getActivity(), ToolListCommandType.GetAnnouncementListMainPage, -1, "");
	}

	@Override
	protected void onAnswer(int code, String message, String data, int type) {
		// Errors and second-page answers fall through to showPage, which loads the page's Url.
		if (code != 1 || type != ToolListCommandType.GetAnnouncementListMainPage.getIntValue()) {
			showPage(code, message, data);
			return;
		}
		try {
			// A refresh drops the old titles so they are not listed twice.
			if (titles != null) {
				layout.removeView(titles);
			}
			titles = new LinearLayout(getActivity());
			titles.setOrientation(LinearLayout.VERTICAL);
			// Index 2 sits after the title and message line and before the WebView.
			layout.addView(titles, 2);
			JSONArray list = new JSONObject(data).getJSONArray("List");
			for (int i = 0; i < list.length(); i++) {
				// Each entry's Index, not its position in the list, names the page asked for on
				// click.
				final int index = list.getJSONObject(i).getInt("Index");
				TextView title = new TextView(getActivity());
				title.setText(list.getJSONObject(i).getString("Title"));
				title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						client.toolListHttpConnection(getActivity(), ToolListCommandType.GetAnnouncementListSecondPage, index, "");
					}
				});
				titles.addView(title);
			}
		} catch (Exception e) {
			// A list that does not parse is shown as error -1002 with the exception text.
			showPage(-1002, e.toString(), data);
		}
	}
}
