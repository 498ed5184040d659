/*
 * Exposes the game's account, billing, logging and notification SDK features to a Unity game
 * running in this activity. Unity calls the public nsNewClient_* methods, and most of them first
 * store a target GameObject and method name. They then either answer at once or start SDK work,
 * with UI work posted to the UI thread. Results come back later through SDK listeners,
 * onActivityResult or the service listener installed by initNPPlayGameSDK; each is packed into
 * JSON by getCallbackJson and delivered by unityCallback to whichever observer was stored last.
 * Sign-in state, user id, token and token time live in fields shared by those callbacks and later
 * calls, so onCreate must have run Init before Unity calls anything.
 */
package com.aldatia.sdk.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.aldatia.authclient_three.NPCallBackKeys;
import com.aldatia.authclient_three.NPPlayGameKeys;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.niceplayevent.AldaTiaEvent;
import com.aldatia.niceplayfivestarrate.NPRateBuilder;
import com.aldatia.niceplaygb.AldaTiaGBillingItem;
import com.aldatia.niceplaygb.AldaTiaGBillingV3;
import com.aldatia.niceplaygcm.AldaTiaGCMRegister;
import com.aldatia.toollist_three.icon.NPToolList;
import com.aldatia.toollist_three.icon.AldaTiaToolKeys;
import com.aldatia.vip_three.NPVIPDialog;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Bridge between the Unity player and the AldaTia SDKs. Unity calls the public nsNewClient_*
 * methods, and results go back as JSON strings through UnitySendMessage to the observer most
 * recently registered.
 */
public class LaunchActivity extends UnityPlayerNativeActivity {

