package org.fmod;

import android.content.Context;

/**
 * Stand-in for the FMOD audio engine's Java side, which no registry serves. It only records
 * whether the engine was started, so the launcher activity can open and close it.
 */
public class FMOD {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static void close() {
        context = null;
    }

    public static boolean checkInit() {
        return context != null;
    }
}
