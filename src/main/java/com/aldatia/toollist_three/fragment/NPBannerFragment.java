package com.aldatia.toollist_three.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.aldatia.toollist_three.tool.ToolListCommandType;

/**
 * The Banner tab: the tool list's news page.
 */
public class NPBannerFragment extends NPPageFragment {

	/** The news page takes the banner's size that the tool list hands on. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// bannerWidth and bannerHeight are in pixels; if either is missing, getInt returns 0 and
		// the page gets no size.
		webView.setLayoutParams(new LinearLayout.LayoutParams(getArguments().getInt("bannerWidth"),
				getArguments().getInt("bannerHeight")));
		return view;
	}

	@Override
	protected String bookmarkType() {
		return "Banner";
	}

	@Override
	public void refreshPage() {
		// The answer arrives through the base class's banner listener; -1 means no index and ""
		// means no extra.
		client.toolListHttpConnection(getActivity(), ToolListCommandType.GetToollistBanner, -1, "");
	}
}
