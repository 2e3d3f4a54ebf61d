/*
 * A plain Dialog, not a DialogFragment, set up exactly like TransparentDialog: no title bar,
 * cancelable, transparent window background.
 */
package com.melnoza.melnoza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.melnoza.melnoza.R;

public class TransparentDialogFragment extends Dialog
{
    public TransparentDialogFragment(Context context)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setTitle("");
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bkg);
    }
}