	/**
	 * Static handle set in Init and handed to the notification helpers; it is null until onCreate
	 * has run.
	 */
	public static LaunchActivity instance;	
	public final static String TAG = "AldaTiaUnitySDK";
	private Activity mActivity; 
	/**
	 * Overwritten by every call that takes an observer. Any callback arriving afterwards goes to
	 * the pair stored last, so two overlapping requests both answer the second caller.
	 */
	private String mObserverUnityGameObjectName;
	private String mObserverUnityFuncName;
	// gamedata
	private String mGooglePlayName = "";
	private String mGooglePlayPicUrl = "";
	private String mNPGameUid = "";
	private String mNPToken = "";
	/**
	 * Set true only by the NPSignInSuccess case of the service listener, and cleared at SDK init
	 * and by nsNewClient_RefreshToken. It gates the Auth success reply, purchases, achievements
	 * and the support center.
	 */
	private boolean mIsSignIn;	
	private boolean mIsWaiting;
	private String mAppid = "";
	private String mAppKey = "";
	/**
	 * Time of the last NPSignInSuccess, or of Init before any sign-in; nsNewClient_Auth treats it
	 * as stale after three minutes.
	 */
	private Timestamp mTokenTime;
	/**
	 * Set by nsNewClient_Auth when it starts a refresh. The listener replies to Unity for
	 * NPSignInSuccess or PermissionsDenied only while this is set, and clears it when it does.
	 */
	private boolean mShouldRefresh;
	//AldaTia Event
	private AldaTiaEvent nicePlaylogger;
	//Language
	private int mLanguage = 0;
    /**
     * Registered with the SDK as its login request code and matched in onActivityResult to hand
     * the login result back.
     */
    private static final int GAME_SERVICE_REQUEST_CODE = 54768;
	private NPPlayGameSDK npPlayGameSDK;	
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG, "LaunchActivity onCreate()");
        
        Init();
    }

    @Override
    protected void onResume() {

        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override 
    protected void onPause() {

        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override 
    protected void onStop() {

        Log.d(TAG,"onStop");
        super.onStop();
    } 
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes results by request code: billing results are turned into a Unity callback, login
		// results go back to the SDK, and any other code is left to the superclass alone.
		super.onActivityResult(requestCode, resultCode, data);
		// GBillingAPIV3
		if (requestCode == AldaTiaGBillingV3.GBilling_REQUEST) {
			BuyProductResultProc(data);
		} else if (requestCode == GAME_SERVICE_REQUEST_CODE) {
			npPlayGameSDK.onActivityResult(requestCode, resultCode, data);
			
		}

	}
    
	private void Init() {
		
		
		// The instance is published, and the SDK is fetched, before anything else. The rest of
		// Init and every nsNewClient_* method rely on npPlayGameSDK being non-null.
		instance = LaunchActivity.this;
		instance.initNPPlayGameSDK();
		 
		mActivity = LaunchActivity.this;
	
		// getIdentifier returns 0 when no string resource has that name, and getString(0) then
		// throws Resources.NotFoundException, so both resources must exist in the app package or
		// onCreate fails.
		int tempID = mActivity.getResources().getIdentifier("aldatia_app_name", "string",
				mActivity.getPackageName());
		mAppid = mActivity.getResources().getString(tempID);
		
		int tempKey = mActivity.getResources().getIdentifier("aldatia_app_id", "string",
				mActivity.getPackageName());
		mAppKey = mActivity.getResources().getString(tempKey);
		
		mIsWaiting = false;
		// Starting the token clock at launch means an Auth call in the first three minutes answers
		// from the stored sign-in state instead of refreshing.
		mTokenTime = new Timestamp(System.currentTimeMillis());
		
		//EventLog
		nicePlaylogger = new AldaTiaEvent(mActivity);		
		// With this code registered, the SDK's login result returns under
		// GAME_SERVICE_REQUEST_CODE and is forwarded in onActivityResult.
		npPlayGameSDK.setLoginRequestCode(GAME_SERVICE_REQUEST_CODE);
		  
		
	}
	
	/** 設定語系 **/
	public void nsNewClient_SetLanguage(int language) { // Language
        // Maps Unity's codes to the SDK's: 1 to 1, 2 to 2, 4 to 3, 5 to 4, and anything else,
        // including 3, to 0. For example, 4 becomes 3 in both mLanguage and the SDK.
        int lang = 0;
        if (language == 1) {
        	lang = 1;
        } else if (language == 2) {
        	lang = 2;
        } else if (language == 4) {
        	lang = 3;
        } else if (language == 5) {
			lang = 4;
		}
        mLanguage = lang;
        npPlayGameSDK.settingLanguage(lang);
	}
	

    /** 認證 **/
	public void nsNewClient_Auth(String observerUnityGameObjectName,
			String observerUnityFuncName, String ntypFromUnity) {
		
		mObserverUnityGameObjectName = observerUnityGameObjectName;
		mObserverUnityFuncName = observerUnityFuncName;
		
		int ntype = 0; // Language
		// Compared case-insensitively: "chs" gives 2, "cht" gives 1, and every other string gives
		// 0. Unlike nsNewClient_SetLanguage, the value reaches the SDK without remapping. A null
		// argument throws NullPointerException here.
		if (ntypFromUnity.toLowerCase().equals("chs")) {
			ntype = 2;
        } else if (ntypFromUnity.toLowerCase().equals("cht")) {
        	ntype = 1;
        } else if (ntypFromUnity.toLowerCase().equals("eng")) {
        	ntype = 0;
        } else if (ntypFromUnity.toLowerCase().equals("kr")) {
        	ntype = 0;
        } else if (ntypFromUnity.toLowerCase().equals("jp")) {
        	ntype = 0;
        } else{
        	ntype = 0; 
        }
		
		mLanguage = ntype;
		npPlayGameSDK.settingLanguage(ntype); 
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        // Integer division truncates to whole minutes: 179,999 ms elapsed gives 2, so the stored
        // state is used; 180,000 ms gives 3, so a refresh starts.
        int minuteDiff =
                (int)((currentTime.getTime() - mTokenTime.getTime())/(1000 * 60));
                
        boolean isTokenExpire = false;
        if( minuteDiff >= 3 )
          isTokenExpire = true; 
		
		if( !isTokenExpire ){
			
			// Within the window the reply is built from stored fields. Name and photo come from
			// GooglePlaySignInSuccess and remain empty strings if that event never arrived.
			if( mIsSignIn) {
				// Hashtable throws NullPointerException for a null value, so every field put here
				// must be non-null.
				Hashtable dataTable = new Hashtable(); 		
				dataTable.put("code", 1); 
				dataTable.put("uid", mNPGameUid); 
				dataTable.put("token", mNPToken);  
			    dataTable.put("name", mGooglePlayName);
			    dataTable.put("photo", mGooglePlayPicUrl);
				JSONObject retAuth = getCallbackJson(dataTable); 
				unityCallback(retAuth);						 
			} else{				
				Hashtable dataTable = new Hashtable(); 		
				dataTable.put("code", -1);
				dataTable.put("info", "Login Error"); 				 
				JSONObject retAuth = getCallbackJson(dataTable); 
				unityCallback(retAuth);
				
			} 
		}else{
			// The flag must be set before the refresh starts, so that the listener's
			// NPSignInSuccess or PermissionsDenied case sends the reply for this call; nothing is
			// sent from here.
			mShouldRefresh = true; 
			nsNewClient_RefreshToken();
		}
			
	}
	
	/** 開啟VIP板 **/
	public void nsNewClient_ShowVipDialog(String observerUnityGameObjectName,String observerUnityFuncName, int nOrientation) {		

		mObserverUnityGameObjectName = observerUnityGameObjectName;
		mObserverUnityFuncName = observerUnityFuncName;

		// The dialog is created in a Runnable posted to the UI thread, so this method returns
		// before the dialog appears and before any result arrives.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				npPlayGameSDK.showVIPDialog(mActivity, nOrientation,new NPVIPDialog.OnVIPBindingListener() {					
					
					@Override
					public void onEvent(int code, String message) {
						switch (code) {
	                    // 成功
						case 1:
							Hashtable dataTable = new Hashtable();
	                        dataTable.put("code", code);
	                        dataTable.put("message", message);
	                        JSONObject retAuth = getCallbackJson(dataTable);
	                    
	                        unityCallback(retAuth);
	                        break;
	                    // 失敗
	                    case -1:
	                    	Hashtable dataTable1 = new Hashtable();
	                        dataTable1.put("code", code);
	                        dataTable1.put("message", message);
	                        JSONObject retAuth1 = getCallbackJson(dataTable1);	                     
	                        unityCallback(retAuth1);
	                        break;
	                    // 其他結果不回傳
	                    default:
	                    	Hashtable dataTable2 = new Hashtable();
	                        dataTable2.put("code", code);
	                        dataTable2.put("message", message);
	                        JSONObject retAuth2 = getCallbackJson(dataTable2);
	                        break;
	                    }
					}
				});
				
				
			}});
	}
	


	
	
	/** 開啟WebLogin **/
	public void nsNewClient_WebLogin(String observerUnityGameObjectName,String observerUnityFuncName) {	

		mObserverUnityGameObjectName = observerUnityGameObjectName;
		mObserverUnityFuncName = observerUnityFuncName;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				NPToolList webLogin = new NPToolList();
				// Uses the app id and key read in Init. Every result code, including unlisted
				// ones, produces exactly one callback.
				webLogin.getWebAccountLogin(mActivity, mAppid,mAppKey, new NPToolList.onToolListListener() {					
					
					@Override
					public void onEvent(int code, String message, Bundle extras) {
						switch (code) {
	                    // 成功
	                    case 1:
	                    	// On success, the account and password are taken from the listener's
	                    	// extras Bundle under the tool-key names.
	                    	String Account = extras.getString(AldaTiaToolKeys.Account.toString()); 
	                    	String Password = extras.getString(AldaTiaToolKeys.Password.toString());	                    	
	                    	Hashtable dataTable = new Hashtable();
	                        dataTable.put("code", code);
	                        dataTable.put("account", Account);
	                        dataTable.put("password", Password);
	                        JSONObject retAuth = getCallbackJson(dataTable);
	                        unityCallback(retAuth);
	                        break;
	                    // 失敗
	                    case -1:
	                    	Hashtable dataTable1 = new Hashtable();
	                        dataTable1.put("code", code);	                        
	                        dataTable1.put("info", "獲取失敗");
	                        JSONObject retAuth1 = getCallbackJson(dataTable1);	                     
	                        unityCallback(retAuth1);
	                        break;
	                    // 尚未綁定GOOGLE
	                    case -11:
	                    	Hashtable dataTable2 = new Hashtable();
	                        dataTable2.put("code", code);
	                        dataTable2.put("info", "尚未綁定GOOGLE，請至設定綁定GOOGLE");
	                        JSONObject retAuth2 = getCallbackJson(dataTable2);
	                        unityCallback(retAuth2); //錯誤的返回
	                        break;
	                    default:
	                    	Hashtable dataTable3 = new Hashtable();
	                        dataTable3.put("code", code);
	                        dataTable3.put("info", "Error"); 
	                        JSONObject retAuth3 = getCallbackJson(dataTable3);	                     
	                        unityCallback(retAuth3);
	                        break;
	                    }
					}				
					
				});
			}});
	}
	 
	/** 切換與綁定帳號 **/
	public void nsNewClient_switchAndBindAcc(String observerUnityGameObjectName,String observerUnityFuncName) {	

		mObserverUnityGameObjectName = observerUnityGameObjectName;
		mObserverUnityFuncName = observerUnityFuncName;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// No reply is sent from here. Replies come from the SwitchAccountSuccess,
				// SwitchAccountError, BindindSuccess and SwitchBindDialogClose cases of the
				// service listener, to the observer stored above.
				npPlayGameSDK.showSwitchAndBindDialog();
				
			}});
	}
	
	/** 帳號轉移 **/
	public void nsNewClient_TransferAccount(String observerUnityGameObjectName,String observerUnityFuncName, final String playerID, final String level) {	

		mObserverUnityGameObjectName = observerUnityGameObjectName;
		mObserverUnityFuncName = observerUnityFuncName;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The outcome reaches Unity only through the AccountTransferSuccess and
				// AccountTransferDialogClose cases of the service listener.
				npPlayGameSDK.showTransferCustomDialog(playerID, level);
				
			}});
	}
	
	
	/** 重新啟動遊戲app **/
	public void nsNewClient_RestartSelfApp(){
		Intent mStartActivity = new Intent(mActivity, LaunchActivity.class);
		 mStartActivity.addCategory(Intent.CATEGORY_LAUNCHER); 
		 // CLEAR_TOP together with the launcher category makes the relaunch reuse an existing task
		 // instead of stacking a second copy of this activity.
		 mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    int mPendingIntentId = 0;
	    
		PendingIntent mPendingIntent = PendingIntent.getActivity(App.getIntance().getBaseContext(), mPendingIntentId,    mStartActivity, 0);
		 AlarmManager mgr =(AlarmManager)App.getIntance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
	    
		 // An RTC alarm fires the PendingIntent about 1000 ms later. The activity is finished and
		 // the process ends with System.exit, so the relaunch depends entirely on that alarm.
		 mgr.set(AlarmManager.RTC, System.currentTimeMillis()+ 1000, mPendingIntent);
		 mActivity.finish();
	     System.exit(0);
	}
	
	
	/** 記錄事件 **/
	public void nsNewClient_AldaTiaEventLog(String eventName, String[] logValues) {		
		// An empty array logs nothing, even for events that read no values, such as GAME_START,
		// GAME_QUIT, GAME_RESUME and DAILY_CHECK. Each branch reads fixed positions: MISSION,
		// PURCHASE_ITEM and FIRST_PAY need 3 values, and GET_LEVEL, GAME_COIN and USE_ITEM need 2;
		// shorter arrays throw ArrayIndexOutOfBoundsException. Unknown event names are ignored.
		if(logValues.length > 0){ 
			Bundle eventData = new Bundle();
			// The user id from the last sign-in, switch, bind or transfer, or an empty string
			// before any of these.
			eventData.putString("UID", mNPGameUid);  
			
			if( eventName.equals("GAME_START") ){ 
				eventData.putString("ServerID", "0");				
				nicePlaylogger.logEvent("EventGameStart", eventData);
			}else if( eventName.equals("ROLE_CREATE") ){ 
				
				String role_typ = logValues[0];
				
				eventData.putString("Type", role_typ);
				nicePlaylogger.logEvent("EventRoleCreate", eventData);
				
			}else if( eventName.equals("MISSION") ){ 
				
				String mission_typ = logValues[0];
				String mission_status = logValues[1];
				String mission_id = logValues[2];
				
				eventData.putString("Type", mission_typ);
				eventData.putString("Status", mission_status);
				eventData.putString("MID", mission_id);
				nicePlaylogger.logEvent("EventMission", eventData);
				
			}else if( eventName.equals("GET_LEVEL") ){ 
				
				String lv_typ = logValues[0];
				String lv_amount = logValues[1];
				
				eventData.putString("Type", lv_typ);
				eventData.putString("Amount", lv_amount);
				nicePlaylogger.logEvent("EventGetLevel", eventData);
				
			}else if( eventName.equals("STORE_COIN") ){ 
				
				String coin_typ = logValues[0];
				String coin_amount = logValues[1];				
				
				eventData.putString("Type", coin_typ);
				eventData.putString("Amount", coin_amount);
				
				// Type "3" logs a fixed TWD currency with value 0.0. Any other type needs four
				// values; for example {"1","100","USD","4.99"} logs 4.99 in USD. With three or
				// fewer values, nothing is logged. A non-numeric fourth value makes parseDouble
				// throw NumberFormatException.
				if( coin_typ.compareTo("3") == 0){
					eventData.putString("Currency", "TWD");
					nicePlaylogger.logEvent("EventGetStoreCoin",  0.0, eventData);	
				}else{
					
					if( logValues.length > 3){						
						String coin_currency = logValues[2];
						Double coin_sale = Double.parseDouble(logValues[3]);
						eventData.putString("Currency", coin_currency);
						nicePlaylogger.logEvent("EventGetStoreCoin",  coin_sale, eventData);	
					}
						
				}
				
			}else if( eventName.equals("GAME_COIN") ){ 
				
				String gamecoin_typ = logValues[0];
				String gamecoin_amount = logValues[1];				
				
				eventData.putString("Type", gamecoin_typ);
				eventData.putString("Amount", gamecoin_amount);
				nicePlaylogger.logEvent("EventGetGameCoin", eventData);				
				
			}else if( eventName.equals("PURCHASE_ITEM") ){ 
				
				String buyitem_typ = logValues[0];
				String buyitem_amount = logValues[1];
				String buyitem_id = logValues[2]; 
				
				eventData.putString("Type", buyitem_typ);
				eventData.putString("Amount", buyitem_amount);
				eventData.putString("ItemID", buyitem_id);
				nicePlaylogger.logEvent("EventItemPurchase", eventData);
				
			}else if( eventName.equals("USE_ITEM") ){ 
				
				String useitem_id = logValues[0];
				String useitem_amount = logValues[1];
				
				eventData.putString("ItemID", useitem_id); 
				eventData.putString("Amount", useitem_amount);
				nicePlaylogger.logEvent("EventItemUse", eventData);
			
			}else if( eventName.equals("GAME_QUIT") ){	 
				
				
				// The quit and resume events are logged without eventData, so they carry no UID.
				nicePlaylogger.logEvent("EventGameQuit");  
				
			}else if( eventName.equals("GAME_RESUME") ){ 
				
				nicePlaylogger.logEvent("EventGameResume");  
				
			}else if( eventName.equals("REGISTRATION") ){ 
				
				String user_uid = logValues[0];
				
				eventData.putString("Registrationway", user_uid); 
				nicePlaylogger.logEvent("EventRegistration", eventData);
				
			}else if( eventName.equals("DAILY_CHECK") ){ 
				
				eventData.putString("Amount", "1");  
				nicePlaylogger.logEvent("EventDailyCheck", eventData);
			
			}else if( eventName.equals("FIRST_PAY") ){

				// The amount must be an integer string: "30" gives 30, while "4.99" throws
				// NumberFormatException before anything is logged.
				int pay_amount = Integer.valueOf(logValues[0]);
				String pay_typ = logValues[1];
				String pay_addamount = logValues[2];
				
				eventData.putString("Currency", pay_typ);
				eventData.putString("Amount", pay_addamount);
				nicePlaylogger.logEvent("EventFirstPay", pay_amount, eventData);
					
			}			

			 
		}
	
	}
	  
	/** 解鎖成就 **/
	public void nsNewClient_AchievementUnlock (String achievementId, int increaseStep) {
	 	
		// Achievement progress is sent only while signed in; otherwise the request is just logged
		// and dropped, with no callback to Unity.
		if( mIsSignIn ){
		 	// A step of -1 or less unlocks the achievement outright. Zero or more increments it by
		 	// that step; for example, 5 adds five steps.
		 	if (increaseStep <= -1) {
		 		npPlayGameSDK.unlockAccomplishments(achievementId);
	 			
	        } else {	            	
	        	 npPlayGameSDK.incrementAccomplishments(achievementId, increaseStep);
	            	 
	        	
	        }
		}else{
			 
			Log.d(TAG, "unlock Achievement fail. not sign in");
		}
	}
	
	/** Local推播 **/
	public void nsNewClient_AddLocalNotification(String title, String message, int delaySec) {
        Log.d(TAG, String.format("AddLocalNotification, title=%s, msg=%s, delay=%s", title, message, delaySec).toString());
        
        // A positive delay schedules the notification; zero or a negative delay posts it at once.
        if (delaySec > 0)
        {
        	// The multiplication is done in long. For example, 3,000,000 seconds gives
        	// 3,000,000,000 ms, which would overflow an int.
        	long milliSecTime = delaySec * 1000L;  
        	 Log.d(TAG, String.format("AddLocalNotification, delayMilliSec=%s", String.valueOf(milliSecTime)).toString());
             AldaTiaGCMRegister.AddScheduledService(instance, milliSecTime, title, message);
        }
        else
        {
            AldaTiaGCMRegister.AddNotification(instance, message, title);
        }
    }
	
	public void nsNewClient_ClearNotificationInfo() {
      AldaTiaGCMRegister.ClearNotificationInfo(instance);
    }
    

    /** 客服中心 **/
    public void nsNewClient_StartSupportCenter(String serverId, String roleId) {
        Log.d(TAG, String.format("StartSupportCenter, serverid=%s, roleid=%s", serverId, roleId).toString());
        
        
        // Requires sign-in, and it sends no callback to Unity in either case. The language passed
        // on is mLanguage, as last set by nsNewClient_SetLanguage or nsNewClient_Auth.
        if (mIsSignIn == false) {
            Log.d(TAG, "StartSupportCenter, not sign in.");
        }else{
        	Log.d(TAG, String.format("StartSupportCenter, userid=%s", roleId).toString());
        	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        		
        		public void run() {
        			npPlayGameSDK.showCustomerService( mAppid,serverId,roleId,mLanguage);

            	}});
        	
		}
    }
    
	/**
	 * Turns the billing activity's result Intent into one Unity callback, sent to the observer
	 * stored by nsNewClient_BuyProduct.
	 */
	private void BuyProductResultProc(Intent data) {
		int ErrorCode = 0;
		String ErrorMsg = "";
    	// A missing result Intent is reported as code -99.
    	if (data == null) {
    		
    		Hashtable dataTable = new Hashtable();
			dataTable.put("code", -99);
			dataTable.put("info", "BuyProductResultProc " + "Intent is null");
			JSONObject retSwitch = getCallbackJson(dataTable);							
			unityCallback(retSwitch); 

		} else {
			ErrorCode = data.getExtras().getInt(
					AldaTiaGBillingV3.code);
			ErrorMsg = data.getExtras().getString(
					AldaTiaGBillingV3.message);

			// Code 1 carries the trade and order ids, -11 gets fixed text, and every other code
			// passes through the activity's own message.
			if (ErrorCode == 1) {

				String umsg = data.getExtras().getString(
						AldaTiaGBillingV3.Tradeid);
				String omsg = data.getExtras().getString(
						AldaTiaGBillingV3.Order);
				
				Hashtable dataTable = new Hashtable();
				dataTable.put("code", ErrorCode);
				dataTable.put("tradeid", umsg);
				dataTable.put("orderid", omsg);
				JSONObject retSwitch = getCallbackJson(dataTable);							
				unityCallback(retSwitch); 
				
			}  else if (ErrorCode == -11) {
				
				Hashtable dataTable = new Hashtable();
				dataTable.put("code", ErrorCode);
				dataTable.put("info", "尚未綁定Google，請至設定綁定Google");
				JSONObject retSwitch = getCallbackJson(dataTable);							
				unityCallback(retSwitch); 
				
			
			} else {
				Hashtable dataTable = new Hashtable();			
				dataTable.put("code", ErrorCode);	
				dataTable.put("info", ErrorMsg);				
				JSONObject retSwitch = getCallbackJson(dataTable);				
				unityCallback(retSwitch); 
				
			}

		}
	}
	
	/** GBilling下單 **/
	public void nsNewClient_BuyProduct(String observerUnityGameObjectName,
			String observerUnityFuncName, String browseID, String tradeInfo, String mServerID, String mRoleID,
			String base64EncodedPublicKey) {

		mObserverUnityGameObjectName = observerUnityGameObjectName;
		mObserverUnityFuncName = observerUnityFuncName;
		
		// When not signed in, the reply is code 0, sent at once, and no purchase screen opens.
		if( mIsSignIn ){	
			
			
			final String SKU_GAS = browseID;
			final String APPID = mAppid;			
			final String User_ID_9s = mNPGameUid;
			final String Server = mServerID;
			final String Role = mRoleID;
			final String TradeInfo = tradeInfo;
			// 要填入的金鑰
			final String Key = base64EncodedPublicKey;
			// 是否需要進行偵錯
			final boolean DebugMode = true;
			
			
			
			// The billing activity is started on the UI thread with GBilling_REQUEST, so its
			// result comes back to onActivityResult and then to BuyProductResultProc.
			final Intent intent = new Intent(instance,AldaTiaGBillingV3.class);
			Bundle bundle = new Bundle();
			// 金鑰
			bundle.putString(AldaTiaGBillingV3.base64EncodedPublicKey, Key);
			// 購買品項ID
			bundle.putString(AldaTiaGBillingV3.ItemID, SKU_GAS);
			// 使用者ID
			bundle.putString(AldaTiaGBillingV3.User_ID_9s, User_ID_9s);
			// 是否需要進行偵錯
			bundle.putBoolean(AldaTiaGBillingV3.DebugMode,	DebugMode);

			// 代理應用程式識別
			bundle.putString(AldaTiaGBillingV3.APPID, APPID);
			// 伺服器ID
			bundle.putString(AldaTiaGBillingV3.Server, Server);
			bundle.putString(AldaTiaGBillingV3.Role, Role);
			// tradeInfo is stored under the Order key, the same key BuyProductResultProc reads
			// back as "orderid".
			bundle.putString(AldaTiaGBillingV3.Order, TradeInfo);
			intent.putExtras(bundle);
	
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					mActivity.startActivityForResult(intent,
							AldaTiaGBillingV3.GBilling_REQUEST);
				}
			});
			
		}else{

			Hashtable dataTable = new Hashtable();
			dataTable.put("code", 0);
			dataTable.put("info", "尚未登入");
			JSONObject retSwitch = getCallbackJson(dataTable);							
			unityCallback(retSwitch); 
			
		}
	}
	
	/** 產品訊息 **/
	public void nsNewClient_GetProductInfo (String observerUnityGameObjectName,
			String observerUnityFuncName, String[] productIDList, String base64EncodedPublicKey) {	  
    	
		mObserverUnityGameObjectName = observerUnityGameObjectName;
		mObserverUnityFuncName = observerUnityFuncName;
		
		// Runs on the calling thread with no UI posting. Each query result is forwarded as its
		// code and result string under "code" and "info".
		AldaTiaGBillingItem gbItem = new AldaTiaGBillingItem();		
        gbItem.getGBillingData(this,productIDList,
        		base64EncodedPublicKey, new AldaTiaGBillingItem.OnGBillingItemListener() {					
					
					@Override
					public void onQueryFinished(int resultCode, String result,
							String extra_info) {
						Hashtable dataTable = new Hashtable();
						dataTable.put("code", resultCode);
						dataTable.put("info", result);
						JSONObject retSwitch = getCallbackJson(dataTable);							
						unityCallback(retSwitch); 
					}
				});
	}


	
  /** GCM註冊 **/
    public void nsNewClient_RegisterGCM() {
        AldaTiaGCMRegister.register(this);
    }

  /** GCM註銷**/
    public void nsNewClient_UnregisterGCM() {
        AldaTiaGCMRegister.unregister(this);
    }
	
   /** 更新Token **/
	public void nsNewClient_RefreshToken(){	
		// Clearing sign-in first makes purchases, achievements, the support center and an
		// in-window Auth refuse until NPSignInSuccess sets it again.
		mIsSignIn = false;
		npPlayGameSDK.refreshToken();
	}
 
	
	//取Drawable
	private int resourcesID( String value_name, String resources_type ){
		return getResources().getIdentifier(value_name, resources_type, getPackageName());
	}
	public int getIDFromDrawable(String name){
    	// An empty name gives -1. Otherwise getIdentifier returns 0 when no drawable has that
    	// name. A null name throws NullPointerException.
    	return ( name.isEmpty()== true) ? -1:resourcesID(name,"drawable");
    }
	public void nsNewClient_NewStarRating(String observerUnityGameObjectName, String observerUnityFuncName, 
			final int nOrientation, String serverID,String roleID){
		 
		mObserverUnityGameObjectName = observerUnityGameObjectName;
		mObserverUnityFuncName = observerUnityFuncName;   
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			public void run() {
				// Every rating event is forwarded with its code, selection and message, with no
				// filtering by code.
				NPRateBuilder npRateBuilder = 
						new NPRateBuilder(mActivity,nOrientation,
								mAppid,serverID,roleID).setFiveStarDialogListener(new NPRateBuilder.OnFiveStarDialogListener() {
							
							@Override
							public void onEvent(int Code, int Select, String Message) {
								
								Hashtable dataTable = new Hashtable(); 		
								dataTable.put("code", Code); 
								dataTable.put("selection", Select);
								dataTable.put("message", Message);				 
								JSONObject retSwitch = getCallbackJson(dataTable);
								unityCallback(retSwitch);
								
							}
						});
				npRateBuilder.create().show();
				
			}});
	}


	
	
	/** 設定官網ToolList **/
	public void nsNewClient_SetToolListInfo(String roleID,String serverID){
		Log.d(TAG, "nsNewClient_SetToolListInfo run"); 
		npPlayGameSDK.setToolListInfo(roleID, serverID);
		// Both calls get the same ids, but Start takes serverID before roleID, followed by two
		// zero arguments.
		NPToolList.Start(this,mAppid,mAppKey, serverID, roleID, 0, 0);
		
	}
	
	
	
	/** 回傳Json **/
    private JSONObject getCallbackJson(Hashtable dataTable) {  
    	// Copies every Hashtable entry into a JSONObject. Hashtable enumeration order is
    	// unspecified, so key order in the JSON text can vary. Any exception makes the result
    	// null.
    	JSONObject object;
		try {
			object = new JSONObject();
			Enumeration e = dataTable.keys();
		    while (e.hasMoreElements()) {
		    	String key = e.nextElement().toString();
		    	Object  value = dataTable.get(key);
		    	object.put(key, value);
		    }		    
		} catch (Exception e) {
			object = null;
		}	
		return object;
	} 
	private void unityCallback(JSONObject retInfo){
		
		// A null retInfo throws NullPointerException at toString, and that, like any failure while
		// sending, is caught. The fixed fallback string is then sent to the same observer.
		try{
			UnityPlayer.UnitySendMessage(mObserverUnityGameObjectName,
					mObserverUnityFuncName,
					retInfo.toString());
		} catch (Exception e) {
			UnityPlayer.UnitySendMessage(mObserverUnityGameObjectName,
					mObserverUnityFuncName,
					"{code:-99, info:\"\"}");			
		} 
	}
	
    ////////////////////////////////////////////////////////////////////////NPPlayGame	
	private void initNPPlayGameSDK() {
		
		// init 
		mIsSignIn = false;
		// The SDK is a shared singleton, and language 1 stays in effect until
		// nsNewClient_SetLanguage or nsNewClient_Auth changes it.
		npPlayGameSDK = NPPlayGameSDK.getInstance();
		npPlayGameSDK.settingLanguage(1);

		npPlayGameSDK.setPlayGameServiceListener(new NPPlayGameSDK.onNPServiceListener() {
						
			@Override
			public void event(String Name, int code, String message, Bundle b) {
				 
				Log.d(TAG, "callback event code:"+String.valueOf(code));	
				Log.d(TAG, "callback event message:"+message);		
				boolean isGooglePlayBinding = false;
				
				// The int code is turned into an NPCallBackKeys value; cases not listed below fall
				// to default and are ignored.
				switch(NPCallBackKeys.valueOf(code)){
					case NPSignInSuccess:  
						// Stores the id and token and restarts the three-minute window. Unity is
						// told only when nsNewClient_Auth requested the refresh, and that reply
						// adds the binding flag.
						mNPGameUid = b.getString(NPPlayGameKeys.NPGameUid.toString());
						mNPToken = b.getString(NPPlayGameKeys.TOKEN.toString());
						mIsSignIn = true;
						
						mTokenTime = new Timestamp(System.currentTimeMillis());

						isGooglePlayBinding = b.getBoolean(NPPlayGameKeys.IsGooglePlayBinding.toString());
						if(mIsSignIn && mShouldRefresh){
							mShouldRefresh = false;  
							Hashtable dataTable = new Hashtable(); 		
							dataTable.put("code", 1); 
							dataTable.put("uid", mNPGameUid); 
							dataTable.put("token", mNPToken);
						    dataTable.put("name", mGooglePlayName);
						    dataTable.put("photo", mGooglePlayPicUrl);
						    dataTable.put("binding",isGooglePlayBinding);
							JSONObject retAuth = getCallbackJson(dataTable); 
							unityCallback(retAuth);
						}
						break;
						
					case BindindSuccess:
						// Binding, switch and transfer successes replace the id and token and
						// always notify Unity, but they change neither mIsSignIn nor mTokenTime.
						mNPGameUid = b.getString(NPPlayGameKeys.NPGameUid.toString());
						mNPToken = b.getString(NPPlayGameKeys.TOKEN.toString());
						isGooglePlayBinding = b.getBoolean(NPPlayGameKeys.IsGooglePlayBinding.toString());
						
						
						Hashtable dataTable5 = new Hashtable(); 		
						dataTable5.put("code", 1); 
						dataTable5.put("type", "Binding"); 
						dataTable5.put("uid", mNPGameUid); 
						dataTable5.put("token", mNPToken); 
						dataTable5.put("binding",isGooglePlayBinding);
						JSONObject retSwitch5 = getCallbackJson(dataTable5);
						unityCallback(retSwitch5);
						
						break;
						
					case SwitchAccountSuccess:
						mNPGameUid = b.getString(NPPlayGameKeys.NPGameUid.toString());
						mNPToken = b.getString(NPPlayGameKeys.TOKEN.toString());
						isGooglePlayBinding = b.getBoolean(NPPlayGameKeys.IsGooglePlayBinding.toString());
						
						
						Hashtable dataTable1 = new Hashtable(); 		
						dataTable1.put("code", 1); 
						dataTable1.put("type", "Switch"); 
						dataTable1.put("uid", mNPGameUid); 
						dataTable1.put("token", mNPToken);
						dataTable1.put("binding",isGooglePlayBinding);
						JSONObject retSwitch1 = getCallbackJson(dataTable1);
						unityCallback(retSwitch1);
						
						break;
						
					case SwitchAccountError:
						Hashtable dataTable2 = new Hashtable(); 		
						dataTable2.put("code", -1); 
						dataTable2.put("info", "Switch error");
						JSONObject retSwitch2 = getCallbackJson(dataTable2);
						unityCallback(retSwitch2);
						break;
						
					case SwitchBindDialogClose:
						Hashtable dataTable3 = new Hashtable(); 		
						dataTable3.put("code", 0); 
						dataTable3.put("info", "Switch Failed");
						JSONObject retSwitch3 = getCallbackJson(dataTable3);
						unityCallback(retSwitch3);
					
						break;
					
					case AccountTransferSuccess:
						mNPGameUid = b.getString(NPPlayGameKeys.NPGameUid.toString());
						mNPToken = b.getString(NPPlayGameKeys.TOKEN.toString());
						isGooglePlayBinding = b.getBoolean(NPPlayGameKeys.IsGooglePlayBinding.toString());
						
						Hashtable dataTable = new Hashtable(); 		
						dataTable.put("code", 1);
						dataTable.put("info", "Transfer Success");
						dataTable.put("uid", mNPGameUid); 
						dataTable.put("token", mNPToken);
						dataTable.put("binding",isGooglePlayBinding);
						JSONObject retSwitch = getCallbackJson(dataTable);
						unityCallback(retSwitch); 
						
						
						break;
						
					case AccountTransferDialogClose:
						Hashtable dataTable4 = new Hashtable(); 		
						dataTable4.put("code", 0);						
						dataTable4.put("info", "Transfer Failed");
						JSONObject retSwitch4 = getCallbackJson(dataTable4);
						unityCallback(retSwitch4);
					    
						break;
					
					case GooglePlaySignInSuccess:
						// Stores the display name and photo URL for later Auth replies; nothing is
						// sent to Unity here.
						mGooglePlayPicUrl = b.getString(NPPlayGameKeys.ICONIMAGEURL.toString());
						mGooglePlayName = b.getString(NPPlayGameKeys.DISPLAYNAME.toString());
						break;
						
					case PermissionsDenied:
						
						// A denial is reported only while an Auth-triggered refresh is pending,
						// and it also clears sign-in; otherwise it is ignored.
						if(mShouldRefresh){							
							mShouldRefresh = false;
							mIsSignIn = false;
							
							Hashtable dataTable6 = new Hashtable(); 		
							dataTable6.put("code", -1);
							dataTable6.put("info", "Login Error");
							
							JSONObject retAuth = getCallbackJson(dataTable6); 
							unityCallback(retAuth);
							
						}
						break;
					default:
						break;
				}
			}
		});
	}

}
