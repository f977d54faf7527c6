package com.elvefen.calllogsmsbackup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.elvefen.calllogsmsbackup.R;

/**
 * Check box with a third, indeterminate state (a group with only some children checked). The
 * state is shown through the drawable state R.attr.state_indeterminate.
 */
public class CustomCheckBox extends CheckBox
{
	private static final int[] STATE_INDETERMINATE = { R.attr.state_indeterminate };
	
	private boolean mIndeterminate = false;
	
	public CustomCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setButtonDrawable(R.drawable.checkbox_tristate);
	}
	
	@Override
	public void setChecked(boolean checked)
	{
		mIndeterminate = false;
		super.setChecked(checked);
	}
	
	/**
	 * shows the indeterminate state; the next setChecked ends it
	 */
	public void setIndeterminate()
	{
		super.setChecked(false);
		mIndeterminate = true;
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mIndeterminate)
			mergeDrawableStates(drawableState, STATE_INDETERMINATE);
		return drawableState;
	}
}
