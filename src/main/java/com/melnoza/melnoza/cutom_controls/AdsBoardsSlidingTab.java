/*
 * Two-tab bar with a slider that follows the finger and then snaps to one side. The touch listener
 * set up in init moves the slider while it is dragged and colors the tab labels by which half the
 * touch is in. On release it either runs the other side's Action or animates the slider back
 * through setFirstSelected or setSecondSelected. The shared flags inFirst (current side) and
 * isOnAnimate (a snap is running) gate both the touch handling and the selection methods.
 */
package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.utils.RLog;

public class AdsBoardsSlidingTab extends LinearLayout{
	Context context;
	private int goLeft = 0;
	private View sliderView;
	private boolean isInit = true;
	private int goRight = 0;  
	/**
	 * True while the first tab is the current side; on release it decides whether crossing the
	 * midpoint is a switch (run the other side's action) or only a snap back.
	 */
	private boolean inFirst = true;
	/**
	 * Set when a snap animation starts and cleared when it ends, or, with isWithAction, only once
	 * the delayed action runs; while set, touches are consumed but ignored and selection calls do
	 * nothing.
	 */
	private boolean isOnAnimate = false;
	private AdsBoardsSlidingTabListener adsBoardsSlidingTabListener;
	
	/**
	 * Run on release in the left half while the second tab is current; in that case nothing is
	 * animated here and the slider stays where it was dropped.
	 */
	private Action onFirstAction;
	private Action onSecondAction;
	
	
	public Action getOnFirstAction() {
		return onFirstAction;
	}

	public void setOnFirstAction(Action onFirstAction) {
		this.onFirstAction = onFirstAction;
	}

	public Action getOnSecondAction() {
		return onSecondAction;
	}

	public void setOnSecondAction(Action onSecondAction) {
		this.onSecondAction = onSecondAction;
	}

