package host;

import android.app.Activity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        Activity activity = AndroidHost.launch().get();
        System.out.println(activity.getClass().getName() + ": "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
    }
}
