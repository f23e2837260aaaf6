/*
 * Wraps any Cursor and forwards each Cursor call shown here unchanged to it, returning its result
 * as is. Subclasses supply the concrete cursor type T through the constructor and can override
 * single forwards while inheriting the rest. Position, column data, observers and extras all live
 * in the wrapped cursor, so this class keeps no state of its own.
 */
package com.dormeren.common.android.contacts;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

public abstract class CursorWrapper<T extends Cursor> implements Cursor {

    /**
     * The single delegate for every call; protected so subclasses can reach the underlying cursor
     * directly with its specific type T.
     */
    protected T mWrappedCursor;

    /**
     * Stores the cursor without checking it; passing null succeeds here but makes the first
     * forwarded call throw NullPointerException.
     */
    public CursorWrapper(T cursor) {
        mWrappedCursor = cursor;
    }

    /**
     * Closing releases the wrapped cursor itself, so isClosed then reports true and later reads
     * through this wrapper act on a closed cursor.
     */
    @Override
    public void close() {
        mWrappedCursor.close();
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        mWrappedCursor.copyStringToBuffer(columnIndex, buffer);
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return mWrappedCursor.getBlob(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return mWrappedCursor.getColumnCount();
    }

    /**
     * The wrapped cursor returns -1 when the column is absent, so callers that pass the result
     * straight to a getter must check it first; getColumnIndexOrThrow raises
     * IllegalArgumentException instead.
     */
    @Override
    public int getColumnIndex(String columnName) {
        return mWrappedCursor.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return mWrappedCursor.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return mWrappedCursor.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return mWrappedCursor.getColumnNames();
    }

    @Override
    public int getCount() {
        return mWrappedCursor.getCount();
    }

    @Override
    public double getDouble(int columnIndex) {
        return mWrappedCursor.getDouble(columnIndex);
    }

    @Override
    public Bundle getExtras() {
        return mWrappedCursor.getExtras();
    }

    @Override
    public float getFloat(int columnIndex) {
        return mWrappedCursor.getFloat(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        return mWrappedCursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return mWrappedCursor.getLong(columnIndex);
    }

    @Override
    public int getPosition() {
        return mWrappedCursor.getPosition();
    }

    @Override
    public short getShort(int columnIndex) {
        return mWrappedCursor.getShort(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return mWrappedCursor.getString(columnIndex);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return mWrappedCursor.getWantsAllOnMoveCalls();
    }

    @Override
    public boolean isAfterLast() {
        return mWrappedCursor.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() {
        return mWrappedCursor.isBeforeFirst();
    }

    @Override
    public boolean isClosed() {
        return mWrappedCursor.isClosed();
    }

    @Override
    public boolean isFirst() {
        return mWrappedCursor.isFirst();
    }

    @Override
    public boolean isLast() {
        return mWrappedCursor.isLast();
    }

    @Override
    public boolean isNull(int columnIndex) {
        return mWrappedCursor.isNull(columnIndex);
    }

    /**
     * Moves relative to the current position, e.g. from position 2, move(-3) targets -1, before
     * the first row; the result is false when the target is not a row.
     */
    @Override
    public boolean move(int offset) {
        return mWrappedCursor.move(offset);
    }

    @Override
    public boolean moveToFirst() {
        return mWrappedCursor.moveToFirst();
    }

    @Override
    public boolean moveToLast() {
        return mWrappedCursor.moveToLast();
    }

    @Override
    public boolean moveToNext() {
        return mWrappedCursor.moveToNext();
    }

    /**
     * Valid positions run from -1 to getCount(); a false result means the cursor did not land on a
     * row.
     */
    @Override
    public boolean moveToPosition(int position) {
        return mWrappedCursor.moveToPosition(position);
    }

    @Override
    public boolean moveToPrevious() {
        return mWrappedCursor.moveToPrevious();
    }

    /**
     * Observers are registered on the wrapped cursor itself, so unregistering must pass the same
     * observer instance, through this wrapper or the wrapped cursor.
     */
    @Override
    public void registerContentObserver(ContentObserver observer) {
        mWrappedCursor.registerContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mWrappedCursor.registerDataSetObserver(observer);
    }

    /**
     * Passes the extras bundle through untouched; any out-of-band handling is defined by the
     * wrapped cursor.
     */
    @Override
    public Bundle respond(Bundle extras) {
        return mWrappedCursor.respond(extras);
    }

    @Override
    public void setExtras(Bundle extras) {
        mWrappedCursor.setExtras(extras);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        mWrappedCursor.setNotificationUri(cr, uri);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        mWrappedCursor.unregisterContentObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mWrappedCursor.unregisterDataSetObserver(observer);
    }

}
