/*
 * Copies text to the system clipboard by posting the work to the UI thread of the activity given
 * at construction, so the copy finishes asynchronously after Copy returns.
 */
package com.telvaza.app.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class Clipboard {

    private Activity activity = null;

    public Clipboard(Activity activity) {
        this.activity = activity;
    }

    public void Copy(final String str) {
        // Copy can be called from any thread. The clipboard is read inside the posted Runnable, so
        // a null activity fails here on the caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(
                        Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("pokecafemix", str);
                clipboard.setPrimaryClip(clip);
            }
        });

    }
}
