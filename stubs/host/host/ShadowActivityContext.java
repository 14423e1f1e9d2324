package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host, not of the app: on a device an activity's context belongs to the display that
 * shows it, but Robolectric gives activities a context with no display, whose getDisplay throws.
 * This answers with the default display where Robolectric has none.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowActivityContext extends ShadowContextImpl {
    @RealObject
    private Context context;

    @Implementation
    protected Display getDisplay() {
        try {
            return reflector(ContextImplReflector.class, context).getDisplay();
        } catch (UnsupportedOperationException e) {
            return ShadowDisplay.getDefaultDisplay();
        }
    }

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface ContextImplReflector {
        @Direct
        Display getDisplay();
    }
}
