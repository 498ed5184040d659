/*
 * Runs on the IntentService worker thread when realRegister starts it and makes sure the server
 * has this device's registration ID. A stored ID is sent to the server again on a background task.
 * With none stored, a new token is requested from the instance ID service, sent to the server and
 * then saved. It also flags the display-message receiver as registered for releaseRegisterGCM.
 */
package com.aldatia.niceplaygcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Starts GCM registration when launched by AldaTiaGCMRegister.realRegister, reusing a stored
 * registration ID when there is one.
 */
public class GCMIntentService extends IntentService {

	private static final String TAG = "GCMIntentService";
	static AsyncTask<Void, Void, Void> nRegisterTask;
	/**
	 * Shared by onHandleIntent and both background tasks; registerInBackground overwrites it with
	 * the fetched token.
	 */
	private static String regid;

	public GCMIntentService() {

		super("YOUR_GCM_SENDER_ID");
		Log.i("GCM","onHandleIntent start");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("GCM", "onHandleIntent start");

		// Mark the receiver as registered so releaseRegisterGCM unregisters it
		AldaTiaGCMRegister.registerBoolean=true;
		regid=Saveaccountandpassword.GetRegIDString(this);

		// With no stored ID a fresh token is fetched. Otherwise the stored one is re-sent without
		// contacting the instance ID service.
		if (regid.isEmpty()) {
			registerInBackground();
		}else{ 

			nRegisterTask = new AsyncTask<Void, Void, Void>() {



				@Override
				protected Void doInBackground(Void... params) {
					Log.i("GCM","3 regid = " + regid);
					ServerUtilities.register(GCMIntentService.this, regid);
					return null;
				}

				protected void onPostExecute(Void result) {
					nRegisterTask = null;
				}

			};


			nRegisterTask.execute(null, null, null);

		}
		// Runs before the background tasks finish, so on the fetch path this logs the empty stored
		// value.
		Log.i("GCM", "RegId =" + regid);
		Log.i("tag","version :"+CommonUtilities.version);
		Log.i("GCM", "SENDER_ID = YOUR_GCM_SENDER_ID");
		Log.i("GCM","onHandleIntent end");
	}



	private void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String msg = "";
				try {
					InstanceID instanceID = InstanceID.getInstance(GCMIntentService.this);
					regid = instanceID.getToken("YOUR_GCM_SENDER_ID",
									   				GoogleCloudMessaging.INSTANCE_ID_SCOPE);
					msg = "Device registered, registration ID=" + regid;
					Log.i("GCM", msg);
					// The ID is saved only after ServerUtilities.register returns. A null or empty
					// token saves nothing, so the next start fetches again.
					if(regid != null && regid.length() != 0){
						CommonUtilities.displayMessage(GCMIntentService.this,"Your device registred with GCM");
						ServerUtilities.register(GCMIntentService.this, regid);
						Saveaccountandpassword.saveRegIDAndAppVersion(regid, GCMIntentService.this);}
					else{
						Log.i("GCM", "GCM registerInBackground error");
					}
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Log.i("GCM", msg);
				}


				return null;
			}

			protected void onPostExecute(Void result) {


			}
		}.execute(null, null, null);
	}

}
