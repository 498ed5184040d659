/*
 * Sends tool-list, announcement, customer-service, member, QR-code login and VIP requests to fixed
 * HTTP endpoints and hands each result to a listener the caller registered. toolListHttpConnection
 * checks credentials and connectivity, builds a form map and POSTs it on a new thread, while the
 * get... methods build a query string and GET it on a new thread. Worker threads never call
 * listeners themselves: httpPOST and httpGET post a Bundle whose "Code" is 1 for a body, 2 for a
 * failed status and 3 for an exception to a Handler, which parses the body in processToolBackData
 * or reports through processErrorState. Both Handlers are created with the instance, so it must be
 * built on a thread that has a Looper, and the matching listener must be set before each request
 * because none is null-checked.
 */
package com.aldatia.toollist_three.tool;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.aldatia.auth.util.NPGameLog;
import com.aldatia.authclient_three.AuthHttpClient;
import com.aldatia.authclient_three.LocalData;
import com.aldatia.authclient_three.NPPlayGameSDK;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class ToolListHttpClient {

    /**
     * POST endpoints chosen by command type in the worker thread of toolListHttpConnection; each
     * receives the form map built there.
     */
    private static final String GetToollistBannerUrl = "https://api-SDK.toolhost.example/api/ToolList/Banner";
    private static final String GetAnnouncementListMainPageUrl = "https://api-SDK.toolhost.example/api/ToolList/AnnouncementListMainPage";
    private static final String GetAnnouncementListSecondPageUrl = "https://api-SDK.toolhost.example/api/ToolList/AnnouncementListSecondPage";
    private static final String GetCustomerServicePageUrl = "https://api-SDK.toolhost.example/api/ToolList/CustomerServicePage";
    private static final String GetToolListAccountUrl = "https://api-SDK.toolhost.example/api/ToolList/GetToolListAccount";

    /**
     * GET endpoints ending in "?", so the get... methods append "AppID=..." directly without
     * adding a separator.
     */
    private static final String GetVIPMemberQualificationsUrl = "http://api-sdk.toolhost.example/api/VIPMember/GetVIPMemberQualifications?";
    private static final String GameToolsVVIPMainTitleUrl = "http://api-sdk.toolhost.example/api/ToolList/GameToolsVVIPMainTitle?";
    private static final String GameToolsVVIPNewDiscountInfoUrl = "http://api-sdk.toolhost.example/api/ToolList/GameToolsVVIPNewDiscountInfo?";


    /**
     * Receives a single form field, "Data", holding the encrypted parameter string instead of the
     * individual fields.
     */
    private static final String QRCodeLoginUrl = "https://api.memberhost.example/api/MemberV3/QRCodeLogin";

    /**
     * Shared by the POST path for GetVIPGiftListInfo and by getVIPGiftListInfo, which appends its
     * own "?" because this URL has none.
     */
    private static final String GiftListInfoUrl = "https://api.memberhost.example/api/MemberV3/GetList";

    /**
     * Sent as the OSType form field with every toolListHttpConnection request.
     */
    private static final String OSTYPE = "1";
    /**
     * mAct is replaced on each toolListHttpConnection call and is the activity used for the
     * SSL-error toast and several LocalData reads; act comes from the constructor and serves
     * system services, locale and package name.
     */
    private Activity mAct;
    private Activity act;
    private Map<String, String> params = null;
    private Map<String, String> qrcodeParams = null;

    private OnBannerHttpListener onBannerHttpListener;
    private OnBoardHttpListener onBoardHttpListener;
    private OnSuggestHttpListener onSuggestHttpListener;
    private OnMemberHttpListener onMemberHttpListener;
    private OnQRCodeLoginListener onQRCodeLoginListener;

    private ToolListCommandType t;
    private static final String AES_KEY = "YOUR_AES_KEY";

    /**
     * Static, so it is shared by every instance: the POST worker sets it true before sending and
     * httpPOST clears it once a result message is queued. The GET path toggles
     * AuthHttpClient.isNetWorking instead and leaves this flag untouched.
     */
    public static boolean isNetWorking = false;
    private OnToolVIPListener onToolVIPListener;

    /**
     * All six listener types share one shape: EventID is the server status or a negative local
     * code (-500, -501, -1000, -1001, -1002, -100099), Data a message, PostData the raw response
     * body on success and "" otherwise, and type the command's int value.
     */
    public interface OnBannerHttpListener {
        public void onEvent(int EventID, String Data, String PostData, int type);
    }

    public interface OnBoardHttpListener {
        public void onEvent(int EventID, String Data, String PostData, int type);
    }

    public interface OnSuggestHttpListener {
        public void onEvent(int EventID, String Data, String PostData, int type);
    }

    public interface OnMemberHttpListener {
        public void onEvent(int EventID, String Data, String PostData, int type);
    }

    public interface OnQRCodeLoginListener {
        public void onEvent(int EventID, String Data, String PostData, int type);
    }

    public interface OnToolVIPListener {
        public void onEvent(int EventID, String Data, String PostData, int type);
    }

    final String TAG = "ToollistLog";


    /**
     * Only stores the activity; listeners are attached afterwards through the setters.
     */
    public ToolListHttpClient(Activity act) {
        this.act = act;
        Log.i(TAG, "ToolListHttpClient Activity = " + act);
    }

    public void setBannerHttpListener(OnBannerHttpListener onBannerHttpListener) {
        this.onBannerHttpListener = onBannerHttpListener;
    }

    public void setBoardHttpListener(OnBoardHttpListener onBoardHttpListener) {
        this.onBoardHttpListener = onBoardHttpListener;
    }

    public void setSuggestHttpListener(OnSuggestHttpListener onSuggestHttpListener) {
        this.onSuggestHttpListener = onSuggestHttpListener;
    }

    public void setMemberHttpListener(OnMemberHttpListener onMemberHttpListener) {
        this.onMemberHttpListener = onMemberHttpListener;
    }



    public void setQRCodeLoginHttpListener(OnQRCodeLoginListener onQRCodeLoginListener) {
        this.onQRCodeLoginListener = onQRCodeLoginListener;
    }

    public void setToolVIPHttpListener(OnToolVIPListener onToolVIPListener) {
        this.onToolVIPListener = onToolVIPListener;
    }

    /**
     * True when the Wi-Fi or mobile network reports connected or connecting; any other network
     * type counts as unavailable here.
     */
    private boolean isInternetAvailable() {
        Log.d(TAG, "Activity = " + act);
        ConnectivityManager connMgr = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        return ((connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) || (connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()));
    }

    /**
     * Both the app ID and the app key must be non-null and non-empty; toolListHttpConnection
     * reports -501 otherwise.
     */
    private boolean isApiInfoExists() {
        if (AuthHttpClient.AppID == null || AuthHttpClient.AppKey == null || AuthHttpClient.AppID.length() == 0 || AuthHttpClient.AppKey.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Runs on the worker thread and never calls a listener directly; every outcome becomes one
     * message to httpPostHandler so the callback runs on the Handler's thread. Code 2 carries the
     * status text under "ToolStatusCode", Code 3 a fixed text under "ToolException".
     */
    private void httpPOST(final ToolListCommandType t, String Url, Map<String, String> params) {
        String[] httpResponse;
        try {
            Url = NPPlayGameSDK.sslStatus || !Url.contains("https") ? Url : Url.replace("https", "http");
            httpResponse = httpPost(Url, params);
            Log.i(TAG, "httpResponse after ");
            Log.i(TAG, "status code= " + httpResponse[0]);
            // httpPost reports "200" for any non-empty body and "-100000" for an empty one, so
            // Code 2 here in practice means the server replied with nothing.
            if (httpResponse[0].compareTo("200") == 0) {
                String strResult = httpResponse[1];
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("Code", 1);
                data.putInt("ToolType", t.getIntValue());
                data.putString("ToolValue", strResult);
                msg.setData(data);
                httpPostHandler.sendMessage(msg);
            } else {
                Log.i(TAG, "status NO OK");
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("Code", 2);
                data.putInt("ToolType", t.getIntValue());
                data.putString("ToolStatusCode", "ServerHttpStatusError : " + httpResponse[0]);
                msg.setData(data);
                httpPostHandler.sendMessage(msg);
            }
            // Cleared only after the message is queued, so a caller polling the flag sees false no
            // earlier than the result is on its way to the Handler.
            isNetWorking = false;

        } catch (Exception e) {
            // An SSL failure also shows its text as a toast, posted to mAct's UI thread because
            // this code runs on the worker thread; it then falls through to the normal Code 3
            // message.
            if (e instanceof SSLException) {
                mAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mAct, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
                Log.i("AldaTiaSSLexception", "" + e.toString());
            }
            isNetWorking = false;
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("Code", 3);
            data.putInt("ToolType", t.getIntValue());
            data.putString("ToolException", "HttpPostError");
            msg.setData(data);
            httpPostHandler.sendMessage(msg);
        }

    }


    /**
     * From API 24 the first entry of the configured locale list is used, earlier versions read the
     * single locale field; toString() yields forms such as "en_US" that are sent as Language.
     */
    public Locale getCurrentLocale(Context context){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Taken from the application context so the value is the app's package rather than anything
     * specific to the activity.
     */
    private String getPackgetName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Created with no explicit Looper, so it binds to the thread that constructed this client and
     * every listener callback for POSTs runs there. A message without "Code" reads as 0 and falls
     * into the default branch.
     */
    Handler httpPostHandler = new Handler() {
        //Handler都會執行這個方法來接收、處理訊息
        @Override
        public void handleMessage(Message msg) {
            switch (msg.getData().getInt("Code")) {
                case 1:
                    int type = msg.getData().getInt("ToolType");
                    String cmdstr = msg.getData().getString("ToolValue");
                    NPGameLog.i(TAG, "cmdstr = " + cmdstr);
                    try {
                        // processToolBackData catches its own parse errors and turns them into a
                        // -1002 callback, so this catch only sees failures outside that method.
                        processToolBackData(type, cmdstr);
                        System.out.println("getDtaFromJSON--------");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // HTTP-level failure becomes -1001 with the status text; Code 3 below becomes
                    // -1000 with the exception text.
                    processErrorState(-1001, msg.getData().getInt("ToolType"), msg.getData().getString("ToolStatusCode"));
                    break;
                case 3:
                    processErrorState(-1000, msg.getData().getInt("ToolType"), msg.getData().getString("ToolException"));
                    break;
                default:
                    processErrorState(-100099, -1, "error");
                    break;
            }
        }
    };

    /**
     * Same Code scheme as httpPostHandler, except httpGET stores its error text under "ToolValue"
     * for both failure codes, so that key is read here.
     */
    Handler httpGetHandler = new Handler() {
        //Handler都會執行這個方法來接收、處理訊息
        @Override
        public void handleMessage(Message msg) {
            int code = msg.getData().getInt("Code");
            switch (code) {
                case 1:
                    int type = msg.getData().getInt("ToolType");
                    String cmdstr = msg.getData().getString("ToolValue");
                    NPGameLog.i(TAG, "cmdstr = " + cmdstr);
                    try {
                        processToolBackData(type, cmdstr);
                        System.out.println("getDtaFromJSON--------");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    processErrorState(-1001, msg.getData().getInt("ToolType"), msg.getData().getString("ToolValue"));
                    break;
                case 3:
                    processErrorState(-1000, msg.getData().getInt("ToolType"), msg.getData().getString("ToolValue"));
                    break;
                default:
                    processErrorState(-100099, -1, "error");
            }
        }
    };

    /**
     * Main entry for the POST commands. The credential check (-501) and then the connectivity
     * check (-500) run synchronously on the caller's thread and call the listener for t directly;
     * only when both pass is the request sent on a new thread. Command types outside the seven
     * handled here get no callback from these checks and no request from the switch below; the VIP
     * GET types are served by the get... methods instead.
     */
    public void toolListHttpConnection(final Activity mAct, final ToolListCommandType t, final int index, final String qrcodeToken) {
        this.mAct = mAct;
        this.t = t;
        if (!isApiInfoExists()) {
            if(t == ToolListCommandType.GetToollistBanner){
                onBannerHttpListener.onEvent(-501, "Appid or Appkey error", "", t.getIntValue());
            }
            else if(( t == ToolListCommandType.GetAnnouncementListMainPage)||(t == ToolListCommandType.GetAnnouncementListSecondPage)){
                onBoardHttpListener.onEvent(-501, "Appid or Appkey error", "", t.getIntValue());
            }
            else if(t == ToolListCommandType.GetCustomerServicePage){
                onSuggestHttpListener.onEvent(-501, "Appid or Appkey error", "", t.getIntValue());
            }
            else if(t == ToolListCommandType.GetMemberListItemTitle){
                onMemberHttpListener.onEvent(-501, "Appid or Appkey error", "", t.getIntValue());
            }else if(t == ToolListCommandType.QRCodeLogin){
                onQRCodeLoginListener.onEvent(-501, "Appid or Appkey error", "",t.getIntValue());
            }else if(t == ToolListCommandType.GetVIPGiftListInfo){
                onToolVIPListener.onEvent(-501, "Appid or Appkey error", "",t.getIntValue());
            }

        } else if (!isInternetAvailable()) {
            if(t == ToolListCommandType.GetToollistBanner){
                onBannerHttpListener.onEvent(-500, "網路連線失敗", "",t.getIntValue());
            }
            else if(( t == ToolListCommandType.GetAnnouncementListMainPage)||(t == ToolListCommandType.GetAnnouncementListSecondPage)){
                onBoardHttpListener.onEvent(-500, "網路連線失敗", "",t.getIntValue());
            }
            else if(t == ToolListCommandType.GetCustomerServicePage){
                onSuggestHttpListener.onEvent(-500, "網路連線失敗", "",t.getIntValue());
            }
            else if(t == ToolListCommandType.GetMemberListItemTitle){
                onMemberHttpListener.onEvent(-500, "網路連線失敗", "",t.getIntValue());
            }
            else if(t == ToolListCommandType.QRCodeLogin){
                onQRCodeLoginListener.onEvent(-500, "網路連線失敗", "",t.getIntValue());
            }else if(t == ToolListCommandType.GetVIPGiftListInfo){
                onToolVIPListener.onEvent(-500, "網路連線失敗", "",t.getIntValue());
            }
        } else {
            // Fresh local maps shadow the fields, so each call's worker thread captures its own
            // parameters and concurrent calls do not overwrite each other's data.
            final Map<String, String> qrcodeParams = new HashMap<String, String>();
            final Map<String, String> params = new HashMap<String, String>();
            params.put("AppID", AuthHttpClient.AppID);
            params.put("OSType", OSTYPE);
            params.put("PackageName", getPackgetName(act));
            params.put("Language",getCurrentLocale(act).toString());

            // -1 means no page index; any other value is sent as its decimal string, for example 2
            // becomes "2".
            if (index != -1) {
                params.put("Index", Integer.toString(index));
            }

            // The Google Play OpenID is preferred and the FB one is the fallback; if neither is
            // stored, OpenID, OpenIDChannel and sign are all omitted. sign is MD5 of AppID +
            // channel + OpenID + "3" + UID + AppKey, so AppID "A1", OpenID "o", UID "u" and key
            // "k" give MD5("A1GooglePlayo3uk").
            if(t == ToolListCommandType.GetVIPGiftListInfo){
                params.put("UID",LocalData.getNPUid(mAct, true));
                params.put("Account",LocalData.getAccount(mAct, true));
                params.put("DBVersion","3");
                if(LocalData.getOpenID(act, false).compareTo("") != 0 && LocalData.getOpenID(act, false).length() != 0){
                    params.put("OpenID",LocalData.getOpenID(act,true));
                    params.put("OpenIDChannel","GooglePlay");
                    params.put("sign",MD5(AuthHttpClient.AppID+"GooglePlay"+LocalData.getOpenID(act, true)+"3"+LocalData.getNPUid(mAct, true)+AuthHttpClient.AppKey));
                }else if(LocalData.getFBOpenID(act, false).compareTo("") != 0 && LocalData.getFBOpenID(act, false).length() != 0){
                    params.put("OpenID",LocalData.getFBOpenID(act, true));
                    params.put("OpenIDChannel","FB");
                    params.put("sign",MD5(AuthHttpClient.AppID+"FB"+LocalData.getFBOpenID(act, true)+"3"+LocalData.getNPUid(mAct, true)+AuthHttpClient.AppKey));
                }


            }


            // Customer service requests also carry the game UID and the server and role IDs held
            // in static fields of NPPlayGameSDK.
            if(t == ToolListCommandType.GetCustomerServicePage){

                params.put("Uid",LocalData.getNPGameUid(mAct, true));
                params.put("Serverid",NPPlayGameSDK.toollistServerID);
                params.put("Role",NPPlayGameSDK.toollistRoleID);

            }

            // Here the FB OpenID takes precedence and GooglePlay is the fallback, the opposite
            // order from the gift-list branch above. The key is "Sign", built as MD5 of AppID +
            // Account + game UID + qrcodeToken + AppKey.
            if(t == ToolListCommandType.QRCodeLogin){
                if(LocalData.getFBOpenID(mAct, false).compareTo("") != 0 && LocalData.getFBOpenID(mAct, false).length() != 0){
                    params.put("OpenIDChannel","FB");
                    params.put("OpenID",LocalData.getFBOpenID(mAct, true));
                }else{
                    params.put("OpenIDChannel","GooglePlay");
                    params.put("OpenID",LocalData.getOpenID(mAct, true));
                }

                params.put("Account",LocalData.getAccount(mAct, true));
                params.put("UID",LocalData.getNPGameUid(mAct, true));
                params.put("OSVersion","Android API level "+getOSVersion());
                params.put("DeviceID",AuthHttpClient.ADVERT_ID);
                params.put("Token",AuthHttpClient.TOKEN_ID);
                params.put("QRToken",qrcodeToken);
                params.put("Sign",MD5(AuthHttpClient.AppID+LocalData.getAccount(mAct, true)+LocalData.getNPGameUid(mAct, true)+qrcodeToken+AuthHttpClient.AppKey));

                // Joins the fields as key=value& without URL-encoding and then drops the trailing
                // "&", so {A=1, B=2} gives "A=1&B=2". HashMap iteration order is unspecified, so
                // the field order can differ between calls.
                String dataStr = "";
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    String paramsstring = key + "=" + value + "&";
                    dataStr = dataStr + paramsstring;
                }
                if (!dataStr.isEmpty()) {
                    dataStr = deleteLastChar(dataStr);
                }
                NPGameLog.i(TAG, "未加密 參數: KEY = Data , Value length = " + dataStr.length());

                try {
                    dataStr = LocalData.encryptTest(dataStr, AES_KEY);
                    NPGameLog.i(TAG, "加密後 參數: KEY = Data , Value = " + dataStr);
                } catch (Exception e) {
                    Log.d(TAG,e.toString());
                }
                // Only the encrypted string travels to the server; the individual QR login fields
                // stay in params, which this command uses only for logging.
                qrcodeParams.put("Data",dataStr);

            }

            for (String key : params.keySet()) {
                String value = params.get(key);
                // tokens are not written to the log
                if (key.equals("Token") || key.equals("QRToken")) {
                    value = "***";
                }
                NPGameLog.i(TAG, " 參數: KEY = " + key + " , Value = " + value);
            }
            // The command type picks the endpoint; QRCodeLogin posts qrcodeParams with its single
            // Data field, every other case posts params.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isNetWorking = true;
                    switch (t) {
                        case GetToollistBanner:
                            Log.i(TAG, "UrlType = GetToollistBanner");
                            httpPOST(t, GetToollistBannerUrl, params);
                            break;
                        case GetAnnouncementListMainPage:
                            Log.i(TAG, "UrlType = GetAnnouncementListMainPage");
                            httpPOST(t, GetAnnouncementListMainPageUrl, params);
                            break;
                        case GetAnnouncementListSecondPage:
                            Log.i(TAG, "UrlType = GetAnnouncementListSecondPage");
                            httpPOST(t, GetAnnouncementListSecondPageUrl, params);
                            break;
                        case GetCustomerServicePage:
                            Log.i(TAG, "UrlType = GetCustomerServicePage");
                            httpPOST(t, GetCustomerServicePageUrl, params);
                            break;
                        case GetMemberListItemTitle:
                            Log.i(TAG, "UrlType = GetToolListAccount");
                            httpPOST(t, GetToolListAccountUrl, params);
                            break;
                        case QRCodeLogin:
                            Log.i(TAG, "UrlType = QRCodeLogin");
                            httpPOST(t, QRCodeLoginUrl, qrcodeParams);
                            break;
                        case GetVIPGiftListInfo:
                            Log.i(TAG, "UrlType = GetVIPGiftListInfo");
                            // The POST form of the gift-list request goes to the same URL that
                            // getVIPGiftListInfo reaches with GET.
                            httpPOST(t, GiftListInfoUrl, params);
                            break;
                    }

                }
            }).start();
        }

    }

    private int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }


    /**
     * Routes a failure to the listener that owns cmdtype, with PostData always ""; the three VIP
     * GET types and the gift list all go to onToolVIPListener. A cmdtype matching no branch is
     * dropped without any callback.
     */
    private void processErrorState(int Status, int cmdtype, String Data) {
        if (cmdtype == ToolListCommandType.GetToollistBanner.getIntValue()) {
            onBannerHttpListener.onEvent(Status, Data, "", cmdtype);
        } else if (cmdtype == ToolListCommandType.GetAnnouncementListMainPage.getIntValue() || cmdtype == ToolListCommandType.GetAnnouncementListSecondPage.getIntValue()) {
            onBoardHttpListener.onEvent(Status, Data, "", cmdtype);
        } else if (cmdtype == ToolListCommandType.GetCustomerServicePage.getIntValue()) {
            onSuggestHttpListener.onEvent(Status, Data, "", cmdtype);
        } else if (cmdtype == ToolListCommandType.GameToolsVVIPMainTitle.getIntValue()
                || cmdtype == ToolListCommandType.GetVIPMemberQualifications.getIntValue()
                || cmdtype == ToolListCommandType.GameToolsVVIPNewDiscountInfo.getIntValue()) {
            onToolVIPListener.onEvent(Status, Data, "", cmdtype);
        } else if (cmdtype == ToolListCommandType.GetVIPGiftListInfo.getIntValue()) {
            onToolVIPListener.onEvent(Status, Data, "", cmdtype);
        } else if (cmdtype == ToolListCommandType.GetMemberListItemTitle.getIntValue()) {
            onMemberHttpListener.onEvent(Status, Data, "", cmdtype);
        } else if (cmdtype == ToolListCommandType.QRCodeLogin.getIntValue()) {
            onQRCodeLoginListener.onEvent(Status, Data, "", cmdtype);
        }

    }


    /**
     * Parses the body as JSON and reads the status as a string, parsed to int, so both
     * {"Status":1} and {"Status":"1"} give 1; GetVIPMemberQualifications reads lowercase "code"
     * instead. The whole body is passed on as PostData. Invalid JSON, a missing key, a non-integer
     * status, or an exception thrown inside the listener all land in the catch and become a -1002
     * "DataParseError" callback to the same listener.
     */
    private void processToolBackData(int cmdtype, String Data) {
        try {
            Log.i("NPToolNetWork", "qa");
            JSONObject jObj = new JSONObject(Data);
            if (cmdtype == ToolListCommandType.GetToollistBanner.getIntValue()) {
                Log.i(TAG, "toolListCommandType : " + cmdtype);
                int code = Integer.parseInt(jObj.getString("Status"));
                Log.i(TAG, "code : " + code);
                onBannerHttpListener.onEvent(code, "連線回傳", Data, cmdtype);
            } else if (cmdtype == ToolListCommandType.GetAnnouncementListMainPage.getIntValue() || cmdtype == ToolListCommandType.GetAnnouncementListSecondPage.getIntValue()) {
                Log.i(TAG, "toolListCommandType : " + cmdtype);
                int code = Integer.parseInt(jObj.getString("Status"));
                Log.i(TAG, "code : " + code);
                onBoardHttpListener.onEvent(code, "連線回傳", Data, cmdtype);
            } else if (cmdtype == ToolListCommandType.GetCustomerServicePage.getIntValue()) {
                Log.i(TAG, "toolListCommandType : " + cmdtype);
                int code = Integer.parseInt(jObj.getString("Status"));
                Log.i(TAG, "code : " + code);
                onSuggestHttpListener.onEvent(code, "連線回傳", Data, cmdtype);
            } else if (cmdtype == ToolListCommandType.GetMemberListItemTitle.getIntValue()) {
                Log.i(TAG, "toolListCommandType : " + cmdtype);
                int code = Integer.parseInt(jObj.getString("Status"));
                Log.i(TAG, "code : " + code);
                onMemberHttpListener.onEvent(code, "連線回傳", Data, cmdtype);
            } else if (cmdtype == ToolListCommandType.GameToolsVVIPMainTitle.getIntValue()) {
                Log.i(TAG, "toolListCommandType : " + cmdtype);
                int code = Integer.parseInt(jObj.getString("Status"));
                Log.i(TAG, "code : " + code);
                onToolVIPListener.onEvent(code, "連線回傳", Data, cmdtype);
            } else if (cmdtype == ToolListCommandType.GetVIPMemberQualifications.getIntValue()) {
                Log.i(TAG, "toolListCommandType : " + cmdtype);
                int code = Integer.parseInt(jObj.getString("code"));
                Log.i(TAG, "code : " + code);
                onToolVIPListener.onEvent(code, "連線回傳", Data, cmdtype);
            } else if (cmdtype == ToolListCommandType.GameToolsVVIPNewDiscountInfo.getIntValue()) {
                Log.i(TAG, "toolListCommandType : " + cmdtype);
                int code = Integer.parseInt(jObj.getString("Status"));
                Log.i(TAG, "code : " + code);
                onToolVIPListener.onEvent(code, "連線回傳", Data, cmdtype);
            }else if (cmdtype == ToolListCommandType.GetVIPGiftListInfo.getIntValue()) {
                Log.i(TAG, "toolListCommandType : " + cmdtype);
                int code = Integer.parseInt(jObj.getString("Status"));
                Log.i(TAG, "code : " + code);
                onToolVIPListener.onEvent(code, "連線回傳", Data, cmdtype);
            } else if (cmdtype == ToolListCommandType.QRCodeLogin.getIntValue()) {
                int code = Integer.parseInt(jObj.getString("Status"));
                onQRCodeLoginListener.onEvent(code, "連線回傳", Data, cmdtype);
            }

        } catch (Exception e) {
            processErrorState(-1002, cmdtype, "DataParseError");
        }
    }


    /**
     * Returns 32 lowercase hex digits, or "" if the MD5 algorithm is unavailable. Each char is
     * narrowed to its low 8 bits before hashing, so the digest equals the MD5 of the Latin-1 bytes
     * only for characters up to U+00FF.
     */
    public static String MD5(String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        char[] charArray = str.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for (int i = 0; i < charArray.length; i++)
            byteArray[i] = (byte) charArray[i];

        byte[] md5Bytes = md5.digest(byteArray);

        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0–255, so byte -1 becomes 255 and
            // prints as "ff" instead of a negative number.
            int val = ((int) md5Bytes[i]) & 0xff;
            // Values below 16 get a leading zero so every byte is exactly two digits: 10 prints
            // "0a", not "a".
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

    private byte[] getBytesByInputStream(InputStream is) {
        byte[] bytes = null;
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(baos);
        byte[] buffer = new byte[1024 * 8];
        int length = 0;
        try {
            while ((length = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            bos.flush();
            bytes = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * Sends the map as an x-www-form-urlencoded POST and returns a two-element array of status and
     * body. The status is not read from the connection: "200" means the body was non-empty and
     * "-100000" means it was empty. A reply of 400 or above makes getInputStream throw, which
     * reaches httpPOST's catch and becomes Code 3.
     */
    public String[] httpPost(String targeturl, Map<String, String> params) throws Exception {
        Log.i(TAG, "httpPost start");
        Log.i(TAG, "targeturl = " + targeturl);
        String resultData = "";

        URL url = new URL(targeturl);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection(); // 建立一個真正的連接通道
        urlConn.setDoOutput(true);
        urlConn.setDoInput(true);
        urlConn.setRequestMethod("POST");
        urlConn.setUseCaches(false);
        urlConn.setInstanceFollowRedirects(true);
        urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConn.setRequestProperty("charset", "utf-8");
        String urlParameters = "";
        for (String key : params.keySet()) {
            String value = params.get(key);
            // Only values are URL-encoded, so keys must already be form-safe; a null value throws
            // here, which httpPOST reports as an exception.
            String paramsstring = key + "=" + URLEncoder.encode(value, "UTF-8") + "&";
            urlParameters = urlParameters + paramsstring;
        }
        if (!urlParameters.isEmpty()) {
            urlParameters = deleteLastChar(urlParameters);
        }
        // Content-Length is the UTF-8 byte count, not the character count, so a value containing
        // "é" adds 2 to the length per such character.
        byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
        urlConn.setRequestProperty("Content-Length", Integer.toString(postData.length));
        urlConn.connect();

        DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
        out.write(postData);
        out.flush();
        out.close();

        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
        String inputLine = "";
        while ((inputLine = reader.readLine()) != null) {
            // Each line gets a "\n" appended back, so even a one-line JSON reply ends with a
            // newline; the JSON parser ignores the trailing whitespace.
            resultData += inputLine + "\n";
        }

        reader.close();
        urlConn.disconnect();

        String result[];
        if (!resultData.equals("")) {
            String resultary[] = {"200", resultData};
            result = resultary;
        } else {
            String resulterrorary[] = {"-100000", ""};
            result = resulterrorary;
        }

        reader.close();
        urlConn.disconnect();
        return result;
    }

    /**
     * Runs on a worker thread with 15-second connect and read timeouts; getResponseCode() sends
     * the request. A 200 reply has its lines joined without separators and queued as Code 1,
     * another status becomes Code 2 with "Get Error : <status>", and any exception becomes Code 3.
     * The finally block always disconnects and clears AuthHttpClient.isNetWorking, whichever way
     * the request ends.
     */
    private void httpGET(ToolListCommandType t, final String strUrl) {
        Log.i(TAG, t + " httpGET start");
        String responseString = null;
        HttpURLConnection connection = null;

        try {
            String checkurl = NPPlayGameSDK.sslStatus || !strUrl.contains("https") ? strUrl : strUrl.replace("https", "http");
            URL url = new URL(checkurl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);

            if (connection.getResponseCode() == 200) {
                // 取得回應資料
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer stringBuffer = new StringBuffer();
                String tempStr;
                while ((tempStr = bufferedReader.readLine()) != null) {
                    stringBuffer.append(tempStr);
                }
                bufferedReader.close();
                inputStream.close();
                AuthHttpClient.isNetWorking = false;
                responseString = stringBuffer.toString();
                //success
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("Code", 1);
                data.putString("ToolValue", responseString);
                data.putInt("ToolType", t.getIntValue());
                msg.setData(data);
                httpGetHandler.sendMessage(msg);

            } else {
                //error
                Log.i(TAG, "getResponseCode != HttpsURLConnection.HTTP_OK ");
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("Code", 2);
                data.putString("ToolValue", "Get Error : " + connection.getResponseCode());
                data.putInt("ToolType", t.getIntValue());
                msg.setData(data);
                httpGetHandler.sendMessage(msg);

            }
        } catch (Exception e) {
            e.printStackTrace();
            //exception
            Log.i(TAG, "Exception : " + e.toString());
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("Code", 3);
            data.putString("ToolValue", "Get Exception : " + e.toString());
            data.putInt("ToolType", t.getIntValue());
            msg.setData(data);
            httpGetHandler.sendMessage(msg);
        } finally {
            if (connection != null) {// 關閉連線
                connection.disconnect();
            }
            AuthHttpClient.isNetWorking = false;
            Log.i(TAG, t + " httpGET end");
        }

    }

    /**
     * Removes the final character, here the trailing "&" of a joined parameter string ("a=1&"
     * becomes "a=1"); null or empty input is returned unchanged.
     */
    private static String deleteLastChar(String str) {
        return (str == null || str.length() <= 0) ? str : str.substring(0, str.length() - 1);
    }


    /**
     * Unlike toolListHttpConnection, the get... methods skip the credential and connectivity
     * checks, so a missing network shows up later as a -1000 callback. AppID and GameUid are
     * appended without encoding; only Language passes through Uri.encode.
     */
    public void getGameToolsVVIPMainTitle() {
        final StringBuilder api = new StringBuilder();
        api.append(GameToolsVVIPMainTitleUrl);
        api.append("AppID=");
        api.append(AuthHttpClient.AppID);
        api.append("&Language=");
        api.append(Uri.encode(getCurrentLocale(act).toString()));
        api.append("&GameUid=");
        api.append(LocalData.getNPGameUid(act, true));
        NPGameLog.d(TAG, "get url = " + api.toString());
        Runnable runnable = new Runnable() {
            public void run() {
                AuthHttpClient.isNetWorking = true;
                httpGET(ToolListCommandType.GameToolsVVIPMainTitle,api.toString());
            }
        };
        new Thread(runnable).start();
    }

    /**
     * The reply to this request carries its status under lowercase "code", which
     * processToolBackData reads specially for this command type.
     */
    public void getVIPMemberQualifications() {
        final StringBuilder api = new StringBuilder();
        api.append(GetVIPMemberQualificationsUrl);
        api.append("AppID=");
        api.append(AuthHttpClient.AppID);
        api.append("&GameUid=");
        api.append(LocalData.getNPGameUid(act, true));
        NPGameLog.d(TAG, "get url = " + api.toString());
        Runnable runnable = new Runnable() {
            public void run() {
                AuthHttpClient.isNetWorking = true;
                httpGET(ToolListCommandType.GetVIPMemberQualifications,api.toString());
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Sends only AppID and Language, so no user identity is needed for this request.
     */
    public void getGameToolsVVIPNewDiscountInfo() {
        final StringBuilder api = new StringBuilder();
        api.append(GameToolsVVIPNewDiscountInfoUrl);
        api.append("AppID=");
        api.append(AuthHttpClient.AppID);
        api.append("&Language=");
        api.append(Uri.encode(getCurrentLocale(act).toString()));
        NPGameLog.d(TAG, "get url = " + api.toString());
        Runnable runnable = new Runnable() {
            public void run() {
                AuthHttpClient.isNetWorking = true;
                httpGET(ToolListCommandType.GameToolsVVIPNewDiscountInfo,api.toString());
            }
        };
        new Thread(runnable).start();
    }


    /**
     * The query key is spelled "Appid" here, unlike the "AppID" used by the other requests. When
     * neither OpenID is stored, OpenID is sent empty and OpenIDChannel is left out. The result
     * reaches onToolVIPListener through httpGetHandler.
     */
    public void getVIPGiftListInfo() {
        final StringBuilder api = new StringBuilder();
        api.append(GiftListInfoUrl);
        api.append("?");
        api.append("Appid=");
        api.append(AuthHttpClient.AppID);
        api.append("&Language=");
        api.append(Uri.encode(getCurrentLocale(act).toString()));
        api.append("&Account=");
        api.append(Uri.encode(LocalData.getAccount(act, true)));
        api.append("&OpenID=");
        if(LocalData.getOpenID(act, false).compareTo("") != 0 && LocalData.getOpenID(act, false).length() != 0){
            api.append(Uri.encode(LocalData.getOpenID(act,true)));
            api.append("&OpenIDChannel=");
            api.append("GooglePlay");
        }else if(LocalData.getFBOpenID(act, false).compareTo("") != 0 && LocalData.getFBOpenID(act, false).length() != 0){
            api.append(Uri.encode(LocalData.getFBOpenID(act,true)));
            api.append("&OpenIDChannel=");
            api.append("FB");
        }
        api.append("&UID=");
        api.append(Uri.encode(LocalData.getNPUid(act, true)));
        api.append("&DBVersion=");
        api.append("3");
        api.append("&Sign=");
        api.append(MD5(AuthHttpClient.AppID+"GooglePlay"+LocalData.getOpenID(act, true)+"3"+LocalData.getNPUid(act, true)+AuthHttpClient.AppKey));


        NPGameLog.d(TAG, "get url = " + api.toString());
        Runnable runnable = new Runnable() {
            public void run() {
                AuthHttpClient.isNetWorking = true;
                httpGET(ToolListCommandType.GetVIPGiftListInfo,api.toString());
            }
        };
        new Thread(runnable).start();
    }


}
