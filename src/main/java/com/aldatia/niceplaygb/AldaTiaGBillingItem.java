package com.aldatia.niceplaygb;

import android.app.Activity;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreBilling;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the Play Store for the details of the game's products.
 */
public class AldaTiaGBillingItem {

	public interface OnGBillingItemListener {
		/** resultCode 1 with the products' details as a JSON array, or minus the store's response code */
		void onQueryFinished(int resultCode, String result, String extra_info);
	}

	/**
	 * The listener is called on the caller's thread, with the result or the error.
	 */
	public void getGBillingData(Activity act, String[] productIDList, String base64EncodedPublicKey,
			OnGBillingItemListener listener) {
		try {
			Bundle answer = PlayStoreBilling.getInstance().getSkuDetails(act.getPackageName(), productIDList);
			int response = answer.getInt(PlayStoreBilling.RESPONSE_CODE);
			if (response != PlayStoreBilling.BILLING_RESPONSE_RESULT_OK) {
				// The store's code is negated so it stays apart from success: a store code of 7
				// reports -7.
				listener.onQueryFinished(-response, "", "");
				return;
			}
			JSONArray details = new JSONArray();
			// Each entry is a JSON string; one that does not parse turns the whole query into -1
			// with the exception text.
			for (String detail : answer.getStringArrayList(PlayStoreBilling.DETAILS_LIST)) {
				details.put(new JSONObject(detail));
			}
			listener.onQueryFinished(1, details.toString(), "");
		} catch (Exception e) {
			// -1 stands both for a thrown error and for a negated store code of 1.
			listener.onQueryFinished(-1, e.toString(), "");
		}
	}
}
