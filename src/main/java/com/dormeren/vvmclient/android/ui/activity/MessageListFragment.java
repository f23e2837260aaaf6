/*
 * Shows the message list as an expandable list fed by a cursor loader. The loader is started in
 * onCreate. onCreateLoader reads the fragment arguments into the static filter and group-sort
 * fields and queries the data provider with that filter. onLoadFinished wraps the result in a
 * MessageGroupCursor and installs a fresh adapter. Group and child clicks go to the row wrappers,
 * long presses record the message key and open a context menu, and a preference listener redraws
 * rows or restarts the loader when display or grouping settings change.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.storage.GroupSort;
import com.dormeren.vvmclient.android.storage.MessageGroupCursor;
import com.dormeren.vvmclient.android.storage.NoGroupSort;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.MessageListGroup;
import com.dormeren.vvmclient.android.ui.MessageListItem;
import com.dormeren.vvmclient.android.ui.MessageViewWrapper;
import com.dormeren.vvmclient.android.ui.adapter.MessageListAdapter;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.dataprovider.MessageDataProvider;
import com.dormeren.vvmclient.preferences.VVMPreferences;

public class MessageListFragment extends Fragment implements
		ExpandableListView.OnGroupClickListener, AdapterView.OnItemLongClickListener,
		ExpandableListView.OnChildClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = Logger
			.getTagForClass(MessageListFragment.class);

	private ExpandableListView mList;
	/**
	 * Static, so this adapter and the view below are shared by every instance of the fragment;
	 * invalidate() and onResume depend on onCreateView having set them.
	 */
	private static MessageListAdapter messageListAdapter;

	private static View viewMessageList;

	/**
	 * Same id for initLoader in onCreate and restartLoader in the settings listener, so a restart
	 * replaces the same loader.
	 */
	private static final int URL_LOADER = 0;

	/**
	 * Read once when the instance is constructed; removeNotificationForInbox uses it to choose
	 * between refreshing and cancelling the notification.
	 */
	private boolean isPermanentNotification = VVMApplication.getConfiguration()
			.getIsPermanentNotification();

	private Configuration mConf = null;
	private VVMPreferences mVVMPreferences = null;
	/**
	 * Set by handleIntent and read by onCreateLoader and onLoadFinished; being static, they keep
	 * their values across instances when new arguments bring no filter.
	 */
	private static String mCurrentFilter = null;
	private static GroupSort mCurrentGroupSort = null;
	private long mCurrentItemId = 0;
	private MessageGroupCursor mCursor = null;
	private String filter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started before onCreateView, so onCreateLoader can run while mVVMPreferences and mList
		// are still null; getActiveGroupMethod and onLoadFinished handle both cases.
		getLoaderManager().initLoader(URL_LOADER, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.i(TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Message|Loading List Messages View...");

		// use this code to set layout across the transparent window
		getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);

		viewMessageList = inflater.inflate(R.layout.message_list_fragment,
				container, false);

		mConf = VVMApplication.getConfiguration();

		mList = (ExpandableListView) viewMessageList
				.findViewById(R.id.list_expandble_message);
		mList.setOnGroupClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnChildClickListener(this);

		messageListAdapter = new MessageListAdapter(null,
				VVMApplication.getContext());
		mList.setAdapter(messageListAdapter);

		registerForContextMenu(mList);

		mVVMPreferences = VVMPreferences.getInstance(VVMApplication.getContext());
		mVVMPreferences.registerPreferenceChangeListener(mSettingsListener);

		return viewMessageList;
	}

	@Override
	public void onResume() {
		removeNotificationForInbox();

		super.onResume();
		((NavigationActivityManager)getActivity()).refreshMessagesCounter();

		// The progress bar belongs to the activity's layout, not this fragment's view, and follows
		// the application's sync flag on each resume.
		ProgressBar progressBar = (ProgressBar) getActivity().findViewById(
				R.id.refresh_progressbar);
		if (VVMApplication.getSyncStatus()) {
			progressBar.setVisibility(View.VISIBLE);

		} else {
			progressBar.setVisibility(View.GONE);
		}
        messageListAdapter.notifyDataSetChanged();
        // A message detail shown over the list keeps the speaker toggle bound to its player.
        if (!NavigationActivityManager.mShowingMessageDetailFragment)
            VVMApplication.setSpeakerphone(getActivity());
	}

	private void removeNotificationForInbox() {
		if (isPermanentNotification) {
			NewMessageNotification messageNotification = new NewMessageNotification();
			messageNotification.newRemotelyModifiedMessages();
		} else {
			NewMessageNotification.cancelNotification();
		}
	}

	/**
	 * With no arguments the sort is null, and a null filter leaves both static fields unchanged.
	 * The sort is compared by reference, and getActiveGroupMethod builds a new instance on each
	 * call, so a non-null filter arriving with arguments replaces both fields.
	 */
	private void handleIntent() {
		final GroupSort groupSort;
		Bundle extras = this.getArguments();
		if (extras != null) {
			filter = extras
					.getString("com.dormeren.vvmclient.android.ui.intent.extra.specialization");
			groupSort = getActiveGroupMethod(extras);
			((NavigationActivityManager)getActivity()).refreshMessagesCounter();
		} else {
			groupSort = null;
		}

		Logger.d(TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Message|Message List New Filter :" + filter);
		Logger.d(TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Message|Message List Current Filter :" + mCurrentFilter);

		if (filter == null) {
			Logger.d(TAG + "|"
					+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"Message|filter can't be null");
		} else if (!filter.equals(mCurrentFilter)
				|| mCurrentGroupSort != groupSort) {
			mCurrentFilter = filter;
			mCurrentGroupSort = groupSort;
		}
	}

	/**
	 * Posts the redraw to the view's thread so any thread may call it; requires that onCreateView
	 * has run at least once.
	 */
	public static void invalidate() {
		viewMessageList.post(new Runnable() {
			@Override
			public void run() {
				viewMessageList.invalidate();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Chooses the group-on or group-off argument by the preference and instantiates that class by
	 * reflection. A missing argument, an unknown class, a class that is not a GroupSort, or one
	 * without a public no-argument constructor all throw into the catch and yield NoGroupSort.
	 */
	private GroupSort getActiveGroupMethod(Bundle extras) {
		String groupingClass;
		// Reachable from onCreate through initLoader and onCreateLoader, before onCreateView has
		// fetched the preferences.
		if(mVVMPreferences == null){
			mVVMPreferences = VVMPreferences.getInstance(VVMApplication.getContext());
			mVVMPreferences.registerPreferenceChangeListener(mSettingsListener);
		}
		if (mVVMPreferences.isGroupMessages()) {
			groupingClass = extras
					.getString("com.dormeren.vvmclient.android.ui.intent.extra.group.on");
		} else {
			groupingClass = extras
					.getString("com.dormeren.vvmclient.android.ui.intent.extra.group.off");
		}
		Logger.d(TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Message|List Message are grouped by class :" + groupingClass);

		GroupSort toRet = null;
		try {
			toRet = (GroupSort) Class.forName(groupingClass).newInstance();
		} catch (Exception e) {
			Logger.d(
					TAG
							+ "|"
							+ Thread.currentThread().getStackTrace()[2]
									.getLineNumber(),
					"Message|No class is used to group List Messages");
			toRet = new NoGroupSort();
		}
		return toRet;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Logger.i(TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Message|Message item is clicked");

		MessageViewWrapper wrapper = MessageViewWrapper.getFromView(view);
		mCurrentItemId = wrapper.getMessage().getKey();

		// Returning false leaves the long press unconsumed, so the context menu registered on the
		// list still opens for that row.
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo vMenuInfo) {
		MessageViewWrapper.createContextMenu(menu,
				((ExpandableListView.ExpandableListContextMenuInfo) vMenuInfo).targetView, true);
		removeNotificationForInbox();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		// Menus from other views are left unhandled (false) so the activity or other fragments can
		// process them.
		if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
			MessageViewWrapper.handleContextMenuClick(item,
					((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).targetView);
			handled = true;
		}

		return handled;
	}

	/**
	 * The group's wrapper gets the click first. If it does not consume it, on API levels above
	 * ECLAIR_MR1 the default toggle is replayed on the next message-loop pass: other groups are
	 * collapsed, the group listener is removed so performItemClick does not re-enter this method,
	 * then restored. Returning true stops the list from toggling the group itself meanwhile.
	 */
	@Override
	public boolean onGroupClick(final ExpandableListView parent, final View v,
			final int groupPosition, final long id) {
		Logger.i(TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Message|Message group is clicked");

		boolean ret = false;
		MessageViewWrapper wrapper = MessageViewWrapper.getFromView(v);

		if (wrapper instanceof MessageListGroup) {
			MessageListGroup group = (MessageListGroup) wrapper;
			mCurrentItemId = group.getMessage().getKey();
			ret = group.handleItemClick();
		}

		if (!ret && Build.VERSION_CODES.ECLAIR_MR1 < Build.VERSION.SDK_INT) {
			mList.post(new Runnable() {
				@Override
				public void run() {
					collapseAllBut(groupPosition);
					mList.setOnGroupClickListener(null);
					mList.performItemClick(v, groupPosition, id);
					mList.setOnGroupClickListener(MessageListFragment.this);
				}
			});
			ret = true;
		}
        messageListAdapter.notifyDataSetChanged();
		removeNotificationForInbox();
		return ret;
	}

	/**
	 * Leaves groupPosition as it is; with zero groups the loop does nothing.
	 */
	void collapseAllBut(int groupPosition) {
		int count = mList.getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < count; ++i) {
			if (groupPosition != i && mList.isGroupExpanded(i)) {
				mList.collapseGroup(i);
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Logger.i(TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Message|Item child Message is clicked");
		boolean ret = false;
		MessageViewWrapper wrapper = MessageViewWrapper.getFromView(v);

		if (wrapper instanceof MessageListItem) {
			MessageListItem item = (MessageListItem) wrapper;
			mCurrentItemId = item.getMessage().getKey();
            messageListAdapter.notifyDataSetChanged();
			ret = item.handleItemClick();
		}

		return ret;
	}

	/**
	 * handleIntent runs first so the query uses the current arguments; a settings restart re-runs
	 * it and picks the other grouping class.
	 */
	@Override
	public CursorLoader onCreateLoader(int id,
			Bundle args) {
		handleIntent();
		return MessageDataProvider.getInstance(VVMApplication.getContext())
				.getListMessagesAfterFilter(
						VVMApplication.getContext(),
						mCurrentFilter);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		/*
		 * Moves the query results into the adapter, causing the ListView
		 * fronting this adapter to re-display
		 */
		mCursor = new MessageGroupCursor(data, mCurrentGroupSort);
		// A new adapter replaces the static one on every load; the group sort given to the cursor
		// is null when the fragment had no arguments.
		messageListAdapter = new MessageListAdapter(mCursor,
				getActivity());
		if (mList == null)
			mList = (ExpandableListView) getView().findViewById(
					R.id.list_expandble_message);
		mList.setAdapter(messageListAdapter);

		messageListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Keys with the display prefix only need rows redrawn; the group-messages switch restarts the
	 * loader so the grouping class is chosen again. isAdded guards getLoaderManager, which needs
	 * the fragment attached.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.startsWith(VVMApplication.getContext().getString(
					R.string.settings_groupkey_display))) {
				mList.invalidateViews();
			} else if (key.equals(VVMApplication.getContext().getString(
					R.string.settings_key_group_messages))) {
				if(isAdded())
					getLoaderManager().restartLoader(URL_LOADER, null, MessageListFragment.this);
			}
		}
	};
}
