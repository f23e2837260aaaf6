/*
 * Draws a red circle holding the white count in the top right corner of the image when setCount
 * has set a value above zero. setCount redraws only when the value changes, and onDraw paints the
 * badge over the image the superclass has already drawn.
 */
package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Icon showing a counter badge in its top right corner when the count is positive. It takes no
 * clicks itself: its parent (a tab indicator) does.
 */
public class CounterOverlayButton extends ImageView {

	private int mCount = 0;
	private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CounterOverlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(false);
		setFocusable(false);
		mBadgePaint.setColor(Color.RED);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// Text size is 12 density-independent pixels converted to pixels, for example 24 px at
		// density 2.
		mTextPaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
	}

	public void setCount(int count) {
		if (count != mCount) {
			mCount = count;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCount > 0) {
			final String text = String.valueOf(mCount);
			// The radius is the larger of 0.8 times the text size and half the text width plus 4
			// px, so wide counts still fit: at 24 px text the circle is at least 19.2 px.
			final float radius = Math.max(mTextPaint.getTextSize() * 0.8f, mTextPaint.measureText(text) / 2 + 4);
			final float cx = getWidth() - radius;
			final float cy = radius;
			canvas.drawCircle(cx, cy, radius, mBadgePaint);
			// Shifting by half of ascent plus descent moves the baseline so the glyphs are centred
			// vertically on cy.
			canvas.drawText(text, cx, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
		}
	}
}
