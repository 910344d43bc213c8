/*
 * Connects an Android text field to a LoginForm: after each edit, afterTextChanged asks the form
 * whether its input is valid and, if so, calls tryLogin on it.
 */
package com.ralvelor.smartlock.demo.crypto;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Completes the login as soon as the form is valid and the watched field changes.
 */
public class InputWatcher implements TextWatcher {

    /**
     * The form whose input is watched.
     */
    public interface LoginForm {
        boolean isInputValid(boolean checkNull);

        void tryLogin();
    }

    private final LoginForm form;

    public InputWatcher(final LoginForm form) {
        this.form = form;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every change, so tryLogin may fire again on each further edit while the input
        // stays valid.
        if (form.isInputValid(false)) {
            form.tryLogin();
        }
    }
}
