package com.melnoza.melnoza.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.melnoza.melnoza.R;

public class UpdateDialog extends TransparentDialog
{
    public UpdateDialog(final Context activity)
    {
        super(activity);
        setContentView(R.layout.dialog_update);

        findViewById(R.id.dialog_btn_update).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the store listing for this package. The dialog is not dismissed here.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melnoza.melnoza")));
            }
        });

        // Cannot be cancelled, and the button does not dismiss it, so it stays up on return.
        setCancelable(false);
    }
}
