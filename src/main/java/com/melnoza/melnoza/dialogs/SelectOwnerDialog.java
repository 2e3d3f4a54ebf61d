/*
 * Shows a pickable list of users and returns the chosen ones through a callback when Done is
 * pressed. For a Facebook session it asks FacebookActivity for friends and sends them to the
 * server's getFriends; otherwise the list stays empty until the user searches. Every result, from
 * friends or from a search, goes through filterByOldOwnersAndLoad, which drops earlier choices and
 * the signed-in user, and then through loadList. loadList builds a new SelectOwnerAdapter that
 * carries over the current ticks and posts it to the list on the handler's thread. The friend list
 * is kept in firstLoadedList so that clearing the search field brings it back.
 */
package com.melnoza.melnoza.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.melnoza.FacebookActivity;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.SelectOwnerAdapter;
import com.melnoza.melnoza.cutom_controls.BoardzPB;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.NullVerifier;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Select user dialog
 */
public class SelectOwnerDialog extends TransparentDialog {
    /**
     * Receives the chosen users when Done is pressed; when null, Done only dismisses the dialog.
     */
    TAction<List<User>> actionUserSelected = null;
    /**
     * Friend list from the server, shown again when the search field is emptied; it stays empty if
     * the session is not a Facebook one or the friend lookup fails.
     */
    private List<User> firstLoadedList = new ArrayList<>();
    /**
     * Selection handed from one adapter to the next: loadList reads it from the current adapter
     * before building a new one, so ticks survive a new search result.
     */
    private List<User> selectedOwners = new ArrayList<>();
    /**
     * constructor
     * @param context interface for global information about an application environment.
     * @param oldSelectedOwner collection of already selected users
     * @param actionUserSelected action to perform when a user is selected
     */
    public SelectOwnerDialog(Context context, final HashSet<User> oldSelectedOwner, TAction<List<User>> actionUserSelected) {
        super(context);
        this.actionUserSelected = actionUserSelected;
        setContentView(R.layout.dialog_select_user);
        // Created on the thread that builds the dialog; loadList and the error toast post their
        // view work through it, so server callbacks never touch views directly.
        final Handler handler = new Handler();
        NullVerifier.setOnClickListener(
                findViewById(R.id.tag_select_user_btn_done),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ListView lv = (ListView) findViewById(R.id.select_user_list_view);
                        if (lv != null) {
                            // The list holds the animation wrapper, and the selection lives in the
                            // SelectOwnerAdapter it decorates. Before any result has been loaded
                            // the list has no adapter, so Done does nothing and the dialog stays
                            // open.
                            SwingBottomInAnimationAdapter animatedAdapter = (SwingBottomInAnimationAdapter) lv.getAdapter();
                            SelectOwnerAdapter adapter = null;
                            if (animatedAdapter != null) {
                                adapter = (SelectOwnerAdapter) animatedAdapter.getDecoratedBaseAdapter();
                                if (adapter != null) {
                                    if (adapter != null) {
                                        if (actionUserSelected != null) {
                                            // The callback runs before dismiss, so the caller
                                            // receives the selection while the dialog is still
                                            // showing.
                                            actionUserSelected.execute(
                                                    adapter.getSelectedUsers());
                                        }
                                        SelectOwnerDialog.this.dismiss();
                                    }
                                }
                            }
                        }

                    }
                }
        );
        final EditText selectUserSearchField = (EditText) findViewById(R.id.select_user_search_field);
        if (selectUserSearchField != null) {
            selectUserSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the keyboard's search action starts a server search; a failed search
                    // has an empty handler and leaves the list as it was.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH && v != null) {
                        String enteredCriteria = v.getText().toString();
                        new UserControllerApi().searchForUsers(enteredCriteria, new TAction<List<User>>() {
                            @Override
                            public void execute(final List<User> param) {
                                filterByOldOwnersAndLoad(param, oldSelectedOwner, handler, context);
                            }
                        }, new TAction<String>() {
                            @Override
                            public void execute(String param) {

                            }
                        });
                        // Returning true marks the search action as consumed. Any other action
                        // returns false and gets the editor's default handling.
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        if (selectUserSearchField != null) {
            selectUserSearchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    final String currentString = editable.toString();
                    // An empty field restores the friend list without a server call.
                    if (editable.length() == 0) {

                        filterByOldOwnersAndLoad(firstLoadedList, oldSelectedOwner, handler, context);
                    } else {
                        // Each edit starts its own search, so several replies can be in flight and
                        // arrive in any order.
                        new UserControllerApi().searchForUsers(editable.toString(), new TAction<List<User>>() {
                            @Override
                            public void execute(final List<User> param) {
                                // A reply is used only if the field still holds the text it was
                                // searched for. Example: if "an" and then "ann" are typed and the
                                // reply for "an" arrives last, it is dropped because the field now
                                // reads "ann".
                                if (currentString.equals(selectUserSearchField.getText().toString())) {
                                    filterByOldOwnersAndLoad(param, oldSelectedOwner, handler, context);
                                }

                            }
                        }, new TAction<String>() {
                            @Override
                            public void execute(String param) {

                            }
                        });
                    }

                }


            });
        }
        boolean isFromFacebook = LoginManager.getIsFacebook(context);
        if (isFromFacebook) {
            Intent intent = new Intent(getContext(), FacebookActivity.class);
            intent.putExtra(FacebookActivity.COMMAND_EXTRA, FacebookActivity.COMMAND_GET_FRIENDS);
            // The action is registered on FacebookActivity before the activity is started, so it
            // is in place when the friends come back. Those friends are passed to getFriends, and
            // its result becomes the list.
            FacebookActivity.setFriendsAction(new TAction<List<User>>() {

                @Override
                public void execute(List<User> param) {
                    new UserControllerApi().getFriends(param, new TAction<List<User>>() {
                        @Override
                        /**
                         * @param param list of users
                         */
                        public void execute(final List<User> param) {

                            // filterByOldOwnersAndLoad removes entries from the very list it is
                            // given, so the stored list itself loses the excluded users and needs
                            // no filtering again when it is restored.
                            firstLoadedList = param;
                            filterByOldOwnersAndLoad(firstLoadedList, oldSelectedOwner, handler, context);

                        }
                    }, new TAction<String>() {
                        @Override
                        public void execute(String param) {
                            // The empty list stops the progress bar, and the toast tells of the failure.
                            loadList(handler, firstLoadedList);
                            // Posted through the handler so the toast is shown on the dialog's
                            // thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), "An error occurred...", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
            });
            context.startActivity(intent);
        }


    }

    /**
     * Walks a copy because removing from the list being iterated would throw
     * ConcurrentModificationException. The list that was passed in is changed in place. It removes
     * any user found in oldSelectedOwner and any user whose id matches the signed-in user's.
     * Example: [A, B, Me] with old {A} becomes [B]. When oldSelectedOwner is null or empty the
     * loop is skipped, and the signed-in user stays in the list.
     */
    private void filterByOldOwnersAndLoad(List<User> param, HashSet<User> oldSelectedOwner, final Handler handler, Context context) {
        List<User> usersCopy = new ArrayList<>(param);
        if (oldSelectedOwner != null && !oldSelectedOwner.isEmpty()) {
            for (User newOwner : usersCopy) {
                if ((!oldSelectedOwner.contains(newOwner)) && !newOwner.getId().equals(LoginManager.getUserId(context))) {
                    continue;
                }
                param.remove(newOwner);
            }
        }
        loadList(handler, param);
    }

    /**
     * loads a list to this dialog
     * @param handler object that manages a message queue for a thread
     * @param param list of users
     */
    public void loadList(final Handler handler, List<User> param) {
        final SelectOwnerAdapter adapter;
        ListView lv = (ListView) findViewById(R.id.select_user_list_view);
        if (lv != null) {
            // Reads the current adapter's selection before it is replaced; with no adapter yet,
            // the previous selectedOwners value is kept.
            SwingBottomInAnimationAdapter animatedAdapter = (SwingBottomInAnimationAdapter) lv.getAdapter();
            if (animatedAdapter != null) {
                if (animatedAdapter != null) {
                    SelectOwnerAdapter decoratedBaseAdapter = (SelectOwnerAdapter) animatedAdapter.getDecoratedBaseAdapter();
                    if (decoratedBaseAdapter != null) {
                        selectedOwners = decoratedBaseAdapter.getSelectedUsers();
                    }

                }

            }

        }
        adapter = new SelectOwnerAdapter(getContext(), param, selectedOwners);
        // View changes are posted to the handler because this method is called from server
        // callbacks.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stops the loading indicator on every load, including an empty result, so it
                // never keeps spinning.
                if (findViewById(R.id.progress_bar_layout) != null) {
                    BoardzPB pb = (BoardzPB) findViewById(R.id.progress_bar_layout);
                    pb.stop();
                }
                final ListView lv = (ListView) findViewById(R.id.select_user_list_view);
                // A fresh animation wrapper is set each time, so the list replays its entry
                // animation on every new result.
                lv.setAdapter(adapter.getWithAnimation(lv));

            }
        });
    }
}
