package com.aldatia.toollist_three.fragment;

import com.aldatia.toollist_three.tool.ToolListCommandType;

/**
 * The Banner tab: the tool list's news page.
 */
public class NPBannerFragment extends NPPageFragment {

	@Override
	public void refreshPage() {
		client.toolListHttpConnection(getActivity(), ToolListCommandType.GetToollistBanner, -1, "");
	}
}
