/*
 * Lets the user pick a board to post an ad in, from the boards BoardControllerApi returns for the
 * given coordinates. When the list arrives, a runnable posted to the constructor's Handler swaps
 * the progress view for the search field. It then wires text filtering and shows the list through
 * an animating wrapper adapter. Picking an item dismisses the dialog and passes the board to
 * actionBoardSelected, while a failed request just dismisses.
 */
package com.melnoza.melnoza.dialogs;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.SelectBoardItemAdapter;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.models.Board;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.List;

public class SelectBoardDialog extends TransparentDialog{
	
	double lat = 0.0;
	double lon = 0.0;
	
	public SelectBoardDialog(final Activity context,final TAction<Board> actionBoardSelected
			,final double lat,final double lon) {
		super(context);
		setContentView(R.layout.dialog_select_board);
		// The Handler binds to the looper of the thread running the constructor, so the view work
		// below runs there rather than on whatever thread delivers the result.
		final Handler handler = new Handler();
		new BoardControllerApi().getBoardsUserCanCreateAdIn(LoginManager.getToken(context),
				lat,lon,new TAction<List<Board>>() {
			
			@Override
			public void execute(final List<Board> result) {
			// The adapter is built where the result arrives and is captured for both the list and
			// the click handler.
			final SelectBoardItemAdapter adapter = new SelectBoardItemAdapter(context,
					result,lat,lon);  
					
				
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							findViewById(R.id.select_board_progress_view).setVisibility(View.GONE);
							findViewById(R.id.select_board_search_field).setVisibility(View.VISIBLE);
							
							final ListView lv = (ListView) findViewById(R.id.select_board_list_view);
							((EditText)findViewById(R.id.select_board_search_field)).addTextChangedListener(new TextWatcher() {
							
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
									
								}
								
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {
									
								}
								
								@Override
								public void afterTextChanged(Editable s) {
									// The list holds the SwingBottomInAnimationAdapter wrapper, so
									// filtering unwraps it to reach the SelectBoardItemAdapter and
									// filters on the whole current text after each edit.
									if(((SwingBottomInAnimationAdapter)lv.getAdapter()).getDecoratedBaseAdapter()
											instanceof SelectBoardItemAdapter){
										SelectBoardItemAdapter boardAdapter = 
												(SelectBoardItemAdapter)((SwingBottomInAnimationAdapter)lv.getAdapter()).getDecoratedBaseAdapter();
										boardAdapter.filter(s.toString());
									}	
								}
							});
							lv.setAdapter(adapter.getWithAnimation(lv));
							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								
								@Override
								public void onItemClick(AdapterView<?> parent, View itemView, int position,
										long id) {
									// Dismisses before delivering the board, which is taken from
									// the unwrapped adapter at the clicked position.
									dismiss();
									actionBoardSelected.execute((Board) adapter.getItem(position));
								}
							});
							}
					});
			}
		},new TAction() {
			
			@Override
			public void execute(Object param) {
				dismiss();
			}
		});
	}
}
