/*
 * Shows the subscriber's current standard greeting in a media bar and lets the user replace it
 * with a custom or name greeting, recorded or picked from the media library. onCreateView reads
 * the greeting from the arguments and wires the activity's title-bar buttons. Edit opens a menu
 * dialog whose choice stores a temporary greeting type in the GreetingFileManager and switches to
 * edit mode. Recording runs a countdown and then record mode, Save commits the temporary file or
 * switches the active greeting, and Cancel or onDestroy deletes the temporary file and restores
 * the current greeting. A proximity sensor dims the screen while something is near, and a
 * call-state listener stops playback when the phone rings.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.common.android.ui.toolkit.CountdownRelativeLayout;
import com.dormeren.common.android.ui.toolkit.MediaBar;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.storage.MediaLib;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.GreetingFileManager;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.GreetingMenuLoader;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.NetworkStatus;
import com.dormeren.vvmclient.constant.BaseConstant;
import com.dormeren.vvmclient.dataprovider.GreetingDataprovider;

import java.util.ArrayList;

public class StdGreetingFragment extends Fragment implements SensorEventListener {

	private static final String TAG = Logger.getTagForClass(StdGreetingFragment.class);
	private static final float DIM_SCREEN_BRIGHTNESS = 0.05f;
	/**
	 * Static, so one value is shared by every instance of this fragment.
	 */
	private static Dialog mDialog = null;
	private MediaBar mMediaBar = null;
	/**
	 * Stored greeting of the type picked in the menu, loaded only to preview it; mCurrentGreeting
	 * is the one shown in view mode and restored on cancel and destroy.
	 */
	private Greeting mEditGreeting = null;
	private Greeting mCurrentGreeting = null;
	private Context mContext;
	private Button mEditBtn, mSaveBtn, mCancelBtn;
	private ToggleButton mPlayPauseBtn, mRecordBtn;
	public Sensor proximitySensor;
	public SensorManager sensorManager;
	/**
	 * Speakerphone toggle in the activity's title bar; while it is checked, onSensorChanged never
	 * dims the screen.
	 */
	public ToggleButton speakerphoneBtn;
	/**
	 * True while the proximity sensor reports something near with the speaker off; onPause reads
	 * it to decide whether to keep playback, recording and the sensor running.
	 */
	private boolean isDetected = false;
	private TextView mTitleTopView, mStandardGreetingType, mRecordTimeGreeting;
	private LinearLayout mStandardLinearLayoutRecord;

	private TextView mTypeMenuGreetingSelected;
	private float oldBrightness;

	private Window mywindow;

	/**
	 * createEditDialog uses each index here both for the button id and for the label in
	 * stdgreeting_edit_options_dialog_array, so this order must match that string array.
	 */
	private int[] mMenu = { R.id.menu_customgreeting, R.id.menu_namegreeting, R.id.menu_purchasegreeting, R.id.menu_cancelgreeting };
	private Dialog mEditDialog = null;
	private final GreetingManager mGreetingMgr = GreetingManager.getInstance();
	/**
	 * Tracks the temporary recording file and the greeting type chosen for it; created in
	 * onCreateView and again in onResume if it is null.
	 */
	private GreetingFileManager mGreetingFileMgr = null;
	private View viewToLoad;
	private CountdownRelativeLayout mCountDownOverlay = null;
	/**
	 * False when no countdown is running; startCounter flips it, and every path that stops
	 * recording resets it so the next record press starts from the countdown again.
	 */
	private boolean mCountdown = false;
	/**
	 * Id of a media-library item chosen for the greeting; reset to 0 whenever recording is
	 * stopped.
	 */
	private long mMediaID = 0;
	/**
	 * Button ids the loader allows in the edit menu; an empty list keeps initView from showing
	 * Edit.
	 */
	private ArrayList<Integer> mGreetingMenus = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Static flag that stays true while this fragment exists and is cleared in onDestroy.
		NavigationActivityManager.mShowingStdGreetingFragment = true;
		mGreetingFileMgr = new GreetingFileManager();
		// Inflated before initView and initGreeting, which look up their views in viewToLoad.
		viewToLoad = inflater.inflate(R.layout.standard_greeting, container, false);

		mContext = getActivity();
		// Loaded before initView, which reads it to decide on the Edit button.
		mGreetingMenus = GreetingMenuLoader.getInstance().getMenuOrder();
		initView();
		mCurrentGreeting = ((Greeting) (getArguments().getSerializable("GREETING_OBJ")));
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mywindow = getActivity().getWindow();
		Button button = (Button) getActivity().findViewById(R.id.vvm_title_menu_button);

		mMediaBar = (MediaBar) viewToLoad.findViewById(R.id.stdgreeting_media_panel);
		speakerphoneBtn = (ToggleButton) getActivity().findViewById(R.id.vvm_title_bar_volume_button);

		// Reads the greeting again under the same key; a null greeting sends initGreeting to its
		// no-greeting branch.
		Bundle bundle = getArguments();
		if (bundle != null)
			mCurrentGreeting = ((Greeting) (bundle.getSerializable("GREETING_OBJ")));
		// Runs after mMediaBar is assigned, because it sets the media source.
		initGreeting();
		MediaController.registerForVolumeControl(getActivity());
		mCountDownOverlay = (CountdownRelativeLayout) viewToLoad.findViewById(R.id.greeting_countdown_overlay);

		return viewToLoad;

	}

	/**
	 * Title-bar buttons are looked up in the activity's layout, the media-bar buttons in this
	 * fragment's view. Play starts disabled and is enabled by initGreeting only when a greeting
	 * file exists.
	 */
	private void initView() {
		mTitleTopView = (TextView) viewToLoad.findViewById(R.id.title_text);
		if (mTitleTopView != null) {
			mTitleTopView.setVisibility(View.GONE);
		}

		mEditBtn = (Button) getActivity().findViewById(R.id.vvm_title_bar_edit_button);
		mSaveBtn = (Button) getActivity().findViewById(R.id.vvm_title_bar_save_button);
		mCancelBtn = (Button) getActivity().findViewById(R.id.vvm_title_bar_cancel_button);

		mPlayPauseBtn = (ToggleButton) viewToLoad.findViewById(R.id.media_bar_play_pause_btn);
		mRecordBtn = (ToggleButton) viewToLoad.findViewById(R.id.media_bar_record_btn);

		// initialize listeners
		mEditBtn.setOnClickListener(mManageGreetingButtons);
		mSaveBtn.setOnClickListener(mManageGreetingButtons);
		mCancelBtn.setOnClickListener(mManageGreetingButtons);
		mRecordBtn.setOnClickListener(mManageGreetingButtons);

		// Edit is made visible only when at least one greeting menu is configured.
		if (mEditBtn != null && !mGreetingMenus.isEmpty()) {
			mEditBtn.setVisibility(View.VISIBLE);
		}

		mPlayPauseBtn.setEnabled(false);
	}

	/**
	 * Builds the media source from the current greeting's file URI and shows the file's
	 * last-modified time and a type label. It is called again after Save and Cancel to refresh the
	 * display from mCurrentGreeting.
	 */
	private void initGreeting() {

		mStandardGreetingType = (TextView) viewToLoad.findViewById(R.id.std_greeting_type);
		mRecordTimeGreeting = (TextView) viewToLoad.findViewById(R.id.std_greeting_record_time);
		mStandardLinearLayoutRecord = (LinearLayout) viewToLoad.findViewById(R.id.std_record_layout);
		Logger.i("Greeting|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Init Greeting...");
		// Both the greeting and its file are needed; otherwise the record-time layout is hidden
		// and the media bar is cleared.
		if (mCurrentGreeting != null && mCurrentGreeting.getFile() != null) {

			MediaFile media = new MediaFile(Uri.parse(mCurrentGreeting.getFile()));
			String date = mGreetingFileMgr.getFileLastModifiedTime(Uri.parse(mCurrentGreeting.getFile()).getPath());
			mRecordTimeGreeting.setText(date);
			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"Settings|Current Greeting type : " + mCurrentGreeting.getType() + "(last update :" + date + ")");

			if (mCurrentGreeting.getType() == Greeting.Type.NAME_GREETING) {

				// A name greeting is played through the prompt that GreetingManager builds from
				// the file path, not from the raw file.
				media = new MediaFile(mGreetingMgr.buildPrompt(media.getPath()));
				mStandardGreetingType.setText(R.string.stdgreeting_name_greeting_record_reminder_text);

			} else if (mCurrentGreeting.getType() == Greeting.Type.CUSTOM_GREETING) {
				mStandardGreetingType.setText(R.string.stdgreeting_custom_greeting_record_reminder_text);
			}

			mStandardLinearLayoutRecord.setVisibility(View.VISIBLE);
			mPlayPauseBtn.setEnabled(true);

			mMediaBar.setMediaSource(media, null);
		} else {
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|No Greeting found");
			mStandardLinearLayoutRecord.setVisibility(View.GONE);
			mPlayPauseBtn.setEnabled(false);
			mMediaBar.setMediaSource(null, null);

		}

	}

	/**
	 * Works in two calls. The first (mCountdown false) sets the flag and starts the overlay
	 * countdown, whose finish listener calls this method again; the second sees the flag, clears
	 * it and puts the media bar into record mode. Example: record pressed, countdown runs to its
	 * end, recording starts.
	 */
	private void startCounter() {

		if (mCountdown) {

			mCountdown = false;
			mMediaBar.setRecordMode(true);

		} else {

			mCountdown = true;
			mCountDownOverlay.setOnFinishListener(new CountdownRelativeLayout.OnFinishListener() {
				public void onFinish() {
					startCounter();
				}
			});
			mCountDownOverlay.startCountDown();
		}
	}

	/**
	 * Edit mode hides Edit and shows Save, Cancel and Record; setViewMode below does the reverse.
	 */
	private void setEditMode() {
		mEditBtn.setVisibility(View.GONE);
		mSaveBtn.setVisibility(View.VISIBLE);
		mCancelBtn.setVisibility(View.VISIBLE);
		mRecordBtn.setVisibility(View.VISIBLE);

	}

	private void setViewMode() {
		mEditBtn.setVisibility(View.VISIBLE);
		mSaveBtn.setVisibility(View.GONE);
		mCancelBtn.setVisibility(View.GONE);
		mRecordBtn.setVisibility(View.GONE);

	}

	/**
	 * Without a temporary file nothing new was recorded or picked, so the stored greeting of the
	 * selected type is made active; otherwise the temporary file is committed. A toast reports the
	 * result, which the Save handler uses to decide whether to refresh.
	 */
	private boolean commitGreeting() {
		final boolean ret;

		if (mGreetingFileMgr.getExistingTempFileUri() == null) {
			ret = mGreetingMgr.switchActiveGreeting();
		} else {
			ret = mGreetingFileMgr.commitTempFile();
		}
		if (ret == true) {

			ToastManager.getInstance().shortToast(getActivity(), R.string.general_greeting_recorded_toast);
			return true;

		} else {

			ToastManager.getInstance().shortToast(getActivity(), R.string.greeting_save_failure_toast);
			return false;
		}

	}

	/**
	 * Enables Play first and disables it again when there is no greeting or the parsed URI has no
	 * path; a greeting whose file is null leaves the media source as it was.
	 */
	private void setAudioByType(Greeting greeting) {

		mPlayPauseBtn.setEnabled(true);
		// reset media source

		if (greeting == null) {
			mMediaBar.setMediaSource(null, null);
			mPlayPauseBtn.setEnabled(false);

		} else if (greeting.getFile() != null) {

			MediaFile media = new MediaFile(Uri.parse(greeting.getFile()));

			if (media.getPath() == null) {
				mMediaBar.setMediaSource(null, null);
				mPlayPauseBtn.setEnabled(false);

			} else {

				if (greeting.getType() == Greeting.Type.NAME_GREETING) {

					media = new MediaFile(mGreetingMgr.buildPrompt(media.getPath()));

				}

				mMediaBar.setMediaSource(media, null);
			}
		}

	}

	/**
	 * Handles the record toggle and the Edit, Save and Cancel buttons of the title bar.
	 */
	private View.OnClickListener mManageGreetingButtons = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {

				case R.id.media_bar_record_btn:
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
							"Greeting|Record new " + mGreetingFileMgr.getTempGreetingType());
					// isChecked already reflects the state after this click.
					if (mRecordBtn.isChecked()) {

						mPlayPauseBtn.setEnabled(false);
						final Greeting.Type type = mGreetingFileMgr.getTempGreetingType();
						mGreetingFileMgr.setTempGreetingType(type);
						// Starts the countdown; record mode begins only when it finishes.
						startCounter();

					} else {

						// Unchecking stops the countdown or the recording, returns the media bar
						// to play mode and clears the chosen media id.
						mPlayPauseBtn.setEnabled(true);
						mCountDownOverlay.stopCountDown();
						mCountdown = false;
						mMediaBar.setRecordMode(false);
						mMediaID = 0;
					}
					break;

				case R.id.vvm_title_bar_edit_button:

					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Edit Greeting button pressed");

					// A full storage blocks the menu, so no new greeting can be started.
					if (VVMApplication.checkStorage() == BaseConstant.STORAGE_ERROR_FULL) {
						ToastManager.getInstance().shortToast(getActivity(), R.string.greeting_error_storage_full);

						Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
								"Greeting|Storage is full : we can't record new Greeting");
					} else {

						createEditDialog();

					}

					break;
				case R.id.vvm_title_bar_save_button:

					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Save Greeting button pressed");
					// Saving while recording or counting down first performs the same stop as
					// unchecking the record button.
					if (mRecordBtn.isChecked()) {

						mPlayPauseBtn.setEnabled(true);
						mRecordBtn.setChecked(false);
						mCountDownOverlay.stopCountDown();
						mCountdown = false;
						mMediaBar.setRecordMode(false);
						mMediaID = 0;

					}

					// Playback is stopped before the greeting is committed.
					if (mPlayPauseBtn.isChecked()) {
						mMediaBar.stopPlayBack();
					}

					// Commits only when the media bar holds a source; otherwise only an error
					// toast is shown and edit mode stays.
					if (mMediaBar.hasMediaSource()) {

						if (commitGreeting())

						{
							// Reloads the greeting of the saved type so that initGreeting shows
							// what was just committed.
							mCurrentGreeting = GreetingDataprovider.getInstance(mContext).getGreeting(mGreetingFileMgr.getTempGreetingType());
							setViewMode();
							initGreeting();

						}
					}

					else {

						ToastManager.getInstance().shortToast(getActivity(), R.string.general_media_file_empty_error_toast);

					}
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
							"Greeting||Save new " + mGreetingFileMgr.getTempGreetingType());

					break;
				case R.id.vvm_title_bar_cancel_button:
					// cancel recording, or the countdown that would start it

					if (mRecordBtn.isChecked()) {

						// Stops record mode and unchecks the button without going through the
						// record handler.
						mCountDownOverlay.stopCountDown();
						mCountdown = false;
						mMediaBar.setRecordMode(false);
						mRecordBtn.setChecked(false);
					}
					// Restores the current greeting's audio and drops any temporary recording
					// before returning to view mode.
					setAudioByType(mCurrentGreeting);
					mGreetingFileMgr.deleteTempFile();
					setViewMode();
					initGreeting();
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
							"||Cancel Record Greeting button pressed");

					break;
			}

		}
	};

	/**
	 * Informational dialog only; its single button has no action.
	 */
	private void alertRoaming() {
		new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.greeting_alert_roaming_title)
				.setMessage(R.string.greeting_alert_roaming_msg).setNeutralButton(R.string.greeting_alert_roaming_btn, null).show();

	}

	/**
	 * Re-enables Edit, which createEditDialog disabled. The custom and name choices switch to edit
	 * mode, set the label and the temporary type, and load the stored greeting of that type so it
	 * can be previewed.
	 */
	private View.OnClickListener mManageMenuTypeGreetingButtons = new View.OnClickListener() {

		public void onClick(View v) {
			mEditBtn.setEnabled(true);
			mTypeMenuGreetingSelected = (TextView) viewToLoad.findViewById(R.id.std_greeting_type);
			switch (v.getId()) {
				case R.id.menu_customgreeting:

					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
							"Greeting|Menu type Greeting selected: Custom Greeting");

					setEditMode();
					mTypeMenuGreetingSelected.setText(R.string.stdgreeting_custom_greeting_record_reminder_text);
					mGreetingFileMgr.setTempGreetingType(Greeting.Type.CUSTOM_GREETING);
					mEditGreeting = GreetingDataprovider.getInstance(mContext).getGreeting(Greeting.Type.CUSTOM_GREETING);
					setAudioByType(mEditGreeting);
					mEditDialog.cancel();
					break;
				case R.id.menu_namegreeting:

					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
							"Greeting|Menu type Greeting selected: Name Greeting");

					setEditMode();
					mTypeMenuGreetingSelected.setText(R.string.stdgreeting_name_greeting_record_reminder_text);
					mGreetingFileMgr.setTempGreetingType(Greeting.Type.NAME_GREETING);
					mEditGreeting = GreetingDataprovider.getInstance(mContext).getGreeting(Greeting.Type.NAME_GREETING);
					setAudioByType(mEditGreeting);
					mEditDialog.cancel();

					break;

				case R.id.menu_purchasegreeting:
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "||Menu type Greeting selected: Purchase new Greeting");
					// When roaming, the alert is shown and the break skips closing the menu, so
					// the dialog stays open.
					if (NetworkStatus.get().isRoaming()) {
						alertRoaming();
						break;
					}

					// The browser is opened only when the operator URL resource is not empty; the
					// menu is closed either way.
					if (!getString(R.string.operator_greetings_url).equals("")) {
						startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.operator_greetings_url))));
					}

					mEditDialog.cancel();

					break;

				case R.id.menu_cancelgreeting:
					mEditDialog.cancel();
					break;

				default:
					Logger.v(TAG, "should not get here");
					break;

			}

		}
	};

	/**
	 * Edit stays disabled until a menu button is pressed. The dialog cannot be cancelled, so only
	 * its buttons close it, and the key listener consumes the first search-key press.
	 */
	private void createEditDialog() {
		mEditBtn.setEnabled(false);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.greetingmenu, null);
		mEditDialog = new Dialog(getActivity(), R.style.dialog);
		mEditDialog.setContentView(view);
		mEditDialog.setCancelable(false);

		mEditDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
			}
		});
		String[] menulist = mContext.getResources().getStringArray(R.array.stdgreeting_edit_options_dialog_array);

		// Entry i is hidden unless its id is in mGreetingMenus; the cancel entry is always shown.
		// Example: with only the custom id allowed, custom and cancel show, while name and
		// purchase are gone.
		for (int i = 0; i < mMenu.length; i++) {

			if (!(mGreetingMenus.contains(mMenu[i]) || mMenu[i] == R.id.menu_cancelgreeting)) {
				((Button) view.findViewById(mMenu[i])).setVisibility(View.GONE);
			} else {
				((Button) view.findViewById(mMenu[i])).setText(menulist[i]);
				((Button) view.findViewById(mMenu[i])).setOnClickListener(mManageMenuTypeGreetingButtons);
				((Button) view.findViewById(mMenu[i])).setVisibility(View.VISIBLE);
			}
		}
		mEditDialog.show();

	}

	/**
	 * Registers the call-state and proximity listeners and applies the speakerphone setting. It
	 * then checks the activity's intent extras for MEDIA_RETURN_ID, an item picked from the media
	 * library.
	 */
	public void onResume() {
		super.onResume();
		if (mGreetingFileMgr == null)
			mGreetingFileMgr = new GreetingFileManager();
		TelephonyManager TelephonyMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		TelephonyMgr.listen(mTeleListener, PhoneStateListener.LISTEN_CALL_STATE); // listener	on telephony (call handling)
		// The proximity listener is registered on every resume and drives the screen dimming in
		// onSensorChanged; onPause (with nothing near) and onDestroy unregister it.
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		VVMApplication.setSpeakerphone(getActivity(), mMediaBar.getMediaController());
		Bundle bundle = getActivity().getIntent().getExtras();
		if (bundle != null) {

			if (bundle.get("MEDIA_RETURN_ID") != null) {
				
				Long mediaID = (Long) bundle.get("MEDIA_RETURN_ID");
				MediaFile media;
				// For a name greeting, an item longer than the name-greeting maximum is rejected
				// with a toast and the media bar is left unchanged.
				if (Greeting.Type.NAME_GREETING.equals(mGreetingFileMgr.getTempGreetingType())
						&& MediaLib.getDurationByMediaID(mediaID) > GreetingManager.getMaxDuration(Greeting.Type.NAME_GREETING)) {
					ToastManager.getInstance().shortToast(getActivity(), R.string.stdgreeting_name_greeting_select_media_too_long_toast);

				} else {
					
					mMediaID = mediaID; 
					
					Uri uri = null;
					// Looks up the library row with that id and reads its AUDIO_DATA column as the
					// URI; the cursor is closed in finally, and if no row is found the MediaFile
					// is built from a null URI.
					Cursor cursor = Application.getContext().getContentResolver()
							.query(MediaLib.CONTENT_URI, MediaLib.MEDIALIB_QUERY_FIELDS, "_id=" + mMediaID, null, null);
					try {
						if (cursor != null && cursor.moveToNext()) {

							uri = Uri.parse(cursor.getString(cursor.getColumnIndex("AUDIO_DATA")));

						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					media = new MediaFile(uri);
					mMediaBar.setMediaSource(media, null);
					mMediaBar.enableBack();
				}
			}
		}
	}

	/**
	 * Clears the showing flag, ends record mode, restores the current greeting's audio, deletes
	 * the temporary file and dismisses the menu dialog.
	 */
	public void onDestroy() {
		NavigationActivityManager.mShowingStdGreetingFragment = false;
		if (mRecordBtn.isChecked()) {

			mMediaBar.setRecordMode(false);
			mRecordBtn.setChecked(false);

			if (mCountdown) {
				mCountdown = false;
			}
		}
		setAudioByType(mCurrentGreeting);
		mGreetingFileMgr.deleteTempFile();
		if (mEditDialog != null)
			mEditDialog.dismiss();
		// The call-state and proximity listeners of the last resume go with the fragment.
		((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(mTeleListener, PhoneStateListener.LISTEN_NONE);
		sensorManager.unregisterListener(this, proximitySensor);
		super.onDestroy();
		System.gc();

	}

	public void onPause() {
		super.onPause();
		// While the proximity sensor reports something near, the screen is dimmed and a pause is
		// expected. Playback, recording and the sensor are therefore left running, and are only
		// stopped when nothing is detected.
		if (mPlayPauseBtn.isChecked() && !isDetected) {
			mMediaBar.stopPlayBack();
		}
		// Same stop as unchecking the record button, so the next press starts from the countdown.
		if (mRecordBtn.isChecked() && !isDetected) {
			mPlayPauseBtn.setEnabled(true);
			mCountDownOverlay.stopCountDown();
			mCountdown = false;
			mMediaBar.setRecordMode(false);
			mMediaID = 0;
			mRecordBtn.setChecked(false);
		}
		if (!isDetected) {
			sensorManager.unregisterListener(this, proximitySensor);
		}

	}

	// handle telephony (call handling): one listener, so each resume replaces its registration
	private final TeleListener mTeleListener = new TeleListener();

	/**
	 * Only a ringing call stops playback; off-hook and idle states are ignored.
	 */
	class TeleListener extends PhoneStateListener {

		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {

				// when incoming call
				case TelephonyManager.CALL_STATE_RINGING:
					mMediaBar.stopPlayBack();
					break;

				// When active
				case TelephonyManager.CALL_STATE_OFFHOOK:
					break;

				default:
					break;

			}

		}
	}

	/**
	 * A reading of zero, within 1e-7, counts as near. Near with the speaker off sets brightness to
	 * 0 only while the app holds a wakelock, yet marks isDetected in either case. Any other
	 * reading, or the speaker on, restores full brightness and clears isDetected; for example, a
	 * reading of 5.0 brightens the screen.
	 */
	public void onSensorChanged(SensorEvent event) {

		synchronized (this) {

			float distance = event.values[0];

			if (Math.abs(distance - 0) < 1e-07 && !speakerphoneBtn.isChecked()) {

				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Sensor changed status..");
				if (VVMApplication.isWakelocked()) {
					WindowManager.LayoutParams lp = mywindow.getAttributes();
					lp.screenBrightness = 0.0f;
					mywindow.setAttributes(lp);
				}
				isDetected = true;
			} else {
				WindowManager.LayoutParams lp = mywindow.getAttributes();
				lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
				mywindow.setAttributes(lp);
				isDetected = false;
			}
		}

	}

	/**
	 * Required by SensorEventListener; accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

}
