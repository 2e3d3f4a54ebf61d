/*
 * Confirms that a board or an ad was created or updated, and offers to share it through the system
 * chooser. Both constructors pick the icon and title from whether the model is a Board and whether
 * inEdit is set; any other model, including null, gets the post texts. The second constructor
 * differs by showing a formatted date as the subtitle for non-board items. Its share handler also
 * reads the user's name from LoginManager. Sharing builds a plain-text ACTION_SEND intent whose
 * message names the model's title, plus a download address path built from the model's type and
 * id.
 */
package com.melnoza.melnoza.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.LocationBasedModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NewItemCreated extends TransparentDialog {

	public NewItemCreated(final Context context, final LocationBasedModel model,
			final boolean inEdit) {
		super(context);
		setContentView(R.layout.dialog_new_item_posted);

		// Texts are set only when getContext() is non-null; otherwise the layout keeps its
		// defaults.
		if (model instanceof Board && getContext() != null) {
			((ImageView) findViewById(R.id.dialog_icon))
					.setImageResource(R.drawable.icon_new_board_dark);
			if (inEdit)
				((TextView) findViewById(R.id.new_item_posted_title))
						.setText(getContext().getString(R.string.NewItemCreated_update_board));
			else
				((TextView) findViewById(R.id.new_item_posted_title))
						.setText(getContext().getString(R.string.NewItemCreated_new_board_added));
			((TextView) findViewById(R.id.new_item_posted_subtitle))
					.setText(getContext().getString(R.string.NewItemCreated_share_your_board_with_friends));
		} else if(getContext() != null) {
			((ImageView) findViewById(R.id.dialog_icon))
					.setImageResource(R.drawable.icon_new_ad_dark);
			if (inEdit)
				((TextView) findViewById(R.id.new_item_posted_title))
						.setText(getContext().getString(R.string.NewItemCreated_update_post));
			else
				((TextView) findViewById(R.id.new_item_posted_title))
						.setText(getContext().getString(R.string.NewItemCreated_new_post_added));
			((TextView) findViewById(R.id.new_item_posted_subtitle))
					.setText(getContext().getString(R.string.NewItemCreated_share_your_post));
		}

		findViewById(R.id.new_item_posted_share).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A null model or a missing context makes the share button do nothing.
						if (model != null && getContext() != null) {
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);

							Intent chooser = Intent.createChooser(sendIntent,
									"Choose an action");
							sendIntent.setType("text/plain");

							// The path segment defaults to boards, and only an Ad switches it to
							// ads, so any model that is not an Ad is shared under the boards path.
							String type = "/boards/";
							if (model instanceof Ad) {
								type = "/ads/";
							}
							// inEdit only changes the verb in the message, updated versus created;
							// the title and id follow, so an Ad with id 42 ends in the path
							// /ads/42.
							if (inEdit) {
								sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi, I've just updated " + model.getTitle()
										+ " in a great new app - melnoza (download at http://www.share-host.example/g.php" + type + model.getId() + " ).");
							} else {
								sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi, I've just created " + model.getTitle()
										+ " in a great new app - melnoza (download at http://www.share-host.example/g.php" + type + model.getId() + " ).");
							}
							getContext().startActivity(chooser);
						}
					}
				});
	}

	/**
	 * Variant taking a date that is shown under the title for posts; boards keep the share-prompt
	 * subtitle as in the first constructor.
	 */
	public NewItemCreated(final Context context, final LocationBasedModel model,
			final Date date, final boolean inEdit) {
		super(context);
		setContentView(R.layout.dialog_new_item_posted);

		if (model instanceof Board && getContext() != null) {
			((ImageView) findViewById(R.id.dialog_icon))
					.setImageResource(R.drawable.icon_new_board_dark);
			if (inEdit)
				((TextView) findViewById(R.id.new_item_posted_title))
						.setText(getContext().getString(R.string.NewItemCreated_update_board));
			else
				((TextView) findViewById(R.id.new_item_posted_title))
						.setText(getContext().getString(R.string.NewItemCreated_new_board_added));
			((TextView) findViewById(R.id.new_item_posted_subtitle))
					.setText(getContext().getString(R.string.NewItemCreated_share_your_board_with_friends));
		} else if(getContext() != null) {
			((ImageView) findViewById(R.id.dialog_icon))
					.setImageResource(R.drawable.icon_new_ad_dark);
			if (inEdit)
				((TextView) findViewById(R.id.new_item_posted_title))
						.setText(getContext().getString(R.string.NewItemCreated_update_post));
			else
				((TextView) findViewById(R.id.new_item_posted_title))
						.setText(getContext().getString(R.string.NewItemCreated_new_post_added));
			// The pattern gives a two-digit day, a two-digit month and a four-digit year joined by
			// dots, appended to the display-from label. This branch reads that label from the
			// context argument rather than from getContext().
			SimpleDateFormat sdfm = new SimpleDateFormat("dd.MM.yyyy");
			((TextView) findViewById(R.id.new_item_posted_subtitle))
					.setText(context
							.getString(R.string.new_item_created_display_from)
							+ sdfm.format(date));
		}

		findViewById(R.id.new_item_posted_share).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Besides these null checks, the handler casts the constructor's context
						// to Activity, so sharing from this variant needs an Activity as its
						// context.
						if (model != null && getContext() != null) {
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);

							Intent chooser = Intent.createChooser(sendIntent,
									"Choose an action");

							sendIntent.putExtra(
									Intent.EXTRA_TEXT,
									LoginManager.getName((Activity) context)
											+ getContext().getString(R.string.NewItemCreated_created)
											+ model.getTitle());
							sendIntent.setType("text/plain");

							String type = "/boards/";
							if (model instanceof Ad) {
								type = "/ads/";
							}
							// Same message shape as the first constructor: the verb from inEdit,
							// then the title, then the type path and the id.
							if (inEdit) {
								sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi, I've just updated " + model.getTitle()
										+ " in a great new app - melnoza (download at http://www.share-host.example/g.php" + type + model.getId() + " ).");
							} else {
								sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi, I've just created " + model.getTitle()
										+ " in a great new app - melnoza (download at http://www.share-host.example/g.php" + type + model.getId() + " ).");
							}
							getContext().startActivity(chooser);
						}
					}
				});

	}

}
