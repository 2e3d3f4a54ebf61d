package com.melnoza.melnoza.dialogs;

import android.content.Context;

/**
 * Base for a layout hosted inside an ActivityDialog; subclasses supply the layout id and set up
 * their views in initUI.
 */
public abstract  class InflatableDialog  {
	private ActivityDialog activityDialog;
	
	/**
	 * Stays null until the host dialog assigns itself here.
	 */
	public void setActivityDialog(ActivityDialog activityDialog) {
		this.activityDialog = activityDialog;
	}
	
	/**
	 * Get the dialog that is behind this Inflatable layout
	 * @return The activity Dialog that behide this {@link InflatableDialog}
	 */
	public ActivityDialog getActivityDialog() {
		return activityDialog;
	}
	
	/**
	 * Return the layout res to be used 
	 * @return the layout resource id
	 */
	public abstract int getLayout();
	
	/**
	 * override this method in order to do an animated transition between
	 * views
	 * @return if the view will be animated
	 */
	public boolean getReplacementAnimation(){
		return false;
	}
	
	/**
	 * Initialize all the UI components in this dialog.
	 * 
	 * use the givgin context if you need.
	 * @param c The context of the activity/dialog
	 */
	public abstract void initUI(Context c);
}
