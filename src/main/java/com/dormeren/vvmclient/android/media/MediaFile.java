/*
 * Audio file named by a Uri that MediaController can play. Its id stays -1 until setId links it to
 * a message row, and getDuration opens the file's metadata anew on every call.
 */
package com.dormeren.vvmclient.android.media;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.io.IOException;

/**
 * An audio file given by its Uri.
 */
public class MediaFile implements MediaSource {

    private final Uri mPath;

    private long mId = -1;

    public MediaFile(Uri path) {
        mPath = path;
    }

    @Override
    public Uri getPath() {
        return mPath;
    }

    @Override
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * @return the duration in milliseconds, read from the file's metadata
     */
    public long getDuration() throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(VVMApplication.getContext(), mPath);
            // extractMetadata returns null when the file has no duration, and parseLong then
            // throws NumberFormatException.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            // Runs in finally so the retriever is released whether reading succeeds or throws.
            retriever.release();
        }
    }
}
