/*
 * Checks that WebSourceRegistrationFactory and WebTriggerRegistrationFactory each return a builder
 * that carries the given params list and origin into the built request. Both requests reuse one
 * registration URI and one origin, so every assertion compares against those two values.
 */
package adservices.registration;

import static org.junit.Assert.assertEquals;

import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFactoryTest {
    @Test
    public void factoriesBuildRequestBuilders() {
        Uri registration = Uri.parse("https://ads.example/register");
        Uri origin = Uri.parse("https://game.example");
        // A single-element params list is enough to check that the list passes through; index 0 is
        // read back below.
        WebSourceRegistrationRequest source = WebSourceRegistrationFactory.createBuilder(
                Collections.singletonList(new WebSourceParams.Builder(registration).build()), origin).build();
        assertEquals(registration, source.getSourceParams().get(0).getRegistrationUri());
        assertEquals(origin, source.getTopOriginUri());

        WebTriggerRegistrationRequest trigger = WebTriggerRegistrationFactory.createBuilder(
                Collections.singletonList(new WebTriggerParams.Builder(registration).build()), origin).build();
        assertEquals(registration, trigger.getTriggerParams().get(0).getRegistrationUri());
        // For triggers the test expects the origin passed to createBuilder to come back as the
        // destination, while for sources it comes back as the top origin.
        assertEquals(origin, trigger.getDestination());
    }
}
