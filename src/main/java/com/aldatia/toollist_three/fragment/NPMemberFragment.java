package com.aldatia.toollist_three.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.aldatia.auth.util.NPQRCodeResult;
import com.aldatia.authclient_three.LocalData;
import com.aldatia.toollist_three.main.NPToolListActivity;
import com.aldatia.toollist_three.tool.ToolListCommandType;

import org.json.JSONObject;

/**
 * The Account tab: the player's account under the titles the tool-list server gives, and a QR
 * scan that logs the player in on the web (QRCodeLogin).
 */
public class NPMemberFragment extends NPPageFragment {

	/** the scanner app's action; its result comes back to NPToolListActivity */
	public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";

	@Override
	protected String bookmarkType() {
		return "Account";
	}

	@Override
	public void refreshPage() {
		// Member answers and QR login answers both come to onAnswer, and type tells them apart.
		client.setMemberHttpListener(this::onAnswer);
		client.setQRCodeLoginHttpListener(this::onAnswer);
		client.toolListHttpConnection(getActivity(), ToolListCommandType.GetMemberListItemTitle, -1, "");
	}

	@Override
	protected void onAnswer(int code, String message, String data, int type) {
		try {
			if (code == 1 && type == ToolListCommandType.GetMemberListItemTitle.getIntValue()) {
				JSONObject titles = new JSONObject(data);
				messageView.setText(titles.getString("AccountTitle") + " : " + LocalData.getAccount(getActivity(), false)
						+ "\n" + titles.getString("UIDTitle") + " : " + LocalData.getNPGameUid(getActivity(), false));
				Button scan = new Button(getActivity());
				scan.setText(titles.getString("QRCodeTitle"));
				scan.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Started from the activity, so the result goes to NPToolListActivity
						// under TOOLLIST_QRCODE. Without a scanner app installed, this throws
						// ActivityNotFoundException.
						getActivity().startActivityForResult(new Intent(SCAN_ACTION), NPToolListActivity.TOOLLIST_QRCODE);
					}
				});
				// Index 2 places the button after the title and message line, above the page.
				layout.addView(scan, 2);
			} else if (code == 1) {
				messageView.setText(new JSONObject(data).getString("Message"));
			} else {
				showPage(code, message, data);
			}
		} catch (Exception e) {
			showPage(-1002, e.toString(), data);
		}
	}

	/** A scanned code logs the player in on the web; a cancelled scan does nothing. */
	public void prcessScanningResult(NPQRCodeResult result) {
		// A cancelled scan returns null or has no contents, and no request is sent.
		if (result != null && result.getContents() != null) {
			client.toolListHttpConnection(getActivity(), ToolListCommandType.QRCodeLogin, -1, result.getContents());
		}
	}
}
