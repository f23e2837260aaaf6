/*
 * Passes each Adapter call straight through to one held adapter, so a view can keep this wrapper
 * while the adapter behind it is swapped. Subclasses reach the held adapter through the protected
 * field.
 */
package com.dormeren.vvmclient.android.ui.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Adapter that forwards every call to a wrapped adapter, which may be set after construction.
 */
public class AdapterWrapper implements Adapter
{
    /**
     * May be null, for example when the constructor is given null; every forwarding method then
     * throws NullPointerException until an adapter is set.
     */
    protected Adapter mAdapter;

    public AdapterWrapper(Adapter adapter)
    {
        mAdapter = adapter;
    }

    /**
     * Replaces only the reference: observers registered earlier stay on the adapter they were
     * given to, and no change is announced to them.
     */
    public void setWrappedAdapter(Adapter adapter)
    {
        mAdapter = adapter;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount()
    {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position)
    {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds()
    {
        return mAdapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return mAdapter.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position)
    {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount()
    {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty()
    {
        return mAdapter.isEmpty();
    }
}
