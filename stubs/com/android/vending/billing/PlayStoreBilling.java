/*
 * Stand-in for the Play Store's in-app billing service (not had here). It knows the products the
 * game sells, answers their details, and signs each purchase with the app's key pair, whose public
 * half is what the Play Console gives the game. A purchase is unpaid (the player cancels) unless a
 * test's own call to setPaid(true) says the player pays; nothing else makes it paid.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStoreBilling {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final PlayStoreBilling instance = new PlayStoreBilling();
    private static boolean paid = false;

    private final KeyPair appKeys;
    private final Map<String, String[]> products = new LinkedHashMap<>();

    private PlayStoreBilling() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            appKeys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static PlayStoreBilling getInstance() {
        return instance;
    }

    /** For tests only: whether the player pays for the purchases that follow. */
    public static void setPaid(boolean playerPays) {
        paid = playerPays;
    }

    /** The app's licence key as the Play Console shows it (base64 X.509). */
    public String getPublicKeyBase64() {
        return Base64.encodeToString(appKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** The game sells productId at price under title. */
    public void addProduct(String productId, String title, String price) {
        products.put(productId, new String[] {title, price});
    }

    /** The details of the known products among productIds, one JSON text each. */
    public Bundle getSkuDetails(String packageName, String[] productIds) throws Exception {
        ArrayList<String> details = new ArrayList<>();
        for (String id : productIds) {
            String[] product = products.get(id);
            if (product != null) {
                details.add(new JSONObject().put("productId", id).put("type", "inapp").put("title", product[0])
                        .put("price", product[1]).toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    /** Buys productId: when paid, the signed purchase; otherwise the player's cancel. */
    public Bundle buy(String packageName, String productId, String developerPayload) throws Exception {
        Bundle answer = new Bundle();
        if (!products.containsKey(productId)) {
            answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        } else if (!paid) {
            answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        } else {
            String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", packageName)
                    .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString()).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(appKeys.getPrivate());
            signer.update(data.getBytes("UTF-8"));
            answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            answer.putString(INAPP_PURCHASE_DATA, data);
            answer.putString(INAPP_DATA_SIGNATURE, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        }
        return answer;
    }
}
