/*
 * Shows the user's active custom and name greetings in a list, and falls back to a single
 * placeholder standard greeting when there are none. onCreate binds the list to an adapter over
 * mGreetingData, decides whether the title menu button is visible and registers a service
 * callback. refreshList rebuilds mGreetingData from the greeting data provider on every resume and
 * whenever the service reports that standard greetings finished syncing. The menu button opens a
 * soft-menu dialog whose entries follow the MenuSetupLoader flags, and tapping a custom or name
 * greeting hands it to NavigationActivityManager.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormeren.common.android.ui.toolkit.Activity;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.MenuSetupLoader;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.adapter.GreetinglistAdapter;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.dataprovider.GreetingDataprovider;

import java.util.ArrayList;

public class GreetingActivity extends
		com.dormeren.common.android.ui.toolkit.Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = Logger.getTagForClass(GreetingActivity.class);

	/**
	 * Each createSetting call replaces it with a new dialog; onDestroy dismisses it.
	 */
	private Dialog mDialog = null;

	private ListView mListGrettings;
	private GreetinglistAdapter mAdapter;
	/**
	 * Backing list shared by reference with mAdapter; refreshList changes it in place and then
	 * notifies the adapter, so it is never reassigned.
	 */
	private ArrayList<Greeting> mGreetingData = new ArrayList<Greeting>();

	private ProgressBar mProgressIcon = null;

	/**
	 * Both flags are read once in onCreate; createSetting hides the settings or user guide entry
	 * when the matching flag is false.
	 */
	private boolean mMenuSettingsStatus = false;
	private boolean mMenuUserGuideStaus = false;

/**
 * Callback notified by the service; refreshes the list when the standard
 * greetings have been synchronized.
 */
