/*
 * Abstract base for a TAction bound to an Activity, whose execute posts a Runnable to that
 * Activity's UI thread and does nothing when the Activity is null.
 */
package com.melnoza.melnoza.interfacewrappers;

import android.app.Activity;

import com.melnoza.melnoza.interfaces.TAction;

public abstract class TActionOnMainThread<T> implements TAction<T> {

    private Activity act = null;

    public TActionOnMainThread(Activity act) {
        this.act = act;
    }

    @Override
    public void execute(T argument) {
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
}
