/*
 * Stand-in for the device's Google Play services app, which Robolectric's device lacks: a
 * Robolectric shadow (registered in robolectric.properties) through which GoogleApiAvailability
 * finds the app present and current, as on a phone.
 */
package devicestub;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
