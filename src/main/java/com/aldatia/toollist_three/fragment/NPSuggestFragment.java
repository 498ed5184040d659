package com.aldatia.toollist_three.fragment;

import com.aldatia.toollist_three.tool.ToolListCommandType;

/**
 * The 9sCs tab: the customer-service page of the player's server and role.
 */
public class NPSuggestFragment extends NPPageFragment {

	@Override
	protected String bookmarkType() {
		return "9sCs";
	}

	@Override
	public void refreshPage() {
		// Without this listener the answer would go only to the banner listener set in the base
		// class.
		client.setSuggestHttpListener(this::onAnswer);
		client.toolListHttpConnection(getActivity(), ToolListCommandType.GetCustomerServicePage, -1, "");
	}
}
