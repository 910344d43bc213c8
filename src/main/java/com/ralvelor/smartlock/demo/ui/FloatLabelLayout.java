/*
 * Stacks a label above an EditText in a vertical layout: the constructor adds the hidden label
 * first, addView copies the hint of an added EditText into it, and showLabel toggles it.
 */
package com.ralvelor.smartlock.demo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds an EditText and a label above it that repeats the field's hint once shown.
 */
public class FloatLabelLayout extends LinearLayout {
    private final TextView label;
    private EditText editText;

    public FloatLabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        // INVISIBLE rather than GONE keeps the label's space, so showing it does not move the
        // field.
        label.setVisibility(INVISIBLE);
        addView(label);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // ViewGroup's other addView overloads end here; a later EditText replaces the earlier one,
        // and its hint is copied only when it is added.
        if (child instanceof EditText) {
            editText = (EditText) child;
            label.setText(editText.getHint());
        }
        super.addView(child, index, params);
    }

    public EditText getEditText() {
        return editText;
    }

    public String getText() {
        // Throws NullPointerException if no EditText was added.
        return editText.getText().toString();
    }

    public void showLabel(boolean show) {
        label.setVisibility(show ? VISIBLE : INVISIBLE);
    }
}
