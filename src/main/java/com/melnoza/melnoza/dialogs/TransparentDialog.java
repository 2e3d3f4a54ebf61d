/*
 * Base dialog with no title bar, a transparent window background and cancelable by default.
 */
package com.melnoza.melnoza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.melnoza.melnoza.R;

public class TransparentDialog extends Dialog
{
    public TransparentDialog(Context context)
    {
        super(context);
        // The no-title feature must be requested before any content view is set, which subclasses
        // do after this.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setTitle("");
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bkg);
    }
}
