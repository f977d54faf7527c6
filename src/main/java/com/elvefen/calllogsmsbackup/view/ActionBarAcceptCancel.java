/*
 * Custom LinearLayout that turns taps anywhere on an action bar's accept or cancel area into one
 * boolean callback. After inflation, onFinishInflate finds the container, button and text child of
 * each side and makes this view their click listener. onClick then maps the tapped id to true for
 * the accept group or false for the cancel group and forwards it to the listener given to
 * setOnAcceptCancelListener. setDisplayOptions writes to the text views found during inflation, so
 * it must be called after onFinishInflate.
 */
package com.elvefen.calllogsmsbackup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllogsmsbackup.R;

public final class ActionBarAcceptCancel extends LinearLayout implements View.OnClickListener {
	
	private TextView mAcceptText;
	private TextView mCancelText;
	private OnAcceptCancelListener mListener;

	public ActionBarAcceptCancel(Context context) {
		this(context, null);
	}

	public ActionBarAcceptCancel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ActionBarAcceptCancel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}
	

	 
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		
		// Each of these ids must exist among the inflated children, because the lookups are used
		// without a null check.
		findViewById(R.id.actionBarAcceptContainer).setOnClickListener(this);
		findViewById(R.id.actionBarAcceptButton).setOnClickListener(this);

		mAcceptText = ((TextView) findViewById(R.id.actionBarAcceptText));
		mAcceptText.setOnClickListener(this);

		findViewById(R.id.actionBarCancelContainer).setOnClickListener(this);
		findViewById(R.id.actionBarCancelButton).setOnClickListener(this);
		
		mCancelText =  ((TextView) findViewById(R.id.actionBarCancelText));
		mCancelText.setOnClickListener(this);
	}

	public void setOnAcceptCancelListener(OnAcceptCancelListener listener) {
		mListener = listener;
	}

	/**
	 * Takes string resource ids. Before inflation finishes, mAcceptText is still null and this
	 * throws.
	 */
	public final void setDisplayOptions(int acceptTexId, int cancelTextId) {
		mAcceptText.setText(acceptTexId);
		mCancelText.setText(cancelTextId);
	}

	public final void setDisplayOptions(String acceptText, String cancelText) {
		mAcceptText.setText(acceptText);
		mCancelText.setText(cancelText);
	}

	@Override
	public void onClick(View v) {
		// With no listener set, taps are dropped. Ids other than the six listed are ignored.
		if (mListener != null) {
			switch (v.getId()) {
				case R.id.actionBarAcceptButton:
				case R.id.actionBarAcceptText:
				case R.id.actionBarAcceptContainer:
				 	mListener.onAcceptCancel(true);
					break;
				case R.id.actionBarCancelButton:
				case R.id.actionBarCancelText:					
				case R.id.actionBarCancelContainer:
					mListener.onAcceptCancel(false);
					break;
			}
		}
	}

	
	public interface OnAcceptCancelListener {
		void onAcceptCancel(boolean accept);
	}
	
}
