/*
 * Sets up the activity's action bar with one of several custom layouts, a title and click
 * handlers, and gives access to the buttons of whichever layout is current. Each set... method
 * shows the bar, inflates a layout with setCustomView, fills the title, wires listeners and then
 * switches the display options to custom-only. The show..., setLeftButtonImage and
 * setupHeaderMagnifier methods look up views in the custom view that is already set, so a set...
 * call with a layout holding those ids must come first. Most methods do nothing for a null
 * activity, while several getters return a detached view instead.
 */
package com.melnoza.melnoza.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.dialogs.BlueDialog;
import com.melnoza.melnoza.interfaces.Action;

public class ActionBarSetter {


    /**
     * Only delegates to setWithTwoRightButtonsRightestToggle with the same arguments. That method
     * repeats the null check.
     */
    public static void setWithTwoRightButtoinsAndEdit(Activity activity, String text, final Action btn1, final Action btn2){
        if (activity != null) {
            setWithTwoRightButtonsRightestToggle(activity, text, btn1, btn2);
        }
    }
    /**
     * Uses the layout with two right and two left image buttons: btn1 goes to the toggle button,
     * btn2 to the normal right one, and lbtn1 and lbtn2 to the first and second left buttons. Each
     * click calls execute with no null check, so every action passed must be non-null.
     */
    public static void setWithTwoRightButtonsRightestToggleAndTwoLeft(Activity activity, String text, final Action btn1,
                                                                      final Action btn2, final Action lbtn1, final Action lbtn2){
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            actionBar.show();
            actionBar.setCustomView(R.layout.action_bar_two_right_buttons_two_left);
            TextView tv = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_text_view);
            tv.setText(text);
            actionBar.getCustomView().findViewById(R.id.action_bar_img_btn_right_toggle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn1.execute();
                }
            });
            actionBar.getCustomView().findViewById(R.id.action_bar_img_btn_right_normal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn2.execute();
                }
            });
            actionBar.getCustomView().findViewById(R.id.action_bar_btn_left_image_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lbtn1.execute();
                }
            });
            actionBar.getCustomView().findViewById(R.id.action_bar_btn_left_image_button_second).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lbtn2.execute();
                }
            });


            // Passing only DISPLAY_SHOW_CUSTOM replaces the whole option set, so the standard
            // title and home parts are cleared and only the custom view is shown.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }
    /**
     * Reuses the two-right-button layout, then makes its left image button visible with the
     * share-board drawable before wiring lbtn1. That layout must contain the left image button id,
     * because the result of the lookup is used without a check.
     */
    public static void setWithTwoRightButtonsRightestToggleAndOneLeft(Activity activity, String text, final Action btn1,
                                                                      final Action btn2, final Action lbtn1){
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            actionBar.show();
            actionBar.setCustomView(R.layout.action_bar_two_right_buttons);
            TextView tv = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_text_view);
            tv.setText(text);
            actionBar.getCustomView().findViewById(R.id.action_bar_img_btn_right_toggle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn1.execute();
                }
            });
            actionBar.getCustomView().findViewById(R.id.action_bar_img_btn_right_normal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn2.execute();
                }
            });
            actionBar.getCustomView().findViewById(R.id.action_bar_btn_left_image_button).setVisibility(View.VISIBLE);
            ((ImageView)actionBar.getCustomView().findViewById(R.id.action_bar_btn_left_image_button)).setImageResource(R.drawable.btn_share_board);
            actionBar.getCustomView().findViewById(R.id.action_bar_btn_left_image_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lbtn1.execute();
                }
            });


            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }

    /**
     * Same right-side wiring as the method above, without the left button: btn1 on the toggle id,
     * btn2 on the normal right id.
     */
    public static void setWithTwoRightButtonsRightestToggle(Activity activity, String text, final Action btn1, final Action btn2){
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            actionBar.show();
            actionBar.setCustomView(R.layout.action_bar_two_right_buttons);
            TextView tv = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_text_view);
            tv.setText(text);
            actionBar.getCustomView().findViewById(R.id.action_bar_img_btn_right_toggle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn1.execute();
                }
            });
            actionBar.getCustomView().findViewById(R.id.action_bar_img_btn_right_normal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn2.execute();
                }
            });


            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }
    /**
     * The no-toggle layout uses different ids: btn1 goes to the rightmost button and btn2 to the
     * button next to it.
     */
    public static void setWithTwoRightButtons(Activity activity, String text, final Action btn1, final Action btn2){
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            actionBar.show();
            actionBar.setCustomView(R.layout.action_bar_two_right_buttons_no_toggle);
            TextView tv = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_text_view);
            tv.setText(text);
            actionBar.getCustomView().findViewById(R.id.action_bar_img_btn_right_most).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn1.execute();
                }
            });
            actionBar.getCustomView().findViewById(R.id.action_bar_img_btn_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn2.execute();
                }
            });


            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }

    /**
     * Title-only bar. No visibility is changed, so the layout's buttons keep the state they were
     * inflated with.
     */
    public static void setNakedActionBarWithText(Activity activity, String text) {
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            actionBar.show();
            actionBar.setCustomView(R.layout.action_bar_text);
            TextView tv = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_text_view);
            tv.setText(text);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }
    /**
     * Same layout as setNakedActionBarWithText, but also reveals the right text button. No click
     * handler is attached here.
     */
    public static void setEditActionBarWithText(Activity activity, String text) {
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            actionBar.show();
            actionBar.setCustomView(R.layout.action_bar_text);
            actionBar.getCustomView().findViewById(R.id.action_bar_btn_right).setVisibility(View.VISIBLE);
            TextView tv = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_text_view);
            tv.setText(text);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }
    /**
     * Sets both text buttons' labels and makes them visible, but attaches no handlers; the left
     * one can be fetched again later through showLeftText.
     */
    public static void setActionBarWithTextLeftRight(Activity activity, final String text,
                                                     String leftButtonString,
                                                     String rightButtonString) {
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            actionBar.show();
            actionBar.setCustomView(R.layout.action_bar_text);
            TextView tv = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_text_view);
            tv.setText(text);

            TextView leftBtn = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_btn_left);
            leftBtn.setText(leftButtonString);

            TextView rightBtn = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_btn_right);
            rightBtn.setText(rightButtonString);

            actionBar.getCustomView().findViewById(R.id.action_bar_btn_left).setVisibility(View.VISIBLE);
            actionBar.getCustomView().findViewById(R.id.action_bar_btn_right).setVisibility(View.VISIBLE);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }


    /**
     * Reveals the right image button of the current custom view and sets its drawable to res. The
     * current layout must contain action_bar_img_btn_right, as the lookup is cast and used without
     * a check. For a null activity it returns a new ImageButton on the application context that
     * belongs to no layout, so listeners set on it never fire from the bar.
     */
    public static ImageButton showRightImageButton(Activity activity, int res) {
        ImageButton btn = null;
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            btn =
                    (ImageButton) actionBar.getCustomView().findViewById(R.id.action_bar_img_btn_right);
            btn.setVisibility(View.VISIBLE);
            btn.setImageResource(res);
        } else {
            btn = new ImageButton(MelnozaApplication.getContext());
        }
        return btn;
    }


    /**
     * Same as the overload above, but keeps the button's current image.
     */
    public static ImageButton showRightImageButton(Activity activity) {
        ImageButton btn = null;
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            btn =
                    (ImageButton) actionBar.getCustomView().findViewById(R.id.action_bar_img_btn_right);
            btn.setVisibility(View.VISIBLE);
        } else {
            btn = new ImageButton(MelnozaApplication.getContext());
        }
        return btn;
    }

    /**
     * Unlike the image-button getters, this one checks the lookup: if the current layout has no
     * left text view it returns null and changes nothing. For a null activity it returns a
     * detached TextView.
     */
    public static TextView showLeftText(Activity activity, String text) {
        TextView btn = null;
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            btn =
                    (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_btn_left);
            if (btn != null) {
                btn.setVisibility(View.VISIBLE);
                btn.setText(text);
            }
        } else {
            btn = new TextView(MelnozaApplication.getContext());
        }
        return btn;
    }

    /**
     * Returns null both for a null activity and when the current layout lacks the left image
     * button, so callers must check the result. Otherwise the button is made visible and returned.
     */
    public static ImageButton showLeftButton(Activity activity) {
        ImageButton btn = null;
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar.getCustomView().findViewById(R.id.action_bar_btn_left_image_button) != null) {
                ((ImageButton) actionBar.getCustomView()
                        .findViewById(R.id.action_bar_btn_left_image_button))
                        .setVisibility(View.VISIBLE);
                btn = (ImageButton) actionBar.getCustomView()
                        .findViewById(R.id.action_bar_btn_left_image_button);
            }
        }
        return btn;
    }

    /**
     * Changes the left image button's drawable only if the current layout has that button. Unlike
     * showLeftButton, it leaves the button's visibility as it is.
     */
    public static void setLeftButtonImage(Activity activity, int res) {
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar.getCustomView().findViewById(R.id.action_bar_btn_left_image_button) != null) {
                ImageButton ib =
                        (ImageButton) actionBar.getCustomView().findViewById(R.id.action_bar_btn_left_image_button);
                ib.setImageResource(res);
            }
        }
    }

    /**
     * Makes the title tappable so that a tap opens a BlueDialog showing the title text. The
     * activity is used right away, with no null check, so it must be non-null and already have a
     * custom view set. The text is read from the action bar's current custom view when the tap
     * happens, not when this method runs.
     */
    public static void setupHeaderMagnifier(final Activity activity){
        final ActionBar actionBar = activity.getActionBar();
        actionBar.getCustomView().findViewById(R.id.action_bar_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && actionBar != null && actionBar.getCustomView() != null &&
                        actionBar.getCustomView().findViewById(R.id.action_bar_text_view) != null) {
                    new BlueDialog(activity, ((TextView) actionBar.getCustomView().findViewById(R.id.action_bar_text_view)).getText().toString()).show();
                }
            }
        });
    }
}
