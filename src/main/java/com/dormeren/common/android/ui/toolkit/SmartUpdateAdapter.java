/*
 * Abstract wrapper around an Adapter whose subclasses decide, per item, whether to move forward
 * from it.
 */
package com.dormeren.common.android.ui.toolkit;

import android.widget.Adapter;

import com.dormeren.vvmclient.android.ui.adapter.AdapterWrapper;

public abstract class SmartUpdateAdapter extends AdapterWrapper {

	public SmartUpdateAdapter(Adapter adapter) {
		super(adapter);
	}

	public abstract boolean shallMoveForwardFrom(Object object);
}
