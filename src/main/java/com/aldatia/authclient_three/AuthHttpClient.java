/*
 * Sends account requests (sign-in, OpenID binding and switching, account transfer, deactivation,
 * Facebook linking, VIP query) as signed form-encoded POSTs, and maintenance and tool-list queries
 * as GETs, then hands each JSON answer to the listener registered for that group of command types.
 * A POST first fetches the advertising ID on an AsyncTask, returns to getHttpPostHandler, and then
 * authHttpConnectionAfterADID adds it as DeviceID and starts a worker thread that picks the URL
 * and calls httpPOST. Worker threads report back only through Handler messages carrying a
 * NetWorkState code, so listener callbacks run on the thread that built this client. AppID and
 * AppKey, the test URL overrides, isNetWorking and switchTimeOut are static and shared by every
 * instance, and the listener of a group must be set before a request of that group is made. Failed
 * HTTP requests other than debug logs also post a report through sendDebugLog.
 */
package com.aldatia.authclient_three;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.aldatia.auth.util.NPGameLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class AuthHttpClient
{
    /**
     * Result codes that worker threads put under the "Code" key of a Message; httpPostHandler and
     * httpGetHandler turn the int back into a constant with valueOf and switch on it.
     */
    enum NetWorkState{

        PostSuccess(1),
        PostError(2),
        PostException(3),
        GetSuccess(4),
        GetError(5),
        GetException(6);

        private int intValue;

        NetWorkState(int Value){
            intValue = Value;
        }
        public int value(){
            return intValue;
        }

        /**
         * Overloads the String-based Enum.valueOf with an int lookup: 1 through 6 map to the
         * constants in declaration order, and any other number returns null.
         */
        public static NetWorkState valueOf(int Value){
            NetWorkState netWorkState = null;
            switch (Value){
                case 1:
                    netWorkState = NetWorkState.PostSuccess;
                    break;
                case 2:
                    netWorkState = NetWorkState.PostError;
                    break;
                case 3:
                    netWorkState = NetWorkState.PostException;
                    break;
                case 4:
                    netWorkState = NetWorkState.GetSuccess;
                    break;
                case 5:
                    netWorkState = NetWorkState.GetError;
                    break;
                case 6:
                    netWorkState = NetWorkState.GetException;
                    break;
            }

            return netWorkState;
        }
    }

    /**
     * When true, queryMaintainServerState, queryToolListState and sendDebugLog send to the test
     * endpoint with timeout=30 instead of their production URLs; queryToolListBookMark ignores it.
     */
    private boolean TestMode = false;
    final String TAG = "NPhttpLog";

    //Proudction
    private static final String LoginApiUrl = "https://api.gameplatform.example/api/MemberV3/MakeLogin";
    /**
     * Production POST endpoints; authHttpConnectionAfterADID picks one per command type, and
     * several commands share one URL, so the answer is routed by command type, not by URL.
     */
    private static final String OpenIDApiUrl = "https://api.gameplatform.example/api/MemberV3/OpenID";
    private static final String GetAccountMigrateUrl = "https://api.gameplatform.example/api/MemberV3/GetAccountMigrate";
    private static final String QueryAccountMigrateUrl = "https://api.gameplatform.example/api/MemberV3/QueryAccountMigrate";
    private static final String UseAccountMigrateUrl = "https://api.gameplatform.example/api/MemberV3/UseAccountMigrate";
    private static final String DeactiveAccountUrl = "https://api.gameplatform.example/api/MemberV3/Cancel";
    private static final String QueryOpenIDApiUrl = "https://api.gameplatform.example/api/MemberV3/OpenIDQuery";
    /**
     * The GET bases end in "?" so the query builders can append "key=value" pairs straight after
     * them.
     */
    private static final String ServerStateAPI = "https://api-sdk.gameplatform.example/api/Open/GetMaintainStatusV3?";
    private static final String GetToolListStateUrl = "https://api-sdk.gameplatform.example/api/ToolList/GetToolListState?";
    private static final String GetToolListBookmarkUrl = "https://api-sdk.gameplatform.example/api/ToolList/GetToolListBookmark?";
    private static final String FBConnectionUrl = "https://api.gameplatform.example/api/MemberV3/FBConnection";
    private static final String QueryFBConnectionUrl = "https://api.gameplatform.example/api/MemberV3/QueryFBConnection";

    //apk 開發時使用
    public static String TestServerStateAPI = "";
    /**
     * A non-empty TestOpenIDApiUrl replaces OpenIDApiUrl only for OpenIDLogin, and a non-empty
     * TestLoginApiUrl replaces LoginApiUrl only for GuestLogin. A non-empty TestServerStateAPI
     * replaces the maintenance base and must end in "?" or "&", because "appid=" is appended
     * directly after it.
     */
    public static String TestOpenIDApiUrl = "";
    public static String TestLoginApiUrl = "";
    /**
     * Unlike the production constants above, these two are public and not final, so callers can
     * point debug logging and the VIP query elsewhere at run time.
     */
    public static String DebugLogUrl = "https://api-sdk.gameplatform.example/api/Log/SetLog";
    public static String QueryVIPUrl = "https://api.gameplatform.example/API/PhoneMemberBind/VIPMemberQualifications";

    //Page使用，控制網路連線動畫
    public static boolean isNetWorking = false;

    //ToolList參數
    private static final int ToolListVersion = 2;


    /**
     * Both must be non-empty before authHttpConnection sends anything (it answers -501 otherwise);
     * each sign built there includes AppKey and AppID, and AppID is also sent in every GET query
     * and debug log.
     */
    public static String AppID ="";
    public static String AppKey ="";
    /**
     * Sent as OSType in POST forms and as Ostype in tool-list queries, and concatenated into the
     * TransferTokenQuery sign.
     */
    private static final String OSTYPE = "1";
    /**
     * Overwritten in onPostExecute with the ID fetched for the latest POST request, or with a
     * "None_googleclass" or "None_advertising" marker when no ID could be read.
     */
    public static String ADVERT_ID = "";
    public static String TOKEN_ID = "";

    /**
     * Set on each authHttpConnection call; httpPOST uses it to show a Toast on the UI thread when
     * an SSLException hits.
     */
    private Activity mAct;
    /**
     * Remembers the command of the latest authHttpConnection call; the request path itself carries
     * its own command type through the Bundle and thread, so overlapping requests keep their own
     * types.
     */
    private AuthCommandType t;
    private Map<String,String> params = null; // not used: each request hands its own parameters on to its thread
    private Map<String,String> debugParams = null;

    /**
     * Reset to "" on each authHttpConnection call and set to NPUID when one is passed; httpPOST
     * sends it as uid in failure reports, so it holds whatever the most recent call set.
     */
    private String UserID = ""; //全域變數

    /**
     * One listener per answer group; processAuthBackData, processErrorState and the handlers call
     * them without a null check, so the listener for a group must be set before a request of that
     * group returns.
     */
    private OnAuthHttpListener onAuthHttpListener;
    private OnSwitchBindingHttpListener onSwitchBindingHttpListener;
    private OnTransferHttpListener onTransferHttpListener;
    private OnVIPHttpListener onVIPHttpListener;
    private OnMaintainHttpListener onMaintainHttpListener;
    private OnToolListHttpListener onToolListHttpListener;
    private OnFacebookHttpListener onFacebookHttpListener;

    // 連線TimeOut機制
    public static boolean switchTimeOut = true;

    /**
     * Each setter replaces the single listener of its group; a later call discards the earlier
     * listener.
     */
    public void setAuthHttpListener(OnAuthHttpListener onAuthHttpListener){
        this.onAuthHttpListener = onAuthHttpListener;
    }
    public void setSwitchBindingHttpListener(OnSwitchBindingHttpListener onSwitchBindingHttpListener){this.onSwitchBindingHttpListener = onSwitchBindingHttpListener;}
    public void setTransferHttpListener(OnTransferHttpListener onTransferHttpListener){this.onTransferHttpListener = onTransferHttpListener;}
    public void setMaintainHttpListener(OnMaintainHttpListener onMaintainHttpListener){this.onMaintainHttpListener = onMaintainHttpListener;}
    public void setToolListHttpListener(OnToolListHttpListener onToolListHttpListener){this.onToolListHttpListener = onToolListHttpListener;}
    public void setFackbookHttpListener(OnFacebookHttpListener onFacebookHttpListener){this.onFacebookHttpListener = onFacebookHttpListener;}
    public void setVIPHttpListener(OnVIPHttpListener onVIPHttpListener){this.onVIPHttpListener = onVIPHttpListener;}


    /**
     * Fixed at construction and used for system services, package name, locale and app version,
     * while mAct changes per request.
     */
    private Activity act = null;
    /**
     * Construct on a thread with a Looper, normally the main thread: the three Handler fields are
     * created with that thread's Looper before this body runs, and every listener callback is
     * delivered there.
     */
    public AuthHttpClient(Activity act) {
        this.act = act;
        Log.i("NPhttpLog", "deviceIdTask.execute()");
    }


    /**
     * Receives answers for OpenIDLogin, GuestLogin and QALogin, the -501 and -500 pre-check
     * failures of any command, errors of command types outside every other group, and -100099 with
     * command -1 for an unknown state; AuthCommandType is the int value of the command.
     */
    public interface OnAuthHttpListener{
        public void onEvent(int AuthCode,String AuthMessage,String AuthData,int AuthCommandType);
    }

    /**
     * Receives answers for QueryOpenID, QuerySwitchOpenID, BindingOpenID and SwitchOpenID: the
     * server's Status on success, or -1000, -1001 or -1002 on failure.
     */
    public interface OnSwitchBindingHttpListener{
        public void onEvent(int AuthCode,String AuthMessage,String AuthData,int AuthCommandType);
    }

    /**
     * Receives answers for GetAccTransferToken, UseAccountMigrate, TransferTokenQuery and
     * AccountMigrateLogin, with the same code rules as the switch and binding group.
     */
    public interface OnTransferHttpListener{
        public void onEvent(int AuthCode,String AuthMessage,String AuthData,int AuthCommandType);
    }

    /**
     * Receives GetHelmetInfo answers: the JSON "code" on success, 2000 with the error text as data
     * when the GET fails, or -1002 when the body cannot be parsed.
     */
    public interface OnMaintainHttpListener{
        public void onEvent(int MaintainCode,String MaintainMessage,String MaintainData,int MaintainCommandType);
    }

    /**
     * Receives GetToolListState and GetToolListBookmark answers: the JSON "Status" on success,
     * 2000 when the GET fails, -1002 on a parse failure.
     */
    public interface OnToolListHttpListener{
        public void onEvent(int ToolListCode,String ToolListMessage,String ToolListData,int ToolListCommandType);
    }

    /**
     * Receives answers for FBBinding, QueryFBConnection, FBSwitch and FBLogin, with the code
     * parsed from the JSON "Status".
     */
    public interface OnFacebookHttpListener{
        public void onEvent(int FacebookCode,String FacebookMessage,String FacebookData,int FacebookCommandType);
    }

    /**
     * Despite its parameter names, it receives QueryVIP answers, with the code parsed from the
     * JSON "code" field.
     */
    public interface OnVIPHttpListener{
        public void onEvent(int FacebookCode,String FacebookMessage,String FacebookData,int FacebookCommandType);
    }



    //檢查網路是否暢通
    public boolean isInternetAvailable() {
        // Looks at mobile data only when Wi-Fi is absent or not connecting; a network that is
        // still connecting counts as available, so true does not promise the request will get
        // through.
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(netInfo != null) {
                haveConnectedMobile = netInfo.isConnectedOrConnecting();
            }
        }
        else{
            haveConnectedWifi = true;
        }

        return (haveConnectedWifi || haveConnectedMobile);
    }

    /**
     * False when either AppID or AppKey is null or empty, which makes authHttpConnection answer
     * -501 without sending.
     */
    private boolean isApiInfoExists() {
        if(AppID==null || AppKey==null || AppID.length()==0 || AppKey.length()==0)
            return false;
        else
            return true;
    }

    /**
     * Probes for the advertising ID class by name, so the direct AdvertisingIdClient call in
     * doInBackground is reached only when the class can be loaded; otherwise the device ID becomes
     * "None_googleclass".
     */
    private boolean CheckAdvertisingClassExist(){
        try{
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        }catch(ClassNotFoundException e){
            Log.i("NPhttpLog","Advertising class not exist!");
            return false;
        }
        Log.i("NPhttpLog","Advertising class exist!");
        return true;
    }

    /**
     * From API 24 on it reads the first entry of the configuration's locale list; older versions
     * use the single locale field. Its toString, for example "en_US", is sent as Languages or,
     * encoded, as Language.
     */
    public Locale getCurrentLocale(Context context) {
        Locale locale = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Log.d("NPhttpLog", "getCurrentLocale = " + context.getResources().getConfiguration().getLocales().get(0));
            locale = context.getResources().getConfiguration().getLocales().get(0); 
        }else{
            locale = context.getResources().getConfiguration().locale; 
        }
        return locale;
    }

    private String getPackgetName(Context context){
        return context.getApplicationContext().getPackageName();
    }

    private int getOSVersion(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * Entry point for every POST command. It records mAct and t, resets UserID, and reports a
     * pre-check failure synchronously to onAuthHttpListener whatever the command, so a transfer
     * request with no network answers there, not on the transfer listener. Otherwise it builds a
     * fresh form map, signs it, and starts the advertising ID lookup; the actual send happens
     * later on a worker thread. Each string argument must be non-null; pass "" to leave a field
     * out.
     */
    public void authHttpConnection(final Activity mAct,AuthCommandType t,String OpenID,String OpenIDChannel,String Account,String Password,String NPUID,String GameUID,String Token,String GameRoleInfo,String FBAppID,String FBUserID){
        Log.d(TAG, "start authHttpConnection");
        this.mAct = mAct;
        this.t = t;
        UserID = ""; //將UserID值歸零
        if(isApiInfoExists()==false){
            onAuthHttpListener.onEvent(-501,"Appid or Appkey error","",t.getIntValue());
        }else if(isInternetAvailable() == false){
            // -500 is reported without contacting the server; the message is a fixed text for a
            // failed network connection.
            onAuthHttpListener.onEvent(-500,"網路連線失敗","",t.getIntValue());
        }else{
            // A new map per call, so overlapping requests do not share parameters; the AsyncTask
            // captures it and the Bundle carries it to the handler.
            final HashMap<String,String> params = new HashMap<>(); //將param所有值歸零

            // Empty arguments are left out of the form; a null argument throws
            // NullPointerException here, before any network work starts.
            if(OpenID.compareTo("")!=0)
                params.put("OpenID",OpenID); //Google OpenID 帶入參數
            if(OpenIDChannel.compareTo("")!=0)
                params.put("OpenIDChannel",OpenIDChannel); //Google Channel 帶入參數
            if(Account.compareTo("")!=0)
                params.put("Account",Account); //遊客登入 帶入參數
            if(Password.compareTo("")!=0)
                params.put("Password",Password); //遊客登入 帶入參數
            // NPUID is the only argument that also feeds UserID, so failure reports of this
            // request carry it as uid.
            if(NPUID.compareTo("")!=0){
                UserID = NPUID;
                params.put("NPUID",NPUID);
            }
            if(GameUID.compareTo("")!=0)
                params.put("GameUID",GameUID);
            if(Token.compareTo("")!=0)
                params.put("AccountTransferToken",Token);
            if(GameRoleInfo.compareTo("")!=0)
                params.put("GameRoleInfo",GameRoleInfo);
            if(FBAppID.compareTo("")!=0)
                params.put("FBAppID",FBAppID);
            if(FBUserID.compareTo("")!=0)
                params.put("FBUserID",FBUserID);

            // These five fields are sent with every POST built here, whatever the command.
            params.put("AppID",AppID);
            params.put("OSType",OSTYPE);
            params.put("OSVersion","Android API level " + getOSVersion());
            params.put("PackageName",getPackgetName(act));
            // For example a device set to Traditional Chinese in Taiwan sends "zh_TW".
            params.put("Languages",getCurrentLocale(act).toString());
            // Each sign is the lowercase hex MD5 of a command-specific concatenation. For example
            // OpenIDLogin with AppKey "k", OpenIDChannel "c", OpenID "o" and AppID "a" hashes
            // "kcoak". Facebook commands store it under "Sign" and the rest under "sign"; QueryVIP
            // matches no case and is sent unsigned.
            switch (t){
                case OpenIDLogin://一般帳號登入
                    Log.i(TAG, "OpenIDLogin");
                    String OpenIDSign =  AppKey + OpenIDChannel + OpenID + AppID + AppKey;
                    params.put("sign",MD5(OpenIDSign));
                    break;
                case GuestLogin: //遊客登入
                    Log.i(TAG, "GuestLogin");
                    String GuestSign = AppKey + getPackgetName(act) + Account + AppID + Password;
                    params.put("sign",MD5(GuestSign));
                    break;
                case QALogin:
                    Log.i(TAG, "QALogin");
                    String QASign = AppKey + getPackgetName(act) + Account + AppID + Password;
                    params.put("sign",MD5(QASign));
                    break;
                case QueryOpenID:
                    Log.i(TAG, "QueryOpenID");
                    String QuerySign =  AppKey + OpenIDChannel + OpenID + AppID + AppKey;
                    params.put("sign",MD5(QuerySign));
                    break;
                case BindingOpenID:
                    Log.i(TAG, "BindingOpenID");
                    String BindingSign = AppKey + OpenIDChannel + OpenID + AppID + AppKey;
                    params.put("sign",MD5(BindingSign));
                    break;
                case SwitchOpenID:
                    Log.i(TAG, "SwitchOpenID");
                    String SwitchSign = AppKey + OpenIDChannel + OpenID + AppID + AppKey;
                    params.put("sign",MD5(SwitchSign));
                    break;
                case GetAccTransferToken:
                    Log.i(TAG, "GetAccTransferToken");
                    // This sign starts with NPUID, so an empty NPUID still hashes, just without
                    // that part.
                    String GetAccTransferTokenSign = NPUID + AppKey + getPackgetName(act) + AppID + AppKey;
                    params.put("sign",MD5(GetAccTransferTokenSign));
                    break;
                case TransferTokenQuery:
                    Log.i(TAG, "TransferTokenQuery");
                    // The concatenation begins with OpenIDChannel followed by OSTYPE; for channel
                    // "c", AppID "a", token "t" and key "k" it hashes "c1atk".
                    String TransferTokenQuerySign = OpenIDChannel+OSTYPE + AppID + Token + AppKey;
                    params.put("sign",MD5(TransferTokenQuerySign));
                    break;
                case UseAccountMigrate:
                    Log.i(TAG, "UseAccountMigrate");
                    String UseAccountMigrateSign = AppKey +GameUID+ AppID + Token + AppKey;
                    params.put("sign",MD5(UseAccountMigrateSign));
                    break;
                // HashMap.put replaces the Languages value set above with "KR", adds an empty
                // CancelDelete, and signs with GameUID and Token the same way as
                // UseAccountMigrate.
                case DeactiveAccount:
                    Log.i(TAG, "DeleteAccount");
                    params.put("CancelDelete","");
                    params.put("Languages","KR");
                    String DeactiveAccountSign = AppKey +GameUID+ AppID + Token + AppKey;
                    params.put("sign",MD5(DeactiveAccountSign));
                    break;
                case AccountMigrateLogin:
                    Log.i(TAG, "AccountMigrateLogin");
                    String OpenIDSign2 =  AppKey + OpenIDChannel + OpenID + AppID + AppKey;
                    params.put("sign",MD5(OpenIDSign2));
                    break;
                case QueryFBConnection:
                    Log.i(TAG, "QueryFBConnection");
                    // The literal "1" sits between FBAppID and FBUserID, so AppID "a", FBAppID
                    // "f", FBUserID "u" and AppKey "k" hash "af1uk".
                    String QueryFBConnectionSign = AppID + FBAppID + "1" + FBUserID + AppKey;
                    params.put("Sign",MD5(QueryFBConnectionSign));
                    break;
                case FBBinding:
                    Log.i(TAG, "FBBinding");
                    String FBBindingSign = AppID + FBAppID + "1" + FBUserID + AppKey;
                    params.put("Sign",MD5(FBBindingSign));
                case FBSwitch:
                    Log.i(TAG, "FBSwitch");
                    String FBSwitchSign = AppID + FBAppID + "1" + FBUserID + AppKey;
                    params.put("Sign",MD5(FBSwitchSign));
                    break;
                case FBLogin:
                    Log.i(TAG, "FBLogin");
                    String FBLoginSign = AppID + FBAppID + "1" + FBUserID + AppKey;
                    params.put("Sign",MD5(FBLoginSign));
                    break;
                case QuerySwitchOpenID:
                    Log.i(TAG, "QuerySwitchOpenID");
                    String QuerySwitchOpenIDSign =  AppKey + OpenIDChannel + OpenID + AppID + AppKey;
                    params.put("sign",MD5(QuerySwitchOpenIDSign));
                    break;
            }

            // The password is masked in this log; OpenID, channel and account are written in
            // clear.
            NPGameLog.i(TAG,"openID = " + OpenID + "　, openIDChannel = " + OpenIDChannel + " , account = " + Account + " , password = " + "***");

            // getAdvertisingIdInfo throws IllegalStateException on the main thread, so the lookup
            // runs in doInBackground, and onPostExecute brings the result back to the main thread.
            new AsyncTask< Void, Void, String >() {
                @Override
                protected String doInBackground(Void... params) {
                    String advertisingId = null;

                    // Whichever way the lookup fails, the request still proceeds with a marker
                    // string as its device ID, so the lookup never stops a request.
                    if(CheckAdvertisingClassExist()==false){
                        advertisingId = "None_googleclass";
                    }else{
                        try
                        {
                            Log.i(TAG, "getAdvertisingIdInfo");
                            // mAct here is the final method parameter, not the field, so a later
                            // call that changes the field does not affect this lookup.
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAct);
                            // A null Info gets the same "None_advertising" marker as the failure
                            // cases below.
                            if(adInfo==null){
                                advertisingId = "None_advertising";
                                Log.i(TAG,"advertisingId = None_advertising");
                            }else{
                                advertisingId = adInfo.getId();
                            }

                        }
                        catch(IOException e)
                        {
                            Log.i(TAG, e.toString());
                            Log.i(TAG, "signaling connection to Google Play Services failed.");
                            advertisingId = "None_advertising";
                        }
                        catch(GooglePlayServicesNotAvailableException e)
                        {
                            Log.i(TAG, e.toString());
                            Log.i(TAG, "indicating that Google Play is not installed on this device.");
                            advertisingId = "None_advertising";
                        }
                        catch(GooglePlayServicesRepairableException e)
                        {
                            Log.i(TAG, e.toString());
                            Log.i(TAG, "\tindicating that there was a recoverable error connecting to Google Play Services.");
                            advertisingId = "None_advertising";
                        }
                        catch(IllegalStateException e)
                        {
                            Log.i(TAG, e.toString());
                            Log.i(TAG, "indicating this method was called on the main thread.");
                            advertisingId = "None_advertising";
                        }
                        catch(Exception e)
                        {
                            Log.i(TAG, e.toString());
                            advertisingId = "None_advertising";
                        }
                    }

                    return advertisingId;
                }

                // Runs on the main thread; it publishes the ID in ADVERT_ID and packs the ID, the
                // param map and the command type into a Bundle, with the map and the enum as
                // Serializable values, for getHttpPostHandler.
                protected void onPostExecute(String advertisingId) {
                    ADVERT_ID = advertisingId;
                    Log.i(TAG, "AuthHttpClient.deviceID = advertId"); 
                    Message msg = new Message(); 
                    Bundle data = new Bundle();
                    data.putString("advertId", advertisingId); 
                    data.putSerializable("AuthParams", params);
                    data.putSerializable("AuthType", t);
                    msg.setData(data); 
                    getHttpPostHandler.sendMessage(msg);
                }

            }.execute();
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it uses the constructing thread's
     * Looper; it unpacks the three values that onPostExecute stored and continues the request.
     */
    private Handler getHttpPostHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String advertId = msg.getData().getString("advertId");
            authHttpConnectionAfterADID(advertId, (Map<String,String>) msg.getData().getSerializable("AuthParams"),
                    (AuthCommandType) msg.getData().getSerializable("AuthType"));
        }

    };

    /**
     * Adds DeviceID after the sign was computed, so the ID never enters the sign; then it logs the
     * form and starts one new thread per request that maps the command to its URL and calls
     * httpPOST. A command with no case below starts a thread that sets isNetWorking and sends
     * nothing, and no listener is called.
     */
    private void authHttpConnectionAfterADID(String advertid, final Map<String,String> params, final AuthCommandType t){
        params.put("DeviceID",advertid);

        Iterator it = params.keySet().iterator();
        while(it.hasNext()){
            String KEY = (String) it.next();
            // Only the "Password" value is masked; every other key, including sign and
            // AccountTransferToken, is logged as is.
            String Value = "Password".equals(KEY) ? "***" : params.get(KEY);
            NPGameLog.i(TAG," 參數: KEY = " + KEY +" , Value = " + Value );
        }

        //connection an new thread
        Thread httpLogin = new Thread(new Runnable() {
            @Override
            public void run() {
                // A single static flag shared by all requests; httpPOST clears it in its finally
                // block, so with overlapping requests it reflects whichever request last set or
                // cleared it.
                isNetWorking = true;
             
                switch (t){
                    case OpenIDLogin:
                        Log.i(TAG, "UrlType = OpenIDLogin");
                        // Only OpenIDLogin and GuestLogin honor the test URL overrides; every
                        // other command always uses its production URL.
                        if(TestOpenIDApiUrl.compareTo("")!=0)
                            httpPOST(t,TestOpenIDApiUrl,params);
                        else
                            httpPOST(t,OpenIDApiUrl,params);
                        break;

                    case GuestLogin:
                        Log.i(TAG, "UrlType = GuestLogin");
                        if(TestLoginApiUrl.compareTo("")!=0)
                            httpPOST(t,TestLoginApiUrl,params);
                        else
                            httpPOST(t,LoginApiUrl,params);
                        break;
                    // QALogin posts to the production login URL even when TestLoginApiUrl is set,
                    // and logs itself as GuestLogin.
                    case QALogin:
                        Log.i(TAG, "UrlType = GuestLogin");
                        httpPOST(t,LoginApiUrl,params);
                        break;
                    case QueryOpenID:
                        Log.i(TAG, "UrlType = QueryOpenID");
                        httpPOST(t,QueryOpenIDApiUrl,params);
                        break;
                    // BindingOpenID, SwitchOpenID and AccountMigrateLogin post to the same URL as
                    // OpenIDLogin with the same kind of sign; only the routing of their answers
                    // differs, with AccountMigrateLogin going to the transfer listener.
                    case BindingOpenID:
                        Log.i(TAG, "UrlType = OpenIDLogin");
                        httpPOST(t,OpenIDApiUrl,params);
                        break;
                    case SwitchOpenID:
                        Log.i(TAG, "UrlType = OpenIDLogin");
                        httpPOST(t,OpenIDApiUrl,params);
                        break;
                    case GetAccTransferToken:
                        Log.i(TAG, "UrlType = GetAccTransferToken");
                        httpPOST(t,GetAccountMigrateUrl,params);
                        break;
                    case TransferTokenQuery:
                        Log.i(TAG, "UrlType = TransferTokenQuery");
                        httpPOST(t,QueryAccountMigrateUrl,params);
                        break;
                    case UseAccountMigrate:
                        Log.i(TAG, "UrlType = UseAccountMigrate");
                        httpPOST(t,UseAccountMigrateUrl,params);
                        break;
                    case DeactiveAccount:
                        Log.i(TAG, "UrlType = DeactiveAccount");
                        httpPOST(t,DeactiveAccountUrl,params);
                        break;
                    case AccountMigrateLogin:
                        Log.i(TAG, "UrlType = OpenIDLogin");
                        httpPOST(t,OpenIDApiUrl,params);
                        break;
                    case QueryFBConnection:
                        Log.i(TAG, "UrlType = QueryFBConnection");
                        httpPOST(t,QueryFBConnectionUrl,params);
                        break;
                    case FBBinding:
                        Log.i(TAG, "UrlType = FBConnection");
                        httpPOST(t,FBConnectionUrl,params);
                        break;
                    case FBSwitch:
                        Log.i(TAG, "UrlType = FBConnection");
                        httpPOST(t,FBConnectionUrl,params);
                        break;
                    case FBLogin:
                        Log.i(TAG, "UrlType = FBConnection");
                        httpPOST(t,FBConnectionUrl,params);
                        break;
                    case QuerySwitchOpenID:
                        Log.i(TAG, "UrlType = QueryOpenID");
                        httpPOST(t,QueryOpenIDApiUrl,params);
                        break;
                    // QueryVIP posts to the public QueryVIPUrl without any sign, because the sign
                    // switch in authHttpConnection has no case for it.
                    case QueryVIP:
                        Log.i(TAG, "UrlType = QueryVIP");
                        httpPOST(t,QueryVIPUrl,params);
                        break;

                }
            }
        });
        httpLogin.start();
    }

    /**
     * Runs on the handler thread and picks the listener by command type; the code comes from
     * "code" for GetHelmetInfo and QueryVIP and from "Status" for the rest. getInt accepts a
     * number or numeric string, and getString plus parseInt accepts both forms too. For a
     * GuestLogin body {"Status":"1"} the auth listener gets 1 with the whole body as data. Types
     * in no group, such as DeactiveAccount, get no call on success.
     */
    private void processAuthBackData(int authCommandType,String Data) {
        try {
            Log.i("NPNetWork", "qa");
            if (authCommandType == AuthCommandType.GetHelmetInfo.getIntValue()) {
                JSONObject jsonData = new JSONObject(Data);
                int code = jsonData.getInt("code");
                Log.d(TAG, "code = " + code);
                onMaintainHttpListener.onEvent(code, "連線回傳", Data, authCommandType);
            }

            if (authCommandType == AuthCommandType.GetToolListState.getIntValue()
                    || authCommandType == AuthCommandType.GetToolListBookmark.getIntValue()) {
                JSONObject jsonData = new JSONObject(Data);
                int code = jsonData.getInt("Status");
                Log.d(TAG, "code = " + code);
                onToolListHttpListener.onEvent(code, "連線回傳", Data, authCommandType);
            }

            if (authCommandType == AuthCommandType.FBBinding.getIntValue()
                    || authCommandType == AuthCommandType.QueryFBConnection.getIntValue()
                    || authCommandType == AuthCommandType.FBSwitch.getIntValue()
                    || authCommandType == AuthCommandType.FBLogin.getIntValue()) {
                JSONObject jsonData = new JSONObject(Data);
                int code = Integer.parseInt(jsonData.getString("Status"));
                Log.d(TAG, "code : " + code);
                onFacebookHttpListener.onEvent(code, "連線回傳", Data, authCommandType);
            }

            if (authCommandType == AuthCommandType.QuerySwitchOpenID.getIntValue()
                    || authCommandType == AuthCommandType.QueryOpenID.getIntValue()
                    || authCommandType == AuthCommandType.BindingOpenID.getIntValue()
                    || authCommandType == AuthCommandType.SwitchOpenID.getIntValue()) {
                JSONObject jsonData = new JSONObject(Data);
                int code = Integer.parseInt(jsonData.getString("Status"));
                Log.d(TAG, "code : " + code);
                onSwitchBindingHttpListener.onEvent(code, "連線回傳", Data, authCommandType);
            }

            if (authCommandType == AuthCommandType.GetAccTransferToken.getIntValue()
                    || authCommandType == AuthCommandType.UseAccountMigrate.getIntValue()
                    || authCommandType == AuthCommandType.TransferTokenQuery.getIntValue()
                    || authCommandType == AuthCommandType.AccountMigrateLogin.getIntValue()) {
                JSONObject jsonData = new JSONObject(Data);
                int code = Integer.parseInt(jsonData.getString("Status"));
                Log.d(TAG, "code : " + code);
                onTransferHttpListener.onEvent(code, "連線回傳", Data, authCommandType);
            }

            if (authCommandType == AuthCommandType.OpenIDLogin.getIntValue()
                    || authCommandType == AuthCommandType.GuestLogin.getIntValue()
                    || authCommandType == AuthCommandType.QALogin.getIntValue()) {
                JSONObject jsonData = new JSONObject(Data);
                int code = Integer.parseInt(jsonData.getString("Status"));
                Log.d(TAG, "code : " + code);
                onAuthHttpListener.onEvent(code, "連線回傳", Data, authCommandType);
            }

            if (authCommandType == AuthCommandType.QueryVIP.getIntValue()) {
                JSONObject jsonData = new JSONObject(Data);
                int code = Integer.parseInt(jsonData.getString("code"));
                Log.d(TAG, "code : " + code);
                onVIPHttpListener.onEvent(code, "連線回傳", Data, authCommandType);
            }

        } catch (Exception e) {
            Log.i(TAG, "Exception(-1002) : " + e);
            processErrorState(-1002, "DataParseError", authCommandType);
        }
    }



    /** An error answer, to the listener of the feature that asked, as processAuthBackData answers it. */
    private void processErrorState(int code, String message, int authCommandType) {
        // The groups match processAuthBackData's, but any other type, for example DeactiveAccount,
        // lands on onAuthHttpListener; the data argument is always empty.
        if (authCommandType == AuthCommandType.GetHelmetInfo.getIntValue()) {
            onMaintainHttpListener.onEvent(code, message, "", authCommandType);
        } else if (authCommandType == AuthCommandType.GetToolListState.getIntValue()
                || authCommandType == AuthCommandType.GetToolListBookmark.getIntValue()) {
            onToolListHttpListener.onEvent(code, message, "", authCommandType);
        } else if (authCommandType == AuthCommandType.FBBinding.getIntValue()
                || authCommandType == AuthCommandType.QueryFBConnection.getIntValue()
                || authCommandType == AuthCommandType.FBSwitch.getIntValue()
                || authCommandType == AuthCommandType.FBLogin.getIntValue()) {
            onFacebookHttpListener.onEvent(code, message, "", authCommandType);
        } else if (authCommandType == AuthCommandType.QuerySwitchOpenID.getIntValue()
                || authCommandType == AuthCommandType.QueryOpenID.getIntValue()
                || authCommandType == AuthCommandType.BindingOpenID.getIntValue()
                || authCommandType == AuthCommandType.SwitchOpenID.getIntValue()) {
            onSwitchBindingHttpListener.onEvent(code, message, "", authCommandType);
        } else if (authCommandType == AuthCommandType.GetAccTransferToken.getIntValue()
                || authCommandType == AuthCommandType.UseAccountMigrate.getIntValue()
                || authCommandType == AuthCommandType.TransferTokenQuery.getIntValue()
                || authCommandType == AuthCommandType.AccountMigrateLogin.getIntValue()) {
            onTransferHttpListener.onEvent(code, message, "", authCommandType);
        } else if (authCommandType == AuthCommandType.QueryVIP.getIntValue()) {
            onVIPHttpListener.onEvent(code, message, "", authCommandType);
        } else {
            onAuthHttpListener.onEvent(code, message, "", authCommandType);
        }
    }

    /**
     * Each char is cast to a byte, keeping only its low 8 bits, so characters above U+00FF do not
     * hash as their UTF-8 bytes: '中' (U+4E2D) hashes like '-'. The 16 digest bytes become 32
     * lowercase hex digits, with a leading zero for values below 16, so byte 0x0A gives "0a". A
     * null input throws inside the try and returns "".
     */
    public static String MD5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            char[] charArray = md5.toCharArray();
            byte[] byteArray = new byte[charArray.length];           
            for (int i = 0; i < charArray.length; i++)   
            {                
                byteArray[i] = (byte) charArray[i];           
            }           
            byte[] md5Bytes = md.digest(byteArray);          
            StringBuffer hexValue = new StringBuffer();         
            for (int i = 0; i < md5Bytes.length; i++)   
            {
                int val = ((int) md5Bytes[i]) & 0xff;             
                if (val < 16)                 
                    hexValue.append("0");            
                hexValue.append(Integer.toHexString(val));         
            }         
            return hexValue.toString();      
        } catch (Exception e) {           
            e.printStackTrace();        
        }       
        return "";    
    }

    /**
     * Copies the stream in 8 KB chunks into a byte array; on an IOException it returns null, and
     * both streams are closed in any case.
     */
    private byte[] getBytesByInputStream(final InputStream inputStream) {
        byte[] bytes = null;
        final BufferedInputStream bis = new BufferedInputStream(inputStream);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final BufferedOutputStream bos = new BufferedOutputStream(baos);
        final byte[] buffer = new byte[1024 * 8];
        int length = 0;
        try {
            while ((length = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            bos.flush();
            bytes = baos.toByteArray();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            try {
                bis.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * Runs on a worker thread and ends by posting one Message to httpPostHandler, unless the
     * command is SendDebugLog. When NPPlayGameSDK.sslStatus is false the "https" in the URL is
     * replaced by "http" before sending.
     */
    private void httpPOST(final AuthCommandType t,String url,Map<String,String> params){
        Log.i(TAG, t + " httpPost start");

        try{
            String targeturl = url;
            if (NPPlayGameSDK.sslStatus == false && targeturl.contains("https")) {
                targeturl = targeturl.replace("https", "http");
            }

            // startHttpPost returns {"200", body} for a non-empty body and {"-100000", ""} for an
            // empty one; an HTTP error status throws from getInputStream instead, so it arrives in
            // the catch below as PostException.
            String[] resultary = startHttpPost(targeturl, params);
            Log.i(TAG, "httpResponse after ");
            Log.i(TAG, "status code= " + resultary[0]);

            // Debug-log results are dropped here and only logged in the catch, so a failed report
            // never triggers another report.
            if(t==AuthCommandType.SendDebugLog){return;}
            
            if(resultary[0].compareTo("200")==0){   //Http Status=200

                //取得Json結果
                String strResult = resultary[1];

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("Code", NetWorkState.PostSuccess.value());
                data.putString("AuthValue", strResult);
                data.putInt("AuthType", t.getIntValue());
                msg.setData(data);
                httpPostHandler.sendMessage(msg);
            }
            else{
                Log.i(TAG,t+" status NO OK");

                // The uid is the shared UserID as it stands when the failure happens, not
                // necessarily the one set by this request's call.
                sendDebugLog("ASAldaTiaAuthClient_Three"
                            ,t.toString()
                            ,"httpPOST"
                            ,UserID
                            ,""
                            ,"Log"
                            ,"PostError : " + resultary[0]);

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("Code", NetWorkState.PostError.value());
                data.putInt("AuthType", t.getIntValue());//AuthCommandType
                data.putString("AuthStatusCode","ServerHttpStatusError : " + resultary[0]);
                msg.setData(data);
                httpPostHandler.sendMessage(msg);
            }

        }catch (final Exception e){

            if(t==AuthCommandType.SendDebugLog){
                Log.i(TAG,t+" Exception = " + e.toString());
                return;
            }

            sendDebugLog("ASAldaTiaAuthClient_Three"
                    ,t.toString()
                    ,"httpPOST"
                    ,UserID
                    ,""
                    ,"Exception"
                    ,e.toString());

            // An SSLException on an https URL is also shown to the user as a long Toast, posted to
            // mAct's UI thread because this runs on a worker thread.
            if (e instanceof SSLException && url.contains("https")) {
                mAct.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mAct, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });

                Log.i("AldaTiaSSLexception", "" + e.toString());
            }

            // A timeout turns the static switchTimeOut off for the whole process, so later POSTs
            // skip the 10-second timeouts and use the platform defaults; httpGET keeps its fixed 5
            // seconds.
            if (e instanceof TimeoutException || e instanceof SocketTimeoutException) {
                switchTimeOut = false;
            }

            Log.i(TAG,"Exception = " + e.toString());
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("Code", NetWorkState.PostException.value());
            data.putInt("AuthType", t.getIntValue()); //AuthCommandType
            data.putString("AuthException",e.toString());
            msg.setData(data);
            httpPostHandler.sendMessage(msg);
            return;
        }finally{
            // Runs after every return above, so the flag drops even when only a debug log was
            // sent.
            isNetWorking = false;
            Log.i(TAG,t+" httpPost end");
        }
        
        
          

    }

    /**
     * On the constructing thread's Looper: PostSuccess parses the body, PostError becomes -1001
     * and PostException -1000, each routed by processErrorState. An empty body, for example, ends
     * as -1001 with the message "ServerHttpStatusError : -100000".
     */
    Handler httpPostHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            int Code = msg.getData().getInt("Code");
            switch (NetWorkState.valueOf(Code)){
                case PostSuccess:
                    int AuthCommandType = msg.getData().getInt("AuthType");//AuthCommandType
                    String cmdstr = msg.getData().getString("AuthValue");
                    NPGameLog.i(TAG, "cmdstr = " + cmdstr);
                    try {
                        processAuthBackData(AuthCommandType,cmdstr);
                    }catch (Exception e){
                        Log.d(TAG,e.toString());
                    }
                    break;
                case PostError:    
                    processErrorState(-1001,msg.getData().getString("AuthStatusCode"),msg.getData().getInt("AuthType"));
                    break;
                case PostException:  
                    processErrorState(-1000,msg.getData().getString("AuthException"),msg.getData().getInt("AuthType"));
                    break;

                // Only POST codes are posted here, so this branch is reached only if a Get code
                // arrives; it answers the auth listener with -100099 and command type -1.
                default:
                    onAuthHttpListener.onEvent(-100099,"error","",-1);
                    break;
            }
        }
    };


    /**
     * Sends params as an application/x-www-form-urlencoded body and returns the status marker and
     * body. Values are URL-encoded in UTF-8 but keys are not, and pairs follow HashMap order:
     * {AppID:"a", Account:"x y"} may give "Account=x+y&AppID=a". Every failure is thrown to the
     * caller, which httpPOST reports as PostException.
     */
    public String[] startHttpPost(String targeturl, Map<String, String> params) throws  Exception{
        Log.i(TAG,"targeturl = "+targeturl);
        String[] result;
        String inputLine = "";
        String resultData = "";

        // The timeouts below are applied only while switchTimeOut is still true.
        URL url = new URL(targeturl);
        HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();

        // 連線TimeOut機制
        // 如果超時，將會取消連線
        // 將使用預設機制
        if (switchTimeOut) {
            // 設定delay timeout為10秒
            urlConn.setReadTimeout(10 * 1000);
            // 設定download delay timeout為10秒
            urlConn.setConnectTimeout(10 * 1000);
        }

        // setDoOutput(true) is what lets a body be written after connect.
        urlConn.setDoOutput(true);//允許輸出
        urlConn.setDoInput(true);   // 設置允許輸入
        urlConn.setRequestMethod("POST");

        urlConn.setUseCaches(false);
        urlConn.setInstanceFollowRedirects(true);
        urlConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");  //送json格式的話，此行要修改
        urlConn.setRequestProperty("charset", "utf-8");//送json格式的話，此行要修改
        // Each pair is appended with a trailing "&", which deleteLastChar removes after the loop;
        // an empty map gives an empty body.
        String urlParameters = "";
        for(String key : params.keySet()){
            String value = params.get(key);
            String paramsstring = "";
            paramsstring += (key +"=" + URLEncoder.encode(value, "UTF-8") + "&");
            urlParameters += paramsstring;
        }
        if(!urlParameters.isEmpty()) {urlParameters = deleteLastChar(urlParameters);}

        // Content-Length counts the UTF-8 bytes, not the chars, so non-ASCII values still get the
        // right length.
        byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));  //送json格式的話，此行要修改
        urlConn.setRequestProperty("Content-Length",Integer.toString(postData.length));  //送json格式的話，此行要修改
        urlConn.connect();

        DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
        out.write(postData);
        out.flush();
        out.close();

        // getInputStream throws an IOException for statuses of 400 and up, so only successful
        // responses are read here; the reader uses the platform default charset, which is UTF-8 on
        // Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

        // Each line is stored with "\n", so the body ends with a newline; JSONObject ignores the
        // trailing whitespace.
        while ((inputLine = reader.readLine()) != null)
        {
            resultData += inputLine + "\n";
        }

        reader.close();
        urlConn.disconnect();

        // A non-empty body is reported as "200" whatever the real status was; an empty one becomes
        // "-100000", which httpPOST treats as an HTTP error.
        if(!resultData.equals("")){
            String[] resultary ={"200",resultData};
            result = resultary;
        }
        else{
            String[] resulterrorary ={"-100000",""};
            result = resulterrorary;
        }

        reader.close();
        urlConn.disconnect();
        return result;

    }

    /**
     * Always uses 5-second timeouts, reads the body only on status 200, joining lines without
     * separators, and posts GetSuccess, GetError with "Get Error : <status>", or GetException to
     * httpGetHandler. Failures also send a debug log, with an empty uid.
     */
    private void httpGET(AuthCommandType t,String strUrl) {
        Log.i(TAG,t+" httpGET start");
        HttpURLConnection connection = null;
        try {

            String targeturl = strUrl;
            if (!NPPlayGameSDK.sslStatus && targeturl.contains("https")) {
                targeturl = targeturl.replace("https", "http");
            }

            URL url = new URL(targeturl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(5000);    
            connection.setConnectTimeout(5000); 
   
            // getResponseCode sends the request; a status other than 200 reads no body and goes to
            // the else branch.
            if (connection.getResponseCode() == 200) {

                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer stringBuffer = new StringBuffer();
                String tempStr = null;
                while ((tempStr = bufferedReader.readLine()) != null) {
                    stringBuffer.append(tempStr);
                }

                bufferedReader.close();
                inputStream.close();
                isNetWorking = false;

                String responseString = stringBuffer.toString();

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("Code", NetWorkState.GetSuccess.value());
                data.putString("AuthValue", responseString);
                data.putInt("AuthType", t.getIntValue()); //AuthCommandType
                msg.setData(data);
                httpGetHandler.sendMessage(msg);
            }else
            {
                sendDebugLog("ASAldaTiaAuthClient_Three"
                        ,t.toString()
                        ,"httpGet"
                        ,""
                        ,""
                        ,"Log"
                        ,"GetError : " + connection.getResponseCode());

                Log.i(TAG, "getResponseCode != HttpsURLConnection.HTTP_OK ");
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("Code", NetWorkState.GetError.value());
                data.putString("AuthValue", "Get Error : " + connection.getResponseCode());
                data.putInt("AuthType", t.getIntValue());//AuthCommandType
                msg.setData(data);
                httpGetHandler.sendMessage(msg);
                return;
            }

        } catch (Exception e) {
            sendDebugLog("ASAldaTiaAuthClient_Three"
                    ,t.toString()
                    ,"httpGet"
                    ,""
                    ,""
                    ,"Exception"
                    ,e.toString());

            e.printStackTrace();
            Log.i(TAG,"Exception : "+e.toString());
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("Code", NetWorkState.GetException.value());
            data.putString("AuthValue", "Get Exception : " + e.toString());
            data.putInt("AuthType", t.getIntValue());//AuthCommandType
            msg.setData(data);
            httpGetHandler.sendMessage(msg);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            isNetWorking = false;
            Log.i(TAG,t+" httpGET end");
        }
    }

    /**
     * GetSuccess runs processAuthBackData, which handles GetHelmetInfo and the two tool-list
     * types. On GetError or GetException the maintenance or tool-list listener gets code 2000 with
     * the error text as data, not the -1000 and -1001 codes that POST failures use; any other type
     * gets no call.
     */
    Handler httpGetHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            int Code = msg.getData().getInt("Code");
            int helmetType = msg.getData().getInt("AuthType");//AuthCommandType

            switch (NetWorkState.valueOf(Code)){
                case GetSuccess:
                    String helmetCmdstr = msg.getData().getString("AuthValue");
                    NPGameLog.i(TAG, "helmetCmdstr = " + helmetCmdstr);
                    try {
                        processAuthBackData(helmetType,helmetCmdstr);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case GetError:
                    // For example a 503 from the maintenance URL gives
                    // onMaintainHttpListener.onEvent(2000, "連線回傳", "Get Error : 503", type).
                    if(helmetType == AuthCommandType.GetHelmetInfo.getIntValue()) //連線回傳
                        onMaintainHttpListener.onEvent(2000,"連線回傳",msg.getData().getString("AuthValue"),helmetType);
                    if(helmetType == AuthCommandType.GetToolListState.getIntValue() || helmetType == AuthCommandType.GetToolListBookmark.getIntValue()) //連線回傳
                        onToolListHttpListener.onEvent(2000,"連線回傳",msg.getData().getString("AuthValue"),helmetType);
                    break;
                case GetException:        
                    if(helmetType == AuthCommandType.GetHelmetInfo.getIntValue()) //連線回傳
                        onMaintainHttpListener.onEvent(2000,"連線回傳",msg.getData().getString("AuthValue"),helmetType);
                    if(helmetType == AuthCommandType.GetToolListState.getIntValue() || helmetType == AuthCommandType.GetToolListBookmark.getIntValue()) //連線回傳
                        onToolListHttpListener.onEvent(2000,"連線回傳",msg.getData().getString("AuthValue"),helmetType);
                    break;

                default:
                    break;

            }
        }
    };

    /**
     * The base is TestServerStateAPI when non-empty, else the test endpoint with "?timeout=30&"
     * when TestMode is on, else ServerStateAPI. With AppID "123" and gameLang "en" the query is
     * "appid=123&maintaintype=3&slang=en&OSType=1"; gameLang is appended without encoding. The
     * answer reaches onMaintainHttpListener.
     */
    public void queryMaintainServerState(String gameLang){
        final StringBuilder api = new StringBuilder();
        if(TestServerStateAPI.compareTo(("")) != 0){
            api.append(TestServerStateAPI);
        }else if(TestMode){
            api.append("http://api-sdktest.gameplatform.example/api/open/test");
            api.append("?timeout=30&");
        }else {
            api.append(ServerStateAPI);
        }
        api.append("appid=");
        api.append(AppID);
        api.append("&maintaintype=3");
        api.append("&slang=");
        api.append(gameLang);
        api.append("&OSType=1");
        NPGameLog.d(TAG,"get url = "+api.toString());
        // Each call starts its own thread; the flag is raised before httpGET, whose finally block
        // lowers it.
        new Thread(new Runnable() {
            public void run() {
                isNetWorking = true;
                httpGET(AuthCommandType.GetHelmetInfo,api.toString());
            }
        }).start();

    }

    /**
     * 刪除字串中的最後一個特定字元
     * 若無該字元，返回原字串
     * */
    private static String deleteLastChar(String str) {
        // Only a trailing '&' is removed, and only one: "a=1&b=2&" becomes "a=1&b=2". Null and
        // empty strings come back unchanged.
        if(str != null && str.length() > 0 && str.charAt(str.length() -1)=='&') {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * Builds the query from AppID, OSTYPE, package name, ToolListVersion and the app's version
     * code, then fetches it on a new thread; the answer reaches onToolListHttpListener under
     * GetToolListState.
     */
    public void queryToolListState(){
        StringBuilder api = new StringBuilder();
        if(TestMode){
            api.append("http://api-sdktest.gameplatform.example/api/open/test");
            api.append("?timeout=30&");
        }else {
            api.append(GetToolListStateUrl);
        }
        api.append("AppID=");
        api.append(AppID);
        api.append("&Ostype=");
        api.append(OSTYPE);
        api.append("&PackageName=");
        api.append(getPackgetName(act));
        api.append("&ToolListVersion=");
        api.append(ToolListVersion);
        api.append("&APPVersion=");
        // getAppVersion returns the version code, so an app at code 57 sends APPVersion=57, or an
        // empty value when the lookup fails.
        api.append(getAppVersion(act));
        NPGameLog.d(TAG,"get url = "+api.toString());
        final StringBuilder finalApi = api;
        new Thread(new Runnable() {
            public void run() {
                isNetWorking = true;
                httpGET(AuthCommandType.GetToolListState, finalApi.toString());
            }
        }).start();
    }

    /**
     * Same query as queryToolListState plus Language, but always on the production URL, ignoring
     * TestMode; the answer comes back under GetToolListBookmark.
     */
    public void queryToolListBookMark(){ 
        StringBuilder api = new StringBuilder();
        api.append(GetToolListBookmarkUrl);
        api.append("AppID=");
        api.append(AppID);
        api.append("&Ostype=");
        api.append(OSTYPE);
        api.append("&PackageName=");
        api.append(getPackgetName(act));
        api.append("&ToolListVersion=");
        api.append(ToolListVersion);
        api.append("&APPVersion=");
        api.append(getAppVersion(act));
        api.append("&Language=");
        // Uri.encode leaves letters and "_" as they are, so "zh_TW" is sent unchanged while other
        // characters are percent-encoded.
        api.append(Uri.encode(getCurrentLocale(act).toString()));
        NPGameLog.d(TAG,"get url = "+api.toString());
        final StringBuilder finalApi = api;
        new Thread(new Runnable() {
            public void run() {
                isNetWorking = true;
                httpGET(AuthCommandType.GetToolListBookmark, finalApi.toString());
            }
        }).start();
    }
    
    /**
     * Returns versionCode as a string, for example "57", despite the variable's name; any failure
     * is logged and yields "".
     */
    private String getAppVersion(Context context){
        String versionName = "";
        try { 
            PackageInfo pInfo;
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName =  String.valueOf(pInfo.versionCode);
        } catch (Exception e) {
        	Log.i(TAG, e.toString());
        }
        return versionName;
    }
    
    /**
     * Builds an unsigned form and posts it on its own thread as SendDebugLog, so httpPOST drops
     * its result and never reports its own failure. uid and key1 are left out when empty; a null
     * uid or key1 throws inside the try and is only logged.
     */
    public void sendDebugLog(final String projectname,final String features,final String functionname,final String uid,final String key1,final String status,final String message){
        try{
            Log.d(TAG, "sendDebugLog");
            // This local map, not the debugParams field, is what the thread sends, so concurrent
            // reports do not share parameters.
            final Map<String,String> debugParams = new HashMap<>();
            debugParams.put("appid",AppID);
            debugParams.put("projectname",projectname);
            debugParams.put("features",features);
            debugParams.put("functionname",functionname);
            if(uid.length()!=0){debugParams.put("uid",uid);}
            if(key1.length()!=0){debugParams.put("key1",key1);}
            debugParams.put("status",status);
            debugParams.put("message",message);

            Thread sendDebugLog = new Thread(new Runnable() {
                @Override
                public void run() {
                    // In test mode the report goes to the test endpoint with an extra timeout=30
                    // field; otherwise it goes to DebugLogUrl.
                    if(TestMode){
                        debugParams.put("timeout","30");
                        httpPOST(AuthCommandType.SendDebugLog,"http://api-sdktest.gameplatform.example/api/open/test",debugParams);
                    }else {
                        httpPOST(AuthCommandType.SendDebugLog,DebugLogUrl,debugParams);
                    }
                }
            });
            sendDebugLog.start();
        }catch (Exception e) {
            Log.d(TAG,e.toString());
        }
    }
}