MainServiceCallback mGreetingActivityCallback = new MainServiceCallback() {
	
	@Override
	public void onStdGreetingSyncEnd() throws RemoteException {
		// The service may call this outside the UI thread, while refreshList changes the adapter's
		// data, which Android requires to happen on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				refreshList();
			}
		});
	}
	
};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		View viewToLoad = LayoutInflater.from(this).inflate(
				R.layout.greeting_activity, null);
		setContentView(viewToLoad);

		initTitle();

		mListGrettings = (ListView) findViewById(R.id.greetings_list);

		mAdapter = new GreetinglistAdapter(this,
				R.layout.greeting_item, mGreetingData);

		mListGrettings.setAdapter(mAdapter);
		mListGrettings.setOnItemClickListener(this);

		mMenuSettingsStatus = MenuSetupLoader.getInstance().getSettingsEnabled();
		mMenuUserGuideStaus = MenuSetupLoader.getInstance().getUserGuideEnabled();

		MediaController.registerForVolumeControl(this);

		// true when the on-screen menu button must be hidden
		boolean hideMenuButton;
		// Worked cases: Honeycomb or later with a hardware menu key hides the button, and without
		// one shows it; below Honeycomb the button is hidden in every case.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				ViewConfiguration config = ViewConfiguration.get(VVMApplication.getContext());

				if (config.hasPermanentMenuKey()) {
					hideMenuButton = true;
				} else {
					hideMenuButton = false;
				}

		} else {
				hideMenuButton = true;
		}

		Button optionsBtn = (Button) findViewById(R.id.vvm_title_menu_button);
	
		// The title menu button is hidden when hideMenuButton is true.
		if(hideMenuButton){
			
		   optionsBtn.setVisibility(View.GONE);
		}
		else{
		   optionsBtn.setVisibility(View.VISIBLE);
		}
		
		optionsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				createSetting(GreetingActivity.this);
			}
		});
		// The same callback object is passed to unregisterFromServiceUpdates in onDestroy; a
		// RemoteException is only logged, in debug builds, which leaves onResume as the only
		// refresh trigger.
		try {
	  		VVMApplication.getIService().registerToServiceUpdates(mGreetingActivityCallback);
		} catch (RemoteException e) {
		    if ( Application.DEBUG ){
		    	Logger.d("Greeting|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Service::registerToServiceUpdates - remote exception:\n" +  e.getLocalizedMessage());
		    }
		}
	}
	
	/**
	 * Handle the option menu setting actions
	 * 
	 */
	private void createSetting(final Activity ctx) {
		View view = LayoutInflater.from(VVMApplication.getContext()).inflate(
				R.layout.soft_menu, null);
		// Replaces mDialog, so the item listeners below dismiss whichever dialog was created last.
		mDialog = new Dialog(ctx, R.style.menuDialog);
		Window window = mDialog.getWindow();
		
		window.setGravity(Gravity.NO_GRAVITY | Gravity.TOP | Gravity.RIGHT);

		// With top-right gravity set above, x and y are offsets from that corner, so x = 0 keeps
		// the menu against the right edge.
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.95f;
		lp.x = 0;
		// place the menu just below the title bar
		lp.y = findViewById(R.id.title_layout).getHeight();
		window.setAttributes(lp);
		
		window.setWindowAnimations(R.style.dialogWindowAnim);
		mDialog.setContentView(view);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);
		
		if (!mMenuSettingsStatus) {
			(view.findViewById(R.id.menu_settings)).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.menu_settings).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							Intent intent = new Intent();
							intent.setClass(ctx,
									PreferencesAcitivityManager.class);
							// Needed because the activity is started through the application
							// context rather than through an activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							VVMApplication.getContext().startActivity(intent);
						}
					});
		}

		if (!mMenuUserGuideStaus) {
			(view.findViewById(R.id.menu_user_guide)).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.menu_user_guide).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							Intent UserGuideIntent = new Intent();
							UserGuideIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							UserGuideIntent.setClass(ctx, UserGuideActivity.class);
							VVMApplication.getContext().startActivity(UserGuideIntent);
						}
					});
		}
		mDialog.show();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Syncs the progress bar with the app-wide flag kept in the configuration;
		// setProgressIconStatus writes the same value back.
		setProgressIconStatus(VVMApplication.getConfiguration()
				.isShowingGlobalProgressStatus());

		// Rebuilt on every resume, so greetings changed while this screen was hidden appear
		// without waiting for a service callback.
		refreshList();
		
		VVMApplication.setSpeakerphone(this, MediaController.getInstance());		
	}

	@Override
	protected void onPause() {
		MediaController controller = MediaController.getInstance();
		// Stops playback so no greeting audio keeps running once the screen leaves the foreground.
		if (controller.getState() == MediaController.State.PLAYING) {
			controller.stop();
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {	
		// mDialog stays null until the menu button is first pressed.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		try {
			VVMApplication.getIService().unregisterFromServiceUpdates(mGreetingActivityCallback);
			Logger.i("Greeting|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Activity will be destoryed : unregister from Service");
		} catch (RemoteException e) {
			if ( Application.DEBUG ){
			    Logger.d("Greeting|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Service::registerToServiceUpdates - remote exception:\n" +  e.getLocalizedMessage());
			}
		}
		super.onDestroy();
		System.gc();
	}

	private void initTitle() {

		mProgressIcon = (ProgressBar) findViewById(R.id.refresh_progressbar);
		TextView titleView = (TextView) findViewById(R.id.title_text);

		if (titleView != null) {
			titleView.setText(R.string.general_greeting_select_title);
			titleView.setVisibility(View.GONE);

		}
	}

	private void refreshList() {
		// Each rebuild starts from a list holding only the placeholder, so when the cursor is
		// null, empty or has no active custom or name greeting, the placeholder is the single row
		// shown.
		mGreetingData.clear();

		final Greeting fakeStandardGreeting = Greeting
				.getFakeDefault();

		mGreetingData.add(fakeStandardGreeting);

		final Cursor cursor = GreetingDataprovider.getInstance(
				getApplicationContext()).getAllGreetings();

		try {
			if (cursor != null && cursor.moveToFirst()) {

				do {
					// Worked example: rows CUSTOM/ACTIVE, NAME/inactive, NAME/ACTIVE give a list
					// of the custom greeting and the active name greeting; the placeholder is
					// removed at the first match and the inactive row is skipped.
					Greeting greeting = Greeting.fromCursor(cursor);

					Logger.i("Greeting|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "greeting, type=" + greeting.getType()
							+ ", state=" + greeting.getState()
							);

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
			// Closed in finally so the cursor is released even if Greeting.fromCursor throws.
			if (cursor != null)
				cursor.close();
		}

		// Without this notification the ListView keeps drawing the rows it had before the rebuild.
		mAdapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is used directly as an index into mGreetingData, the list the adapter was built
		// over.
		Greeting greeting = mGreetingData.get(position);
		Logger.i("Greeting|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Launch Greeting Detail...");
		if (greeting.getType() == Greeting.Type.CUSTOM_GREETING
				|| greeting.getType() == Greeting.Type.NAME_GREETING) {
			// The greeting detail shows on the main screen, which opens it from the extra.
			Intent intent = new Intent(this, NavigationActivityManager.class);
			Bundle bundle = new Bundle();
			// putSerializable requires Greeting to be Serializable; the greeting travels to
			// NavigationActivityManager under the GREETING_OBJ key.
			bundle.putSerializable("GREETING_OBJ",
					greeting);

			intent.putExtras(bundle);

			startActivity(intent);
		}
	}

	private void setProgressIconStatus(boolean status) {
		VVMApplication.getConfiguration().setGlobalProgressStatus(
				status);
		// mProgressIcon is null when the layout has no refresh_progressbar; the configuration flag
		// is stored either way.
		if (mProgressIcon != null) {
			if (status) {
				mProgressIcon.setVisibility(View.VISIBLE);
			} else {
				mProgressIcon.setVisibility(View.GONE);
			}
		}
	}
}
