/*
 * Hides the soft keyboard for a dialog by passing its decor view's window token to the input
 * method service with HIDE_NOT_ALWAYS.
 */
package com.melnoza.melnoza.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.inputmethod.InputMethodManager;

public class HideKeyboardUtil {

    public static void hideKeyBoard(Dialog dialog){
        InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
