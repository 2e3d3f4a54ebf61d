/*
 * Adapts a single TAction to TextWatcher, so callers react to edits without writing the two empty
 * callbacks.
 */
package com.melnoza.melnoza.interfaces;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that only reports the text after each change.
 */
public class AfterTextChangedWatcher implements TextWatcher {

    private TAction<Editable> action;

    public AfterTextChangedWatcher(TAction<Editable> action) {
        this.action = action;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Passes the field's live Editable, so the action sees the current text.
        action.execute(s);
    }
}
