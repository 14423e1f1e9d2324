/*
 * Tests the text-entry dialog and two small text helpers on a launched TartNativeActivity. Strings
 * reach TextInput byte by byte as UTF-16 big-endian, with index 0 the button label, 1 the title, 2
 * the hint and 3 the starting text. activate then starts TextInputActivity for result with request
 * code 256, and the result flows back through TartNativeActivity, which exposes the entered text
 * as UTF-16 bytes with a byte order mark. The file also checks clipboard copying and
 * NormalizeUnicode's folding of full-width letters.
 */
package com.telvaza.app.textinput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvaza.app.TartNativeActivity;
import com.telvaza.app.clipboard.Clipboard;
import com.telvaza.app.unicode.NormalizeUnicode;

import host.AndroidHost;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TextTest {
    private TartNativeActivity tart;

    @Before
    public void launch() throws Exception {
        tart = AndroidHost.<TartNativeActivity>launch().get();
    }

    /**
     * Clears the slot first so text is not appended to an earlier message, then pushes each
     * UTF-16BE byte; for example, "ab" is pushed as 0, 'a', 0, 'b'.
     */
    private static void push(TextInput input, int index, String text) {
        input.clearMessage(index);
        for (byte b : text.getBytes(StandardCharsets.UTF_16BE)) {
            input.pushMessage(index, b);
        }
    }

    private TextInputActivity openDialog() {
        TextInput input = TextInput.getInstance();
        push(input, 0, "Send");
        push(input, 1, "Your mail");
        push(input, 2, "name@example.com");
        push(input, 3, "me@");
        // Keyboard type 1 gives a text field with the email-address variation, as asserted in the
        // dialog test.
        input.setKeyboardType(1);
        // startTextInput marks input as active, and it stays active until the dialog's result is
        // received.
        tart.startTextInput();
        input.activate(tart);
        ShadowActivity.IntentForResult request = shadowOf(tart).getNextStartedActivityForResult();
        assertEquals(256, request.requestCode);
        return Robolectric.buildActivity(TextInputActivity.class, request.intent).setup().get();
    }

    @Test
    public void dialogShowsTextsAndButtonReturnsInput() {
        TextInputActivity dialog = openDialog();
        // The layout is walked by position: root child 0 is the title, child 1 wraps the edit
        // field and child 2 wraps the button, so any change to the layout breaks these casts.
        ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Your mail", ((TextView) root.getChildAt(0)).getText().toString());
        EditText edit = (EditText) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertEquals("name@example.com", edit.getHint().toString());
        assertEquals("me@", edit.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
        Button button = (Button) ((ViewGroup) root.getChildAt(2)).getChildAt(0);
        assertEquals("Send", button.getText().toString());

        edit.setText("ab");
        button.performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertTrue(tart.isTextInputActive());
        shadowOf(tart).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertFalse(tart.isTextInputActive());
        // Length 3 counts UTF-16 units: "ab" in Java's UTF_16 charset is a two-byte byte order
        // mark plus two units, six bytes in all, and reading index 6, past the end, gives 0.
        assertEquals(3, tart.getTextInputResultLength());
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) bytes[i] = (byte) tart.getTextInputResult(i);
        assertArrayEquals("ab".getBytes(StandardCharsets.UTF_16), bytes);
        assertEquals(0, tart.getTextInputResult(6));
    }

    @Test
    public void leavingWithoutButtonGivesNoText() {
        TextInputActivity dialog = openDialog();
        dialog.onBackPressed();
        shadowOf(tart).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertFalse(tart.isTextInputActive());
        // A back press returns no text, and -1 marks this, which differs from an empty text of
        // length 1.
        assertEquals(-1, tart.getTextInputResultLength());
        assertEquals(0, tart.getTextInputResult(0));
    }

    @Test
    public void clipboardCopyPutsText() {
        new Clipboard(tart).Copy("copied text");
        ClipboardManager clipboard = (ClipboardManager) tart.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void normalizeFoldsFullWidthIntoUtf16Bytes() {
        NormalizeUnicode unicode = new NormalizeUnicode(tart);
        // Before Normalize runs, the length is -1 and every read gives 0.
        assertEquals(-1, unicode.getResultLength());
        assertEquals(0, unicode.getResult(0));
        unicode.Normalize("ＡＢ");
        assertEquals(3, unicode.getResultLength());
        // The layout matches the text input result: indices 0 and 1 hold the byte order mark as
        // signed bytes (0xFE reads as -2), then 'A' sits at index 3 and 'B' at index 5 in
        // big-endian order, so "ＡＢ" folds to "AB".
        assertEquals(-2, unicode.getResult(0));
        assertEquals('A', unicode.getResult(3));
        assertEquals('B', unicode.getResult(5));
        assertEquals(0, unicode.getResult(6));
    }
}
