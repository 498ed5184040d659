/*
 * Drives GCM registration and local notification alarms through static methods that share one
 * stored Context. register saves the context. When a network is connected and Play Services is
 * available, it registers the display-message receiver and starts GCMIntentService, which fetches
 * or reuses the registration ID. unregister deletes the instance token and, if an ID is stored,
 * tells the server and clears the ID on a background task. AddScheduledService and
 * AddScheduledServiceById set wake-up alarms that fire ScheduledService and record each request
 * code in a saved list, which ClearNotificationInfo walks to cancel them. releaseRegisterGCM
 * cancels the unregister task and removes the receiver.
 */
package com.aldatia.niceplaygcm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Calendar;

public class AldaTiaGCMRegister{


	private static final String TAG = "GCM";
	public static String LargeIcon = "";
	public static String SmallIcon = "";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Holds only the server-unregister task started by unregister. Its onPostExecute resets it to
	 * null, and releaseRegisterGCM cancels it while it is still set.
	 */
	static AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Set by register and unregister and read by the private helpers, which take no context
	 * parameter, so one of those public calls must come first. releaseRegisterGCM also uses it to
	 * unregister the receiver.
	 */
	static Context context ;
    /**
     * Set true by GCMIntentService.onHandleIntent and back to false by releaseRegisterGCM, where
     * it gates the unregisterReceiver call.
     */
    public static boolean registerBoolean=false;

	// Briefly wakes the device when a display message is broadcast
	private static final BroadcastReceiver mHandleMessageReceiver =
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WakeLocker.acquire(context.getApplicationContext());


