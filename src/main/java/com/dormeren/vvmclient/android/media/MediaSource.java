package com.dormeren.vvmclient.android.media;

import android.net.Uri;

/**
 * Something MediaController can play.
 */
public interface MediaSource {

    /**
     * Key of the item this media belongs to (a message row id), or -1.
     */
    long getId();

    /**
     * Location of the audio: a file Uri, a plain path or a content Uri.
     */
    Uri getPath();
}
