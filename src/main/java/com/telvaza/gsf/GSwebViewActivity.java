/*
 * Hosts GSwebView's view in a full-screen activity: onCreate stacks the view made by
 * GSwebView.getInstance() under an optional top-right close button, and both ways out go back
 * through that same singleton. The close button calls notifyClose before finish so the singleton
 * hears of the close while the activity still exists. The back key finishes only when
 * checkBackAction returns true.
 */
package com.telvaza.gsf;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Full-screen web view started by GSwebView.activateOnUiThread. It shows the view that GSwebView
 * makes, with a close button when the "useCloseButton" extra is true.
 */
public class GSwebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout rootLayout = new FrameLayout(this);
        // The web view is added first and fills the layout, so the button added after it draws on
        // top of it.
        rootLayout.addView(GSwebView.getInstance().makeView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (getIntent().getBooleanExtra("useCloseButton", false)) {
            Button closeButton = new Button(this);
            closeButton.setText("Close");
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GSwebView.getInstance().notifyClose();
                    finish();
                }
            });
            rootLayout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        }

        setContentView(rootLayout);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so a false result keeps the activity open and the
        // press has no other effect.
        if (GSwebView.getInstance().checkBackAction()) {
            finish();
        }
    }
}
