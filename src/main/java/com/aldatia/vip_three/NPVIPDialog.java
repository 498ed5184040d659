/*
 * Shows an alert dialog and, once it is on screen, sends one QueryVIP request carrying the stored
 * platform uid and game uid. The answer's Message replaces the dialog text and goes to the
 * listener with code 1 or -1. The same callback is set as both the auth listener and the VIP
 * listener, so the answer reaches it through whichever of the two the client calls.
 */
package com.aldatia.vip_three;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.aldatia.authclient_three.AuthCommandType;
import com.aldatia.authclient_three.AuthHttpClient;
import com.aldatia.authclient_three.LocalData;

import org.json.JSONObject;

/**
 * The VIP dialog: asks the platform whether the signed-in player is a VIP member (QueryVIP),
 * shows its answer and reports 1 (a member) or -1 with the platform's message.
 */
public class NPVIPDialog extends AlertDialog {

	public interface OnVIPBindingListener {
		void onEvent(int code, String message);
	}

	private final Activity act;
	private final OnVIPBindingListener listener;

	public NPVIPDialog(Activity act, int orientation, OnVIPBindingListener listener) {
		super(act);
		this.act = act;
		this.listener = listener;
		setTitle("VIP");
		setMessage("…");
		setButton(BUTTON_NEGATIVE, "Close", (DialogInterface.OnClickListener) null);
	}

	@Override
	public void show() {
		super.show();
		AuthHttpClient client = new AuthHttpClient(act);
		AuthHttpClient.OnAuthHttpListener answer = new AuthHttpClient.OnAuthHttpListener() {
			@Override
			public void onEvent(int code, String message, String data, int type) {
				try {
					// When data isn't JSON or has no Message, the code becomes -1 and the message
					// the client passed in is shown as it came.
					message = new JSONObject(data).getString("Message");
				} catch (Exception e) {
					code = -1;
				}
				setMessage(message);
				// Any code other than 1, error codes included, is reported as -1.
				listener.onEvent(code == 1 ? 1 : -1, message);
			}
		};
		client.setAuthHttpListener(answer);
		client.setVIPHttpListener(answer::onEvent);
		client.authHttpConnection(act, AuthCommandType.QueryVIP, "", "", "", "", LocalData.getNPUid(act, false),
				LocalData.getNPGameUid(act, false), "", "", "", "");
	}
}
