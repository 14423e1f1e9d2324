package host;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Part of the host, not of the app: what Android does for a process before its first activity
 * and Robolectric leaves out (it creates no content provider that the manifest declares).
 */
public class AndroidHost {
    private static boolean booted = false;

    /** Creates the manifest's content providers, once a process, as Android does at start. */
    public static void boot() throws Exception {
        if (booted) {
            return;
        }
        booted = true;
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) {
            return;
        }
        for (ProviderInfo info : providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    /** The intent that the launcher sends for this app. */
    public static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}