			WakeLocker.release();
		}
	};


	/*
	 * Register the GCM
	 */

	public static void register(Context _context){
		context=_context;
		Log.i("GCM","register start");
		// An UnsupportedOperationException raised while registering is logged instead of reaching
		// the caller.
		try {
			realRegister();
		} catch (UnsupportedOperationException e) {
			Log.e("AldaTiaGCM", "Can't register gcm on this device");
			Log.e("AldaTiaGCM", e.toString());
		}
	}


	public static void unregister(final Context _context){
		
		context=_context;
		// With no connected network nothing happens: the token is not deleted and the stored ID is
		// kept.
		if(!isConnectingToInternet())	return;
		deleteInstanceToken();
			final String regId=Saveaccountandpassword.GetRegIDString(context);
		
			// An empty stored ID skips the server call entirely.
			if(!regId.equals("")){
					  mRegisterTask = new AsyncTask<Void, Void, Void>()
							  {

								@Override
								protected Void doInBackground(Void... params) {
									// Runs off the main thread. The saved ID is cleared only after
									// ServerUtilities.unregister returns.
									ServerUtilities.unregister(_context, regId);
									Saveaccountandpassword.saveRegIDAndAppVersion("", context);
									return null;
								}
								protected void onPostExecute(Void result){
									mRegisterTask=null;

								}

							  };
							
								mRegisterTask.execute(null,null,null);
				
					
					

			}
		
	}
	 /**
	  * Deletes the instance token for the GCM scope on its own background task. unregister does
	  * not wait for it, so it runs alongside the server-unregister task. An IOException is only
	  * logged.
	  */
	 private static void deleteInstanceToken() {
	        new AsyncTask<Void, Void, Void>() {
	            @Override
	            protected Void doInBackground(Void... params) {
	                try {
	                    InstanceID instanceID = InstanceID.getInstance(context);
	                    instanceID.deleteToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE);
	                } catch (IOException e) {
	                    Log.e(TAG, "InstanceID deleteToken Error " + e.getMessage());
	                    e.printStackTrace();
	                }
	                return null;
	            }

	            @Override
	            protected void onPostExecute(Void aVoid) {

	            }
	        }.execute(null, null, null);
	    }
	/*
	 * check connection
	 */
	private static boolean isConnectingToInternet(){
		// Returns true as soon as any network from getAllNetworkInfo is CONNECTED. A missing
		// service or a null array gives false.
		ConnectivityManager connectivity = (ConnectivityManager)
		context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}

		}
		return false;
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 * If it doesn't, log that the device is not supported.
	 */
	private static boolean checkPlayServices() {
		// Any result other than SUCCESS returns false. Both branches only log, and no resolution
		// dialog is shown.
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				Log.i(TAG, "This device is not supported.");
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}
	/*
	 * GCM Register
	 */
	private static void realRegister(){
		Log.i("GCM","check internet");
		// Both checks must pass before anything is registered; otherwise the call only logs.
		if(isConnectingToInternet()){
			Log.i("GCM","Internet connected");
			if (checkPlayServices()) {
				// The receiver is added before the service starts. GCMIntentService then sets
				// registerBoolean, so releaseRegisterGCM knows to remove it.
				context.registerReceiver(mHandleMessageReceiver,
			              new IntentFilter("com.aldatia.niceplaygcm.DISPLAY_MESSAGE"));
					
		

					final Intent intent = new Intent(context,GCMIntentService.class);
		        
					context.startService(intent);

		     
			
			}
		}else{
			Log.i("GCM","Internet not connected");
		}


	}
	
	/*
	 * Clear stored notifications and cancel scheduled alarms
	 */
	public static void ClearNotificationInfo(Context context) {
		Log.i("AldaTiaGCMRegister","ClearNotificationInfo Start");
		// Clears the saved message history and unread count first, then cancels each recorded
		// alarm.
		AldaTiaGcmListenerService.ClearNotificationInfo(context);
		int cn;
		int kn;
		int index;
		// The saved count tells how many request codes the AddScheduledService methods appended,
		// so slots 0 to cn-1 are read back.
		cn=Saveaccountandpassword.getNotifiAlarmCode(context);
		Log.i("AldaTiaGCMRegister","ClearNotification count is " + cn);
		if(cn!=0){
		Log.i("AldaTiaGCMRegister","ClearNotification count is not 0 start clean");

		for (kn = 0; kn < cn; kn++) {


			index=Saveaccountandpassword.getNotifiAlarmindex(context, kn);
		Log.i("AldaTiaGCMRegister","ClearNotification count "+kn+" index "+index);
		// A slot that holds no index (-1) is skipped and no cancel is attempted.
		if(index!=-1){
			AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 	Intent intent = new Intent(context, ScheduledService.class);


		     // A broadcast PendingIntent with the same request code and a ScheduledService intent
		     // matches the one the alarm was set with, since extras are ignored in the match, so
		     // cancel removes it. For example, a saved index 4567 cancels the alarm made with
		     // request code 4567.
		     PendingIntent pi = PendingIntent.getBroadcast(context, index, intent, 0);
			Log.i("AldaTiaGCMRegister","ClearNotification cleaning message "+index);
             mgr.cancel(pi); 
		}
		}}
		// The count is reset, so every saved index is forgotten after this call.
		Saveaccountandpassword.saveNotifiAlarmCode(context,0);
		Log.i("AldaTiaGCMRegister","ClearNotificationInfo End");
		
	}
	/**
	 * get notification string and title string to AddNotification
	 * @param context 	
	 * @param msg notification string
	 * @param title notification title string
	 */
	public static void AddNotification(Context context ,String msg,String title) {
 		// Shows the message at once as notification id 1 and adds it to the stored history, the
 		// same way a pushed message is handled.
 		Log.i("AldaTiaGCMRegister","AddNotification Message = "+msg);
 		AldaTiaGcmListenerService.generateNotificationNew(context, 1, msg, title);
 	}
	/** 
	 * AddScheduledService 
	 * @param context 
	 * @param addedMilliSecTime delay in milliseconds from now
	 * @param title notification title string
	 * @param msg the notification message that shows at notification area
	 */
	 public static void AddScheduledService(Context context ,long addedMilliSecTime,String title,String msg){




		 AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 Intent i = new Intent(context, ScheduledService.class);


		i.putExtra("title",title);
		i.putExtra("msg", msg);
		// The current count is the slot the new request code is written to. The count is then
		// raised by one so ClearNotificationInfo will read that slot.
		int code=Saveaccountandpassword.getNotifiAlarmCode(context);


		// The request code is uptime in milliseconds modulo 10000, so it falls in 0 to 9999. For
		// example, 1234567 ms gives 4567. The same value recurs every 10000 ms of uptime.
		int index=(int)(SystemClock.elapsedRealtime()%10000);

		i.putExtra("id",index);
		Log.i("AldaTiaGCMRegister","Saveing index is "+index);
		PendingIntent pi2 = PendingIntent.getBroadcast(context, index, i, 0);
		Saveaccountandpassword.saveNotifiAlarmindex(context,code,index);

		Saveaccountandpassword.saveNotifiAlarmCode(context,code+1);


// The trigger is wall-clock now plus the delay, used with RTC_WAKEUP so the alarm wakes the
// device. For example, a delay of 60000 fires one minute later.
long nowtimemilli=System.currentTimeMillis();


		 Calendar time = Calendar.getInstance();
		 time.setTimeInMillis(nowtimemilli+addedMilliSecTime); 
		 Log.i("AldaTiaGCMRegister","AddScheduledService Add Message "+msg+" after "+addedMilliSecTime/1000+" sec");
		 Log.i("AldaTiaGCMRegister","AddScheduledService Set Time is "+time.getTime());



		try{

			// From KitKat on, set may be batched and fire late, so setExact keeps the requested
			// time. Older releases use set.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					mgr.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pi2); 
				  }else{
					 
					  mgr.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pi2);
				  }
		}catch(Exception e){
			// The request code was already recorded above, so ClearNotificationInfo still tries to
			// cancel it even when setting the alarm failed.
			Log.e("AldaTiaGCMRegister","Setting Alarm Failed ...."+e.toString());
		}

	}
	  /**
	   * Works like AddScheduledService, but the caller supplies the request code, which goes into
	   * the id extra and the saved list. FLAG_UPDATE_CURRENT means reusing an id replaces the
	   * pending extras, so the latest title and message are the ones shown.
	   */
	  @SuppressLint("NewApi")
	public static void AddScheduledServiceById(Context context,long addedMilliSecTime,String title,String msg,int id){

		  AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			 Intent i = new Intent(context, ScheduledService.class);

			i.putExtra("title",title);
			i.putExtra("msg", msg);

		  int code=Saveaccountandpassword.getNotifiAlarmCode(context);


		  int index=(int)(SystemClock.elapsedRealtime()%10000);

			i.putExtra("id",id);
			Log.i("AldaTiaGCMRegister","Saveing index is "+id);
			PendingIntent.getService(context, id, i, 0);
			PendingIntent pi2 = PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
			Saveaccountandpassword.saveNotifiAlarmindex(context,code, id);

			Saveaccountandpassword.saveNotifiAlarmCode(context,code+1);
		  long nowtimemilli=System.currentTimeMillis();


		  Calendar time = Calendar.getInstance();
		  time.setTimeInMillis(nowtimemilli+addedMilliSecTime); 
		  Log.i("AldaTiaGCMRegister","AddScheduledService Add Message "+msg+" after "+addedMilliSecTime/1000+" sec");
			Log.i("AldaTiaGCMRegister","AddScheduledService Set Time is "+time.getTime());

			try{

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The trigger is computed straight from now plus the delay, the same instant
                    // the Calendar above only logs.
                    mgr.setExact(AlarmManager.RTC_WAKEUP, nowtimemilli+addedMilliSecTime, pi2);
                }else{
                  mgr.set(AlarmManager.RTC_WAKEUP, nowtimemilli+addedMilliSecTime, pi2);
                }
			}catch(Exception e){
				Log.e("AldaTiaGCMRegister","Setting Alarm Failed ...."+e.toString());
			}

	  }
	
	/**
	 * Cancels the unregister task if one is still set, then removes the receiver only when
	 * registerBoolean says it was added. If unregisterReceiver throws, the error is logged and
	 * registerBoolean stays true.
	 */
	public static void releaseRegisterGCM(){
		if(mRegisterTask!=null){
			mRegisterTask.cancel(true);
		}
		
		try{
             if (registerBoolean){
			 context.unregisterReceiver(mHandleMessageReceiver);
		     registerBoolean=false;
          }
		}catch(Exception e){
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
		
	}


	}
