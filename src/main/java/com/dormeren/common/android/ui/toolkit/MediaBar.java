/*
 * Inflates a media bar of play/pause and record toggles, time labels and a seek bar, and drives
 * them from one MediaController. A single Handler carries two kinds of message: repeating refresh
 * messages that redraw time and seek position while the controller is PLAYING, and a one-shot
 * delayed start that begins playback after the configured delay. The click listener, seek
 * listener, startPlayback and setMediaSource all end in queueNextRefresh(refreshNow()), which
 * schedules the next refresh only while playing. In record mode the same loop measures wall-clock
 * time against the greeting maximum duration and ends recording once it is exceeded.
 */
package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gci.android.visualvm.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.media.MediaSource;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.GreetingFileManager;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.CommonUtil;
import com.dormeren.vvmclient.android.util.DateTimeUtils;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/**
 * Class responsible of displaying media to users
 * 
 */
public class MediaBar extends RelativeLayout {
	private static final String TAG = Logger.getTagForClass(MediaBar.class);

	/**
	 * Interface to implement if caller want to be notified when media file
	 * progress reaches a threshold (supposed before end)
	 * 
	 */
	public static interface ThresholdReachedListener {
		/**
		 * Called by media bar progress threshold set by
		 * {@link #setThresholdReachedListener(ThresholdReachedListener, float) }
		 * 
		 * @return True if listener should be unregistered, false otherwise
		 */
		public boolean onThresholdReached();
	}

	private ToggleButton mPlayPauseButton;
	private ToggleButton mRecButton;
	private TextView mCurrentTimeText;
	private TextView mEndTimeText;
	private SeekBar mSeekBar;
	/**
	 * Length cached by update(); refreshNow divides the playing position by it to get the
	 * threshold ratio.
	 */
	private int mMediaLength = 0;
	private GreetingFileManager mGreetingFileManager = null;
	private ThresholdReachedListener mListener = null;
	/**
	 * Fraction of mMediaLength, e.g. 0.9 on a 20000 ms file fires once the position reaches 18000
	 * ms.
	 */
	private float mThreshold = 0f;
	private boolean mDisabled = false;
	private MediaController mMediaController = new MediaController();
	private boolean mRecordMode;
	/**
	 * Wall-clock millis when recording began; refreshNow derives elapsed record time from it.
	 */
	private long mStartTime;
	private com.dormeren.vvmclient.android.storage.Message mMsg;
	/**
	 * Delay in seconds before playback starts when the speaker phone preference is off.
	 */
	private int mPlaybackDelay;
	/**
	 * True from queuing a delayed start until it fires or playback is stopped; refreshNow keeps
	 * the button checked meanwhile.
	 */
	boolean mOnDelay = false;
	private boolean mPlaybackDelayToast;
	/**
	 * Refresh period in ms; refreshNow aligns each next refresh to a multiple of it.
	 */
	private static final long PROGRESS_UPDATE_INTERVAL = 40;

