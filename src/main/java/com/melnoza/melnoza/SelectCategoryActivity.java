/*
 * Shows a list for picking a board category and returns the choice to the caller as an activity
 * result. The list is built from the categories LoginManager holds, with an all-categories entry
 * placed first. A tap on an entry puts that entry's text into the SELECTED_CATEGORY extra, sets
 * RESULT_OK and finishes.
 */
package com.melnoza.melnoza;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.melnoza.melnoza.adapter.CategorySelectAdapter;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.models.BoardCategory;
import com.melnoza.melnoza.utils.ActionBarSetter;

import java.util.ArrayList;
import java.util.List;

public class SelectCategoryActivity extends Activity {

    /**
     * Key of the result extra holding the chosen category name, or the all-categories text when
     * that entry is picked.
     */
    public static String SELECTED_CATEGORY = "selected_Categort";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_category);
        overridePendingTransition( android.R.anim.slide_in_left,android.R.anim.slide_out_right );
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar, so the custom view is set
        // only when one exists.
        if(actionBar != null){
            actionBar.show();
            actionBar.setCustomView(R.layout.action_bar_main);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        ActionBarSetter.setNakedActionBarWithText(this, getResources().getString(R.string.dialog_select_tag_hint_search_category));
        loadList();
    }

    public void loadList(){
        ListView lv = (ListView)findViewById(R.id.lv);
        List<String> catNames = new ArrayList<>();
        for(BoardCategory bc : LoginManager.getCategories())
            catNames.add(bc.getName());
        // Inserted at index 0 after the loop, so categories A and B give the list all-categories,
        // A, B; list positions are one past category positions.
        catNames.add(0, getString(R.string.all_categories));
        CategorySelectAdapter adapter = new CategorySelectAdapter(SelectCategoryActivity.this,
                catNames,
                new TAction<Boolean>() {
                    @Override
                    public void execute(Boolean param) {

                    }
                });
        adapter.setOnSpecificClickAction(new TAction<String>() {
            @Override
            public void execute(String param) {
                // The launching intent is reused as the result, so any extras it already had go
                // back along with SELECTED_CATEGORY.
                Intent returnIntent = getIntent();
                returnIntent.putExtra(SELECTED_CATEGORY,param);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        lv.setAdapter(adapter.getWithAnimation(lv));
    }
}
