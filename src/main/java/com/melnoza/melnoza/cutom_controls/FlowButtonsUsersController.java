/*
 * Adapts the generic flow-button control to User items: it supplies a gray tag background, the
 * label for editable mode, and an add action that opens a SelectOwnerDialog over the control's
 * current objects. The list that dialog hands back goes, with the add button, to
 * performObjectAddition. Each button shows the user's name padded by one space on both sides.
 */
package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.cutom_controls.abs.FlowButtonsControllerAbs;
import com.melnoza.melnoza.dialogs.SelectOwnerDialog;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.User;

import java.util.List;

public class FlowButtonsUsersController extends FlowButtonsControllerAbs<User>
{
	public FlowButtonsUsersController(Context context)
	{
		super(context);
	}

	public FlowButtonsUsersController(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FlowButtonsUsersController(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public int getBackGround()
	{
		return R.drawable.bkg_tag_gray;
	}

	@Override
	public String getEditableModeString()
	{
		return getContext().getString(R.string.FlowButtonUsersController_add_admin);
	}

	@Override
	public Action getStandartNewAction(Button addButton)
	{
		return new Action()
		{
			@Override
			public void execute()
			{
				new SelectOwnerDialog(getContext(), objects,
						new TAction<List<User>>()
						{
							@Override
							public void execute(List<User> param)
							{
								performObjectAddition(param, addButton);
							}
						}).show();
			}
		};
	}

	@Override
	protected String getStringValue(User o)
	{
		// The padding is part of the shown text, so a name abc becomes " abc ".
		return " " + o.getName() + " ";
	}
}
