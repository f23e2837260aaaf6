/*
 * Fragment form of the greeting list: it inflates its own view and fills mGreetingData with the
 * same placeholder-and-filter rebuild as GreetingActivity. A service callback registered in
 * onCreateView triggers that rebuild when standard greetings finish syncing, and onDestroy
 * unregisters it. The host must be NavigationActivityManager, because tapping a custom or name
 * greeting casts the host activity and asks it to open the greeting under the current tab.
 * Playback is stopped on pause and when a greeting is opened.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.adapter.GreetinglistAdapter;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.dataprovider.GreetingDataprovider;

import java.util.ArrayList;

/**
 * Fragment displaying the list of greetings.
 * 
 */

public class GreetingFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = Logger.getTagForClass(GreetingFragment.class);
	/**
	 * Root of the inflated layout; initTitle looks up its views here, so it must be assigned
	 * before initTitle runs.
	 */
	private View viewToLoad;

	private ListView mListGrettings;
	private GreetinglistAdapter mAdapter;
	private ArrayList<Greeting> mGreetingData = new ArrayList<Greeting>();

	private ProgressBar mProgressIcon = null;

/**
 * Callback notified by the service; refreshes the list when the standard
 * greetings have been synchronized.
 */
MainServiceCallback mGreetingActivityCallback = new MainServiceCallback() {
	
	@Override
	public void onStdGreetingSyncEnd() throws RemoteException {
		// getActivity() supplies the UI thread; refreshList also needs the host activity to reach
		// the data provider.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				refreshList();
			}
		});
	}
	
	
};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		viewToLoad = inflater.inflate(R.layout.greeting_fragment,
				container, false);

		initTitle();

		mListGrettings = (ListView) viewToLoad.findViewById(R.id.greetings_list);

		Logger.i("Greeting|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Loading list of current Greetings..");
		
		mAdapter = new GreetinglistAdapter(getActivity(),
				R.layout.greeting_item, mGreetingData);

		mListGrettings.setAdapter(mAdapter);
		mListGrettings.setOnItemClickListener(this);

		MediaController.registerForVolumeControl(getActivity());
		try {
	  		// Paired with unregisterFromServiceUpdates in onDestroy; a RemoteException is logged
	  		// as a warning, which leaves onResume as the only refresh trigger.
	  		VVMApplication.getIService().registerToServiceUpdates(mGreetingActivityCallback);
	  		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Register to Service Greeting");
		} catch (RemoteException e) {
		    Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Service::registerToServiceUpdates - remote exception:\n" +  e.getLocalizedMessage());
		}
		
		return viewToLoad;
	}

	private void initTitle() {

		mProgressIcon = (ProgressBar) viewToLoad
				.findViewById(R.id.refresh_progressbar);

		TextView titleView = (TextView) viewToLoad.findViewById(R.id.title_text);
		
			if (titleView != null) {
				titleView.setText(R.string.general_greeting_select_title);
				titleView.setVisibility(View.GONE);
			}		
	}

	private void refreshList() {
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Refresh List of Greeting...");
		
		mGreetingData.clear();

		final Greeting fakeStandardGreeting = Greeting
				.getFakeDefault();

		// The placeholder is the only row left when no active custom or name greeting is read; for
		// example, a cursor with only inactive rows yields one placeholder row.
		mGreetingData.add(fakeStandardGreeting);

		final Cursor cursor = GreetingDataprovider.getInstance(
				getActivity()).getAllGreetings();

		try {
			if (cursor != null && cursor.moveToFirst()) {
			
				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Number of Greetings found :" + cursor.getCount());

				do {
					Greeting greeting = Greeting.fromCursor(cursor);

					Logger.i("Greeting|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "greeting, type=" + greeting.getType()
							+ ", state=" + greeting.getState());

					// This is to filter greeting that we
					// don't want
					// to display.
					if ((greeting.getType() == Greeting.Type.CUSTOM_GREETING
							|| greeting.getType() == Greeting.Type.NAME_GREETING)
							&& greeting.getState() == Greeting.State.ACTIVE) {

						// When we found at least one greeting,
						// we
						// remove the standard greeting.
						mGreetingData.remove(fakeStandardGreeting);

						mGreetingData.add(greeting);
					}

				} while (cursor.moveToNext());
			}
		} finally {

			if (cursor != null)
				cursor.close();
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();

		setProgressIconStatus(VVMApplication.getConfiguration()
				.isShowingGlobalProgressStatus());

		// Rebuilt on every resume so greetings edited elsewhere appear even without a service
		// callback.
		refreshList();
		VVMApplication.setSpeakerphone(getActivity(), MediaController.getInstance());		
	}

	@Override
	public void onPause() {

		MediaController controller = MediaController.getInstance();
		if (controller.getState() == MediaController.State.PLAYING) {
			controller.stop();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		
		try {
			VVMApplication.getIService().unregisterFromServiceUpdates(mGreetingActivityCallback);
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Activity will be destoryed : unregister from Service");
		} catch (RemoteException e) {
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Service::registerToServiceUpdates - remote exception:\n" +  e.getLocalizedMessage());
		}
		super.onDestroy();
		System.gc();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Greeting greeting = mGreetingData.get(position);

		// The tab tag is read before launching, so the greeting fragment opens under the tab
		// currently shown; the cast throws ClassCastException if the host is any other activity.
		String fragName = ((NavigationActivityManager) getActivity()).mTabHost
				.getCurrentTabTag();
		if (greeting.getType() == Greeting.Type.CUSTOM_GREETING
				|| greeting.getType() == Greeting.Type.NAME_GREETING) {
			((NavigationActivityManager) getActivity())
					.launchStdGreetingFragment(greeting, fragName);

			// Stops any greeting still playing from this list once the detail fragment has been
			// requested.
			MediaController controller = MediaController.getInstance();
			if (controller.getState() == MediaController.State.PLAYING) {
				controller.stop();
			}
		}
	}

	public void onClick(View v) {

	}

	private void setProgressIconStatus(boolean status) {
		VVMApplication.getConfiguration().setGlobalProgressStatus(
				status);
		// Same null guard as in the activity: the configuration flag is stored even when the
		// layout has no progress bar.
		if (mProgressIcon != null) {
			if (status) {
				mProgressIcon.setVisibility(View.VISIBLE);
			} else {
				mProgressIcon.setVisibility(View.GONE);
			}
		}
	}
}
