package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;

import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Part of the host, not of the app: what Android does for a process and Robolectric leaves out.
 * Robolectric creates no content provider that the manifest declares, creates no service that is
 * started or bound, and has no store to bind.
 */
public class AndroidHost {
    private static boolean booted = false;

    /** The manifest's dangerous permissions, which the user grants at run time. */
    private static final List<String> NOT_GRANTED_AT_INSTALL = Arrays.asList(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    /**
     * Grants the manifest's normal permissions, as Android does at install; creates the
     * manifest's content providers, once a process, as Android does at start; binds the store's
     * billing service to its stand-in; puts Play services and the store's billing back as they
     * start.
     */
    public static void boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        for (String permission : packages.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (!NOT_GRANTED_AT_INSTALL.contains(permission)) {
                shadowOf(app).grantPermissions(permission);
            }
        }
        bindStore(new UnpaidBillingService());
        ShadowGoogleApiAvailability.reset();
        ShadowBillingClient.reset();
        if (booted) {
            return;
        }
        booted = true;
        ProviderInfo[] providers = packages
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) {
            return;
        }
        for (ProviderInfo info : providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    /** What a bind to the store's billing service reaches. */
    public static void bindStore(IInAppBillingService.Stub store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", store.getClass().getName()), store);
    }

    /**
     * Creates and starts one of the app's services, as Android does on startService, and lets a
     * bind by its class name reach it.
     */
    public static <T extends Service> T serve(Class<T> service) {
        return serve(service, null);
    }

    /** The same, for a bind that names this action. */
    public static <T extends Service> T serve(Class<T> service, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setClassName(app.getPackageName(), service.getName());
        T created = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), created.onBind(intent));
        return created;
    }

    /**
     * Starts the app as the launcher does: boots the host, sends the launcher's intent to the
     * manifest's launcher activity and takes it through create, start and resume.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws Exception {
        boot();
        Intent launch = launchIntent();
        return Robolectric.buildActivity((Class<T>) Class.forName(launch.getComponent().getClassName()), launch).setup();
    }

    /** The intent that the launcher sends for this app. */
    public static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }
}
