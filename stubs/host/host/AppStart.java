package host;

import android.app.Activity;
import android.content.Intent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does: the launcher's intent goes to the manifest's launcher activity,
 * which is taken through create, start and resume. Prints the stage that it reached.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AndroidHost.boot();
        Intent launch = AndroidHost.launchIntent();
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println(launcher.getName() + ": "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
    }
}
