/*
 * Listens for instance ID token refreshes. On each refresh, it fetches the new token for the
 * sender on a background task and passes it to updateServerUninstallToken. Nothing is stored
 * locally, and the server registration done in GCMIntentService is not repeated here.
 */
package com.aldatia.niceplaygcm;

import android.os.AsyncTask;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

/**
 * Handles InstanceID token refreshes
 */
public class AldaTiaInstanceIdService extends InstanceIDListenerService {

    private final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public AldaTiaInstanceIdService() {

    }

    /**
     * Called if InstanceID token is updated. Fetches the new token in the
     * background and passes it to AppsFlyer.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        Log.i("AldaTiaInstanceIdService", "onTokenRefresh");
        backgroundGetToken();

    }

    private void backgroundGetToken() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    InstanceID instanceID = InstanceID.getInstance(AldaTiaInstanceIdService.this.getApplicationContext());
                    // getToken makes a network request, which is why it runs in doInBackground. A
                    // null token is skipped.
                    String refreshedToken = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    if (refreshedToken != null) {
                        Log.i("AldaTiaInstanceIdService", "refreshedToken: " + refreshedToken);
                        AppsFlyerLib.getInstance().updateServerUninstallToken(AldaTiaInstanceIdService.this.getApplicationContext(), refreshedToken);
                    }
                } catch (IOException ex) {
                    Log.e("AldaTiaInstanceIdService", "Error :" + ex.getMessage());
                }
                catch (Throwable e) {
                    Log.e("AldaTiaInstanceIdService", "onTokenRefresh: Couldn't get the refreshed token.", e);
                }
                return null;
            }

            protected void onPostExecute(Void result) {


            }
        }.execute(null, null, null);
    }



}