	public AdsBoardsSlidingTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init(context);
	}

	public AdsBoardsSlidingTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}

	public AdsBoardsSlidingTab(Context context) {
		super(context);
		this.context = context;
		init(context);
	}
	
	
	/**
	 * In edit mode nothing is inflated or wired; otherwise the layout is inflated into this view
	 * and the touch listener goes on its main child rather than on this view.
	 */
	private void init(Context context){
		if(!isInEditMode()){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(inflater != null){
				inflater.inflate(R.layout.sliding_tab_bar, this);
			}
			
			final Button firstTab		= (Button)findViewById(R.id.sliding_tab_first_tab);
			final Button secondTab		= (Button)findViewById(R.id.sliding_tab_second_tab);
			sliderView 					= findViewById(R.id.sliding_tab_slider);
	
			View v 				  		= findViewById(R.id.sliding_tab_bar_main);
			v.setOnTouchListener(new View.OnTouchListener() {
	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if(!isOnAnimate){
						int action = event.getAction();
						// Logs the touch as a fraction of the width, e.g. 150 px on a 300 px bar
						// logs x:0.5.
						String x = "x:"+event.getX()/v.getWidth();
						RLog.d("AAsssAA", x);
						switch (action) {
						case MotionEvent.ACTION_DOWN:
							
							// A fill-after snap animation is cleared first, since its leftover
							// transform would shift the slider drawn at the new X.
							if(sliderView.getAnimation() != null){
								sliderView.clearAnimation();
							}
							// Centers the slider on the finger: a 100 px slider with a touch at
							// 250 gets X 200.
							sliderView.setX((int)event.getX() - sliderView.getWidth()/2);
		
							// Only a touch past half the width highlights the second tab; exactly
							// 0.5 counts as the first.
							if(event.getX()/v.getWidth() > 0.50){
								secondTab.setTextColor(AdsBoardsSlidingTab.this.getResources().getColor(R.color.nice_turkiz));
								firstTab.setTextColor(AdsBoardsSlidingTab.this.getResources().getColor(R.color.not_selected_gray));
							}else{
								secondTab.setTextColor(AdsBoardsSlidingTab.this.getResources().getColor(R.color.not_selected_gray));
								firstTab.setTextColor(AdsBoardsSlidingTab.this.getResources().getColor(R.color.nice_turkiz));
							}
							
							break;
		
		
						case MotionEvent.ACTION_MOVE:

							
							if(sliderView.getAnimation() != null){
								sliderView.clearAnimation();
							}
							sliderView.setX((int)event.getX() - sliderView.getWidth()/2);
							
							if(event.getX()/v.getWidth() > 0.50){
								secondTab.setTextColor(AdsBoardsSlidingTab.this.getResources().getColor(R.color.nice_turkiz));
								firstTab.setTextColor(AdsBoardsSlidingTab.this.getResources().getColor(R.color.not_selected_gray));
							}else{
								firstTab.setTextColor(AdsBoardsSlidingTab.this.getResources().getColor(R.color.nice_turkiz));
								secondTab.setTextColor(AdsBoardsSlidingTab.this.getResources().getColor(R.color.not_selected_gray));
							}
		
		
							break;
		
						case MotionEvent.ACTION_UP:
		
							// Compares the slider's center with half this view's width: a 100 px
							// slider at X 160 on a 400 px bar has center 210 > 200, so the right
							// side wins.
							if(sliderView.getX() + sliderView.getWidth()/2 > AdsBoardsSlidingTab.this.getWidth()/2){
								// Crossing from the first side with a second action set hands
								// control to that action without animating; otherwise the slider
								// snaps right with no action, which also covers a release back on
								// the second side.
								if(inFirst && onSecondAction != null){
									onSecondAction.execute();
								}else{
									setSecondSelected(false);
								}
							}else{
								if(!inFirst && onFirstAction != null){
									onFirstAction.execute();
								}else{
									setFirstSelected(false);
								}
							}
		
							break;
		
						}
					}
					return true;
				}
	
			});
			sliderView 	  = findViewById(R.id.sliding_tab_slider);
		}
	}

	/**
	 * Colors the labels, then slides the slider to X = -paddingLeft over 300 ms with overshoot.
	 * With isWithAction and a first action set, the action runs 5000 ms after the animation ends,
	 * and touches stay blocked until then. inFirst changes at once, before the animation finishes.
	 */
	public void setFirstSelected(final boolean isWithAction){
		
		if(!isOnAnimate){
			final Button firstTab		= (Button)findViewById(R.id.sliding_tab_first_tab);
			final Button secondTab		= (Button)findViewById(R.id.sliding_tab_second_tab);
			
			secondTab.setTextColor(getResources().getColor(R.color.not_selected_gray));
			firstTab.setTextColor(getResources().getColor(R.color.nice_turkiz));
			
			// TranslateAnimation deltas are relative to the current X: from X 200 with padding 10
			// the slider moves -210.
			Animation tx = new TranslateAnimation(0, -getPaddingLeft() - sliderView.getX(), 0, 0);
			tx.setDuration(300);
			tx.setInterpolator(new OvershootInterpolator());
			tx.setFillAfter(true);
			tx.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isOnAnimate = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(isWithAction && onFirstAction != null){
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								isOnAnimate = false;
								onFirstAction.execute();
							}
						}, 5000);
					}
					else
					{
						isOnAnimate = false;
					}
					
					// fillAfter only keeps the drawn offset, so the real X is set and the
					// animation cleared to make later getX reads, which the release check uses,
					// match what is drawn.
					sliderView.setX(-getPaddingLeft());
					sliderView.clearAnimation();
				}
			});

			sliderView.startAnimation(tx);
			inFirst = true;
		}
	}



	/**
	 * Mirror of setFirstSelected toward the right end, X = width - slider width, with a 2000 ms
	 * delay before the second action.
	 */
	public void setSecondSelected(final boolean isWithAction){
		
		if(!isOnAnimate){
			final Button firstTab		= (Button)findViewById(R.id.sliding_tab_first_tab);
			final Button secondTab		= (Button)findViewById(R.id.sliding_tab_second_tab);
			
			secondTab.setTextColor(getResources().getColor(R.color.nice_turkiz));
			firstTab.setTextColor(getResources().getColor(R.color.not_selected_gray));
			
			// E.g. bar 400, slider 100, current X 50: the delta is 250 and the slider lands at
			// 300.
			Animation tx = new TranslateAnimation(0, this.getWidth() - sliderView.getWidth() - sliderView.getX(), 0, 0);
			tx.setDuration(300);
			tx.setInterpolator(new OvershootInterpolator());
			tx.setFillAfter(true);
			tx.setAnimationListener(new Animation.AnimationListener() {
	
				@Override
				public void onAnimationStart(Animation animation) {
					isOnAnimate = true;
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					if(isWithAction && onSecondAction != null){
						new Handler().postDelayed(new Runnable() {
	
							@Override
							public void run() {
								isOnAnimate = false;
								onSecondAction.execute();
							}
						}, 2000);
					}
					else
					{
						isOnAnimate = false;
					}
	
					sliderView.setX(AdsBoardsSlidingTab.this.getWidth() - sliderView.getWidth());
					sliderView.clearAnimation();
				}
			});
	
			sliderView.startAnimation(tx);
			inFirst = false;
		}
	}
	
	public void setAdsBoardsSlidingTabListener(AdsBoardsSlidingTabListener adsBoardsSlidingTabListener) {
		this.adsBoardsSlidingTabListener = adsBoardsSlidingTabListener;
	}

	public interface AdsBoardsSlidingTabListener {
		public void onStateChanged(boolean isFirst);
	}
	
	/**
	 * Outside edit mode, the bar takes exactly the static line's measured width, not the parent's
	 * spec; a first measure with the parent's spec gives the line its width.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		if(!isInEditMode()){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int mw = findViewById(R.id.sliding_tab_static_line).getMeasuredWidth();
			super.onMeasure(MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY), heightMeasureSpec);
		}else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
