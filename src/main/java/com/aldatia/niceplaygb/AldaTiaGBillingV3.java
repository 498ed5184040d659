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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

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
		if (LocalData.getOpenID(this, false).length() == 0) {
			finishWith(-11, "Google account not bound", "", "");
			return;
		}
		try {
			Bundle purchase = PlayStoreBilling.getInstance().buy(getPackageName(), extras.getString(ItemID),
					extras.getString(User_ID_9s));
			int response = purchase.getInt(PlayStoreBilling.RESPONSE_CODE);
			if (extras.getBoolean(DebugMode)) {
				Log.d(TAG, "purchase of " + extras.getString(ItemID) + " answered " + response);
			}
			if (response != PlayStoreBilling.BILLING_RESPONSE_RESULT_OK) {
				finishWith(0, "Purchase not paid (" + response + ")", "", "");
				return;
			}
			final String data = purchase.getString(PlayStoreBilling.INAPP_PURCHASE_DATA);
			final String signature = purchase.getString(PlayStoreBilling.INAPP_DATA_SIGNATURE);
			if (!verify(extras.getString(base64EncodedPublicKey), data, signature)) {
				finishWith(-1, "Purchase signature not valid", "", "");
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					report(extras, data, signature);
				}
			}).start();
		} catch (Exception e) {
			finishWith(-1, e.toString(), "", "");
		}
	}

	/** Whether signature is the app's signature (SHA1withRSA under its licence key) of data. */
	static boolean verify(String publicKey, String data, String signature) {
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
	private void report(Bundle extras, String data, String signature) {
		HttpURLConnection conn = null;
		try {
			String orderId = new JSONObject(data).getString("orderId");
			String body = "AppID=" + URLEncoder.encode(extras.getString(APPID), "UTF-8")
					+ "&UID=" + URLEncoder.encode(extras.getString(User_ID_9s), "UTF-8")
					+ "&ServerID=" + URLEncoder.encode(extras.getString(Server), "UTF-8")
					+ "&RoleID=" + URLEncoder.encode(extras.getString(Role), "UTF-8")
					+ "&TradeInfo=" + URLEncoder.encode(extras.getString(Order, ""), "UTF-8")
					+ "&PurchaseData=" + URLEncoder.encode(data, "UTF-8")
					+ "&Signature=" + URLEncoder.encode(signature, "UTF-8")
					+ "&sign=" + AuthHttpClient.MD5(extras.getString(APPID) + extras.getString(User_ID_9s) + orderId + AuthHttpClient.AppKey);
			String url = NPPlayGameSDK.sslStatus ? PaymentUrl : PaymentUrl.replace("https", "http");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			JSONObject answer = new JSONObject(reader.readLine());
			reader.close();
			if (answer.getInt("Status") == 1) {
				finishWith(1, "OK", answer.getString("TradeID"), orderId);
			} else {
				finishWith(-1, answer.getString("Message"), "", orderId);
			}
		} catch (Exception e) {
			finishWith(-1, e.toString(), "", "");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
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
