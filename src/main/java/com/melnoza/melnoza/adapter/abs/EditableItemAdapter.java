/*
 * Adds a slide-open edit mode to list adapters. Each row's movable layout, whose id comes from the
 * subclass, slides between a resting x and that x plus editable_offset, while the edit-controls
 * layout fades in or out. One shared isOpenState flag drives everything: openClose animates every
 * attached row and then flips the flag, while openCloseSingleView and setMovableLayoutOptions only
 * read it, so rows bound later match the list. The delete and edit handlers run their own
 * animation and call the given Action from its end callback.
 */
package com.melnoza.melnoza.adapter.abs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.BaseAnimatedAdapter;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.utils.DpUtils;
import com.melnoza.melnoza.utils.RLog;

import java.util.ArrayList;
import java.util.List;

public abstract class EditableItemAdapter extends BaseAnimatedAdapter{

    /**
     * Only setMovableLayoutOptions checks this; the animation methods run whether or not it is
     * set.
     */
    private boolean isEditable = false;

    private List<Action> animationActions = new ArrayList<>();

    /**
     * Shared by every row. True means rows sit at getXFinalPoint with the controls visible. Only
     * openClose flips it; setOpenState sets it without animating anything.
     */
    private boolean isOpenState = false;

    protected Context context;

    /**
     * Resting x of the movable layout in pixels, starting at 10dp converted for the screen, e.g.
     * 20px at density 2.
     */
    protected float initXState = 0;

    public EditableItemAdapter(Context context){
        this.context = context;
        initXState = DpUtils.getPixelsFromDP(context, 10);
    }

    public boolean isOpenState() {
        return isOpenState;
    }

    public void setOpenState(boolean isOpenState) {
        this.isOpenState = isOpenState;
    }
    /**
     * The view with this id in each row is cast to RelativeLayout, so it must be one.
     */
    public abstract int getMovableLayoutId();

    /**
     * Open x is the resting x plus the editable_offset dimension, e.g. 20px + 80px = 100px.
     */
    public float getXFinalPoint(){
        return initXState + context.getResources().getDimension(R.dimen.editable_offset);
    }

    public float getXInitPoint(){
        return initXState ;
    }

    public void openClose(ListView listView) {

        // Only children currently attached to the ListView are animated; rows scrolled in later
        // take their position from setMovableLayoutOptions.
        for (int i = 0 ; i < listView.getChildCount(); i++) {

            View listItemToAnimate = listView.getChildAt(i);

            RelativeLayout movableLayout = (RelativeLayout) listItemToAnimate.findViewById(getMovableLayoutId());

            LinearLayout editControlsLayout = (LinearLayout) listItemToAnimate.findViewById(R.id.edit_controls_layout);

            ObjectAnimator moveAnimator;
            ObjectAnimator alphaAnimator;

            if (!this.isOpenState) {
                moveAnimator = ObjectAnimator.ofFloat(movableLayout, "x", initXState , getXFinalPoint());
                alphaAnimator = ObjectAnimator.ofFloat(editControlsLayout, "alpha", 0.0f, 1.0f);
            }
            else {
                // This class never stores -1 here; if the field does hold it, the row's own x
                // becomes the resting point before the slide back.
                if (initXState == -1)
                    initXState = listItemToAnimate.getX(); //listview onLayout wasn't prepared.
                moveAnimator = ObjectAnimator.ofFloat(movableLayout, "x",  getXFinalPoint(), initXState);
                alphaAnimator = ObjectAnimator.ofFloat(editControlsLayout, "alpha", 1.0f, 0.0f);

            }

            moveAnimator.setDuration(600);
            alphaAnimator.setDuration(300);
            moveAnimator.setInterpolator(new BounceInterpolator());
            // A row lacking either layout is left unanimated, and the loop moves on to the next
            // row.
            if(alphaAnimator != null && moveAnimator != null && movableLayout != null && editControlsLayout != null) {
                moveAnimator.start();
                alphaAnimator.start();
            }
        }

        // Flipped once after the loop, so every row in this pass animates from the same old state.
        this.isOpenState = !this.isOpenState;
    }

    /**
     * Brings one row in line with the current state without changing it. Unlike openClose, it
     * moves to the open x when isOpenState is true. The move has zero duration, so only the 300ms
     * fade is seen.
     */
    public void openCloseSingleView(View listItemToAnimate) {

            RelativeLayout movableLayout = (RelativeLayout) listItemToAnimate.findViewById(getMovableLayoutId());

            LinearLayout editControlsLayout = (LinearLayout) listItemToAnimate.findViewById(R.id.edit_controls_layout);

            ObjectAnimator moveAnimator;
            ObjectAnimator alphaAnimator;

            if (this.isOpenState) {
                moveAnimator = ObjectAnimator.ofFloat(movableLayout, "x", initXState , getXFinalPoint());
                alphaAnimator = ObjectAnimator.ofFloat(editControlsLayout, "alpha", 0.0f, 1.0f);
            }
            else {
                if (initXState == -1)
                    initXState = listItemToAnimate.getX(); //listview onLayout wasn't prepared.
                moveAnimator = ObjectAnimator.ofFloat(movableLayout, "x",  getXFinalPoint(), initXState);
                alphaAnimator = ObjectAnimator.ofFloat(editControlsLayout, "alpha", 1.0f, 0.0f);

            }

            moveAnimator.setDuration(0);
            alphaAnimator.setDuration(300);
            moveAnimator.setInterpolator(new BounceInterpolator());
            if(alphaAnimator != null && moveAnimator != null && movableLayout != null && editControlsLayout != null) {
                moveAnimator.start();
                alphaAnimator.start();
            }
    }

    /**
     * Used while binding a row; does nothing unless editable. In the closed state the controls
     * are hidden and the layout goes back to its laid-out place, so a row recycled while open
     * doesn't stay slid out.
     */
    public void setMovableLayoutOptions(RelativeLayout movableLayout, LinearLayout editControlsLayout){

        if(!this.isEditable)
            return;

        if(this.isOpenState) {
            editControlsLayout.setAlpha(1.0f);
            // Open rows are placed with setX at the absolute open x, while closed rows clear their
            // translation instead of going to initXState.
            movableLayout.setX(getXFinalPoint());

        } else {
            editControlsLayout.setAlpha(0.0f);
            movableLayout.setTranslationX(0);
            RLog.d("MOVEMOVE", getXInitPoint()+"");
        }
    }

    /**
     * Slides the layout from its current x to x=2000 pixels over 300ms, then runs afterAction from
     * onAnimationEnd.
     */
    public void onEditControlDeleteClicked(final RelativeLayout movableLayout, final Action afterAction){
        final float initX = movableLayout.getX();
        ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(movableLayout, "x", initX , 2000);
        moveAnimator.setDuration(300);
        moveAnimator.start();
        moveAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                afterAction.execute();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    public void onEditControlEditClicked(RelativeLayout movableLayout, final Action afterAction){


        // The rotation swings from +1.5 to -1.5 degrees around the layout's centre, 5ms per pass.
        // With 10 reversing repeats that is 11 passes, about 55ms, before afterAction runs.
        float DEGREES = 1.5f;
        int mDirection = -1;
        Animation anim = new RotateAnimation(mDirection * -DEGREES, mDirection * DEGREES,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(5);
        anim.setRepeatCount(10);
        anim.setRepeatMode(Animation.REVERSE);
        movableLayout.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                afterAction.execute();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

}
