/*
 * Intent extra key names. Each is the shared EXTRA_BASE prefix plus a suffix, except EXTRA_NONE,
 * which is null.
 */
package com.dormeren.vvmclient.android.ui;

public final class Extras
{
	private static final String EXTRA_BASE = "com.dormeren.vvmclient.android.ui.intent.extra.";
	
	/**
	 * Group on and group off are two separate keys, not one key with a boolean value.
	 */
	public static final String EXTRA_MESSAGE_GROUP_ON  = EXTRA_BASE + "group.on";
	public static final String EXTRA_MESSAGE_GROUP_OFF = EXTRA_BASE + "group.off";
	public static final String EXTRA_SELECT_ITEM = EXTRA_BASE + "item";
	public static final String EXTRA_NONE = null;
	public static final String EXTRA_MESSAGE_FILTER = EXTRA_BASE + "specialization";
	public static final String EXTRA_ACTIVITY_TITLE = EXTRA_BASE + "title";
}
