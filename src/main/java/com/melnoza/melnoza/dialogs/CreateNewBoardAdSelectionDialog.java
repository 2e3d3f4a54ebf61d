/*
 * Shows the choice between creating a new board and creating a new ad, and decides whether the
 * current board from RuntimeStatusManager may receive the new ad. Ownership and block checks
 * combine into one lock flag. That flag picks the board-name label and decides whether the board
 * is kept or cleared. The resulting board is stored as the selected board only when the new-ad
 * option is clicked; the new-board option just runs its action and dismisses. Any exception while
 * building the dialog dismisses it and logs the message.
 */
package com.melnoza.melnoza.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.managers.RuntimeStatusManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.RLog;
import com.melnoza.melnoza.utils.SpecialBoardGenerator;

public class CreateNewBoardAdSelectionDialog extends TransparentDialog{
	public CreateNewBoardAdSelectionDialog(final Activity context, final Action actionNewBoard, final Action actionNewAd) {
		super(context);
		try{
		setContentView(R.layout.dialog_add_board_ad);
		Board curBoard = RuntimeStatusManager.getCurBoard();
		// These defaults make a null current board count as open and unblocked, so shouldLockBoard
		// comes out false for it.
		boolean isEveryBodyCanPostInThisBoard = true;
		boolean isNotEveryBodyCanPostBatUserFoundInAdmins = false;
		boolean isThisBoardIsBlockForTheCurrentUser = false;
		boolean isHereAndNowBoard = false;
		if(curBoard != null){
			isEveryBodyCanPostInThisBoard = curBoard.isEveryBodyCanPostAnAd();
			isHereAndNowBoard = curBoard.isHereAndNow();
			
		
		//If its not in @everyspacebody@ mode - user have to be in Admin array in order to post an ad
		if(curBoard != null && curBoard.getOwners() != null  ){
			if(!isEveryBodyCanPostInThisBoard){
				for(User u : curBoard.getOwners()){
					// Any owner whose id matches the logged-in user id sets the flag, and the loop
					// keeps going after a match.
					if(u.getId().equals(LoginManager.getUserId(context))){
						isNotEveryBodyCanPostBatUserFoundInAdmins = true;
					}
				}
			}
		}
		//If user is in blocked board - he cant post an ad in this board
		if(curBoard != null && BoardControllerApi.getBlockedBoards() != null){
			for(Board b : BoardControllerApi.getBlockedBoards()){
				// Blocked entries with a null id are skipped. A null id on the current board would
				// throw here and end in the catch block, which dismisses the dialog.
				if(b.getId() != null && curBoard.getId().equals(b.getId())){
					isThisBoardIsBlockForTheCurrentUser = true;
				}
			}
		}
		}
		// Locked when posting is restricted and the user is not an owner, or when the board is in
		// the blocked list. Example: a restricted board whose owners include the user and which is
		// not blocked gives (true && false) || false = false, so it stays unlocked.
		boolean shouldLockBoard = ((!isEveryBodyCanPostInThisBoard && !isNotEveryBodyCanPostBatUserFoundInAdmins)
				|| isThisBoardIsBlockForTheCurrentUser);
		
		final ImageView view = (ImageView) findViewById(R.id.create_new_ad_btn_new);
				TextView boardName = (TextView)findViewById(R.id.create_new_board_name_new);
				// Only a non-default, non-here-and-now, unlocked board keeps curBoard and shows
				// the "in" label plus its title; every other path below sets curBoard to null.
				if(getContext() != null && curBoard != null && !curBoard.isDefault() && !curBoard.isHereAndNow() && !shouldLockBoard){
					boardName.setText(getContext().getString(R.string.CreateNewBoardAdSelectionDialog_txt_in) + curBoard.getTitle());
				}else if(isHereAndNowBoard){
					boardName.setVisibility(View.GONE);
					curBoard = null;//user cant create ad in Here and Now board
				}
				
				else{
					if(getContext() != null && shouldLockBoard){
						// Reached only with a non-null curBoard, because a null board leaves
						// shouldLockBoard false and falls to the plain hide branch.
						boardName.setText(curBoard.getTitle() + getContext().getString(R.string.CreateNewBoardAdSelectionDialog_is_locked) + SpecialBoardGenerator.generateDefault().getTitle());
						curBoard = null;
					}else{
						boardName.setVisibility(View.GONE);
						curBoard = null;
					}
				}
			
				final Board finalCurBoard = curBoard;
		findViewById(R.id.create_new_ad_btn_new_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actionNewAd.execute();
				dismiss();
				// The selected board is written after the ad action runs and the dialog is
				// dismissed, and it is null whenever the label logic cleared it.
				RuntimeStatusManager.setSelectedBoard(finalCurBoard);
			}
		});
		
		findViewById(R.id.create_new_board_btn_new_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actionNewBoard.execute();
				dismiss();
			}
		});
		}catch (Exception e){
			dismiss();
			if(e.getMessage() != null){
		 RLog.d("DDDOE", e.getMessage());
			}
		}
	}
	
	
}
