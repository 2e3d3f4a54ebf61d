/*
 * Passes the dialog to ActivityDialog through a static field, not the Intent, so each call
 * overwrites the dialog handed over before.
 */
package com.melnoza.melnoza.dialogs;

import android.app.Activity;
import android.content.Intent;

/**
 * Shows an InflatableDialog by handing it to ActivityDialog and starting that activity.
 */
public class DialogGenerator {

    public static void generate(Activity activity, InflatableDialog dialog) {
        // ActivityDialog reads the static field in onCreate, so it is set before the start.
        ActivityDialog.inflatableDialog = dialog;
        activity.startActivity(new Intent(activity, ActivityDialog.class));
    }
}
