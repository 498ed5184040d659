package com.aldatia.authclient_three;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.aldatia.auth.util.NPGameLog;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The player's data kept on the device. Each getter answers "" when nothing is kept; with
 * printLog the value is also written to the debug log.
 */
public class LocalData {

    private static final String TAG = "LocalData";
    private static final String PREFS = "LocalData";

    private static final String NPUID = "NPUid";
    private static final String ACCOUNT = "Account";
    private static final String PASSWORD = "Password";
    private static final String OPENID = "OpenID";
    private static final String FBOPENID = "FBOpenID";
    private static final String TRANSFER_OPENID = "TransferOpenID";
    private static final String NPGAMEUID = "NPGameUid";
    private static final String TOOLLIST_LOGDATE = "ToollistLogdate";
    private static final String GROUP_LOGDATE = "9SGroupLogdate";

    /**
     * All keys share one private preferences file named "LocalData".
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key, boolean printLog) {
        // A key never saved, or removed, answers "", so callers test length() and never get null.
        String value = prefs(context).getString(key, "");
        if (printLog) {
            NPGameLog.d(TAG, key + " = " + value);
        }
        return value;
    }

    private static void save(Context context, String key, String value) {
        // apply() writes to disk later, but a get right after already sees the new value in this
        // process.
        prefs(context).edit().putString(key, value).apply();
    }

    private static void clear(Context context, String key) {
        // After removal the getter answers "", the same as after saving "".
        prefs(context).edit().remove(key).apply();
    }

    public static String getNPUid(Context context, boolean printLog) {
        return get(context, NPUID, printLog);
    }

    public static String getAccount(Context context, boolean printLog) {
        return get(context, ACCOUNT, printLog);
    }

    public static String getPassword(Context context, boolean printLog) {
        return get(context, PASSWORD, printLog);
    }

    public static String getOpenID(Context context, boolean printLog) {
        return get(context, OPENID, printLog);
    }

    public static String getFBOpenID(Context context, boolean printLog) {
        return get(context, FBOPENID, printLog);
    }

    public static String getNPGameUid(Context context, boolean printLog) {
        return get(context, NPGAMEUID, printLog);
    }

    public static String getTransferOpenID(Context context, boolean printLog) {
        return get(context, TRANSFER_OPENID, printLog);
    }

    /** The guest account this device signs in with when no other is kept. */
    public static void saveGuest(Context context, String account, String password) {
        save(context, ACCOUNT, account);
        save(context, PASSWORD, password);
    }

    /** The member and game uid of the account signed in last. */
    public static void saveLogin(Context context, String npUid, String npGameUid) {
        save(context, NPUID, npUid);
        save(context, NPGAMEUID, npGameUid);
    }

    /** The Google account id bound to the player's account; "" forgets it. */
    public static void saveOpenID(Context context, String openID) {
        save(context, OPENID, openID);
    }

    /** The id that signs in the account transferred to this device; "" forgets it. */
    public static void saveTransferOpenID(Context context, String openID) {
        save(context, TRANSFER_OPENID, openID);
    }

    public static String getToollistLogdate(Context context, boolean printLog) {
        return get(context, TOOLLIST_LOGDATE, printLog);
    }

    public static void saveToollistLogdate(Context context, String logdate) {
        save(context, TOOLLIST_LOGDATE, logdate);
    }

    public static void clearToollistLogdate(Context context) {
        clear(context, TOOLLIST_LOGDATE);
    }

    public static String get9SGroupLogdate(Context context, boolean printLog) {
        return get(context, GROUP_LOGDATE, printLog);
    }

    public static void save9SGroupLogdate(Context context, String logdate) {
        save(context, GROUP_LOGDATE, logdate);
    }

    public static void clear9SGroupLogdate(Context context) {
        clear(context, GROUP_LOGDATE);
    }

    /**
     * AES (ECB, PKCS5 padding) of data under key, the key's UTF-8 bytes cut or padded with zeros
     * to 16 bytes; answers Base64 without line breaks.
     */
    public static String encryptTest(String data, String key) throws Exception {
        // Worked: key "abc" gives its 3 bytes then 13 zero bytes; a 20-byte key keeps its first
        // 16, which can cut a multi-byte character.
        byte[] keyBytes = Arrays.copyOf(key.getBytes(Charset.forName("UTF-8")), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        // PKCS5 always adds padding: 5 bytes of data give 16 bytes out, 16 give 32.
        byte[] encrypted = cipher.doFinal(data.getBytes(Charset.forName("UTF-8")));
        // NO_WRAP keeps the text on one line: 32 bytes become 44 characters.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
