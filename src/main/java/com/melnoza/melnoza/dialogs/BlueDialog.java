/*
 * Transparent dialog that shows the constructor's text in the `blue_dialog_text_view` of the
 * `dialog_blue` layout.
 */
package com.melnoza.melnoza.dialogs;

import android.content.Context;
import android.widget.TextView;

import com.melnoza.melnoza.R;

public class BlueDialog extends TransparentDialog {

    public BlueDialog(Context context, final String text) {

        super(context);

        setContentView(R.layout.dialog_blue);

        ((TextView)findViewById(R.id.blue_dialog_text_view)).setText(text);
    }
}
