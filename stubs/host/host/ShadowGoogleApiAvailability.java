package host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the host, not of the app: Play services, which are not rebuilt, are there, as on a
 * device that has them. A test takes them away with setPresent(false); each launch of the app
 * starts with them.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    private static boolean present = true;

    public static void setPresent(boolean present) {
        ShadowGoogleApiAvailability.present = present;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return present ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    public static void reset() {
        present = true;
    }
}
