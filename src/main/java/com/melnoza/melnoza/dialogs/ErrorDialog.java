/*
 * A TransparentDialog that shows the given message in the dialog_error layout; its OK button only
 * dismisses it, and the caller shows it.
 */
package com.melnoza.melnoza.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melnoza.melnoza.R;

public class ErrorDialog extends TransparentDialog
{
    public ErrorDialog(final Context activity, String message)
    {
        super(activity);
        setContentView(R.layout.dialog_error);

        ((TextView) findViewById(R.id.dialog_error_text)).setText(message);

        findViewById(R.id.dialog_error_btn_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }
}
