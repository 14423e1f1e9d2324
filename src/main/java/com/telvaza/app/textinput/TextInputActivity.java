/*
 * Builds a dialog-style form in code: a title, an edit field half the screen wide, and a
 * right-aligned button, filled from the TITLE, PLACEHOLDER, DEFAULT, BUTTON and KEYBOARD extras.
 * Pressing the button returns the typed text in the INPUT extra with RESULT_OK and closes the
 * form. Leaving any other way sets no result, so the caller gets RESULT_CANCELED.
 */
package com.telvaza.app.textinput;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputActivity extends Activity{

    public void onCreate (Bundle b) {

        super.onCreate(b);

        Intent intent = getIntent();

        // This runs before any view is built, so the views below are created under the dialog
        // theme.
        setTheme(android.R.style.Theme_Material_Light_Dialog_NoActionBar);

        String contents = "";

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point displaySize = new Point();
        int layoutWidth = 0;

        // On API 30 and later, the width comes from the current window bounds; older versions use
        // the real display size, which includes the system bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getDisplay();
            WindowMetrics display = windowManager.getCurrentWindowMetrics();

            Rect windowBounds = display.getBounds();

            displaySize.x = windowBounds.width();
            displaySize.y = windowBounds.height();
        } else {
            windowManager.getDefaultDisplay().getRealSize(displaySize);
        }


        // For example, a width of 1080 pixels gives an edit field 540 pixels wide.
        layoutWidth = displaySize.x;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are in pixels and apply only to the root layout; the child views are added
        // with the plain params, which have no margins.
        ViewGroup.MarginLayoutParams wrapParams = new ViewGroup.MarginLayoutParams(params);
        wrapParams.rightMargin = 20;
        wrapParams.leftMargin = 20;
        wrapParams.topMargin = 10;
        wrapParams.bottomMargin = 10;


        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(wrapParams);

        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // Below API 30, the status and navigation bars are hidden; sticky immersive mode lets them
        // reappear briefly after a swipe.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        TextView textView = new TextView(this);

        // TITLE is absent when the title buffer was empty; the TextView then shows empty text.
        contents = intent.getStringExtra("TITLE");

        textView.setText(contents);

        rootLayout.addView(textView);

        LinearLayout inputAreaLayout = new LinearLayout(this);
        inputAreaLayout.setGravity(Gravity.CENTER);

        final EditText editText = new EditText(this);

        // This keeps the keyboard from taking over the whole screen in landscape, so the dialog
        // stays visible. It replaces any other IME options.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        }

        contents = intent.getStringExtra("PLACEHOLDER");

        if (contents != null && contents.length() > 0) {
            editText.setHint(contents.toString());
        }


        contents = intent.getStringExtra("DEFAULT");

        if (contents != null && contents.length() > 0) {
            editText.setText(contents);
        }

        // Only the value 1 selects the email keyboard. Any other value, including a missing extra
        // (which reads as 0), gives plain text with autocorrect and autocomplete.
        if (intent.getIntExtra("KEYBOARD", 0) == 1) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            editText.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_CLASS_TEXT );
        }

        editText.setWidth(layoutWidth / 2);

        inputAreaLayout.addView(editText, params);

        rootLayout.addView(inputAreaLayout);

        LinearLayout buttonLayout = new LinearLayout(this);

        Button button = new Button(this);

        contents = intent.getStringExtra("BUTTON");

        button.setText(contents);

        buttonLayout.setGravity(Gravity.RIGHT);
        buttonLayout.addView(button, params);

        rootLayout.addView(buttonLayout);

        // The intent is created once and captured by the listener, and each click overwrites
        // INPUT.
        final Intent resultIntent = new Intent();

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resultIntent.putExtra("INPUT", editText.getText().toString());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        setContentView(rootLayout, wrapParams);
    }
}
