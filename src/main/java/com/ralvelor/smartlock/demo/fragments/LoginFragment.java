/*
 * Login screen. The username field is checked as an e-mail address when it loses focus. tryLogin,
 * part of the InputWatcher.LoginForm contract the password watcher is given, compares both fields
 * with fixed credentials. On a match, the username is saved through UserPrefs and TabActivity
 * starts after a short delay. A saved username is filled back in on each resume.
 */
package com.ralvelor.smartlock.demo.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvelor.smartlock.R;
import com.ralvelor.smartlock.demo.activities.TabActivity;
import com.ralvelor.smartlock.demo.crypto.InputWatcher;
import com.ralvelor.smartlock.demo.crypto.UserPrefs;
import com.ralvelor.smartlock.demo.ui.FloatLabelLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class LoginFragment extends Fragment implements View.OnFocusChangeListener, InputWatcher.LoginForm {
    private FloatLabelLayout usernameLayout;
    private FloatLabelLayout passwordLayout;

    private String defaultUsername = "testUser@demo.example";
    private String defaultPassword = "1234";

    private static boolean isValidEmail(String email) {
        // Accepts word characters, dots and hyphens before the @, then one or more labels that
        // each end in a dot, and a final part of two or more letters, ignoring case. A domain with
        // no dot, or with a one-letter last part, fails.
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(email).matches();
    }

    /**
     * Fills the username, then focuses the password field and puts the cursor after its text.
     */
    public void fillDefaults() {
        this.usernameLayout.getEditText().setText(defaultUsername);
        this.passwordLayout.getEditText().setText("123");
        this.passwordLayout.getEditText().requestFocus();
        this.passwordLayout.getEditText().setSelection(this.passwordLayout.getEditText().getText().length());
    }

    @Override
    public boolean isInputValid(boolean checkNull) {
        String input = usernameLayout.getEditText().getText().toString();
        // Evaluates as (checkNull && empty) || valid e-mail. With checkNull true, an empty field
        // counts as valid; with false, only a matching address does.
        return checkNull && input.isEmpty() || isValidEmail(input);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        usernameLayout = root.findViewById(R.id.username);
        usernameLayout.getEditText().setOnFocusChangeListener(this);

        passwordLayout = root.findViewById(R.id.password);
        passwordLayout.getEditText().addTextChangedListener(new InputWatcher(this));

        return root;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        usernameLayout.showLabel(true);
        // The label is shown on every focus change. The error is set only when focus leaves a
        // field that is non-empty and not an e-mail address.
        if (!hasFocus && !isInputValid(true)) {
            usernameLayout.getEditText().setError("Please enter a correct e-mail address");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String username = UserPrefs.getUsername(getActivity());
        // An empty stored name leaves the field as it is.
        if (!username.isEmpty()) {
            usernameLayout.getEditText().setText(username);
        }
    }

    @Override
    public void tryLogin() {
        String username = usernameLayout.getText();
        String password = passwordLayout.getText();
        // A mismatch returns without any feedback.
        if (username.equals(defaultUsername) && password.equals(defaultPassword)) {
            UserPrefs.setUsername(getActivity(), username);
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Intent loginIntent = new Intent(getActivity(), TabActivity.class);
                    startActivity(loginIntent);
                    timer.cancel();
                }
            };
            // Runs after 250 ms on the Timer's own thread, not the UI thread; the thread ends after it.
            timer.schedule(task, 250);
        }
    }
}
