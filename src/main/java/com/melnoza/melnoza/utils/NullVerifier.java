/*
 * Null-tolerant wrappers around common view setters. Each returns false and changes nothing when
 * the target is null; otherwise it applies the change and returns true, so callers can work with
 * views that may be absent.
 */
package com.melnoza.melnoza.utils;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class NullVerifier {

	public static boolean setOnClickListener(final View view, final View.OnClickListener onClickListener) {
		if(view == null) {
			return false;
		}
		view.setOnClickListener(onClickListener);
		return true;
	}
	
	public static boolean setOnTextChangeListener(final View view, final TextWatcher textWatcher) {
		// Also returns false, doing nothing, for a view that is not an EditText.
		if(view == null || !(view instanceof EditText)) {
			return false;
		}
		EditText txt = (EditText)view;
		txt.addTextChangedListener(textWatcher);
		return true;
	}
	
	public static boolean setOnTouchListener(final View view, final View.OnTouchListener onTouchListener) {
		if(view == null) {
			return false;
		}
		view.setOnTouchListener(onTouchListener);
		return true;
	}
	
	/**
	 * Shared body of setInvisible, setVisible and setGone, which differ only in the visibility
	 * constant passed.
	 */
	private static boolean setViewVisibilityState(final View view, final int vis) {
		if(view == null)
			return false;
		view.setVisibility(vis);
		return true;
	}
	
	public static boolean setInvisible(final View view) {
		return setViewVisibilityState(view, View.INVISIBLE);
	}
	
	public static boolean setVisible(final View view) {
		return setViewVisibilityState(view, View.VISIBLE);
	}
	
	public static boolean setGone(final View view) {
		return setViewVisibilityState(view, View.GONE);
	}
	
	public static boolean setTextViewText(final View view, final String text) {
		// Also returns false for null text, and for a view that is not a TextView, whose
		// ClassCastException is caught.
		if(view == null || text == null)
			return false;
		try {
			TextView txt = (TextView)view;
			txt.setText(text);
		}
		catch(Exception e) {
			return false;
		}
		return true;
	}
	
	public static boolean setTypeFace(final View view, final Typeface tf) {
		if(view == null)
			return false;
		// Unlike setTextViewText, a view that is not a TextView throws ClassCastException out to
		// the caller.
		TextView txt = (TextView)view;
		txt.setTypeface(tf);
		return true;
	}
	
	public static boolean setImageResource(final View view, final int res) {
		if(view == null)
			return false;
		// A view of another type throws ClassCastException to the caller; the same holds in
		// setImageBitmap.
		ImageView imgView = (ImageView)view;
		imgView.setImageResource(res);
		return true;
	}
	
	public static boolean setImageBitmap(final View view, final Bitmap bmp) {
		if(view == null)
			return false;
		ImageView imgView = (ImageView)view;
		imgView.setImageBitmap(bmp);
		return true;
	}
	
	/**
	 * One-argument form that always enables, equivalent to setEnabled(view, true).
	 */
	public static boolean setEnabled(final View view) {
		if(view == null) {
			return false;
		}
		
		view.setEnabled(true);
		return true;
	}

	public static boolean setEnabled(final View view, final boolean isEnabled) {
		if(view == null) {
			return false;
		}
		
		view.setEnabled(isEnabled);
		return true;
	}
	
	public static boolean setDisabled(final View view) {
		if(view == null) {
			return false;
		}

		view.setEnabled(false);
		return true;
	}
	
	/**
	 * Only the list is checked for null; headerView is passed on as given.
	 */
	public static boolean addHeaderView(final ListView view, final View headerView) {
		if(view == null) {
			return false;
		}
		
		view.addHeaderView(headerView);
		return true;
	}
}
