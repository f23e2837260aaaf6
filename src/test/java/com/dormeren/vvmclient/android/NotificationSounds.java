package com.dormeren.vvmclient.android;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.Ringtone;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The phone's notification sounds: the media store's internal audio table (provider "media") with
 * the sounds given to {@link #install}, which RingtoneManager lists, and the system's ringtone
 * player ({@link Player}, a shadow of Ringtone), which records what it plays.
 */
public class NotificationSounds extends ContentProvider {
    /** The URIs of the ringtones played, oldest first. */
    public static final List<Uri> played = new ArrayList<>();
    private static String[] sTitles;
    private SQLiteDatabase mDb;

    /** The phone has these notification sounds (ids 1, 2, ... in this order). */
    public static void install(String... titles) {
        sTitles = titles;
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.setupContentProvider(NotificationSounds.class, "media");
    }

    @Implements(Ringtone.class)
    public static class Player {
        @RealObject
        private Ringtone mRingtone;

        @Implementation
        protected void play() {
            played.add(mRingtone.getUri());
        }
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, is_notification INTEGER)");
        for (String title : sTitles) {
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("title_key", title.toLowerCase());
            values.put("is_notification", 1);
            mDb.insert("audio", null, values);
        }
        return true;
    }

    /** The internal volume holds the sounds; the external one (the user's files) none. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"internal".equals(uri.getPathSegments().get(0))) {
            return new MatrixCursor(projection);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("audio");
        if (uri.getPathSegments().size() > 3) {
            builder.appendWhere("_id=" + Long.parseLong(uri.getLastPathSegment()));
        }
        return builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "audio/ogg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
