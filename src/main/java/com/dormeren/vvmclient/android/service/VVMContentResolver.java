package com.dormeren.vvmclient.android.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.data.db.schema.DB;

/**
 * Watches the messages and greetings of the VVM provider and sets the service's sync flags when
 * the user changes them. Message changes are ignored while the service's own message sync runs;
 * greeting changes count only while a local greeting still waits for upload or activation, which
 * the greeting sync's own writes never leave behind.
 */
public class VVMContentResolver {

    private final ContentResolver mResolver;

    private final MainService mService;

    /** All observer calls and sync events run on this handler, in the order they were posted. */
    private final Handler mHandler;

    private boolean mSyncRunning = false;

    private final ContentObserver mMessagesObserver;

    private final ContentObserver mGreetingsObserver;

    /** Registered with the service so the sync's own start and end reach the observer's thread. */
    private final MainServiceCallback mSyncWatcher = new MainServiceCallback() {
        @Override
        public void onSyncStart() {
            setSyncRunning(true);
        }

        @Override
        public void onSyncEnd() {
            setSyncRunning(false);
        }
    };

    public VVMContentResolver(Context ctx, MainService service) {
        mResolver = ctx.getContentResolver();
        mService = service;
        mHandler = new Handler(ctx.getMainLooper());

        mMessagesObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                if (!mSyncRunning) {
                    mService.messagesModified();
                }
            }
        };
        mGreetingsObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                if (hasPendingGreeting()) {
                    mService.greetingsModified();
                }
            }
        };
        mService.mCallbacks.register(mSyncWatcher);
        mResolver.registerContentObserver(DB.Messages.CONTENT_URI, true, mMessagesObserver);
        mResolver.registerContentObserver(DB.Greetings.CONTENT_URI, true, mGreetingsObserver);
    }

    public void unRegister() {
        mResolver.unregisterContentObserver(mMessagesObserver);
        mResolver.unregisterContentObserver(mGreetingsObserver);
        mService.mCallbacks.unregister(mSyncWatcher);
    }

    /**
     * Posted behind the change notifications the sync's writes have already queued, so those
     * still see the sync running.
     */
    void setSyncRunning(final boolean running) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSyncRunning = running;
            }
        });
    }

    /**
     * A greeting not yet uploaded (SERVER_ID 0) or waiting to be activated on the server.
     */
    boolean hasPendingGreeting() {
        final Cursor c = mResolver.query(DB.Greetings.CONTENT_URI, new String[] { DB.Greetings._ID },
                DB.Greetings.SERVER_ID + " = ? OR " + DB.Greetings.ACTIVE + " = ?",
                new String[] { "0", String.valueOf(Greeting.State.PENDING.value()) }, null);
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }
}
