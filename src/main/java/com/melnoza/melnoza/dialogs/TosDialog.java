/*
 * Shows the terms-of-service prompt at most until it is accepted and runs a callback when it
 * closes. show() skips the window once the terms are marked read, the OK button marks them read
 * and dismisses, and every dismiss runs the callback afterwards.
 */
package com.melnoza.melnoza.dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.HtmlActivity;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.managers.data.LoginManager;

public class TosDialog extends TransparentDialog
{
    private final Action action;

    public TosDialog(final Context context, Action callback)
    {
        super(context);
        action = callback;

        setContentView(R.layout.dialog_terms_of_service);

        // Back presses and outside taps can't close it, so the OK button is the way out.
        setCancelable(false);

        findViewById(R.id.dialog_tos_text).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the text opens the full terms in HtmlActivity, with extras giving its
                // title and the TOS screen type.
                Intent i = new Intent(context, HtmlActivity.class);
                i.putExtra("screenName", "Terms of Use");
                i.putExtra("screenType", HtmlActivity.TOS);

                context.startActivity(i);
            }
        });

        findViewById(R.id.dialog_tos_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LoginManager.markTosRead(context);
                dismiss();
            }
        });
    }

    @Override
    public void show()
    {
        // When the terms are already read nothing is shown, and the callback is not run from here.
        if(!LoginManager.isTosRead(MelnozaApplication.getContext()))
            super.show();
    }

    @Override
    public void dismiss()
    {
        // The callback runs only after the window has been dismissed.
        super.dismiss();
        action.execute();
    }
}
