package com.adjust.sdk.sig;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for Adjust's signature library (com.adjust.signature:adjust-android-signature), which
 * no registry serves and without which the Adjust SDK refuses to start. It signs nothing: the
 * packages that the SDK hands it go out as they are.
 */
public class Signer {
    public void onResume() {
    }

    public void sign(Context context, Map<String, String> parameters, Map<String, String> extraParameters, Map<String, String> headers) {
    }
}
