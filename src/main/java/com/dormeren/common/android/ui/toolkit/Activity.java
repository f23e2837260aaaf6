/*
 * Base activity whose only override hands search requests straight to the platform's default
 * handling.
 */
package com.dormeren.common.android.ui.toolkit;

/**
 * @class Activity
 * 
 */
public class Activity extends android.app.Activity {

	/* (non-Javadoc)
	 * @see android.app.Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

}
