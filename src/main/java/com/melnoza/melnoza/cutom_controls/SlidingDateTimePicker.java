/*
 * A collapsible date-and-time field: tapping the header scales a container holding a DatePicker
 * and a 24-hour TimePicker open or shut, and a result text shows both values. The order of date
 * and time in that text follows the locale_override preference. init inflates the layout, caches
 * both pickers in fields, selects the current date and installs listeners that rewrite the text on
 * each change and push earlier dates back to the captured day and time. setDate re-initializes
 * both pickers from a given Date with a bound taken at that call. setDateResult reads tp and
 * setTimeResult reads dp, so both fields must be set before either runs.
 */
package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.Action;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SlidingDateTimePicker extends LinearLayout
{
	private String title;
	/**
	 * Kept from the constructor because setAttr runs before init and reads styled attributes
	 * through it.
	 */
	private Context context;
	// The container stays VISIBLE while it shrinks, so the header reads whether it was last opened.
	private boolean opened = false;
	/**
	 * Optional callback run on every open and close; while null, nothing extra runs.
	 */
	private Action onClickAction;

	/**
	 * Cached once by init and read by the result formatters, getCombinedTime and the listeners;
	 * they stay null if init never inflated the layout.
	 */
	private DatePicker dp;
	private TimePicker tp;

	/**
	 * No attributes are read here, so the title stays null.
	 */
	public SlidingDateTimePicker(Context context)
	{
		super(context);
		this.context = context;
		init(context);
	}

	public SlidingDateTimePicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		// setAttr must come first, because init copies title into the header text view.
		setAttr(attrs);
		init(context);
	}

	public SlidingDateTimePicker(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		setAttr(attrs);
		init(context);
	}

	private void setAttr(AttributeSet attrs)
	{
		// Reuses the SlidingDatePicker attribute set but reads only the title; there is no isEnd
		// handling here.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,		R.styleable.SlidingDatePicker);

		int n = typedArray.getIndexCount();
		for (int i = 0; i < n; ++i)
		{
			int attr = typedArray.getIndex(i);
			switch (attr)
			{
				case R.styleable.SlidingDatePicker_text:
					title = typedArray.getString(attr);
					break;
			}
		}
	}

	public void setDate(Date newDate)
	{
		if(newDate != null)
		{
			// Looks up the same view id that init cached in the field dp, so both names refer to
			// one picker.
			final DatePicker dp = (DatePicker) findViewById(R.id.slideing_date_time_picker_date_picker);
			Calendar cal = Calendar.getInstance();
			cal.setTime(newDate);
			final int year = cal.get(Calendar.YEAR);
			final int month = cal.get(Calendar.MONTH);
			final int date = cal.get(Calendar.DAY_OF_MONTH);
			final int hours = cal.get(Calendar.HOUR_OF_DAY);
			final int minutes = cal.get(Calendar.MINUTE);
			
			// The time part of this text comes from tp, which still holds its previous time at
			// this point.
			setDateResult(year, month, date);
			
			// postAtTime takes an absolute uptime, so 1000 means one second after boot and is
			// already past on a running device; the runnable runs on a later pass of this thread's
			// looper, after dp.init below, so setTimeResult reads the new date.
			Handler h = new Handler();
			h.postAtTime(new Runnable() {
				@Override
				public void run() 
				{
					setTimeResult(hours, minutes);
				}
			}, 1000);
			
			// The bound is now as of this call, replacing the one captured in init because dp.init
			// installs a new listener.
			cal.setTime(new Date());
			final int thisYear = cal.get(Calendar.YEAR);
			final int thisMonth = cal.get(Calendar.MONTH);
			final int thisDate = cal.get(Calendar.DAY_OF_MONTH);
			final int thisHours = cal.get(Calendar.HOUR_OF_DAY);
			final int thisMinutes = cal.get(Calendar.MINUTE);
			
			dp.init(year, month, date, new DatePicker.OnDateChangedListener()
			{
				@Override
				public void onDateChanged(DatePicker datePicker, final int y, final int m, final int d)
				{
					setDateResult(y, m, d);
					if(y < thisYear)
					{
						datePicker.updateDate(thisYear, thisMonth, thisDate);
						// A reset also moves the time back to the hour and minute of this call.
						tp.setCurrentHour(thisHours);
						tp.setCurrentMinute(thisMinutes);
					}
					if(m < thisMonth && y == thisYear)
					{
						datePicker.updateDate(thisYear, thisMonth, thisDate);
						tp.setCurrentHour(thisHours);
						tp.setCurrentMinute(thisMinutes);
					}
					if(d < thisDate && y == thisYear && m == thisMonth)
					{
						datePicker.updateDate(thisYear, thisMonth, thisDate);
						tp.setCurrentHour(thisHours);
						tp.setCurrentMinute(thisMinutes);
					}
				}
			});
	       
			// The time is applied after dp.init; the listener set next replaces the one installed
			// by init.
			tp.setCurrentHour(hours);
			tp.setCurrentMinute(minutes);
			tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
			{
				@Override
				public void onTimeChanged(TimePicker timePicker, int h, int m)
				{
					setTimeResult(h, m);
				}
			});
		}	
	}

	private void init(final Context context)
	{
		if (!isInEditMode())
		{
			final String infService = Context.LAYOUT_INFLATER_SERVICE;
			final LayoutInflater li;
			li = (LayoutInflater) context.getSystemService(infService);
			if (li != null)
			{
				li.inflate(R.layout.sliding_date_time_picker, this, true);
			}
			((TextView)findViewById(R.id.slideing_date_picker_title_text)).setText(title);
			dp = (DatePicker) findViewById(R.id.slideing_date_time_picker_date_picker);
			tp = (TimePicker) findViewById(R.id.slideing_date_time_picker_time_picker);
			final LinearLayout containerLayout = (LinearLayout) findViewById(R.id.slideing_date_time_picker_layout);

			// 24-hour mode is set before the hour is filled in; the result text uses HH either
			// way.
			tp.setIs24HourView(true);
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			tp.setCurrentHour(hour);
			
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
			
			// The clock is read again for the date, hour and minute used as both the first
			// selection and the lower bound.
			cal = Calendar.getInstance();
			cal.setTime(new Date());
			final int year = cal.get(Calendar.YEAR);
			final int month = cal.get(Calendar.MONTH);
			final int date = cal.get(Calendar.DAY_OF_MONTH);
			final int hours = cal.get(Calendar.HOUR_OF_DAY);
			final int minutes = cal.get(Calendar.MINUTE);
			
			// tp already holds the current hour set above, so this text shows today with that
			// hour.
			setDateResult(year, month, date);
			
			// Deferred the same way as in setDate: the uptime 1000 is already past, so it runs
			// once this thread's looper reaches it, after init returns.
			Handler h = new Handler();
			h.postAtTime(new Runnable() {
				@Override
				public void run() 
				{
					setTimeResult(hours, minutes);
				}
			}, 1000);
			
			dp.init(year, month, date, new DatePicker.OnDateChangedListener()
			{
				@Override
				public void onDateChanged(DatePicker datePicker, final int y, final int m, final int d)
				{
					setDateResult(y, m, d);
					// Dates before today are reset to the current date and time
					if(y < year)
					{
						datePicker.updateDate(year, month, date);
						tp.setCurrentHour(hours);
						tp.setCurrentMinute(minutes);
					}
					// Example: with a captured month index of 5 and day 10, month 4 of the same
					// year resets date and time, while month 6 day 3 is kept because the day test
					// needs equal year and month.
					if(m < month && y == year)
					{
						datePicker.updateDate(year, month, date);
						tp.setCurrentHour(hours);
						tp.setCurrentMinute(minutes);
					}
					if(d < date && y == year && m == month)
					{
						datePicker.updateDate(year, month, date);
						tp.setCurrentHour(hours);
						tp.setCurrentMinute(minutes);
					}
				}
			});
	       
			// Each time change rewrites the text with the new time and the date currently in dp.
			tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
			{
				@Override
				public void onTimeChanged(TimePicker timePicker, int h, int m)
				{
					setTimeResult(h, m);
				}
			});
		}
	}

	/**
	 * Combines the given date with tp's current hour and minute; without the preference, the key
	 * falls back to "en", which takes the else branch.
	 */
	private void setDateResult(int y, int m, int d)
	{
		TextView resultText = (TextView) findViewById(R.id.slideing_date_picker_result_text);
		
		// Reads the default preferences through the application-wide context rather than the
		// view's own.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MelnozaApplication.getContext());
		String locale = sharedPrefs.getString("locale_override", "en");
		// Hebrew shows the date before the time
		if(locale.equals("iw"))
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy    HH:mm");
			Calendar cal = Calendar.getInstance();
			cal.set(y, m, d, tp.getCurrentHour(), tp.getCurrentMinute());
			resultText.setText(sdf.format(cal.getTime()));
		}
		else
		{
			// Example: hour 9, minute 5, day 3, month index 0 shows as "09:05    03/01/yy".
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm    dd/MM/yy");
			Calendar cal = Calendar.getInstance();
			cal.set(y, m, d, tp.getCurrentHour(), tp.getCurrentMinute());
			resultText.setText(sdf.format(cal.getTime()));
		}
	}
	
	/**
	 * Mirror of setDateResult: the time comes from the arguments and the date from the cached
	 * DatePicker.
	 */
	private void setTimeResult(int h, int m)
	{
		TextView resultText = (TextView)findViewById(R.id.slideing_date_picker_result_text);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MelnozaApplication.getContext());
		String locale = sharedPrefs.getString("locale_override", "en");
		if(locale.equals("iw"))
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy    HH:mm");
			Calendar cal = Calendar.getInstance();
			cal.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), h, m);
			resultText.setText(sdf.format(cal.getTime()));
		}
		else
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm    dd/MM/yy");
			Calendar cal = Calendar.getInstance();
			cal.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), h, m);
			resultText.setText(sdf.format(cal.getTime()));
		}
	}

	/**
	 * Built from both cached pickers rather than the result text, so it reflects the selection
	 * even before the deferred text update runs.
	 */
	public Date getCombinedTime()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute());
		return cal.getTime();
	}

	/**
	 * onClickAction runs before the animation starts; the whole container, with both pickers,
	 * shrinks over 300 ms and becomes GONE only at the end, so a tap during it calls open.
	 */
	public void close()
	{
		opened = false;
		if(onClickAction != null)
		{
			onClickAction.execute();
		}
		final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.slideing_date_time_picker_layout);
		
		// Height shrinks from 1 to 0 at unchanged width, pivoting at the container's top-left
		// corner.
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
				linearLayout.setVisibility(View.GONE);
			}
		});
		linearLayout.startAnimation(animation);
	}
	
	private void open()
	{
		opened = true;
		if(onClickAction != null)
		{
			onClickAction.execute();
		}
		final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.slideing_date_time_picker_layout);
		// A GONE container is not laid out or drawn, so it must become visible before the grow
		// animation can be seen.
		linearLayout.setVisibility(View.VISIBLE);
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
				linearLayout.setVisibility(View.VISIBLE);
			}
		});
		linearLayout.startAnimation(animation);
	}

	/**
	 * Unlike getCombinedTime, this ignores tp: cal.set with only year, month and day keeps the
	 * hour, minute and second of the moment of the call.
	 */
	public Date getDate()
	{
		final DatePicker dp = (DatePicker) findViewById(R.id.slideing_date_time_picker_date_picker);
		Calendar cal = Calendar.getInstance();
		int year = dp.getYear();
		int month = dp.getMonth();
		int date = dp.getDayOfMonth();
		
		cal.set(year, month, date);
		
		return cal.getTime();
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
