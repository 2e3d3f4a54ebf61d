/*
 * Confirmation dialog for reporting an ad's owner, either with blocking or as a plain report. The
 * constructor picks between two branches on `isUserBlockable`. They differ only in the flag passed
 * to `postAReport` and in the texts shown. "Yes" sends an analytics event and posts the report
 * with the stored login token and the ad id. Both the success and the error callback post a toast
 * through a `Handler` and dismiss the dialog, while "No" just dismisses. Buttons and the title are
 * set up only when the owner and owner name exist and the views are found; otherwise the buttons
 * do nothing.
 */
package com.melnoza.melnoza.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.models.Ad;

public class BlockDialog extends TransparentDialog {

    public BlockDialog(final Context context, final Ad ad, final boolean isUserBlockable) {

        super(context);

        setContentView(R.layout.dialog_block);

        // `new Handler()` binds to the constructing thread's `Looper`, so the constructor must run
        // on a thread that has one, and the toasts are shown there whatever thread the API
        // callbacks use.
        final Handler handler = new Handler();

        if (isUserBlockable) {

            final View.OnClickListener dialogClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.no_button:
                            // No button handler
                            dismiss();
                            break;

                        case R.id.yes_button:
                            // Yes button handler
                            FlurryManager.sendActionEvent("Report", null);
                            // Passes true, the one request difference from the non-blockable
                            // branch below.
                            new AdControllerApi().postAReport(LoginManager.getToken(getContext()), true, ad.getId(), new TAction<String>() {
                                @Override
                                public void execute(String returnedString) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getContext() != null)
                                                Toast.makeText(getContext(), "Reported and blocked " + ad.getOwner().getName(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    dismiss();
                                }
                            }, new TAction<String>() {
                                @Override
                                public void execute(String error) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getContext() != null)
                                                Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    dismiss();
                                }
                            });
                            break;
                    }
                }
            };

            // Both buttons are wired only when owner, owner name and both button views are all
            // present, so a missing owner leaves a dialog whose buttons do nothing.
            if (ad.getOwner() != null && ad.getOwner().getName() != null && findViewById(R.id.no_button) != null && findViewById(R.id.yes_button) != null) {
                findViewById(R.id.no_button).setOnClickListener(dialogClickListener);
                findViewById(R.id.yes_button).setOnClickListener(dialogClickListener);
            }

            // Title is the resource prefix plus the owner name plus " ?"; for an owner named Sam
            // that is the prefix followed by "Sam ?".
            if (getContext() != null && ad.getOwner() != null && ad.getOwner().getName() != null && findViewById(R.id.blocked_name) != null)
                ((TextView) findViewById(R.id.blocked_name)).setText(getContext().getString(R.string.BlockDialog_report_and_block)
                        + ad.getOwner().getName() + " ?");

        } else {

            final View.OnClickListener dialogClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.no_button:
                            // No button handler
                            dismiss();
                            break;

                        case R.id.yes_button:
                            // Yes button handler
                            FlurryManager.sendActionEvent("Report", null);
                            // Same request as the blockable branch but with false, and success and
                            // error use string resources instead of literal text.
                            new AdControllerApi().postAReport(LoginManager.getToken(getContext()), false, ad.getId(), new TAction<String>() {
                                @Override
                                public void execute(String returnedString) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getContext() != null)
                                                Toast.makeText(getContext(), getContext().getString(R.string.BlockDialog_reported), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    dismiss();
                                }
                            }, new TAction<String>() {
                                @Override
                                public void execute(String error) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getContext() != null)
                                                Toast.makeText(getContext(), getContext().getString(R.string.BlockDialog_error), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    dismiss();
                                }
                            });
                            break;
                    }
                }
            };

            // Same guard as in the blockable branch.
            if (ad.getOwner() != null && ad.getOwner().getName() != null && findViewById(R.id.no_button) != null && findViewById(R.id.yes_button) != null) {
                findViewById(R.id.no_button).setOnClickListener(dialogClickListener);
                findViewById(R.id.yes_button).setOnClickListener(dialogClickListener);
            }

            // Same title pattern as above, using the report-only prefix.
            if (getContext() != null && ad.getOwner() != null && ad.getOwner().getName() != null
                    && findViewById(R.id.blocked_name) != null)
                ((TextView) findViewById(R.id.blocked_name)).setText(getContext().getString(R.string.BlockDialog_report)
                        + ad.getOwner().getName() + " ?");
        }
    }
}
