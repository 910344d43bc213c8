/*
 * The launcher screen inflates the login layout and asks its login fragment to fill in defaults;
 * the fragment must be declared in that layout, because the lookup result is cast and used without
 * a null check.
 */
package com.ralvelor.smartlock.demo.activities;

import android.app.Activity;
import android.os.Bundle;

import com.ralvelor.smartlock.R;
import com.ralvelor.smartlock.demo.fragments.LoginFragment;

/**
 * Launcher activity: shows the login form with the demo user filled in.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ((LoginFragment) getFragmentManager().findFragmentById(R.id.login_fragment)).fillDefaults();
    }
}
