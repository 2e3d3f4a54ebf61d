/*
 * Offers turn-by-turn navigation to an address. It strips bold-tagged text and pipes from the
 * location string, then, when both coordinates are non-null, shows a dialog to choose Waze or
 * Google navigation. With either coordinate null, nothing is shown.
 */
package com.melnoza.melnoza.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melnoza.melnoza.R;

public class OuterMapUtil {

	public static void display(final Context context, Double latitude, Double longitude, final String locationString) {
        // The pattern is greedy, so '<b>Name</b> | Main St 1' becomes ' | Main St 1', then '  Main
        // St 1', and after trim 'Main St 1'.
        final String addr = locationString.replaceAll("<b>.*</b>", "").replaceAll("\\|", "").trim();
		if(latitude != null && longitude != null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.navigate_with).setCancelable(false).setPositiveButton(R.string.waze, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try {
						String url = "waze://?q=" + addr;
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						context.startActivity(intent);
					}
					catch (ActivityNotFoundException ex) {
						// With no app for the waze scheme, falls back to a Google navigation
						// intent for the same address.
						Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + addr));
						context.startActivity(i);
					}
				}
			}).setNegativeButton(R.string.maps, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + addr));
					context.startActivity(i);
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
