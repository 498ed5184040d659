/*
 * Stand-in for InstanceID's listener service (play-services-iid is not served): a plain Service
 * whose onTokenRefresh is called when the tokens must be fetched again.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
