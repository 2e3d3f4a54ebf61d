/*
 * Collects a comment for an ad, posts it through AdControllerApi and, on success, hands a locally
 * built Comment to the caller. The constructor focuses the text field, forces the soft keyboard up
 * after a delay, and loads the user's profile photo into a round image. The done button hides the
 * keyboard. When the text is non-empty, it also shows progress, disables itself and posts with the
 * visibility chosen by the everyone radio button. Both callbacks switch to the UI thread and
 * dismiss, and the dismiss and onStop overrides hide the keyboard.
 */
package com.melnoza.melnoza.dialogs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Comment;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.HideKeyboardUtil;
import com.melnoza.melnoza.utils.ImageLoaderUtils;
import com.melnoza.melnoza.utils.NullVerifier;

import java.util.Date;

public class PostCommentDialog extends TransparentDialog {
	
	  public PostCommentDialog(final Activity context,final Long adId
			  ,final TAction<Comment> onSuccess) {
			super(context);
			
			setContentView(R.layout.dialog_dialog_post_a_comment);
			
			// The token read once here is reused for the profile photo, both now and when the
			// success callback builds the User; the post itself fetches the token again.
			final String token = LoginManager.getToken(context);
			
			final EditText commentToPostEdit = (EditText)findViewById(R.id.dioalog_post_a_comment_comment_edit_text);
			commentToPostEdit.requestFocus();
			
			// After 500 ms, forces the soft keyboard open using the focused field's window token.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					 InputMethodManager inputMethodManager =
		                       (InputMethodManager)  context.getSystemService(
		                            Activity.INPUT_METHOD_SERVICE);
		             
		            inputMethodManager.toggleSoftInputFromWindow(commentToPostEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0); 
				}
			}, 500);
			new ImageLoaderUtils().loadPictureToCircle(getContext(), new UserControllerApi().getUserProfilePhoto(token,
				null),new TAction<Bitmap>() {
	
				@Override
				public void execute(Bitmap bmp) {
					if(getContext() != null)
					((ImageView)findViewById(R.id.dioalog_post_a_comment_user_img)).setImageBitmap(bmp);
				}
			});
			
			NullVerifier.setOnClickListener(findViewById(R.id.dioalog_post_a_comment_done_btn), 
					new View.OnClickListener() {
				
				@Override
				public void onClick(final View buttonView) {
					
					HideKeyboardUtil.hideKeyBoard(PostCommentDialog.this);
					
					InputMethodManager inputMethodManager =
				            (InputMethodManager) context.getSystemService(
				                 Activity.INPUT_METHOD_SERVICE);
				    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
				        0);
					
					// Empty text leaves the dialog open with nothing posted; only the keyboard
					// handling above has run.
					if(!commentToPostEdit.getText().toString().isEmpty()){
						
						 NullVerifier.setVisible(findViewById(R.id.dioalog_post_a_comment_pb));
						 buttonView.setEnabled(false);
						 
						 RadioButton everyone = (RadioButton) findViewById(R.id.dioalog_post_a_comment_radio_who_can_post_every_one);
						 
						 FlurryManager.sendActionEvent("Add A Comment", null);
						 
						 // The checked state of the everyone button is passed as the visibility
						 // flag. The button stays disabled unless the error path re-enables it.
						 new AdControllerApi().postAComment(LoginManager.getToken(context), adId,
								 commentToPostEdit.getText().toString(),
								 everyone.isChecked(), new TAction<String>() {
						  		
						  		@Override
						  		public void execute(final String comment) {
						  			context.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// The Comment is built locally from the current time,
											// the text still in the field, and the logged-in
											// user's name, id and photo. Without onSuccess the
											// dialog just closes.
											if(onSuccess != null){
												User user = new User();
												user.setName(LoginManager.getName(context));
												user.setId(LoginManager.getUserId(context));
												user.setProfilePicture(new UserControllerApi().getUserProfilePhoto(
														token, null));
												
									  			onSuccess.execute(new Comment(new Date(),
									  					commentToPostEdit.getText().toString(),
													user));
											}
							  		
							  				PostCommentDialog.this.dismiss();
										}
									});
						  		}
						  	}, new TAction<String>() {
								
								@Override
								public void execute(String typeOfError) {
									context.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// The error path restores the button and hides the
											// progress view before closing, so nothing is retried.
											buttonView.setEnabled(true);
											NullVerifier.setGone(findViewById(R.id.dioalog_post_a_comment_pb));
										PostCommentDialog.this.dismiss();	
										}
									});
									
								}
							});
					}
				}});
		}
	  
	  @Override
		public void onStop() {
		  HideKeyboardUtil.hideKeyBoard(PostCommentDialog.this);
			super.onStop();
		}
	  
	  public void hideKeyboard(){
		  InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	  }
	  
	  /**
	   * Every dismiss, including those from the post callbacks, first hides the keyboard using the
	   * decor view's window token.
	   */
	  @Override
		public void dismiss() {
		  hideKeyboard();
		  super.dismiss();
	}
}
