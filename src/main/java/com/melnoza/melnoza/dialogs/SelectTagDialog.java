/*
 * Shows the server's tag list, minus tags chosen earlier, and returns the ticked tags through a
 * callback when Done is pressed. One text field does two jobs: it filters the list locally and
 * case-insensitively through filterByString, and its text becomes a custom tag when the add button
 * is pressed. Both the server list and any added tags live in originalList, which every reload
 * starts from. loadList builds a new TagSelectAdapter that carries over the current ticks and
 * posts it to the list through the handler. The add button stays disabled and dimmed until the tag
 * request answers, and each reload enables it again.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.melnoza.FacebookActivity;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.TagSelectAdapter;
import com.melnoza.melnoza.cutom_controls.BoardzPB;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.serverapi.TagControllerApi;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Select tag dialog
 */
public class SelectTagDialog extends TransparentDialog {

    /**
     * Receives the ticked tags when Done is pressed; when null, Done only dismisses the dialog.
     */
    TAction<List<String>>  actionTagSelected = null;
    /**
     * Full set of tags to filter from: first empty, then replaced by the server list, then
     * extended by custom tags. An empty search field shows it whole.
     */
    List<String> originalList = new ArrayList<>();

    /**
     * Constructor
     *
     * @param context              interface for global information about an application environment.
     * @param oldSelectedTags      - tags that were previously selected
     * @param actionTagSelected    - action to perform when tag is selected
     */
    public SelectTagDialog(Context context, final HashSet<String> oldSelectedTags, TAction<List<String>>  actionTagSelected) {
        super(context);
        this.actionTagSelected = actionTagSelected;
        setContentView(R.layout.dialog_select_tag);
        // Created on the thread that builds the dialog; list updates and button re-enabling are
        // posted through it from server callbacks.
        final Handler handler = new Handler();
        final View newTagBtn = findViewById(R.id.dialog_new_tag_custom_tag);
        // Disabled and at half opacity until the tag request succeeds or fails, so custom tags can
        // only be added after originalList has its server contents.
        newTagBtn.setEnabled(false);
        newTagBtn.setAlpha(0.5f);
        newTagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            /**
             * occurs when user adds a custom tag
             */
            public void onClick(View view) {
                /**
                 * Handles the input method status and behavior.
                 */
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                TextView newTagEdit = (TextView) SelectTagDialog.this.findViewById(R.id.new_tag_edit);
                // Text that is blank or only whitespace does nothing; anything else is added as
                // typed, without trimming.
                if (newTagEdit == null || !newTagEdit.getText().toString().trim().isEmpty()) {
                    imm.hideSoftInputFromWindow(newTagEdit.getWindowToken(), 0);
                    // The tag goes into originalList, so later filtering and clearing the field
                    // keep it, and also into the visible adapter, so it appears at once. Clearing
                    // the field then fires afterTextChanged with empty text, which reloads the
                    // list from originalList, now including the new tag.
                    originalList.add(newTagEdit.getText().toString());
                    ListView lv = (ListView) findViewById(R.id.select_tag_list_view);
                    SwingBottomInAnimationAdapter animatedAdapter = (SwingBottomInAnimationAdapter) lv.getAdapter();
                    TagSelectAdapter adapter = (TagSelectAdapter) animatedAdapter.getDecoratedBaseAdapter();
                    adapter.addItem(newTagEdit.getText().toString());
                    newTagEdit.setText("");
                }
            }
        });


        findViewById(R.id.tag_select_dialog_btn_done).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                ListView lv = (ListView) findViewById(R.id.select_tag_list_view);
                // The selection lives in the TagSelectAdapter inside the animation wrapper. With
                // no adapter yet, Done does nothing and the dialog stays open.
                SwingBottomInAnimationAdapter animatedAdapter = (SwingBottomInAnimationAdapter) lv.getAdapter();

                    if (animatedAdapter != null) {
                            TagSelectAdapter adapter = (TagSelectAdapter) animatedAdapter.getDecoratedBaseAdapter();
                            if (adapter != null) {
                                if (actionTagSelected != null)
                                    actionTagSelected.execute(adapter.getSelectedTags());
                                SelectTagDialog.this.dismiss();

                        }
                    }

            }
        });

        Intent intent = new Intent(getContext(), FacebookActivity.class);
        intent.putExtra(FacebookActivity.COMMAND_EXTRA, FacebookActivity.COMMAND_GET_FRIENDS);
        TagControllerApi tagControllerApi = new TagControllerApi();
        // On success, tags chosen earlier are removed from the server list by walking a copy and
        // removing from the original. Example: server [a, b, c] with earlier {b} gives [a, c].
        tagControllerApi.getTags(new TAction<List<String>>() {
            @Override
            public void execute(List<String> param) {
                List<String> tempStringList = new ArrayList<>(param);
                if (oldSelectedTags != null && !oldSelectedTags.isEmpty()) {
                    for (String newTag : tempStringList) {
                        if (oldSelectedTags.contains(newTag))
                            param.remove(newTag);
                    }
                }
                // Replaces the starting empty list. No custom tag can have been added before this
                // point, because the add button is still disabled.
                originalList = param;
                loadList(handler, param);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        newTagBtn.setEnabled(true);
                        newTagBtn.setAlpha(1f);
                    }
                });
            }
        }, new TAction() {
            @Override
            public void execute(Object param) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        newTagBtn.setEnabled(true);
                        newTagBtn.setAlpha(1f);
                    }
                });

            }
        });

        // The same field that the add button reads, so its text is both the filter and the name of
        // a new tag.
        final EditText searchField = (EditText) findViewById(R.id.new_tag_edit);
        if (searchField != null) {
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                /**
                 * occurs when user types an action
                 */
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // The search action filters locally; it makes no server call.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH && v != null) {
                        loadList(handler, filterByString(searchField.getText().toString()));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                newTagBtn.setEnabled(true);
                                newTagBtn.setAlpha(1f);
                            }
                        });
                        handled = true;

                    }
                    return handled;
                }
            });
        }
        if (searchField != null) {
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                /**
                 * occurs when text in box changed
                 */
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                /**
                 * occurs after text in box changed
                 */
                public void afterTextChanged(Editable editable) {
                    String currentString = editable.toString();
                    // Three cases: empty text with a list shows every tag, empty text with a null
                    // list shows nothing, and any other text shows the filtered subset. Each case
                    // enables the add button again.
                    if (editable.length() == 0 && originalList != null) {
                        loadList(handler, originalList);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                newTagBtn.setEnabled(true);
                                newTagBtn.setAlpha(1f);
                            }
                        });
                    } else if (editable.length() == 0 && originalList == null) {
                        loadList(handler, new ArrayList<String>());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                newTagBtn.setEnabled(true);
                                newTagBtn.setAlpha(1f);
                            }
                        });
                    } else {
                        loadList(handler, filterByString(editable.toString()));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                newTagBtn.setEnabled(true);
                                newTagBtn.setAlpha(1f);
                            }
                        });

                    }


                }


            });
        }


    }

    /**
     * Keeps the tags that contain the query as a substring, ignoring case through the default
     * locale's lower-casing. Example: "sp" matches "Sports" and "eSports" but not "Music". A null
     * list or null query gives an empty list, and the result is always a new list.
     */
    private List<String> filterByString(String tagToSearch) {
        List<String> tempList;
        if (originalList != null && tagToSearch != null) {
            tempList = new ArrayList<>();
            for (String tag : originalList) {
                if (tag.toLowerCase().contains(tagToSearch.toLowerCase())) {
                    tempList.add(tag);
                }
            }
        } else {
            tempList = new ArrayList<>();
        }
        return tempList;
    }


    /**
     * Reads the ticks from the current adapter, builds a new adapter over param with them, and
     * then swaps it into the list on the handler's thread.
     */
    public void loadList(final Handler handler, List<String> param) {
        final TagSelectAdapter adapter;
        final ListView lv = (ListView) findViewById(R.id.select_tag_list_view);
        List<String> selectedTags = new ArrayList<>();
        if (lv != null) {
            SwingBottomInAnimationAdapter animatedAdapter = (SwingBottomInAnimationAdapter) lv.getAdapter();
            if (animatedAdapter != null) {
                if (animatedAdapter != null) {
                    TagSelectAdapter decoratedBaseAdapter = (TagSelectAdapter) animatedAdapter.getDecoratedBaseAdapter();
                    if (decoratedBaseAdapter != null) {
                        selectedTags = decoratedBaseAdapter.getSelectedTags();

                    }

                }
            }

        }
        adapter = new TagSelectAdapter(getContext(), param, null, selectedTags);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (findViewById(R.id.progress_bar_layout) != null) {
                    BoardzPB pb = (BoardzPB) findViewById(R.id.progress_bar_layout);
                    pb.stop();
                }
                // The first load, when the list has no adapter, uses the full entry animation;
                // every later filter or reload uses the fast one.
                if (lv.getAdapter() == null)
                    lv.setAdapter(adapter.getWithAnimation(lv));
                else
                    lv.setAdapter(adapter.getWithFastAnimation(lv));

            }

        });
    }

}
