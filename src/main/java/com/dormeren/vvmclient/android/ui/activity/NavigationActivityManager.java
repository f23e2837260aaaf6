/*
 * Runs the main screen: a tab bar built from TabSetupLoader, where each tab shows a message list,
 * or the greeting list for the greetings tab, and a detail fragment (message detail or standard
 * greeting) is shown in a second container above it. Each tab has a fragment stack keyed by its
 * name string, which is also its TabHost tag; launching a detail pushes onto the stack, and back
 * presses or a tap on the current tab pop it. onCreate builds the tabs, counters and stacks, then
 * starts an update check whose result goes into private preferences and is shown by checkUpdates.
 * onResume and onPause register and unregister a service callback that drives the sync progress
 * bar and counters; if the service is not bound yet, the request is stored and replayed by a
 * Handler once the service reports it is connected.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.dormeren.common.android.contacts.ContactCache;
import com.dormeren.common.android.tools.update.HTTPUpdateManager;
import com.dormeren.common.android.tools.update.UpdateManager;
import com.dormeren.common.android.tools.update.UpdateManager.UpdateInfos;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.common.android.ui.toolkit.CounterOverlayButton;
import com.dormeren.common.android.ui.toolkit.MediaUnmountActivityGroupKiller;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.AudioMonitor;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.ErrorHandler;
import com.dormeren.vvmclient.android.tools.TabSetupLoader;
import com.dormeren.vvmclient.android.tools.TabSetupLoader.TabInfo;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.AboutDialog;
import com.dormeren.vvmclient.android.ui.actions.Action;
import com.dormeren.vvmclient.android.ui.actions.ActionSetupLoader;
import com.dormeren.vvmclient.android.util.IntentUtil;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.constant.BaseConstant;
import com.dormeren.vvmclient.data.db.schema.DB;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Fields such as mStacks, mTabHost and the tab views are set only when onCreate finds external
 * storage available; otherwise onCreate shows only the unmount dialog and these fields stay null.
 */
@SuppressWarnings("deprecation")
public class NavigationActivityManager extends FragmentActivity{

	private static final float DIM_SCREEN_BRIGHTNESS = 0.05f;

	// handles memory card unmount
	private MediaUnmountActivityGroupKiller mKiller = null;
	// hashMap of the tab in navigation bar
	private HashMap<Integer, TabInfo> tabInfos = null;
	// the current tab infos
	private TabInfo mCurrentTabInfo = null;
	// FragmentTabHost used in our use case
	public FragmentTabHost mTabHost;
	// the tag every logger must have
	private static final String TAG = Logger.getTagForClass(NavigationActivityManager.class);
	// Reference to the displayed update dialog if any
	private AlertDialog mUpdateDialog = null;
	
	// gathering data about update 
	private static final String PREF_IS_UPDATE = NavigationActivityManager.class.getSimpleName() + ".preference.update";
	/**
	 * These keys live in the activity's private preferences: onCreate clears them, mUpdateListener
	 * writes them, and checkUpdates reads them back.
	 */
	private static final String PREF_MAJOR_UPDATE = NavigationActivityManager.class.getSimpleName() + ".preference.major_update";
	private static final String PREF_MINOR_UPDATE = NavigationActivityManager.class.getSimpleName() + ".preference.minor_update";
	private static final String PREF_UPDATE_TEXT = NavigationActivityManager.class.getSimpleName() + ".preference.update_text";
	private static final String PREF_UPDATE_PACKAGE = NavigationActivityManager.class.getSimpleName() + ".preference.update_pkg";
	/**
	 * Static, so all instances of this activity share it; dispatchTouchEvent reads it to decide
	 * whether to swallow touches.
	 */
	private static boolean isDetected = false;
	// detect if the user leave the application
	private boolean mUserLeaving;
	// detect if the user launch external application
	private boolean mUserExternal;
	// whether a message detail or standard greeting fragment is displayed
	public static boolean mShowingMessageDetailFragment = false;
	/**
	 * Both flags are public and static. This class only reads them in the tab click listener and
	 * resets them there and in onTabChanged; it never sets them to true itself.
	 */
	public static boolean mShowingStdGreetingFragment = false;
	
	/**
	 * Maps a tab name string to its stack. The bottom entry is the base fragment pushed by
	 * initNavigationStacks, and detail fragments are pushed above it, so a size of 2 means a
	 * detail is on top.
	 */
	private HashMap<String, Stack<Fragment>> mStacks;
	