	private final OnClickListener mPlayPauseListener = new OnClickListener() {
		/**
		 * {@inheritDoc}
		 */
		public void onClick(View v) {

			Checkable button = (Checkable) v;
			ToggleButton recordBtn = (ToggleButton) findViewById(R.id.media_bar_record_btn);
			if (button.isChecked()) {

				Logger.i(TAG + "|"
						+ Thread.currentThread().getStackTrace()[2]
								.getLineNumber(),
						"VVMC2.1|Play/Pause button pressed (new state : playing)");
				Context context = getContext();

				// The record button is disabled only when the controller reports a nonzero length;
				// queueNextRefresh enables it again once playback is no longer PLAYING.
				if (null != recordBtn && 0 != mMediaController.getMediaLength())
						recordBtn.setEnabled(false);

				VVMPreferences pref = VVMPreferences
						.getInstance(VVMApplication.getContext());
				if (pref.isSpeakerPhoneOn()) {
					Logger.i(TAG + "|"
							+ Thread.currentThread().getStackTrace()[2]
									.getLineNumber(),
							"VVMC2.1|Speaker Phone is on");
					// With the speaker on, playback starts at once and no delay or toast is used.
					startPlayback();
				} else {

					if (mPlaybackDelayToast) {
						// bestDurationToast maps the delay to a short toast for 2 seconds or less,
						// otherwise a long one.
						ToastManager.getInstance().bestDurationToast(
								context,
								context.getString(
										R.string.messageconsult_playback_delay_toast,
										(long) mPlaybackDelay), mPlaybackDelay);
					}

					// Waits mPlaybackDelay seconds before playing, so 3 becomes 3000 ms. mOnDelay
					// marks the start as pending, and stopPlayBack removes this message and clears it
					// when the user pauses first.
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(HANDLER_MSG_DELAY),
							mPlaybackDelay * 1000L);
					mOnDelay = true;
				}
			} else {
				Logger.i(TAG + "|"
						+ Thread.currentThread().getStackTrace()[2]
								.getLineNumber(),
						"VVMC2.1|Play/Pause button pressed (new state : Paused)");

				if (null != recordBtn)
					recordBtn.setEnabled(true);

				// Also drops a delayed start still waiting, so pausing during the delay cancels
				// it.
				stopPlayBack();

				if (mPlaybackDelayToast)
					ToastManager.getInstance().clearToast();
			}
		}
	};

	private final SeekBar.OnSeekBarChangeListener mUserSeekListener = new SeekBar.OnSeekBarChangeListener() {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// refreshNow calls setProgress, which also reaches this callback with fromUser false;
			// without this check every refresh would seek the controller.
			if (fromUser) {
				mMediaController.seek(progress);
				// Redraws labels at once and restarts the refresh loop from the new position.
				queueNextRefresh(refreshNow());
			}
		}
	};

	private static final int HANDLER_MSG_REFRESH = 1;
	private static final int HANDLER_MSG_DELAY = 2;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the view, so both
	 * message kinds run there.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (HANDLER_MSG_REFRESH == msg.what) {
				queueNextRefresh(refreshNow());
			} else if (HANDLER_MSG_DELAY == msg.what) {
				// Drops any other delayed start queued by repeated clicks, so playback starts
				// once.
				removeMessages(HANDLER_MSG_DELAY);

				if (mOnDelay) {
					mOnDelay = false;
					startPlayback();
				}
			}
		}
	};

	public MediaBar(Context context) {
		super(context);
		setup(context);
	}

	public MediaBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	/**
	 * Set media source to play and the message owning this media file
	 * 
	 * @param src
	 *            Source to play. If null, playback button is disabled
	 * @param owner
	 *            Message owning this file. May be null
	 * @return Result of setting the source on the media controller
	 */
	public boolean setMediaSource(MediaSource src,
			com.dormeren.vvmclient.android.storage.Message owner) {
		// The source is set before update() so the new media length is read into the labels and
		// seek bar.
		boolean ret = mMediaController.setSource(src);
		mMsg = owner;
		update();
		if (null == src) {
			mPlayPauseButton.setEnabled(false);

		} else {
			mPlayPauseButton.setEnabled(true);

		}
		return ret;
	}

	public boolean hasMediaSource() {
		return (null != mMediaController.getSource());
	}

	/**
	 * This register a listener that will be called when progress reach the
	 * threshold (as a fraction of total time)
	 */
	public void setThresholdReachedListener(ThresholdReachedListener listener,
			float threshold) {
		mThreshold = threshold;
		mListener = listener;
	}

	/**
	 * Ask the media bar to use loud speaker or not.
	 */
	public void useLoudSpeaker(boolean use) {
		mMediaController.useLoudSpeaker(use);
	}

	/**
	 * User wants to play
	 */
	public void startPlayBack() {
		Logger.i(TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"VVMC2.1|Play Back media will be started");
		// While disabled by pauseAndDisable, requests to play are only logged.
		if (mDisabled) {
			Logger.i(TAG + "|"
					+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"VVMC2.1|Play Back media is disabled");

		} else if (MediaController.State.IDLE == mMediaController.getState()) {
			// performClick toggles the button to checked and runs mPlayPauseListener, so the
			// speaker and delay rules apply here too.
			mPlayPauseButton.performClick();

		}

	}

	private void setup(Context context) {
		LayoutInflater.from(context).inflate(R.layout.media_bar, this);
		mPlayPauseButton = (ToggleButton) findViewById(R.id.media_bar_play_pause_btn);
		mRecButton = (ToggleButton) findViewById(R.id.media_bar_record_btn);
		mCurrentTimeText = (TextView) findViewById(R.id.media_bar_current_time);
		mEndTimeText = (TextView) findViewById(R.id.media_bar_end_time);
		mSeekBar = (SeekBar) findViewById(R.id.media_bar_seek_bar);

		mPlayPauseButton.setOnClickListener(mPlayPauseListener);
		mSeekBar.setOnSeekBarChangeListener(mUserSeekListener);

		mPlaybackDelay = context.getResources().getInteger(
				R.attr.operator_playback_delay);
		// The toast flag is read only when a positive delay is configured; otherwise no toast is
		// shown.
		mPlaybackDelayToast = mPlaybackDelay > 0 ? context.getResources()
				.getBoolean(R.attr.operator_playback_delay_toast) : false;

		update();
	}

	/** {@inheritDoc} */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			Rect hitRect = new Rect();
			getDrawingRect(hitRect);
			// Touches anywhere in the view except its bottom 80 pixels are forwarded to the seek
			// bar; the area is rebuilt only when the layout changes.
			hitRect.bottom -= 80;
			setTouchDelegate(new TouchDelegate(hitRect, mSeekBar));
		}
	}

	private final void update() {
		Logger.i(TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"VVMC2.1|Media Bar infos will be updated...");
		// Called after every source change; the end label shows the full length as a negative
		// remaining time.
		mMediaLength = mMediaController.getMediaLength();
		Logger.d(TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"VVMC2.1|Media Length :"
						+ DateTimeUtils.millisToString(mMediaLength));
		mEndTimeText.setText("-" + DateTimeUtils.millisToString(mMediaLength));

		mSeekBar.setMax(mMediaLength);
		queueNextRefresh(refreshNow());
	}

	void startPlayback() {

		// Bluetooth play mode is set before playing; stopPlayBack and pauseAndDisable reset it.
		CommonUtil.setModeBlueToothPlay(getContext());

		if (mMediaController.play()) {
			Logger.i(TAG + "|"
					+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"VVMC2.1|Start PlayBack Immediately");

			// Only an unread owning message is changed; the notification is cancelled even in
			// read-only mode, where the status is kept.
			if (null != mMsg
					&& mMsg.getStatus().equals(
							com.dormeren.vvmclient.android.storage.Message.Status.UNREAD)) {

				// Change message status
				if (!VVMApplication.readOnlyMode()) {
					mMsg.setStatus(com.dormeren.vvmclient.android.storage.Message.Status.READ);
					mMsg.updateInStorage();
				}
				// Cancel notification on action
				NewMessageNotification.cancelNotification();

			}
			queueNextRefresh(refreshNow());
		} else {
			// On failure the button is unchecked so it shows paused to match the controller.
			if (mPlayPauseButton.isChecked()) {
				mPlayPauseButton.toggle();
			}
			Logger.w(TAG + "|"
					+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"VVMC2.1|Erreur when Start PlayBack");
		}
	}

	public void stopPlayBack() {

		CommonUtil.resetModeBlueToothPlay(getContext());

		Logger.i("VVMC2.1|" + TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Stop PlayBack");
		// setChecked does not run the click listener, so stopping here cannot loop back into
		// stopPlayBack.
		mMediaController.pause();
		mHandler.removeMessages(HANDLER_MSG_DELAY);
		mOnDelay = false;
		mPlayPauseButton.setChecked(false);
	}

	final void queueNextRefresh(long delay) {
		// Removing first keeps at most one refresh message queued; otherwise each call would start
		// an extra refresh loop.
		mHandler.removeMessages(HANDLER_MSG_REFRESH);
		if (MediaController.State.PLAYING == mMediaController.getState()) {
			Message msg = mHandler.obtainMessage(HANDLER_MSG_REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		} else {
			// The loop ends here when not playing, and the record button is enabled again.
			ToggleButton recordBtn = (ToggleButton) findViewById(R.id.media_bar_record_btn);
			if (null != recordBtn)
				recordBtn.setEnabled(true);
		}
	}

	final long refreshNow() {
		long delay = PROGRESS_UPDATE_INTERVAL;
		if (null != mMediaController) {
			boolean isPlaying;
			int progress;
			if (mRecordMode) {
				// Record progress is elapsed wall-clock time since setRecordMode(true), not a
				// controller position.
				progress = (int) (System.currentTimeMillis() - mStartTime);
				mCurrentTimeText.setText(DateTimeUtils
						.millisToString(progress));

				int duration = GreetingManager.getInstance().getMaxDuration();
				// Past the maximum, recording ends: setRecordMode(false) stops the temp record and
				// loads it as the new source, and the end label shows the full maximum.
				if (progress > duration) {
					mPlayPauseButton.setEnabled(true);
					mRecButton.setChecked(false);
					setRecordMode(false);
					mEndTimeText.setText("-"
							+ DateTimeUtils.millisToString(duration));
					mSeekBar.setProgress(0);
				} else {
					mEndTimeText.setText("-"
							+ DateTimeUtils.millisToString(duration - progress));
					mSeekBar.setProgress(progress);
				}
			} else {
				isPlaying = (MediaController.State.PLAYING == mMediaController.getState());
				progress = mMediaController.getCurrentPosition();
				// When not playing the ratio is 1, but the listener check below also requires
				// playing, so it never fires then.
				float ratio = isPlaying ? ((float) progress) / mMediaLength
						: 1f;

				if (null != mListener && isPlaying && ratio >= mThreshold) {
					// A true return unregisters the listener so it fires once; false keeps it
					// firing on every refresh above the threshold.
					if (mListener.onThresholdReached()) {
						setThresholdReachedListener(null, mThreshold);
					}
				}

				mCurrentTimeText.setText(DateTimeUtils
						.millisToString(progress));
				mEndTimeText
						.setText("-"
								+ DateTimeUtils
										.millisToString(mMediaController
												.getMediaLength() - progress));
				mSeekBar.setProgress(progress);
				// Keeps the toggle checked while playing or waiting on a delayed start, and
				// unchecks it when playback stops on its own.
				mPlayPauseButton.setChecked(isPlaying || mOnDelay);
			}
			// Aligns the next refresh to the interval: progress 1234 gives 1234 % 40 = 34, so the
			// next refresh runs in 6 ms.
			delay = PROGRESS_UPDATE_INTERVAL
					- (progress % PROGRESS_UPDATE_INTERVAL);
		}
		return delay;
	}

	/**
	 * mDisabled blocks startPlayBack until enableBack is called. A delayed start still pending is
	 * dropped, and the button shows paused.
	 */
	public void pauseAndDisable() {
		mMediaController.pause();
		mHandler.removeMessages(HANDLER_MSG_DELAY);
		mOnDelay = false;
		mPlayPauseButton.setChecked(false);
		mPlayPauseButton.setEnabled(false);
		CommonUtil.resetModeBlueToothPlay(getContext());
		mDisabled = true;
	}

	public void enableBack() {
		// Only clears the block; playback is not resumed.
		mPlayPauseButton.setEnabled(true);
		mDisabled = false;
	}

	/**
	 * @return true if media has been played, backed by
	 *         {@link MediaController.State#PLAYING},
	 *         {@link MediaController.State#PAURSE} and
	 *         {@link MediaController.State#COMPLETED} states
	 */
	public boolean isPlayed() {
		// True once playback has begun, whether still playing, paused or completed.
		return (MediaController.State.PLAYING == mMediaController.getState()
				|| MediaController.State.PAURSE == mMediaController.getState() || MediaController.State.COMPLETED == mMediaController
					.getState());
	}

	public void setMediaLength(int length) {
		// mMediaLength is left unchanged, so threshold ratios still use the length cached by
		// update().
		mEndTimeText.setText("-" + DateTimeUtils.millisToString(length));

		mSeekBar.setMax(length);
		queueNextRefresh(refreshNow());
	}

	public void setRecordMode(boolean enabled) {
		mRecordMode = enabled;
		// A new GreetingFileManager is made on each call; the stop branch reads the temp file and
		// greeting type from it.
		mGreetingFileManager = new GreetingFileManager();

		if (enabled) {
			Logger.i(TAG + "|"
					+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"VVMC2.1|Record Mode is enabled");
			GreetingManager.getInstance().startTempRecord();
			VVMApplication.acquireWakelock();
			mStartTime = System.currentTimeMillis();

			// Forcing PLAYING keeps queueNextRefresh scheduling refreshes while recording.
			mMediaController.setState(MediaController.State.PLAYING);
			// The seek bar spans the maximum greeting duration during recording.
			mSeekBar.setMax(GreetingManager.getInstance().getMaxDuration());
			queueNextRefresh(refreshNow());

		} else {
			Logger.i(TAG + "|"
					+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"VVMC2.1|PlayBack Mode is enabled");
			GreetingManager.getInstance().stopTempRecord();
			VVMApplication.releaseWakelock();

			Uri source = Uri.parse(mGreetingFileManager.getTempFile().getPath());
			// Name greetings are played through the prompt built around the recorded file.
			if (Greeting.Type.NAME_GREETING == mGreetingFileManager
					.getTempGreetingType()) {
				source = GreetingManager.getInstance().buildPrompt(source);
			}

			MediaFile media = new MediaFile(source);
			// No owning message is passed, so playing a recording never marks a message read.
			setMediaSource(media, null);

			mEndTimeText.setText("-"
					+ DateTimeUtils.millisToString(mMediaController
							.getMediaLength()));
		}
		refreshDrawableState();
	}

	public void reset() {
		mMediaController.reset();
	}

	public MediaController getMediaController() {
		return mMediaController;
	}
}
