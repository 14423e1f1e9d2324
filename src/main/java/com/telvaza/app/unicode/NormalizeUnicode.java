/*
 * Applies NFKC normalization to a string and keeps the result as UTF-16 bytes, which callers read
 * back one by one. Call Normalize first; until then the length is -1 and getResult returns 0.
 */
package com.telvaza.app.unicode;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;

public class NormalizeUnicode {
    private Activity activity;
    private byte[] result = null;

    public NormalizeUnicode(Activity activity) {
        this.activity = activity;
    }

    public void Normalize(String arg) {
        String normalized = null;

        try {
            normalized = Normalizer.normalize(arg, Normalizer.Form.NFKC);
            // Java's "UTF-16" encoder writes a big-endian byte order mark first, so "ab" becomes 6
            // bytes and getResultLength reports 3.
            result = normalized.getBytes("UTF-16");


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = null;
        }
    }

    public int getResult(int index) {
        if (getResultLength() < 0) { return 0;  }

        if (index >= result.length) {
            return 0;
        }

        // Bytes come back signed: 0xFE is returned as -2.
        return result[index];
    }

    public int getResultLength() {
        if (result == null) {
            return -1;
        }

        return this.result.length / 2;
    }
}
