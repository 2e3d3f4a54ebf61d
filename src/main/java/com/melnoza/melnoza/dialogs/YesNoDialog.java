/*
 * Yes/no prompt showing a message, where each button runs its optional action and closes. Any
 * other dismissal, such as back or an outside tap, counts as no and runs actionNo.
 */
package com.melnoza.melnoza.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.Action;

public class YesNoDialog extends TransparentDialog
{
    /**
     * Stays true until a button is pressed; dismiss() uses it to tell a button close from a
     * cancel.
     */
    boolean isNoChoice = true;
    private final Action actionNo;

    public YesNoDialog(final Context activity, String message, final Action actionYes, final Action actionNo)
    {
        super(activity);
        setContentView(R.layout.dialog_yes_no);
        this.actionNo = actionNo;

        TextView textView = (TextView) findViewById(R.id.yes_no_text);
        textView.setText(message);

        findViewById(R.id.dialog_yes_no_btn_no).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (actionNo != null)
                    actionNo.execute();

                // Cleared before dismiss so actionNo doesn't run a second time from dismiss().
                isNoChoice = false;
                dismiss();
            }
        });

        findViewById(R.id.dialog_yes_no_btn_yes).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (actionYes != null)
                    actionYes.execute();

                isNoChoice = false;
                dismiss();
            }
        });
    }

    @Override
    public void dismiss()
    {
        // On a cancel, actionNo runs before the window closes; a null actionNo is skipped.
        if (isNoChoice)
            if (actionNo != null)
                actionNo.execute();

        super.dismiss();
    }
}
