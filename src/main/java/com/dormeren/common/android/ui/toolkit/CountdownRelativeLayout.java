/*
 * Relative layout that draws a centred level-list drawable over a dim color while a countdown
 * runs, and keeps touches from its children for that time. Tick count, step length, dim color and
 * drawable are read from XML attributes in setup. startCountDown posts the first tick to a
 * handler. Each tick lowers the drawable level by one and reposts itself after the step delay.
 * When the count reaches zero the listener is notified and stopCountDown removes pending ticks,
 * ends touch interception and hides the overlay.
 */
package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.dormeren.common.android.tools.update.HTTPUpdateManager;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * @class CountdownRelativeLayout
 */
public class CountdownRelativeLayout extends RelativeLayout {

	/**
	 * MESSAGE_TICK
	 */
	private static final int MESSAGE_TICK = 0;

	private static final String TAG = Logger.getTagForClass(HTTPUpdateManager.class);
	
	/**
	 * @class OnFinishListener
	 */
	public interface OnFinishListener {

		/**
		 * onFinish
		 * 
		 * 		Method called when timer ends
		 */
		void onFinish();

	}

	OnFinishListener mListener;

	/**
	 * Number of ticks; startCountDown refuses to start unless this is above zero.
	 */
	private int mCount = 0;

	/**
	 * Delay in milliseconds between ticks.
	 */
	private int mStep = 0;

	/**
	 * Default 0 is fully transparent, so no dimming unless the attribute is set.
	 */
	private int mDimColor = 0;
	
	/**
	 * Stays null when the attribute is missing or is not a level list, which blocks both starting
	 * and drawing.
	 */
	LevelListDrawable mDrawable = null;

	/**
	 * True only between startCountDown and stopCountDown; makes onInterceptTouchEvent claim every
	 * touch.
	 */
	private boolean mIntercept = false;

	/**
	 * Set by the first handled tick, not by startCountDown, and cleared by stopCountDown.
	 */
	boolean mRunning = false;

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the view.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			// Count and step travel in the message arguments, so mCount is left untouched and a
			// later start begins again from the full count. With count 3 and step 1000 the levels
			// shown are 2, 1 and 0, and the finish message arrives about 3000 ms after start.
			int count = message.arg1;
			int step = message.arg2;
			if (count > 0) {
				--count;
				mRunning = true;
				mDrawable.setLevel(count);
				invalidate();
				sendMessageDelayed(obtainMessage(MESSAGE_TICK, count, step), step);
			} else {
				if (mListener != null) {
					mListener.onFinish();
				}
				// Runs after the listener, so the listener is called while mRunning is still true.
				stopCountDown();
			}
		}

	};

	/**
	 * Constructor
	 * 
	 */
	public CountdownRelativeLayout(Context context) {
		// Skips setup, so mDrawable stays null and mCount stays 0; startCountDown then only logs a
		// warning.
		super(context);
	}

	/**
	 * Constructor
	 * 
	 */
	public CountdownRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}

	/**
	 * Constructor
	 * 
	 */
	public CountdownRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs);
	}

	/**
	 * onInterceptTouchEvent
	 * 
	 * @return
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a countdown runs, children receive no touch events.
		return super.onInterceptTouchEvent(ev) || mIntercept;
	}

  /**
	 * setOnFinishListener
	 * 
	 * 		Set the handler of the finish event
	 * 
	 * @param listener
	 */
	public void setOnFinishListener(OnFinishListener listener) {
		Logger.i(TAG, "Count down is over");
		// A single listener; setting a new one replaces the old.
		mListener = listener;
	}

	/**
	 * setup
	 * 
	 */
	private void setup(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CountdownRelativeLayout);
		// The step is in ms (default 1000); the count and the dim color default to 0.
		this.mStep = attributes.getInt(R.styleable.CountdownRelativeLayout_step, 1000);
		this.mCount = attributes.getInt(R.styleable.CountdownRelativeLayout_count, 0);
		this.mDimColor = attributes.getColor(R.styleable.CountdownRelativeLayout_dimColor, 0);
		final Drawable drawable = attributes.getDrawable(R.styleable.CountdownRelativeLayout_drawable);
		if (drawable instanceof LevelListDrawable) {
			this.mDrawable = (LevelListDrawable) drawable;
		}
		// Recycled only after every attribute has been read.
		attributes.recycle();
	}

	/**
	 * draw
	 * 
	 */
	@Override
	public void draw(Canvas canvas) {
		// Children are drawn first so the dim color and drawable land on top of them.
		super.draw(canvas);
		if (this.mRunning && this.mDrawable != null) {
		    // dim background on transparent sectors 
			canvas.drawColor(this.mDimColor);
			// calculate drawing rectangle
			final int cw = getWidth();
			final int ch = getHeight();
			final int dw = this.mDrawable.getMinimumWidth();
			final int dh = this.mDrawable.getMinimumHeight();
			// Centres the drawable at its minimum size; a 300x200 view with a 100x50 drawable
			// gives the rectangle (100, 75, 200, 125).
			this.mDrawable.setBounds(new Rect((cw - dw) / 2, (ch - dh) / 2, (cw + dw) / 2, (ch + dh) / 2));
			this.mDrawable.draw(canvas);
		}
	}

  /**
   * startCountDown
   * 
   */
	public void startCountDown() {
		if (this.mDrawable != null && this.mCount > 0) {
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Count down is started");
			// The first tick is handled later on the handler's thread, not inside this call.
			this.mHandler.obtainMessage(MESSAGE_TICK, this.mCount, this.mStep).sendToTarget();
			this.mIntercept = true;
		} else {
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1| Count down not started :" + this.mCount);
		}
	}

	/**
	 * stopCountDown
	 * 
	 *      Method called to stop the count down
	 */
	public void stopCountDown() {
		// Dropping queued ticks ensures no tick reaches the handler after the stop.
		this.mHandler.removeMessages(MESSAGE_TICK);
		this.mIntercept = false;
		this.mRunning = false;
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Count down is stopped"); 
		// Redraw so draw, now seeing mRunning false, leaves the overlay out.
		invalidate();
	}

}
