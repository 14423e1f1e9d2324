/*
 * Keeps one shared instance that holds four UTF-16 byte buffers and a keyboard type, then turns
 * them into an Intent for TextInputActivity. Buffer 0 is the button label, 1 the title, 2 the
 * placeholder and 3 the default text. For each index, clearMessage must run before pushMessage,
 * because clearMessage creates the buffer lazily. activate needs all four buffers to exist. The
 * form is started with request code 0x0100, so its result returns to the calling activity's
 * onActivityResult.
 */
package com.telvaza.app.textinput;

import android.app.Activity;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class TextInput {

    static TextInput instance = new TextInput();

    private int keyboardType;
    private MessageBuffer messages[];

    public TextInput() {
        messages = new MessageBuffer[4];
        keyboardType = 0;
    }

    public static TextInput getInstance(){ return instance; }

    /**
     * The lock covers only posting the Runnable; the buffers are read later, on the UI thread.
     */
    public synchronized void activate(final Activity activity) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, TextInputActivity.class);
                if (messages[1].hasText()) {
                    intent.putExtra("TITLE", messages[1].getText());
                }

                if (messages[2].hasText()) {
                    intent.putExtra("PLACEHOLDER", messages[2].getText());
                }

                if (messages[3].hasText()) {
                    intent.putExtra("DEFAULT", messages[3].getText());
                }

                if (messages[0].hasText()) {
                    intent.putExtra("BUTTON", messages[0].getText());
                }

                intent.putExtra("KEYBOARD", keyboardType);

                activity.startActivityForResult(intent, 0x0100);
            }
        });
    }

    public void clearMessage(int arg) {
        if (arg < 4) {
            if (messages[arg] == null) {
                messages[arg] = new MessageBuffer();
            }

            messages[arg].clear();
        }
    }

    /**
     * The int is cut to its low 8 bits, so 0x1F4 is stored as 0xF4. Text is sent one byte at a
     * time.
     */
    public void pushMessage(int arg, int data) {
        if (arg < 4)
            messages[arg].append((byte)data);
    }

    public void setKeyboardType(int type) {
        keyboardType = type;
    }

    /**
     * Holds a fixed 256 bytes, which is up to 128 UTF-16 code units. Bytes appended past that are
     * dropped silently.
     */
    private class MessageBuffer {
        private byte[] data;
        private int length;

        public MessageBuffer() {
            data = new byte[256];
            length = 0;
        }

        public void  clear() {
            Arrays.fill(data, (byte)0);
            length = 0;
        }

        public String getText() {
            try {
                // With the "UTF-16" charset, a leading byte order mark chooses big- or
                // little-endian decoding; with no mark the bytes are read as big-endian.
                return new String(data, 0, length, "UTF-16");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        public boolean hasText() {
            return length > 0;
        }

        public void append(byte arg) {
            if (length < 256) {
                data[length++] = arg;
            }
        }
    }
}
