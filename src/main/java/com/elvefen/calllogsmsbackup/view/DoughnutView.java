/*
 * Custom view that draws a ring chart with a number in its centre. A wedge in the caller's colour
 * covers drawNumber out of totalNumber, the rest of the circle takes the total colour, and a disc
 * in the background colour covers the middle, leaving a ring mBorderSize wide. Sizes and three
 * colours are read from resources and theme attributes at construction. updateDrawNumber sets the
 * wedge colour, sweep and text, then invalidates so onDraw repaints from that state.
 */
package com.elvefen.calllogsmsbackup.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;

public final class DoughnutView extends View {

	private int mTotalNumber = 0;
	private int mDrawNumber = 0;

	/**
	 * -90 degrees starts the wedge at the top, because Canvas angles are measured clockwise from
	 * the 3 o'clock position.
	 */
	private float mDrawStart = -90;
	private float mDrawSweep = 0;
	private float mCircleAngle = 360;

	private String mDrawText = "";
	private Rect mTextBound = new Rect();

	private int mBorderSize = 20;
	private int mTextSize = 20;

	private int mTotalColor = 0;
	private int mDrawColor = 0;
	private int mBackgroudColor = 0;
	private int mTextColor = 0;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mBoundingRectf = new RectF(0, 0, 0, 0);

	public DoughnutView(Context context) {
		super(context);
		initAttributeStyle(context);
	}

	public DoughnutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributeStyle(context);
	}

	public DoughnutView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributeStyle(context);
	}

	/**
	 * Each theme attribute is resolved to a resource id and read as a colour. If any step throws,
	 * ExceptionHandling receives it and the remaining fields keep their defaults: colour 0 and
	 * size 20.
	 */
	private final void initAttributeStyle(Context context) {
		try {
			mBorderSize = context.getResources().getDimensionPixelSize(
					R.dimen.doughnutview_bordersize);
			mTextSize = context.getResources().getDimensionPixelSize(
					R.dimen.doughnutview_textsize);

			final TypedValue typedValue = new TypedValue();

			context.getTheme().resolveAttribute(R.attr.color_doughnutview_total,
					typedValue, true);
			mTotalColor = context.getResources().getColor(typedValue.resourceId);

			context.getTheme().resolveAttribute(
					R.attr.color_doughnutview_bakground, typedValue, true);
			mBackgroudColor = context.getResources()
					.getColor(typedValue.resourceId);

			context.getTheme().resolveAttribute(R.attr.color_doughnutview_text,
					typedValue, true);
			mTextColor = context.getResources().getColor(typedValue.resourceId);
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int width = getWidth();
		final int height = getHeight();

		// Drawing is skipped until the view has a size. It is also skipped if a count is negative,
		// which happens when updateDrawNumber gets a negative total.
		if (width > 0 && height > 0 && mTotalNumber >= 0 && mDrawNumber >= 0) {
			// calculate arc size
			mBoundingRectf.right = mBoundingRectf.bottom = Math.min(width,
					height);
			// The box is a square of side min(width, height) at the top-left corner. For a 200x300
			// view with a border of 20, the side is 200, the centre is 100 and the inner radius is
			// 80. If the border exceeds half the side, nothing is drawn.
			final float centerRadius = mBoundingRectf.centerX() - mBorderSize;

			if (centerRadius < 0) {
				return;
			}

			// draw arcs and inner circle
			mPaint.setColor(mDrawColor);
			// The wedge runs from the start angle for mDrawSweep degrees, and the second arc
			// covers the remaining 360 minus sweep. The disc drawn next hides the centres of both
			// pie slices.
			canvas.drawArc(mBoundingRectf, mDrawStart, mDrawSweep, true, mPaint);

			mPaint.setColor(mTotalColor);
			canvas.drawArc(mBoundingRectf, mDrawStart + mDrawSweep,
					mCircleAngle - mDrawSweep, true, mPaint);

			mPaint.setColor(mBackgroudColor);
			canvas.drawCircle(mBoundingRectf.centerX(),
					mBoundingRectf.centerY(), centerRadius, mPaint);

			// draw text
			mPaint.setTextSize(mTextSize);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setColor(mTextColor);

			// Align.CENTER centres the text horizontally. Shifting the baseline down by half the
			// measured text height roughly centres it vertically.
			mPaint.getTextBounds(mDrawText, 0, mDrawText.length(), mTextBound);

			canvas.drawText(mDrawText, mBoundingRectf.centerX(),
					mBoundingRectf.centerY() + mTextBound.height() / 2, mPaint);
		}
	}

	/**
	 * A negative total is stored as 0, and drawNumber is capped at the total. With a total of 200
	 * and a count of 2, the sweep is 3.6 degrees, which is raised to 5 so a non-zero count stays
	 * visible. A total of 0 gives no wedge.
	 */
	public final void updateDrawNumber(int totalNumber, int drawNumber,
			int drawColor) {
		mTotalNumber = totalNumber;
		if (mTotalNumber <= 0) {
			mTotalNumber = 0;
		}
		mDrawColor = drawColor;
		// The cap uses the raw totalNumber, so a negative total makes mDrawNumber negative, and
		// onDraw then draws nothing.
		mDrawNumber = Math.min(totalNumber, drawNumber);
		mDrawText = String.valueOf(mDrawNumber);

		if (mTotalNumber > 0) {
			mDrawSweep = mDrawNumber / (float) mTotalNumber * mCircleAngle;

			if (mDrawNumber > 0 && mDrawSweep < 5) {
				mDrawSweep = 5;
			}
		} else {
			mDrawSweep = 0;
		}

		invalidate();
	}
}
