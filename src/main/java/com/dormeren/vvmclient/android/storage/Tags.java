package com.dormeren.vvmclient.android.storage;

/**
 * Each constant is the literal string used as the tag value.
 */
public final class Tags {
	
	/**
	 * Tag to use as a favorites tag.
	 */
	public static final String FAVORITES = "favorites";
	
	/**
	 * Tag to use as a trash tag.
	 */
	public static final String TRASH = "trash";
}
