/*
 * Sign-in screen that the not-signed-in dialog opens; it builds a single TextView in code, with no
 * layout file, and shows one string resource.
 */
package com.rallabex.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.rallabex.common.R;

/**
 * Stand-in for the app's sign-in screen, which is outside this code and is not rebuilt here: it
 * only shows that it is one.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(R.string.login_stand_in);
        setContentView(textView);
    }
}
