/*
 * Plain mutable holder for a ringtone's sound name, its id string and a Uri prefix; each value is
 * stored and returned through its own setter and getter without checks.
 */
package com.dormeren.vvmclient.android.storage;

import android.net.Uri;

public class VvmRingTone {
	private String mUriId;
	private String mSoundName;
	private Uri mUriPrefix;

	public String getSoundName() {
		return mSoundName;
	}

	public String getUriId() {
		return mUriId;
	}

	public Uri getUriPrefix() {
		return mUriPrefix;
	}

	public void setSoundName(String SoundName) {
		this.mSoundName = SoundName;
	}

	public void setUriId(String UriId) {
		this.mUriId = UriId;
	}

	public void setUriPrefix(Uri prefix) {
		this.mUriPrefix = prefix;
	}

}