	// the name of the current tab
	private String mCurrentTabTag;
	// fragment to define in which fragment the message detail fragment or std greeting was launched 
	private Fragment messageListFragment;
	// is the option menu opened
	private boolean mOptionMenuOpened;
	// the sync progress bar
	private ProgressBar progressBarBtn;
	// the activity window and the screen brightness
	private Window mywindow;
	/**
	 * Stored as a fraction of the 0..255 system setting; for example, a setting of 128 gives
	 * 128/255 ≈ 0.502, because the cast to float happens before the division.
	 */
	private float oldBrightness;
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mywindow = this.getWindow();
		mKiller = new MediaUnmountActivityGroupKiller(this);
		// Without external storage the whole tab setup is skipped; onResume makes the same check
		// before it touches the service or the cache.
		if (!Application.isExternalStorageAvailable()) {
			mKiller.showDialog();
		} else {
			mStacks = new HashMap<String, Stack<Fragment>>();
			// requestWindowFeature must be called before setContentView, or the platform throws.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.navigation_activity_manager);
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Application User Interfaces are Launched");
			// Created before setupTabs, because setupTabs calls setArguments on this instance.
			messageListFragment = new MessageListFragment();
			progressBarBtn = (ProgressBar) findViewById(R.id.refresh_progressbar);
			setupTabs();
			// setupTabs added one tab widget child per TabInfo and tagged each view with its
			// TabInfo, which is how the tag string is recovered here.
			final int numberOfTabs = mTabHost.getTabWidget().getChildCount();
			for (int t = 0; t < numberOfTabs; t++) {
				View tabView = mTabHost.getTabWidget().getChildAt(t);
				// Resolved once per tab and captured by that tab's listener.
				final String currentTabTag = getResources().getString(((TabInfo)tabView.getTag()).getNameId());
				tabView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Setting a custom click listener replaces the default selection handling.
						// Tapping the tab that is already selected closes any open detail and
						// returns to the list; tapping another tab switches to it, and
						// onTabChanged then clears the details.
						if(mTabHost.getCurrentTabTag().equalsIgnoreCase(currentTabTag)){
							mTabHost.setCurrentTabByTag(currentTabTag);
							// if detail message fragment or std greeting fragment displayed
							if (mShowingMessageDetailFragment || mShowingStdGreetingFragment) {
								popFragments();
								mShowingMessageDetailFragment = false;
								mShowingStdGreetingFragment = false;
							}
						} else {
							mTabHost.setCurrentTabByTag(currentTabTag);
						}
					}
				});
			}
			// Order matters here: counters and visibility need the tab views from setupTabs, and
			// initNavigationStacks needs the empty stacks that setupTabs created.
			refreshMessagesCounter();
			refreshTabs();
			// Initializing stack of tabs
			initNavigationStacks();
			VVMApplication.setMenuKey(this);
			// Keeps tab visibility in step with the settings while the activity is alive; see
			// mSettingsListener.
			VVMPreferences.getInstance(VVMApplication.getContext()).
				registerPreferenceChangeListener(mSettingsListener);
			
			// Clearing SharedPreferences used for coordinating updates
			getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
			// Checking for updates
			new HTTPUpdateManager(VVMApplication.getConfiguration().getUpdateServerUrl(), mUpdateListener).start();
		}
	}

	// resolve navigation
	// start message detail fragment when a message is passed in the intent, or the greeting detail for a greeting
	private void initResolver() {
		// Called from every onResume. Each extra is removed once it has been handled, so a later
		// resume with the same intent does nothing.
		Intent mResolve = getIntent();
		if (mResolve != null) {
			Bundle mBundle = mResolve.getExtras();
			if (mBundle != null) {
				// A message extra takes precedence; the greeting extra is looked at only when no
				// message extra is present.
				if (mBundle.getSerializable("MESSAGE_OBJ") != null) {
					// The directly opened detail uses its own container above the tabs.
					// mStartConsultationDirectly makes the next back press hide only this
					// container.
					findViewById(R.id.message_detail_fragment_container)
							.setVisibility(View.VISIBLE);
					mStartConsultationDirectly = true;
					com.dormeren.vvmclient.android.storage.Message msg = (com.dormeren.vvmclient.android.storage.Message) getIntent().getSerializableExtra(
							"MESSAGE_OBJ");
					// opened once: a later resume must not open it again
					mResolve.removeExtra("MESSAGE_OBJ");
					FragmentManager fm = getSupportFragmentManager();
					MessageDetailFragment fragment = new MessageDetailFragment();
					FragmentTransaction ft = fm.beginTransaction();
					Bundle args = new Bundle();
					args.putSerializable("MESSAGE_OBJ", msg);
					fragment.setArguments(args);
					if (fragment != null) {
						ft.replace(R.id.message_detail_fragment_container,
								fragment);
					}
					ft.show(fragment);
					ft.commit();
				} else if (mBundle.getSerializable("GREETING_OBJ") != null) {
					// a greeting tapped on the greetings screen: its detail opens once, in the greetings tab
					String greetingTab = getString(R.string.navigation_tab_greeting);
					Greeting greeting = (Greeting) mBundle.getSerializable("GREETING_OBJ");
					mResolve.removeExtra("GREETING_OBJ");
					// The tab is switched first, so that onTabChanged clears any detail and trims
					// the stack before the greeting detail is pushed onto that tab's stack.
					mTabHost.setCurrentTabByTag(greetingTab);
					launchStdGreetingFragment(greeting, greetingTab);
				}
			}
		}
	}
	
	// setup tabs from the tab setup loader
	private void setupTabs() {
		final TabSetupLoader loader = TabSetupLoader.getInstance();
		tabInfos = loader.getTabInfos();
		// Clamps the default tab into [0, size-1]; for example, a default of 5 with 3 tabs gives
		// 2, and a default of -1 gives 0.
		final int tabIndex = Math.max(Math.min(loader.getDefaultTab(),tabInfos.size()-1), 0);
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Number of Tabs used by application :" + tabInfos.size());
		mTabHost = (FragmentTabHost) findViewById(R.id.tabhost);
		// setup must run before addTab; realtabcontent is the container in which FragmentTabHost
		// shows the list fragments.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		int index = 0;
		// Tab order, and so which entry matches tabIndex, follows the HashMap's iteration order
		// over its values, not the order of its keys.
		for (TabInfo tabInfo : tabInfos.values()) {
			// An empty stack per tab; initNavigationStacks pushes its base fragment later.
			mStacks.put(getResources().getString(tabInfo.getNameId()), new Stack<Fragment>());
			Bundle args = new Bundle();
			// These arguments pass the tab's filter, its grouping strings and its id to the
			// fragment that FragmentTabHost creates for the tab.
			args.putString("com.dormeren.vvmclient.android.ui.intent.extra.specialization", tabInfo.getFilter());
			args.putString("com.dormeren.vvmclient.android.ui.intent.extra.group.on", tabInfo.getmGroupOn());
			args.putString("com.dormeren.vvmclient.android.ui.intent.extra.group.off", tabInfo.getmGroupOff());
			args.putInt("TabId", tabInfo.getId());
			messageListFragment.setArguments(args);
			// Post-increment: the first tab is compared as 0 before index moves on, so
			// mCurrentTabInfo ends up as the tab at position tabIndex.
			if (index++ == tabIndex) {
				mCurrentTabInfo = tabInfo;
				mCurrentTabTag = getResources().getString(tabInfo.getNameId());
			}
			View tabView = createTabView(mTabHost.getContext(), tabInfo.getIconId());
			// The tag is how the click listener, onTabChanged, the counters and the stacks find
			// this tab's TabInfo from its view.
			tabView.setTag(tabInfo);
			String tabTag = getResources().getString(tabInfo.getNameId());
			TabSpec tabSpec = mTabHost.newTabSpec(tabTag).setIndicator(tabView);
			// Only the greetings tab uses GreetingFragment; every other tab gets
			// MessageListFragment with the same argument keys.
			if (tabInfo.getNameId() != R.string.navigation_tab_greeting) {
				// add the fragment to the tab host
				mTabHost.addTab(tabSpec, MessageListFragment.class, args);
			} else
				mTabHost.addTab(tabSpec, GreetingFragment.class, args);
		}
		// The initial tab is selected before the change listener is attached, so onTabChanged does
		// not run for this first selection.
		mTabHost.setCurrentTab(tabIndex);
		if (mCurrentTabInfo.getNameId() == R.string.navigation_tab_greeting) {
			// When the greetings tab opens first while AudioMonitor reports an interrupt, only a
			// toast is shown; the tab still opens.
			if (AudioMonitor.getInstance().isInInterrupt())
				ToastManager.getInstance().shortToast(this,
						R.string.greeting_incall_cannot_launch_toast);
		}
		mTabHost.setOnTabChangedListener(listener);
	}

	// update tabs when the current tab is changed
	TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {

		public void onTabChanged(String tabId) {
			// Removes every attached MessageDetailFragment or StdGreetingFragment, whatever tab it
			// came from. getFragments can return null, hence the null check.
			List<Fragment> al = getSupportFragmentManager().getFragments();
            if (al != null && al.size() != 0) {
                    for (Fragment frag : al) {
                            if ((frag instanceof MessageDetailFragment)
                                            || (frag instanceof StdGreetingFragment)) {
                            	getSupportFragmentManager().beginTransaction().remove(frag).commit();
                            }
                    }
            }
			mCurrentTabTag = tabId;
			// The toast text is the tab tag, which is the tab's name string.
			ToastManager.getInstance().shortToast(NavigationActivityManager.this, tabId);
			View tabView = mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab());
			TabInfo tabInfo = (TabInfo) tabView.getTag();
			mCurrentTabInfo = tabInfo;
			// A stack of size 2 holds a detail above the base fragment. Only the newly selected
			// tab's stack is trimmed back to its base here.
			if (mStacks.get(tabId).size() == 2) {
				mStacks.get(tabId).pop();
			}
			// The edit, save and cancel title bar buttons belong to detail screens, so they are
			// hidden on every tab change.
			findViewById(R.id.vvm_title_bar_edit_button).setVisibility(View.GONE);
			findViewById(R.id.vvm_title_bar_save_button).setVisibility(View.GONE);
			findViewById(R.id.vvm_title_bar_cancel_button).setVisibility(View.GONE);
			mShowingMessageDetailFragment = false;
			mShowingStdGreetingFragment = false;
			// Detail fragments live in tabcontent and list fragments in realtabcontent; switching
			// tabs always shows the list container again.
			findViewById(android.R.id.tabcontent).setVisibility(View.GONE);
			findViewById(R.id.realtabcontent).setVisibility(View.VISIBLE);
		}
	};
	
	// create tab view with icon, with counter and apply background
	private View createTabView(final Context context, final int icon) {
		// Inflated with no parent, because TabSpec.setIndicator attaches the view itself.
		View view = LayoutInflater.from(context).inflate(R.layout.navigation_tab_layout, null);
		CounterOverlayButton counterOverlayButton = (CounterOverlayButton) view.findViewById(R.id.imageView);
		counterOverlayButton.setImageResource(icon);
		counterOverlayButton.setBackgroundResource(R.drawable.navigationbar_btn_back);
		return view;
	}

	// refresh the count in every tab with the current number of messages displayed
	public void refreshMessagesCounter() {
		// Does nothing until setupTabs has run, since mTabHost is null before that and stays null
		// when storage was missing.
		if (mTabHost != null) {
			for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
				// The header
				View tabView = mTabHost.getTabWidget().getChildAt(i);
				String countFilter = ((TabInfo) tabView.getTag()).getCountFilter();
				CounterOverlayButton tab = (CounterOverlayButton) tabView.findViewById(R.id.imageView);
				if (countFilter != null) {
					// The tab's count filter is used as the selection on the Messages table, and
					// only _id is fetched; for example, 3 matching rows set the badge to 3. Tabs
					// with no count filter, or whose query returns a null cursor, keep their
					// previous count.
					Cursor cursor = getContentResolver().query(DB.Messages.CONTENT_URI, new String[] { "_id" }, countFilter, null, null);
					if (cursor != null) {
						tab.setCount(cursor.getCount());
						cursor.close();
					}
				}
			}
		}
	}

	//Initialize navigation stacks
	private void initNavigationStacks() {
		 // FragmentTabHost builds its own fragments from the class given to addTab, so these base
		 // instances are separate objects that may never be added; this is why
		 // launchMessageConsultationFragment and popFragments check isAdded before hiding or
		 // showing them.
		 for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
				// The header
				View tabView = mTabHost.getTabWidget().getChildAt(i);
				String tabTag = getResources().getString(((TabInfo)tabView.getTag()).getNameId());
				if (((TabInfo)tabView.getTag()).getNameId() != R.string.navigation_tab_greeting) {
					Bundle args = new Bundle();
					args.putString("com.dormeren.vvmclient.android.ui.intent.extra.specialization", ((TabInfo)tabView.getTag()).getFilter());
					args.putString("com.dormeren.vvmclient.android.ui.intent.extra.group.on", ((TabInfo)tabView.getTag()).getmGroupOn());
					args.putString("com.dormeren.vvmclient.android.ui.intent.extra.group.off", ((TabInfo)tabView.getTag()).getmGroupOff());
					args.putInt("TabId", ((TabInfo)tabView.getTag()).getId());
					Fragment messageListFragment = new MessageListFragment();
					messageListFragment.setArguments(args);
					mStacks.get(tabTag).push(messageListFragment);
				} else {
					mStacks.get(tabTag).push(new GreetingFragment());
				}
				 
	        }
	 }
	
	// refresh the tab visibility when changed in the preference 
	
	public void refreshTabs() {
		// Tabs are hidden rather than removed, so tab indexes and stacks stay the same.
		for (int index = 0; index < mTabHost.getTabWidget().getChildCount(); index++) {
			final View tabView = mTabHost.getTabWidget().getChildAt(index);
			TabInfo setup = (TabInfo) tabView.getTag();
			applyTabDisabled(tabView, setup);
		}
	}

	/**
	 * Handle changes in VVMPreferences
	 */
	private final OnSharedPreferenceChangeListener mSettingsListener = new OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only the trash setting affects tab visibility; changes to any other key are ignored.
			if (getString(R.string.settings_key_enable_trash).equals(key)) {
				refreshTabs();
			}
		}
	};

	// disable the tab in case of preferences
	private void applyTabDisabled(View tab, TabInfo tabInfo) {
		// A tab whose feature the user has not enabled is set to GONE; a tab whose feature is
		// enabled is set to VISIBLE.
		tab.setVisibility(VVMPreferences.getInstance(VVMApplication.getContext()).isUserEnabled(
				tabInfo.getFeature()) ? View.VISIBLE : View.GONE);
	}

	private final UpdateManager.OnUpdateAvailableListener mUpdateListener = new UpdateManager.OnUpdateAvailableListener() {

		public void onUpdateAvailable(final UpdateInfos infos) {
			// The package Uri is stored as a string, and checkUpdates parses it back with
			// Uri.parse.
			getPreferences(Context.MODE_PRIVATE).edit().putBoolean(
					PREF_IS_UPDATE, infos.isUpdate()).putBoolean(
					PREF_MAJOR_UPDATE, infos.isMajorUpdate()).putBoolean(
					PREF_MINOR_UPDATE, infos.isMinorUpdate()).putString(
					PREF_UPDATE_TEXT, infos.getUpdateText()).putString(
					PREF_UPDATE_PACKAGE, infos.getUpdatePackage().toString())
					.commit();
			// The dialog is shown right away only if the window has focus; otherwise the next
			// onResume calls checkUpdates and shows it from the stored values.
			runOnUiThread(new Runnable() {

				public void run() {
					if (hasWindowFocus()) {
						checkUpdates();
					}
				}
			});
		}
	};

	/**
	 * Check if an update is available. If so ask the user to update the
	 * application
	 * 
	 */
	void checkUpdates() {
		// With no update flag or no stored package, no dialog is shown. If the flag is set but
		// neither the major nor the minor flag is, the builder is prepared but never shown.
		final SharedPreferences storage = getPreferences(Context.MODE_PRIVATE);
		if (storage.getBoolean(PREF_IS_UPDATE, false)) {
			final String pkg = storage.getString(PREF_UPDATE_PACKAGE, null);
			if (pkg != null) {
				final Uri pkgUri = Uri.parse(pkg);
				// A dialog from an earlier call is dismissed first, so the listener and onResume
				// never stack two dialogs.
				if (mUpdateDialog != null) {
					mUpdateDialog.dismiss();
					mUpdateDialog = null;
				}
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						NavigationActivityManager.this);
				builder
						.setMessage(storage.getString(PREF_UPDATE_TEXT,
								getString(R.string.operator_update_text)));
				// Not cancelable, so the dialog closes only through one of its buttons.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.update_dialog_update_btn,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Opens the stored package as an APK, then finishes this activity
								// and shuts down the service.
								startActivity(IntentUtil
										.getIntentWithGivenAction(
												Intent.ACTION_VIEW, pkgUri,
												"application/vnd.android.package-archive"));
								finish();
								VVMApplication.shutDownService();
							}
						});
				// For a major update, minor-update prompts are turned back on, and the only
				// choices are to update or to exit.
				if (storage.getBoolean(PREF_MAJOR_UPDATE, false)) {
					// The minor updates alerts are activated
					VVMPreferences.getInstance(VVMApplication.getContext())
							.setAskForMinorUpdatesStatus(true);
					builder.setNegativeButton(
							R.string.update_dialog_exit_btn,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					mUpdateDialog = builder.create();
					mUpdateDialog.show();
				} else if (storage.getBoolean(PREF_MINOR_UPDATE, false)
						&& VVMPreferences.getInstance(
								VVMApplication.getContext())
								.isAskForMinorUpdates()) {
					// A minor update is offered only while the user has not chosen "never". The
					// neutral button just closes the dialog; the negative button stops future
					// minor prompts.
					builder.setNeutralButton(
							R.string.update_dialog_deny_btn, null);
					builder.setNegativeButton(
							R.string.update_dialog_never_btn,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									VVMPreferences.getInstance(
											VVMApplication.getContext())
											.setAskForMinorUpdatesStatus(
													false);
								}
							});
					mUpdateDialog = builder.create();
					mUpdateDialog.show();
				}
			}
		}
	}

	// launch the standard greeting fragment depending on the current tabTag
	public void launchStdGreetingFragment(Greeting greeting, String tabTag){
		// Ignored while the options menu is open; onPrepareOptionsMenu sets this flag and
		// onOptionsMenuClosed clears it.
		if (!mOptionMenuOpened) {
		Logger
				.i(
						TAG
								+ "|"
								+ Thread.currentThread().getStackTrace()[2]
										.getLineNumber(),
						"Greeting|Launch STD Greeting Fragment with TAG");
		StdGreetingFragment stdGreetingFragment = new StdGreetingFragment();
		Bundle args = new Bundle();
		args.putSerializable("GREETING_OBJ", greeting);
		stdGreetingFragment.setArguments(args);
		findViewById(R.id.realtabcontent).setVisibility(View.GONE);
		findViewById(android.R.id.tabcontent).setVisibility(View.VISIBLE);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.add(android.R.id.tabcontent, stdGreetingFragment);
		// The stack's current top is removed from the manager and the greeting detail is pushed,
		// so the stack reaches size 2 and popFragments can undo it.
		fragmentTransaction.remove(mStacks.get(tabTag).lastElement());
		mStacks.get(tabTag).push(stdGreetingFragment);
		// Unlike commit, commitAllowingStateLoss does not throw if the state has already been
		// saved.
		fragmentTransaction.commitAllowingStateLoss();
		}
	}

	// launch the message detail fragment
	public void launchMessageConsultationFragment(com.dormeren.vvmclient.android.storage.Message message, String tabTag){
		if(!mOptionMenuOpened){
			Logger.i(
					TAG
					+ "|"
					+ Thread.currentThread().getStackTrace()[2]
					.getLineNumber(),
					"Message|Launch Message Consultation Fragment");

			MessageDetailFragment messageDetailFragment = new MessageDetailFragment();
			Bundle args = new Bundle();
			args.putSerializable("MESSAGE_OBJ", message);
			messageDetailFragment.setArguments(args);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// The top is hidden only when it is actually attached; a stacked base instance that
			// was never added is left untouched.
			if(mStacks != null && mStacks.get(tabTag) != null && mStacks.get(tabTag).lastElement() != null && mStacks.get(tabTag).lastElement().isAdded())
					fragmentTransaction.hide(mStacks.get(tabTag).lastElement());
			findViewById(R.id.realtabcontent).setVisibility(View.GONE);
			findViewById(android.R.id.tabcontent).setVisibility(View.VISIBLE);
			fragmentTransaction.add(android.R.id.tabcontent, messageDetailFragment);
			// The pushed detail is what popFragments later removes when back is pressed or the
			// current tab is tapped again.
			mStacks.get(tabTag).push(messageDetailFragment);
			fragmentTransaction.commit();
		}
	}
	
	// Update message list of the current tab
	public void updateMessageListFragment() {
		// FragmentTabHost adds each list fragment under its tab tag, so this finds the list that
		// is visible now. Calling onResume directly makes it reload its data.
		Fragment mFragment = this.getSupportFragmentManager()
				.findFragmentByTag(mTabHost.getCurrentTabTag());
		if (mFragment instanceof MessageListFragment) {
			((MessageListFragment) mFragment).onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// super is called only with a non-null bundle, and any exception thrown while saving is
		// discarded, so the activity carries on.
		try {
			if (outState != null)
				super.onSaveInstanceState(outState);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Set before onPause and onStop when the user leaves, for example with Home; onStop reads
		// it and onResume clears it.
		mUserLeaving = true;
		super.onUserLeaveHint();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// stop service invocation
		try {
			// If the service is not bound yet, the unregister is recorded in mServiceRequestType
			// and carried out by mHandler once the service reports that it is connected.
			final IMainService iService = VVMApplication.getIService();

			if (iService != null) {
				iService.unregisterFromServiceUpdates(mCallback);
				mErrorHandler.unregister(iService);
			} else {
				mServiceRequestType = SERVICE_REQUEST_UNREGISTER;
				VVMApplication.startService(mHandler);
			}
		} catch (RemoteException e) {
			Logger
					.w(
							TAG
									+ "|"
									+ Thread.currentThread().getStackTrace()[2]
											.getLineNumber(),
							"VVMC2.1|Service::unregisterFromServiceUpdates - remote exception:\n"
									+ e.getLocalizedMessage());
		}
		// This pairs with mKiller.register in onResume.
		mKiller.unregister();
	}


	/*
	 * Handle synchronization graphical feedback
	 */
	private void changeRefreshBtnStatus(boolean visible) {
		// Does nothing before a current tab exists. It also records the sync state in
		// VVMApplication, so the state is known outside this screen.
		if (mCurrentTabInfo != null) {
			VVMApplication.setSyncStatus(visible);
			if (visible) {
				progressBarBtn.setVisibility(View.VISIBLE);
			} else {
				progressBarBtn.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs before the storage check, so intent extras are handled on every resume.
		initResolver();

		mUserLeaving = false;
		mUserExternal = false;
		
		if (!Application.isExternalStorageAvailable()) {
			mKiller.showDialog();
			Logger.i(
					TAG
							+ "|"
							+ Thread.currentThread().getStackTrace()[2]
									.getLineNumber(),
					"Device_Info|External Storage Unavailable");
		} else {
			try {
				// If the setting is missing, the exception is printed and oldBrightness keeps its
				// previous value.
				oldBrightness = (float)Settings.System.getInt(this.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255;
			} catch (SettingNotFoundException e) {
				e.printStackTrace();
			}
			
			// The contact cache is emptied on each resume, so contact data is read again.
			ContactCache.getInstance().wipe();
			// cancel notification in ringer mode when entering to application
			if (!VVMApplication.getConfiguration().getIsPermanentNotification()) {
				NewMessageNotification.cancelNotification();
			}

			// start service if needed
			try {
				final IMainService iService = VVMApplication.getIService();

				if (iService != null) {
					// Registration here is undone in onPause, so the callback is active only while
					// the activity is in the foreground.
					iService.registerToServiceUpdates(mCallback);
					mErrorHandler.register(iService);
				} else {
					mServiceRequestType = SERVICE_REQUEST_REGISTER;
					VVMApplication.startService(mHandler);
				}
			} catch (RemoteException e) {
				Logger
						.w(
								TAG
										+ "|"
										+ Thread.currentThread().getStackTrace()[2]
												.getLineNumber(),
								"VVMC2.1|Service::registerToServiceUpdates - remote exception:\n"
										+ e.getLocalizedMessage());
			}
			mKiller.register();
			// Clears the ongoing activation change flag every time the screen resumes with storage
			// available.
			VVMPreferences.getInstance(VVMApplication.getContext())
				.put("preference_key_ongoing_activation_change", false);
			// Shows the update dialog from the stored preferences if the update info arrived while
			// the window had no focus.
			checkUpdates();
		}

	}
	
	
	// handler which trigger the request type
	private final int SERVICE_REQUEST_REGISTER = 1;
	private final int SERVICE_REQUEST_UNREGISTER = 2;
	private final int SERVICE_REQUEST_SYNC = 3;
	/**
	 * Only the latest request is kept: REGISTER followed by UNREGISTER before the connection means
	 * only the unregister runs.
	 */
	private int mServiceRequestType = 0;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages with any other code are ignored, so a pending request waits until the
			// service reports that it is connected.
			if (msg.what == BaseConstant.SERVICE_STATUS_CONNECTED) {
				final IMainService iService = VVMApplication.getIService();

				try {
					switch (mServiceRequestType) {
					case SERVICE_REQUEST_REGISTER:
						iService.registerToServiceUpdates(mCallback);
						mErrorHandler.register(iService);
						break;

					case SERVICE_REQUEST_UNREGISTER:
						iService.unregisterFromServiceUpdates(mCallback);
						mErrorHandler.unregister(iService);
						break;

					case SERVICE_REQUEST_SYNC:
						// Same null argument as in synchronizeMessages.
						iService.triggerSynchronization(null);
						break;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// if the application is stopped because it is finishing trigger
		// message synchronization
		if(isFinishing())
			synchronizeMessages();
		// onUserLeaveHint set mUserLeaving; when the stop follows it and mUserExternal is false,
		// onHomePressed requests a sync.
		if (mUserLeaving && !mUserExternal) {
			onHomePressed();
		}
	}

	/**
	 * Called if the Home key has been pressed by the user
	 */
	protected void onHomePressed() {
		// Put here any code which have to be executed when user goes home
		synchronizeMessages();
	}

	/**
	 * Asks the service to synchronize, or stores a SYNC request for mHandler when the service is
	 * not bound yet.
	 */
	private void synchronizeMessages() {
		try {
			final IMainService iService = VVMApplication.getIService();

			if (iService != null) {
				iService.triggerSynchronization(null);
			} else {
				mServiceRequestType = SERVICE_REQUEST_SYNC;
				VVMApplication.startService(mHandler);
			}
		} catch (RemoteException e) {
			Logger
					.w(
							TAG
									+ "|"
									+ Thread.currentThread().getStackTrace()[2]
											.getLineNumber(),
							"VVMC2.1|Service::triggerSynchronization - remote exception:\n"
									+ e.getLocalizedMessage());
		}
	}
	
	
	// handle sync button state
	private final MainServiceCallback mCallback = new MainServiceCallback() {
		// Posted with runOnUiThread because changeRefreshBtnStatus changes views.
		public void onSyncStart() throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					changeRefreshBtnStatus(true);
				}
			});
		}

		public void onSyncEnd() throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					changeRefreshBtnStatus(false);
					// Counters are refreshed after a sync, because the message rows may have
					// changed.
					refreshMessagesCounter();
				}
			});
		}
	};

	// error handler for service communication interruption
	private final ErrorHandler mErrorHandler = new ErrorHandler(this);

	// retrieve the current tab info
	public TabInfo getCurrentTab() {
		// Null until setupTabs has run, for example when storage was missing at creation.
		return mCurrentTabInfo;
	}

	// message detail launched directly from the intent
	private boolean mStartConsultationDirectly = false;
	
	// handle for backkey press
	@Override
	public void onBackPressed() {
		refreshMessagesCounter();
		// A detail opened directly from the intent is closed first and takes the whole back press;
		// otherwise a stack holding only its base fragment gets the default back behaviour.
		if (mStartConsultationDirectly) {
			findViewById(R.id.message_detail_fragment_container).setVisibility(
					View.GONE);
			mStartConsultationDirectly = false;
		} else if (mStacks.get(mCurrentTabTag).size() == 1) {
			super.onBackPressed();
		} else {
			popFragments();
		}
	} 
	
	// pop the stack 
	private void popFragments(){
		refreshMessagesCounter();
		// Handles only a base plus one detail. Any other size falls through to the default back
		// behaviour.
		if (mStacks.get(mCurrentTabTag).size() == 2) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The detail is popped off the stack and removed from the manager in the same
			// transaction.
			ft.remove(mStacks.get(mCurrentTabTag).pop());
			findViewById(android.R.id.tabcontent).setVisibility(View.GONE);
			findViewById(R.id.realtabcontent).setVisibility(View.VISIBLE);
			Fragment fragment = mStacks.get(mCurrentTabTag).lastElement();
			// Returning to the greetings list also hides the title bar buttons used by the
			// greeting detail.
			if(fragment instanceof GreetingFragment) {
				findViewById(R.id.vvm_title_bar_edit_button).setVisibility(View.GONE);
				findViewById(R.id.vvm_title_bar_save_button).setVisibility(View.GONE);
				findViewById(R.id.vvm_title_bar_cancel_button).setVisibility(View.GONE);
			}
			// The base instance is shown only if it is attached; see initNavigationStacks.
			if (fragment.isAdded())
				ft.show(fragment);
			ft.commit();
		} else {
			super.onBackPressed();
		}
	}

	// Build menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set as soon as the menu is prepared, so detail launches are ignored until
		// onOptionsMenuClosed clears it.
		mOptionMenuOpened = true;
		// if not device with permanent menu key
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH 
				|| ViewConfiguration.get(VVMApplication.getContext()).hasPermanentMenuKey()) {
			// The menu is built only before Android 4.0 or on devices with a hardware menu key;
			// other devices return true with no items.
			menu.clear();

			final ArrayList<Action> actions = ActionSetupLoader.getInstance(
					R.xml.menu_setup).getKnownActions();
			// define id of a menu item with the order of item in the list
			int index = 0;
			for (Action action : actions) {
				if (action.getStatus()) {
					// Checking for displayability
					action.setContext(this);
					if (action.mustBePresent()) {
						final MenuItem item = menu.add(Menu.NONE, index, index,
								action.getText());

						// Checking for availability
						item.setEnabled(!action.shallBeDisabled());
						final Drawable icon = action.getIcon();

						if (icon != null) {
							// mutate gives this item its own drawable state, so changes to it do
							// not affect other users of the same icon.
							item.setIcon(icon.mutate());
						}
					}
				}
				// Incremented for skipped actions too, so an item's id equals its action's
				// position; for example, with actions A (status off) and B, B gets id 1, and
				// onOptionsItemSelected finds it with actions.get(1).
				index++;
			}

			return super.onPrepareOptionsMenu(menu);
		} else {
			Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"Device_Info|filter out hard menu");
				return true;
		}
	}

	// define menu state (open or close)
	@Override
	public synchronized void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		mOptionMenuOpened = false;
	}

	// implement action for menu items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final ArrayList<Action> actions = ActionSetupLoader.getInstance(
				R.xml.menu_setup).getKnownActions();
		// The About entry is matched by its title; every other item's id is used as an index into
		// the same action list that onPrepareOptionsMenu walked.
		if (item.getTitle().equals(
				getResources().getString(R.string.preferences_about_dialog_title))) {
			Dialog mAboutDialog = AboutDialog.build(this);
			mAboutDialog.show();
		} else {
			actions.get(item.getItemId()).apply();
		}
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// ignore touch events while detected and wakelocked with the speakerphone off
		if (!VVMPreferences.getInstance(getApplicationContext()).
				isSpeakerPhoneOn() && isDetected && VVMApplication.isWakelocked()) 
			return true;
		return super.dispatchTouchEvent(ev);
	}
}
