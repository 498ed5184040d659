package com.aldatia.toollist_three.fragment;

import org.json.JSONObject;

/**
 * The VIP tab: the VIP title, the player's qualification, the new discounts and the gift list,
 * one line each.
 */
public class NPVIPFragment extends NPPageFragment {

	@Override
	protected String bookmarkType() {
		return "VIP";
	}

	@Override
	public void refreshPage() {
		// The line is cleared because each of the four answers below appends one line, in the
		// order they arrive.
		messageView.setText("");
		client.setToolVIPHttpListener(this::onAnswer);
		client.getGameToolsVVIPMainTitle();
		client.getVIPMemberQualifications();
		client.getGameToolsVVIPNewDiscountInfo();
		client.getVIPGiftListInfo();
	}

	@Override
	protected void onAnswer(int code, String message, String data, int type) {
		String line;
		try {
			// Non-empty data must hold a Message; empty data shows the code and message instead.
			line = data.length() > 0 ? new JSONObject(data).getString("Message") : "(" + code + ") " + message;
		} catch (Exception e) {
			line = e.toString();
		}
		messageView.append(line + "\n");
	}
}
