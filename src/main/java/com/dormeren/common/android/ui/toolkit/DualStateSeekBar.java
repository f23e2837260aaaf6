/*
 * Seek bar with two modes. In record mode it adds a custom state_record drawable state and is
 * disabled for user seeking; in play mode it is enabled and uses the normal states. While drawable
 * states are being recomputed, isEnabled answers true, so superclass code that checks it there
 * sees an enabled bar.
 */
package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.gci.android.visualvm.R;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * @class DualStateSeekBar
 */
public class DualStateSeekBar extends SeekBar {

    private static final String TAG = Logger.getTagForClass(DualStateSeekBar.class);

	/**
     * RECORD_STATE
     */
    private static final int[] RECORD_STATE = new int[] { R.attr.state_record};

    /**
     * Default is record mode; setup sets it again from every constructor.
     */
    private boolean mRecordMode = true;

	private boolean mForceEnabledStateToDiscardDisabledAlpha = false;

	/**
	 * Constructor
	 * 
	 */
	public DualStateSeekBar(Context context) {
		super(context);
		setup();
	}

	/**
	 * Constructor
	 * 
	 */
	public DualStateSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	/**
	 * Constructor
	 * 
	 */
	public DualStateSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

    /**
     * setup
     * 
     * 		Set the first seek-bar state
     */
	private void setup() {
	    setRecordMode(true);
    }

	/**
	 * setRecordMode
	 * 
	 * @param enabled
	 */
	public void setRecordMode(boolean enabled) {
        mRecordMode = enabled;
        if (enabled) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Record button pressed");
        } else {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Play button pressed");
        }
        // Record mode disables seeking; play mode enables it.
        setEnabled(!enabled);
        // Makes onCreateDrawableState run again so the record state is added or removed.
        refreshDrawableState();
    }

	/**
	 * isInRecordMode
	 * 
	 * @return
	 */
	public boolean isInRecordMode() {
        return mRecordMode;
    }

	/**
	 * onCreateDrawableState
	 * @param extraSpace
	 * 
	 * @return
	 */
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] states;
		if (isInRecordMode()) {
			// One extra slot is requested because mergeDrawableStates writes the record state into
			// free space at the end of the array.
			final int[] superStates = super.onCreateDrawableState(extraSpace + 1);
			states = mergeDrawableStates(superStates, RECORD_STATE);
		} else {
			states = super.onCreateDrawableState(extraSpace);
		}
		return states;
	}

	/**
	 * drawableStateChanged
	 * 
	 */
	@Override
	protected void drawableStateChanged() {
		// Held true only for the duration of the superclass call, then reset.
		this.mForceEnabledStateToDiscardDisabledAlpha = true;
		super.drawableStateChanged();
		this.mForceEnabledStateToDiscardDisabledAlpha = false;
	}

	/**
	 * @see android.view.View#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		// Outside drawableStateChanged this reports the real enabled state.
		return this.mForceEnabledStateToDiscardDisabledAlpha || super.isEnabled();
	}

}
