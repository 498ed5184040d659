/*
 * Runs the purchase in onCreate: it stops early when no open id is stored, asks PlayStoreBilling
 * to buy the item, checks the returned data's signature, then posts it to the platform on a worker
 * thread. Each path ends in finishWith, which always sets RESULT_OK and puts the outcome in the
 * code extra, so the caller reads code rather than the result code. The extra-name constants serve
 * both as the keys the caller fills in and as the keys it reads back.
 */
package com.aldatia.niceplaygb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.aldatia.authclient_three.AuthHttpClient;
import com.aldatia.authclient_three.LocalData;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.android.vending.billing.PlayStoreBilling;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Buys one item through the Play Store for the game, started for result with the extras below. A
 * paid purchase is checked against the app's licence key and reported to the platform, which
 * answers its trade id. The result Intent carries code (1 paid and reported; 0 not paid; -1
 * refused; -11 no Google account bound), message, Tradeid and Order.
 */
public class AldaTiaGBillingV3 extends Activity {

	public static final int GBilling_REQUEST = 10001;

	public static final String code = "code";
	public static final String message = "message";
	public static final String Tradeid = "Tradeid";
	public static final String Order = "Order";
	public static final String base64EncodedPublicKey = "base64EncodedPublicKey";
	public static final String ItemID = "ItemID";
	public static final String User_ID_9s = "User_ID_9s";
	public static final String DebugMode = "DebugMode";
	public static final String APPID = "APPID";
	public static final String Server = "Server";
	public static final String Role = "Role";

	private static final String TAG = "AldaTiaGBillingV3";
	private static final String PaymentUrl = "https://api.gameplatform.example/api/Payment/GooglePlayV3";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		// An empty open id means no Google account is bound, so nothing is bought.
		if (LocalData.getOpenID(this, false).length() == 0) {
			finishWith(-11, "Google account not bound", "", "");
			return;
		}
		try {
			Bundle purchase = PlayStoreBilling.getInstance().buy(getPackageName(), extras.getString(ItemID),
					extras.getString(User_ID_9s));
			int response = purchase.getInt(PlayStoreBilling.RESPONSE_CODE);
			// Debug mode only adds a log line with the store's answer.
			if (extras.getBoolean(DebugMode)) {
				Log.d(TAG, "purchase of " + extras.getString(ItemID) + " answered " + response);
			}
			if (response != PlayStoreBilling.BILLING_RESPONSE_RESULT_OK) {
				finishWith(0, "Purchase not paid (" + response + ")", "", "");
				return;
			}
			final String data = purchase.getString(PlayStoreBilling.INAPP_PURCHASE_DATA);
			final String signature = purchase.getString(PlayStoreBilling.INAPP_DATA_SIGNATURE);
			// A signature that fails, or a key or signature that cannot be decoded, ends with -1
			// before the platform is told.
			if (!verify(extras.getString(base64EncodedPublicKey), data, signature)) {
				finishWith(-1, "Purchase signature not valid", "", "");
				return;
			}
			final AuthHttpClient http = new AuthHttpClient(this);
			// The HTTP post blocks, so it runs off the main thread; the activity stays open until
			// report calls finishWith.
			new Thread(new Runnable() {
				@Override
				public void run() {
					report(http, extras, data, signature);
				}
			}).start();
		} catch (Exception e) {
			finishWith(-1, e.toString(), "", "");
		}
	}

	/** Whether signature is the app's signature (SHA1withRSA under its licence key) of data. */
	static boolean verify(String publicKey, String data, String signature) {
		// The key is the Base64 of an X.509 public key, and data is checked as its UTF-8 bytes;
		// any exception counts as not valid.
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(data.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.d(TAG, "verify " + e);
			return false;
		}
	}

	/** Reports the purchase to the platform; its trade id comes back in the result. */
	private void report(AuthHttpClient http, Bundle extras, String data, String signature) {
		try {
			// The order id is read from the purchase JSON; it goes both into the sign and back to
			// the caller as Order.
			String orderId = new JSONObject(data).getString("orderId");
			Map<String, String> params = new HashMap<String, String>();
			params.put("AppID", extras.getString(APPID));
			params.put("UID", extras.getString(User_ID_9s));
			params.put("ServerID", extras.getString(Server));
			params.put("RoleID", extras.getString(Role));
			// TradeInfo falls back to "" when the caller gave no Order extra.
			params.put("TradeInfo", extras.getString(Order, ""));
			params.put("PurchaseData", data);
			params.put("Signature", signature);
			// The sign is the MD5 of APPID, UID, order id and the app key joined in that order
			// with no separator, so the server can recompute it from the same fields.
			params.put("sign", AuthHttpClient.MD5(extras.getString(APPID) + extras.getString(User_ID_9s) + orderId + AuthHttpClient.AppKey));
			String[] answer = http.startHttpPost(NPPlayGameSDK.sslStatus ? PaymentUrl : PaymentUrl.replace("https", "http"), params);
			// The reply's JSON is its second element; a Status of 1 returns the platform's
			// TradeID, and any other Status returns its Message with code -1, both with the order
			// id.
			JSONObject json = new JSONObject(answer[1]);
			if (json.getInt("Status") == 1) {
				finishWith(1, "OK", json.getString("TradeID"), orderId);
			} else {
				finishWith(-1, json.getString("Message"), "", orderId);
			}
		} catch (Exception e) {
			// Malformed purchase data or a failed post ends with -1 and empty ids.
			finishWith(-1, e.toString(), "", "");
		}
	}

	private void finishWith(int resultCode, String resultMessage, String tradeId, String orderId) {
		Intent result = new Intent();
		result.putExtra(code, resultCode);
		result.putExtra(message, resultMessage);
		result.putExtra(Tradeid, tradeId);
		result.putExtra(Order, orderId);
		setResult(RESULT_OK, result);
		finish();
	}
}
