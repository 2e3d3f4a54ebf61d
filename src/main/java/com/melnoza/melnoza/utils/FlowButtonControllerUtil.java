/*
 * Wires tap handling on tag and user flow-button controllers so that tapping a button asks for
 * confirmation in a YesNoDialog before removal. Each overload registers one listener; the listener
 * captures the tapped item, builds the dialog with a yes action that calls the controller's remove
 * with true and a no action that does nothing, then shows it. The user overload only reacts to
 * users with a positive id.
 */
package com.melnoza.melnoza.utils;

import android.content.Context;

import com.melnoza.melnoza.cutom_controls.FlowButtonsTagsController;
import com.melnoza.melnoza.cutom_controls.FlowButtonsUsersController;
import com.melnoza.melnoza.dialogs.YesNoDialog;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.User;

public class FlowButtonControllerUtil {

    public static void setupTagOnButtonDeleteBehaviour(final Context context, final FlowButtonsTagsController tagsController) {
        tagsController.setOnFlowButtonClickListener(new TAction<String>() {
            @Override
            public void execute(final String tagTitle) {
                YesNoDialog yesNoDialog = new YesNoDialog(context, "Remove " + tagTitle + "?",
                        new Action() {
                            @Override
                            public void execute() {
                                tagsController.remove(tagTitle, true);
                            }
                        },
                        new Action() {
                            @Override
                            public void execute() {
                                // Do nothing
                            }
                        });
                // Building the dialog does not display it; removal waits until the user confirms
                // in the shown dialog.
                yesNoDialog.show();
            }
        });
    }

    public static void setupTagOnButtonDeleteBehaviour(final Context context, final FlowButtonsUsersController usersController) {
        usersController.setOnFlowButtonClickListener(new TAction<User>() {
            @Override
            public void execute(final User user) {
                // Users whose id is zero or negative get no dialog, so tapping them has no effect
                // through this listener.
                if (user.getId() > 0) {
                    YesNoDialog yesNoDialog = new YesNoDialog(context, "Remove " + user.getName() + "?",
                            new Action() {
                                @Override
                                public void execute() {
                                    usersController.remove(user, true);
                                }
                            },
                            new Action() {
                                @Override
                                public void execute() {
                                    // Do nothing
                                }
                            });
                    yesNoDialog.show();
                }
            }
        });
    }
}
