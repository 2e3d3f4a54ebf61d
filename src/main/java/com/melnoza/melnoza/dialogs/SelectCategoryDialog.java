/*
 * Lets the user pick one board category from a list loaded from the server, with a text field that
 * both filters the list and supplies names for the new-tag button to add. The constructor keeps
 * that button disabled, requests the categories, drops names already in oldSelectedTags, keeps the
 * rest as originalList and maps each name to its BoardCategory in categoryHashMap. Every list
 * change goes through loadList, which builds a fresh CategorySelectAdapter that keeps the current
 * selection and installs it through the handler. Done, or the adapter's own callback, runs
 * onSelectedCategory, which hands the first selected name's BoardCategory to actionTagSelected and
 * dismisses the dialog.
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
import com.melnoza.melnoza.adapter.CategorySelectAdapter;
import com.melnoza.melnoza.cutom_controls.BoardzPB;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.models.BoardCategory;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SelectCategoryDialog extends TransparentDialog {

    /**
     * Receives the chosen category. It may be null, in which case confirming just dismisses the
     * dialog.
     */
    TAction<BoardCategory> actionTagSelected = null;
    /**
     * Full, unfiltered list of names that filtering and clearing the search start from. The load
     * callback replaces it and the new-tag button appends to it.
     */
    List<String> originalList = new ArrayList<String>();
    /**
     * Looks up the BoardCategory for a shown name. Only names loaded from the server have entries.
     */
    HashMap<String, BoardCategory> categoryHashMap = new HashMap<>();

    public SelectCategoryDialog(Context context, HashSet<String> oldSelectedTags, TAction<BoardCategory> actionTagSelected) {
        super(context);
        this.actionTagSelected = actionTagSelected;

        setContentView(R.layout.dialog_select_category);

        // Bound to the thread that builds the dialog, so view changes from the server callbacks
        // are posted back to that thread.
        final Handler handler = new Handler();

        // Disabled until the category list has been loaded
        final View newTagBtn = findViewById(R.id.dialog_new_tag_custom_tag);
        newTagBtn.setEnabled(false);
        newTagBtn.setAlpha(0.5f);

        newTagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                TextView newTagEdit = ((TextView) findViewById(R.id.new_tag_edit));
                // Blank or whitespace-only text does nothing.
                if(newTagEdit != null && newTagEdit.getText().toString().trim().isEmpty()) {
                    return;
                }
                imm.hideSoftInputFromWindow(newTagEdit.getWindowToken(), 0);
                // Stored in originalList too, so the typed name survives later filtering and
                // clearing of the search.
                originalList.add(newTagEdit.getText().toString());
                ListView lv = (ListView) findViewById(R.id.select_tag_list_view);
                ((CategorySelectAdapter) ((SwingBottomInAnimationAdapter) lv.getAdapter()).getDecoratedBaseAdapter()).addItem(newTagEdit.getText().toString());
                newTagEdit.setText("");
            }
        });

        findViewById(R.id.tag_select_dialog_btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectedCategory();
            }
        });

        Intent intent = new Intent(getContext(), FacebookActivity.class);
        intent.putExtra(FacebookActivity.COMMAND_EXTRA, FacebookActivity.COMMAND_GET_FRIENDS);
        (new BoardControllerApi()).getCategories((new TAction<List<BoardCategory>>() {
            @Override
            public void execute(List<BoardCategory> obj) {
                ArrayList<String> tempStringList = new ArrayList<String>();
                for(BoardCategory bc : obj){
                    tempStringList.add(bc.getName());
                    categoryHashMap.put(bc.getName(), bc);
                }
                if(oldSelectedTags != null && !oldSelectedTags.isEmpty()) {
                    // Iterates over a copy because removing from the list being iterated would
                    // throw ConcurrentModificationException. For example, loaded [Food, Travel,
                    // Art] with old tags {Travel} leaves [Food, Art].
                    for (String newTag : new ArrayList<String>(tempStringList)) {
                        if(oldSelectedTags.contains(newTag)) {
                            tempStringList.remove(newTag);
                        }
                    }
                }
                originalList = tempStringList;
                SelectCategoryDialog.this.loadList(handler, tempStringList);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        newTagBtn.setEnabled(true);
                        newTagBtn.setAlpha(1f);
                    }
                });
            }
        }), (new TAction<String>() {
            @Override
            public void execute(String obj) {
                // On failure the button is still re-enabled, and no list is loaded.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        newTagBtn.setEnabled(true);
                        newTagBtn.setAlpha(1f);
                    }
                });
            }
        }));

        final EditText searchField = (EditText) SelectCategoryDialog.this.findViewById(R.id.new_tag_edit);
        if(searchField != null) {
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // The keyboard's search action applies the same substring filter that typing
                    // applies.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH && v != null) {
                        SelectCategoryDialog.this.loadList(handler, filterByString(searchField.getText().toString()));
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

        if(searchField != null) {
            searchField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3){}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3){}

                @Override
                public void afterTextChanged(Editable editable) {
                    String search = editable.toString();
                    // An empty field restores the whole originalList. Any other text shows only
                    // the names containing it.
                    if(editable.length() == 0 && originalList != null) {
                        SelectCategoryDialog.this.loadList(handler, originalList);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                newTagBtn.setEnabled(true);
                                newTagBtn.setAlpha(1f);
                            }
                        });
                    } else if(editable.length() == 0 && originalList == null) {
                        SelectCategoryDialog.this.loadList(handler, new ArrayList<String>());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                newTagBtn.setEnabled(true);
                                newTagBtn.setAlpha(1f);
                            }
                        });
                    } else {
                        SelectCategoryDialog.this.loadList(handler, filterByString(editable.toString()));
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
     * Only the first selected name is used, and categoryHashMap.get returns null for a name with
     * no loaded category. The dialog is dismissed whether or not anything was selected, as long as
     * an adapter is installed.
     */
    private void onSelectedCategory() {

        ListView lv = (ListView) findViewById(R.id.select_tag_list_view);
        SwingBottomInAnimationAdapter animatedAdapter = ((SwingBottomInAnimationAdapter) lv.getAdapter());
        if(animatedAdapter != null) {
            CategorySelectAdapter adapter = ((CategorySelectAdapter) animatedAdapter.getDecoratedBaseAdapter());
            if(adapter != null) {

                if(actionTagSelected != null && adapter.getSelectedTags().size() > 0) {
                    BoardCategory category = categoryHashMap.get(adapter.getSelectedTags().get(0));
                    actionTagSelected.execute(category);
                }
                dismiss();
            }
        }
    }

    /**
     * Case-insensitive substring match over originalList, keeping its order. For example, "ar"
     * against [Art, Cars, Food] gives [Art, Cars]. A null list or null search text gives an empty
     * list.
     */
    private List<String> filterByString(String tagToSearch) {

        ArrayList<String> tempList;
        if(originalList == null || tagToSearch == null) {
            tempList = new ArrayList<String>();
        } else {
            tempList = new ArrayList<String>();
            for(String tag : originalList) {
                if(tag.toLowerCase().contains(tagToSearch.toLowerCase()))
                    tempList.add(tag);
            }
        }

        return tempList;
    }

    /**
     * Builds the adapter on the calling thread but attaches it through the handler, which also
     * stops the progress bar. The first load uses the full animation, and later reloads use the
     * fast one.
     */
    public void loadList(Handler handler, List<String> tags) {
        final ListView lv = (ListView) findViewById(R.id.select_tag_list_view);
        // Stays empty when no adapter is shown yet, so the first load starts with nothing
        // selected.
        List<String> selectedTags = new ArrayList<String>();
        if(lv != null) {
            SwingBottomInAnimationAdapter animatedAdapter = ((SwingBottomInAnimationAdapter) lv.getAdapter());
            // Keep the current selection when the list is rebuilt
            if(animatedAdapter != null && ((CategorySelectAdapter) animatedAdapter.getDecoratedBaseAdapter()) != null) {
                CategorySelectAdapter adapter = ((CategorySelectAdapter) animatedAdapter.getDecoratedBaseAdapter());
                selectedTags = adapter.getSelectedTags();
            }
        }

        // The adapter can finish the selection itself through this callback, which does the same
        // as pressing Done.
        final CategorySelectAdapter adapter = new CategorySelectAdapter(getContext(), tags, new TAction<Boolean>() {
            @Override
            public void execute(Boolean obj) {
                SelectCategoryDialog.this.onSelectedCategory();
            }
        }, selectedTags);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(findViewById(R.id.progress_bar_layout) != null) {
                    BoardzPB pb = ((BoardzPB) findViewById(R.id.progress_bar_layout));
                    pb.stop();
                }
                if(lv.getAdapter() == null)
                    lv.setAdapter(adapter.getWithAnimation(lv));
                else
                    lv.setAdapter(adapter.getWithFastAnimation(lv));
            }
        });
    }
}
