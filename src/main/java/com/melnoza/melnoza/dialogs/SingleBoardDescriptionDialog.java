/*
 * Shows a board's description and its owners in a cancelable dialog that closes from its close
 * button. The owner list uses the board's owners, and tapping an owner opens that user's profile
 * and then closes the dialog.
 */
package com.melnoza.melnoza.dialogs;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.DescriptionOwnerAdapter;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.NullVerifier;

import java.util.regex.Pattern;

public class SingleBoardDescriptionDialog extends TransparentDialog
{
    private static final String phoneRegex = "^((\\+972|972)|0)( |-)?([1-468-9]( |-)?\\d{7}|(5|7)[0-9]( |-)?\\d{7})$";
    private static final Pattern phoneMatcher = Pattern.compile(phoneRegex);

    /**
     * The description view is hidden when board is null or its description is null or empty,
     * rather than shown blank.
     */
    public SingleBoardDescriptionDialog(final Context activity, final Board board)
    {
        super(activity);
        setCancelable(true);
        setContentView(R.layout.dialog_board_single_display_description);

        //close btn
        findViewById(R.id.board_description_dialog_close_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        //description
        if (board == null || board.getDescription() == null || board.getDescription().isEmpty())
            NullVerifier.setGone(findViewById(R.id.board_description_dialog_description_text));

        else
            ((TextView) findViewById(R.id.board_description_dialog_description_text)).setText(board == null ? "" : board.getDescription());

        //owners
        if (board != null && board.getOwners() != null)
        {
            // Reached only when both the board and its owner list are non-null; otherwise the list
            // view keeps no adapter and stays empty.
            ListView lv = (ListView) findViewById(R.id.board_description_dialog_owners);
            DescriptionOwnerAdapter adapter = new DescriptionOwnerAdapter(getContext(), board.getOwners(), new TAction<User>()
            {
                @Override
                public void execute(User owner)
                {
                    // The constructor's context is cast to Activity here, so an owner tap only
                    // works when the dialog was built with an Activity context; the profile screen
                    // is pushed before the dialog closes.
                    FragmentLoader.loadAndPushBack((Activity) activity, MyProfileFragment.getOtherProfileInstance(owner));
                    dismiss();
                }
            });

            // The list gets whatever getWithAnimation returns for this list view, not the adapter
            // object itself.
            lv.setAdapter(adapter.getWithAnimation(lv));
        }
    }

    private void linkify(TextView text) {
        Linkify.addLinks(text, Linkify.WEB_URLS);
        Linkify.addLinks(text, Linkify.PHONE_NUMBERS);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
