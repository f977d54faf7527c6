/*
 * Subclasses pass a layout id. The constructor inflates a shared frame holding two arrow images
 * and a container, places the subclass layout in the container, and installs a touch interceptor
 * that dismisses on outside touches. Subclasses wire clicks on mRootView in their own
 * constructors, and callers then call show(anchor). show configures the window and calls
 * buildPosition, which measures the root, works out screen coordinates, places the matching arrow
 * and opens the window. Subclasses override dismiss to release their own references before calling
 * this one.
 */
package com.elvefen.calllogsmsbackup.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.elvefen.calllogsmsbackup.R;

/**
 * Popup window showing an action layout next to an anchor view, with an
 * arrow pointing at the anchor.
 */
public abstract class QuickActionBase {
	protected PopupWindow mWindow;
	protected WindowManager mWindowManager;
	protected View mRootView;
	private ImageView mArrowDown;
	private ImageView mArrowUp;

	public QuickActionBase(final Context context, int layoutId) {
		mWindow = new PopupWindow(context);
		mWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_OUTSIDE only reaches the interceptor because show makes the window
				// outside-touchable. Returning true consumes the event after dismissing.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return true;
				}
				return false;
			}
		});

		mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The frame is inflated without a parent, so it has no layout params until buildPosition
		// assigns them.
		mRootView = inflater.inflate(R.layout.view_quick_action, null);

		mArrowDown = (ImageView) mRootView.findViewById(R.id.quickaction_arrow_down);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.quickaction_arrow_up);

		final ViewGroup container = (ViewGroup) mRootView.findViewById(R.id.quickaction_container);
		container.addView(inflater.inflate(layoutId, null));
	}

	public void show(View anchor) {
		// A background drawable is set before showing, since PopupWindow's outside-touch handling
		// relies on one.
		mWindow.setBackgroundDrawable(new BitmapDrawable());
		mWindow.setContentView(mRootView);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);

		buildPosition(anchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	private void buildPosition(final View anchor) {
		final int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		final Rect anchorRect = new Rect(location[0], location[1],
				location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		// setup the popup window
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// The measured size decides both the window width and where the popup fits on screen.
		int rootHeight = mRootView.getMeasuredHeight();
		int rootWidth = mRootView.getMeasuredWidth();
		mWindow.setWidth(rootWidth);

		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		int xPos;
		int yPos;

		// The popup is centred on the anchor and shifted left by any overflow past the right edge.
		// If it would start left of 0, it is pinned to 0. With a 1080-wide screen, a 400-wide
		// popup and an anchor centre of 1000, x starts at 800, the right edge is 1200, and x
		// becomes 680.
		if (anchorRect.centerX()- rootWidth / 2 >= 0) {
			xPos = anchorRect.centerX() - rootWidth / 2;
			int rx = xPos + rootWidth;
			if (rx > screenWidth) {
				xPos = xPos- (rx - screenWidth);
			}
		} else {
			xPos = 0;
		}

		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		// The popup goes above the anchor when there is more room above than below. If it does not
		// fit above, it is placed 15 px from the top of the screen. Example: anchor from 900 to
		// 1000 on a 1920-high screen gives 900 above and 920 below, so the popup opens at y 1000.
		boolean onTop = dyTop > dyBottom;

		if (onTop) {
			if (rootHeight > dyTop) {
				yPos = 15;
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;
		}

		// Above the anchor uses the down arrow, below uses the up arrow. The offset is the anchor
		// centre measured from the popup's left edge.
		showArrow(onTop ? R.id.quickaction_arrow_down : R.id.quickaction_arrow_up, anchorRect.centerX()- xPos);
		mWindow.setAnimationStyle(R.style.style_animation_fade);
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow = (whichArrow == R.id.quickaction_arrow_up) ? mArrowUp
				: mArrowDown;
		final View hideArrow = (whichArrow == R.id.quickaction_arrow_up) ? mArrowDown
				: mArrowUp;

		// The up arrow's width is used for either arrow. Subtracting half of it centres the arrow
		// on requestedX. The other arrow is made INVISIBLE, so it keeps its space in the layout.
		final int arrowWidth = mArrowUp.getMeasuredWidth();
		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
		// The margin is changed before showAtLocation, so the window's first layout applies it.
		param.leftMargin = requestedX - arrowWidth / 2;
		hideArrow.setVisibility(View.INVISIBLE);
	}
}
