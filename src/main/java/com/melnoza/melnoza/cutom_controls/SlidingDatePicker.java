/*
 * A collapsible date field: tapping the header row grows or shrinks a DatePicker over 300 ms, and
 * a result text shows the selection as dd/MM/yy. Layout attributes give the header title and the
 * isEnd flag; they are read before init inflates the layout, fills in the title and selects today.
 * The change listener from init, and the one setDate installs in its place, pushes any earlier
 * date back to the day captured when that listener was made. getDate reads the picker itself and
 * returns the start or the last second of the chosen day.
 */
package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.Action;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SlidingDatePicker extends LinearLayout
{
	/**
	 * Kept from the constructor because setAttr runs before init and reads styled attributes
	 * through it.
	 */
	Context context;
	private String title;
	/**
	 * Stays false when the attribute is absent or the one-argument constructor is used; only
	 * getDate reads it.
	 */
	private boolean isEnd;
	/**
	 * Optional callback run on every open and close; while null, nothing extra runs.
	 */
	private Action onClickAction;
	// The picker stays VISIBLE while it shrinks, so the header reads whether it was last opened.
	private boolean opened = false;

	/**
	 * No attributes are read here, so the title stays null and isEnd false.
	 */
	public SlidingDatePicker(Context context)
	{
		super(context);
		this.context = context;
		init(context);
	}

	public SlidingDatePicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		// setAttr must run before init, because init copies title into the header text view.
		setAttr(attrs);
		init(context);
	}

	public SlidingDatePicker(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		setAttr(attrs);
		init(context);
	}

	private void setAttr(AttributeSet attrs)
	{
		TypedArray typedArray = context.obtainStyledAttributes(attrs,		R.styleable.SlidingDatePicker);

		int n = typedArray.getIndexCount();
		for (int i = 0; i < n; ++i)
		{
			// Only attributes actually set on the tag are visited; any other index falls through
			// the switch untouched.
			int attr = typedArray.getIndex(i);
			switch (attr)
			{
				case R.styleable.SlidingDatePicker_text:
					title = typedArray.getString(attr);
					break;
				case R.styleable.SlidingDatePicker_isEnd:
					isEnd = typedArray.getBoolean(attr, false);
					break;
			}
		}
	}

	private void init(final Context context)
	{
		// In the layout editor nothing is inflated, so the child views and listeners below do not
		// exist there; close, open, getDate and setDate find their views only after this branch
		// has run.
		if (!isInEditMode())
		{
			final String infService = Context.LAYOUT_INFLATER_SERVICE;
			final LayoutInflater li;
			li = (LayoutInflater) context.getSystemService(infService);
			if (li != null)
			{
				li.inflate(R.layout.sliding_date_picker, this, true);
			}
			((TextView)findViewById(R.id.slideing_date_picker_title_text)).setText(title);
			
			final DatePicker dp = (DatePicker) findViewById(R.id.slideing_date_picker_date_picker);
			// The toggle follows the opened flag rather than the picker's visibility, so a tap
			// during the closing animation calls open.
			findViewById(R.id.show_add_start_small_layout).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (opened)
					{
						close();
					}
					else
					{
						open();
					}
				}
			});
			
			// Today is captured once; it is both the first selection and the lower bound inside
			// the listener, so the bound does not move while this listener is installed.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			final int year = cal.get(Calendar.YEAR);
			final int month = cal.get(Calendar.MONTH);
			final int date = cal.get(Calendar.DAY_OF_MONTH);
			
			setResult(year, month, date);
			
			dp.init(year, month, date, new DatePicker.OnDateChangedListener()
			{
				@Override
				public void onDateChanged(DatePicker datePicker, final int y,
						final int m, final int d)
				{
					// The result text is written with the picked value before the bound checks
					// run.
					setResult(y, m, d);
					// Dates before today are reset to today
					if(y < year)
					{
						datePicker.updateDate(year, month, date);
					}
					// Example: with a captured month index of 5 and day 10, month 4 of the same
					// year is reset, while month 6 day 3 is kept because the day test applies only
					// within the same year and month.
					if(m < month && y == year)
					{
						datePicker.updateDate(year, month, date);
					}
					if(d < date && y == year && m == month)
					{
						datePicker.updateDate(year, month, date);
					}
				}
			});
		}
	}

	/**
	 * Formats a picker-style date (zero-based month) at midnight; the text is display only and
	 * getDate never parses it back.
	 */
	private void setResult(int y, int m, int d)
	{
		TextView resultText = (TextView)findViewById(R.id.slideing_date_picker_result_text);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based like DatePicker's, so the values pass straight through;
		// month 0 day 5 prints as 05/01/yy.
		cal.set(y, m, d, 0, 0);
		resultText.setText(sdf.format(cal.getTime()));
	}
	
	/**
	 * onClickAction runs on both open and close, before the animation starts. The picker becomes
	 * GONE only at the end of the 300 ms animation; a click during it opens the picker again.
	 */
	public void close()
	{
		opened = false;
		if(onClickAction != null)
		{
			onClickAction.execute();
		}
		
		final DatePicker dp = (DatePicker) findViewById(R.id.slideing_date_picker_date_picker);
		// Width stays at full scale while height shrinks from 1 to 0, pivoting at the view's
		// top-left corner.
		Animation animation = new ScaleAnimation(1,1,1,0);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Hiding only once the shrink ends keeps the picker drawn throughout; GONE then
				// frees its space in the layout.
				dp.setVisibility(View.GONE);
			}
		});
		dp.startAnimation(animation);
	}
	
	private void open()
	{
		opened = true;
		if(onClickAction != null)
		{
			onClickAction.execute();
		}
		
		final DatePicker dp = (DatePicker) findViewById(R.id.slideing_date_picker_date_picker);
		// A GONE view is not laid out or drawn, so it must become visible before the grow
		// animation can be seen.
		dp.setVisibility(View.VISIBLE);
		// Height grows from 0 to full while width stays unchanged.
		Animation animation = new ScaleAnimation(1,1,0,1);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				dp.setVisibility(View.VISIBLE);
			}
		});
		dp.startAnimation(animation);
	}
	
	public Date getDate()
	{
		// Reads the picker fields directly, not the result text.
		final DatePicker dp = (DatePicker) findViewById(R.id.slideing_date_picker_date_picker);
		Calendar cal = Calendar.getInstance();
		int year = dp.getYear();
		int month = dp.getMonth();
		int date = dp.getDayOfMonth();
		
		// A start picker yields 00:00:00 of the chosen day and an end picker 23:59:59, so a pair
		// of them spans whole days inclusive.
		if(isEnd)
		{
			cal.set(year, month, date, 23, 59, 59);
		}
		else
		{
			cal.set(year, month, date, 0, 0, 0);
		}
		return cal.getTime();
	}
	
	/**
	 * A null date is ignored. A past date is accepted and shown; only later changes are checked
	 * against the bound.
	 */
	public void setDate(Date newDate)
	{
		if(newDate != null)
		{
			final DatePicker dp = (DatePicker) findViewById(R.id.slideing_date_picker_date_picker);
			Calendar cal = Calendar.getInstance();
			cal.setTime(newDate);
			final int year = cal.get(Calendar.YEAR);
			final int month = cal.get(Calendar.MONTH);
			final int date = cal.get(Calendar.DAY_OF_MONTH);

			setResult(year, month, date);
			
			// The bound is today as of this call, replacing the one captured in init because
			// dp.init installs a new listener.
			cal.setTime(new Date());
			final int thisYear = cal.get(Calendar.YEAR);
			final int thisMonth = cal.get(Calendar.MONTH);
			final int thisDate = cal.get(Calendar.DAY_OF_MONTH);
			
			dp.init(year, month, date, new DatePicker.OnDateChangedListener()
			{
				@Override
				public void onDateChanged(DatePicker datePicker, final int y, final int m, final int d)
				{
					setResult(y, m, d);
					if(y < thisYear)
					{
						datePicker.updateDate(thisYear, thisMonth, thisDate);
					}
					if(m < thisMonth && y == thisYear)
					{
						datePicker.updateDate(thisYear, thisMonth, thisDate);
					}
					if(d < thisDate && y == thisYear && m == thisMonth)
					{
						datePicker.updateDate(thisYear, thisMonth, thisDate);
					}
				}
			});
		}	
	}

	/**
	 * Multiplies by densityDpi over the 160 dpi baseline; 10 dp at 480 dpi gives 30 px.
	 */
	public static float convertDpToPixel(float dp, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
	
	/**
	 * Replaces any earlier action; passing null clears it.
	 */
	public void setOnClickAction(Action onClickAction)
	{
		this.onClickAction = onClickAction;
	}
}
