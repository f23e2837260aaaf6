/*
 * Drives a screen where the user picks a greeting type, records a new greeting, plays it back and
 * saves it. Two Handler subclasses share one abstract base: the record handler times a recording
 * against a maximum duration, and the playback handler polls the media controller. Both push their
 * position to one shared seek bar and two time labels on a 20 ms tick. Recording starts only after
 * a countdown overlay finishes, and each handler disables the other's button while it runs. In
 * wizard mode a chooser list selects the type, and commitGreeting either commits the temporary
 * file or switches the active greeting.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dormeren.common.android.ui.toolkit.CountdownRelativeLayout;
import com.dormeren.common.android.ui.toolkit.DualStateSeekBar;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.AudioMonitor;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.GreetingFileManager;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.CommonUtil;
import com.dormeren.vvmclient.android.util.DateTimeUtils;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.dataprovider.GreetingDataprovider;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/**
 * Views are looked up in onCreateView and then used by every listener and handler, so none of them
 * may fire before that method has run.
 */
public class GreetingSetupFragment extends Fragment {
    private static final String TAG = Logger.getTagForClass(GreetingSetupFragment.class);
    private View viewSetupGreeting;
    private Button mSaveButton = null;
    private DualStateSeekBar mControlBar = null;
    private ImageButton mRecordButton = null;
    private ImageButton mPlayButton = null;
    private ImageButton mSpeakerButton = null;
    private TextView mStartText = null;
    private TextView mEndText = null;

    public ListView mChoice = null;
    private String[] mChoiceArray = null;
    private Context mContext;

    /**
     * Singleton that supplies the maximum recording length, starts and stops the temporary
     * recording, and builds name prompts.
     */
    final GreetingManager mMgr = GreetingManager.getInstance();
    /**
     * Created anew in each onCreateView; holds the temporary greeting type and file that the
     * chooser, playback and commit all read.
     */
    private GreetingFileManager mGreetingFileMgr = null;
    private Activity mCurrentActivity;
    /**
     * Set from the EXTRA_WIZARD_MODE argument; when true the chooser list is shown, Save and
     * Cancel are hidden, and allowNext reaches NutActivityManager.
     */
    private boolean inNUT = false;
    /**
     * Overlay whose countdown must finish before the record handler really starts recording.
     */
    CountdownRelativeLayout mCountDownOverlay = null;
    private final View.OnClickListener mRecordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Runs on every click, whether it starts or stops recording; the play click resets
            // this mode only when the user stops playback.
            CommonUtil.setModeBlueToothPlay(mContext);
            // running() reports only an active recording, not the countdown that comes before it.
            if (mRecordHandler.running()) {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "Greeting|Stop Record Greeting");
                mRecordHandler.stop();
                // Reloads the playback source so the file just recorded can be played.
                mPlaybackHandler.init();
            } else {
                // Save stays off while recording; playback init turns it back on once a temporary
                // file exists.
                setSaveable(false);
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "Greeting|Start Record Greeting");
                // Playback is stopped first so the two never overlap; the playback stop does
                // nothing when nothing is playing.
                mPlaybackHandler.stop();
                mRecordHandler.start();
            }
        }
    };
    private final View.OnClickListener mPlayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mPlaybackHandler.running()) {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "Greeting|Stop Playing Greeting");
                mPlaybackHandler.stop();
                // Only a manual stop resets the mode; playback that ends by itself goes through
                // the handler's stop and skips this call.
                CommonUtil.resetModeBlueToothPlay(mContext);
            } else {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "Greeting|Start Playing Greeting");
                mPlaybackHandler.start();
            }
        }
    };
    private final View.OnClickListener mSpeakerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageButton button = (ImageButton) v;
            // The new state is the negation of the current selected state; setSpeakerOn then
            // stores it and sets the button's selected state to match.
            boolean isOn = !button.isSelected();
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Greeting|Set Speak Phone to : " + isOn);
            mPlaybackHandler.setSpeakerOn(isOn);
        }
    };
    private final View.OnClickListener mSaveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // commitGreeting shows its own success or failure toast, and the activity closes in
            // either case.
            commitGreeting();
            mCurrentActivity.finish();
        }
    };

    private final SeekBar.OnSeekBarChangeListener mControlBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // showProgress moves the bar with setProgress, which also fires this callback with
            // fromUser false; filtering it avoids seeking the player to where it already is.
            // During recording forceProgress does nothing.
            if (fromUser) {
                mPlaybackHandler.forceProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private final AudioMonitor.AudioStateListener mMonitor = new AudioMonitor.AudioStateListener() {

        @Override
        public void onInterrupted() {
            // Only the wakelock is released; neither handler is stopped here, and
            // onBackFromInterrupt does nothing.
            VVMApplication.releaseWakelock();
        }

        @Override
        public void onBackFromInterrupt() {
        }
    };

    private final AdapterView.OnItemClickListener mChoiceClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                final long id) {
            final Greeting.Type type = getTypeForPosition(position);
            mGreetingFileMgr.setTempGreetingType(type);
            if (type.equals(Greeting.Type.CUSTOM_GREETING)
                    || type.equals(Greeting.Type.NAME_GREETING)) {
                if (mMgr.isTempRecording()) {
                    mRecordButton.performClick();
                }
                mRecordHandler.init();
                mPlaybackHandler.init();
            } else {
                disableControls();
                allowNext(true);
            }
        }
    };

    /**
     * Base for both handlers: subclasses supply the progress source, the limit and the stop
     * condition, while this class runs the tick loop, the wakelock and the display. The
     * no-argument Handler constructor binds it to the Looper of the thread that builds the
     * fragment.
     */
    private abstract class UpdateHandler extends Handler {
        /**
         * Milliseconds; it is also the seek bar position, since start sets the bar's max to
         * getLimit() in the same unit.
         */
        protected int mProgress = 0;
        protected boolean mRunning = false;
        private static final int PROGRESS_UPDATE_INTERVAL = 20;

        private static final int HANDLER_UPDATE_STEP = 1;

        @Override
        public void handleMessage(Message msg) {
            if (HANDLER_UPDATE_STEP == msg.what) {
                // Drops any other pending tick so only one chain of updates is ever running.
                removeMessages(HANDLER_UPDATE_STEP);
                updateProgress();
                // stop() resets progress to 0, so the display returns to the start when the limit
                // is reached or playback ends.
                if (shouldStop()) {
                    stop();
                } else {
                    queueNextUpdate();
                    showProgress();
                }
            }
        }

        protected abstract void updateProgress();

        protected abstract int getLimit();

        protected abstract boolean shouldStop();

        /**
         * Shows the limit and current progress without queuing ticks or taking the wakelock.
         */
        public void init() {
            showEndTime(getLimit());
            showProgress();
        }

        /**
         * The wakelock taken here is released in stop() or by the audio monitor; the bar's max is
         * set to the limit so progress in milliseconds maps directly onto it.
         */
        public void start() {
            VVMApplication.acquireWakelock();
            mProgress = 0;
            mRunning = true;
            mControlBar.setMax(getLimit());
            showEndTime(getLimit());
            showProgress();
            queueNextUpdate();
        }

        /**
         * Both subclasses call this only while mRunning is true.
         */
        public void stop() {
            VVMApplication.releaseWakelock();
            removeMessages(HANDLER_UPDATE_STEP);
            mRunning = false;
            mProgress = 0;
            showProgress();
            showEndTime(getLimit());
        }

        public boolean running() {
            return mRunning;
        }

        public abstract void forceProgress(int progress);

        /**
         * Stores the choice in the configuration and mirrors it in the speaker button; the
         * playback override also routes audio.
         */
        public void setSpeakerOn(boolean turnOn) {
            VVMApplication.getConfiguration().setSpeakerPhoneStatus(turnOn);
            mSpeakerButton.setSelected(turnOn);
        }

        protected void showEndTime(int limit) {
            mEndText.setText(" - " + DateTimeUtils.millisToString(limit));
        }

        /**
         * The start label shows elapsed time and the end label what is left of getLimit(), both
         * from mProgress.
         */
        protected void showProgress() {
            String currentTime = DateTimeUtils.millisToString(mProgress);
            String remaining = DateTimeUtils.remainingMillisToString(mProgress, getLimit());
            mStartText.setText(currentTime);
            mEndText.setText(" - " + remaining);
            mControlBar.setProgress(mProgress);
        }

        protected void alertStorageIssue() {
            new AlertDialog.Builder(mCurrentActivity).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.greeting_alert_storage_title)
                    .setMessage(R.string.greeting_alert_storage_msg)
                    .setNeutralButton(R.string.greeting_alert_storage_btn, null).show();
        }

        // Schedules the next update aligned on the update interval
        private void queueNextUpdate() {
            // The delay lands the next tick on a multiple of the interval: progress 47 gives 20 -
            // 7 = 13 ms, aiming at 60; progress 0 gives a full 20 ms.
            sendMessageDelayed(obtainMessage(HANDLER_UPDATE_STEP),
                    PROGRESS_UPDATE_INTERVAL - (mProgress % PROGRESS_UPDATE_INTERVAL));
        }
    }

    final UpdateHandler mRecordHandler = new UpdateHandler() {
        // Read from the manager in init and again before each countdown.
        private int mLimit;
        private long mStartTime;
        // True from the start of the countdown until the countdown's finish callback re-enters
        // start.
        private boolean mCountdown = false;

        @Override
        protected void updateProgress() {
            // Wall-clock time since recording began: started at T and polled at T + 1530 gives
            // 1530.
            mProgress = (int) (System.currentTimeMillis() - mStartTime);
        }

        @Override
        protected int getLimit() {
            return mLimit;
        }

        @Override
        protected boolean shouldStop() {
            // The first tick at or past the maximum duration ends the recording through stop().
            return mProgress >= getLimit();
        }

        @Override
        public void init() {
            mLimit = mMgr.getMaxDuration();
            mRecordButton.setEnabled(true);
            super.init();
        }

        @Override
        public void start() {
            if (mCountdown) {
                mCountdown = false;
                // On failure the storage alert is shown and nothing starts; mCountdown is already
                // cleared, so the next click begins a fresh countdown.
                if (!mMgr.startTempRecord()) {
                    this.alertStorageIssue();
                } else {
                    mControlBar.setRecordMode(true);
                    mRecordButton.setSelected(true);
                    mPlayButton.setEnabled(false);
                    // Start time is taken just before super.start, which resets progress to 0 and
                    // queues the first tick.
                    mStartTime = System.currentTimeMillis();
                    super.start();
                }
            } else {
                // Show the countdown first; recording starts once it finishes
                mCountdown = true;
                mLimit = mMgr.getMaxDuration();
                // Shows the full limit while counting down; no wakelock is taken and no ticks are
                // queued yet.
                super.init();
                mCountDownOverlay
                        .setOnFinishListener(new CountdownRelativeLayout.OnFinishListener() {
                            @Override
                            public void onFinish() {
                                // Re-enters start with mCountdown true, so this time the recording
                                // branch runs.
                                start();
                            }
                        });

                mCountDownOverlay.startCountDown();
            }
        }

        @Override
        public void stop() {
            // The countdown is stopped and the flag cleared even when nothing is recording; the
            // recording teardown below needs mRunning.
            mCountDownOverlay.stopCountDown();
            mCountdown = false;
            if (mRunning) {
                mMgr.stopTempRecord();
                mRecordButton.setSelected(false);
                // Reloads playback so the new temporary file becomes the source and Save can be
                // enabled.
                mPlaybackHandler.init();
                super.stop();
            }
        }

        // Seeking has no meaning while recording, so user drags are ignored.
        @Override
        public void forceProgress(int progress) {
        }
    };
    final UpdateHandler mPlaybackHandler = new UpdateHandler() {
        final MediaController mCtl = MediaController.getInstance();

        @Override
        public void init() {
            // Clears the previous source before a new one is chosen below.
            mCtl.reset();
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Greeting|Init Greeting Values...");
            setSpeakerOn(VVMPreferences.getInstance(VVMApplication.getContext())
                    .isSpeakerPhoneOn());

            final Greeting.Type type = mGreetingFileMgr.getTempGreetingType();
            // A temporary file wins; without one the stored greeting of the same type is used, and
            // if that is missing too, play, save and next are turned off and no source is set.
            Uri uri = mGreetingFileMgr.getExistingTempFileUri();
            if (null == uri) {
                Greeting greeting = GreetingDataprovider.getInstance(mContext).getGreeting(type);
                if (null == greeting) {
                    mPlayButton.setEnabled(false);
                    setSaveable(false);
                    allowNext(false);
                    return;
                } else {
                    uri = Uri.parse(greeting.getFile());
                    // Save is enabled only when the stored greeting is INACTIVE.
                    setSaveable(Greeting.State.INACTIVE == greeting.getState());
                    allowNext(true);
                }

            } else {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "Greeting|Tem Greeting file is found");
                setSaveable(true);
                allowNext(true);
            }

            if (Greeting.Type.NAME_GREETING == type) {
                // Name greetings play through the URI that buildPrompt returns instead of the raw
                // file.
                uri = mMgr.buildPrompt(uri);
            }

            // Set the source to be played
            if (!mCtl.setSource(new MediaFile(uri))) {
                // Can't play it.
                alertStorageIssue();
                mPlayButton.setEnabled(false);
            } else {
                mPlayButton.setEnabled(true);
                // disableControls may have turned the seek bar off for another type.
                mControlBar.setEnabled(true);
                mControlBar.setRecordMode(false);
                // The base init shows getLimit(), here the media length of the new source.
                super.init();
            }
        }

        @Override
        protected void updateProgress() {
            // Progress comes straight from the player, so it follows seeks and playback speed.
            mProgress = mCtl.getCurrentPosition();
        }

        @Override
        public void forceProgress(int progress) {
            // The bar already sits where the user dragged it, so only the progress field and the
            // player position are updated.
            mProgress = progress;
            mCtl.seek(progress);
        }

        @Override
        protected int getLimit() {
            return mCtl.getMediaLength();
        }

        @Override
        protected boolean shouldStop() {
            // Any state other than PLAYING ends the ticks, for example when the media reaches its
            // end.
            return MediaController.State.PLAYING != mCtl.getState();
        }

        @Override
        public void start() {
            // Audio routing is applied from the stored preference before each play.
            mCtl.useLoudSpeaker(VVMPreferences.getInstance(VVMApplication.getContext())
                    .isSpeakerPhoneOn());
            mCtl.play();
            mPlayButton.setSelected(true);
            // Recording is blocked while playback runs.
            mRecordButton.setEnabled(false);
            super.start();
        }

        @Override
        public void stop() {
            if (mRunning) {
                mCtl.pause();
                // Rewinding to 0 makes the next start play from the beginning.
                mCtl.seek(0);
                mRecordButton.setEnabled(true);
                mPlayButton.setSelected(false);
                super.stop();
            }
        }

        @Override
        public void setSpeakerOn(boolean turnOn) {
            // The routing is changed at once, so toggling the speaker mid-playback takes effect
            // immediately.
            mCtl.useLoudSpeaker(turnOn);
            super.setSpeakerOn(turnOn);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "Greeting|Record New Greeting View loading");
        viewSetupGreeting = inflater.inflate(R.layout.greeting_setup, container, false);
        // The application context serves toasts, preferences and data providers; the activity is
        // kept for dialogs and finish.
        mContext = VVMApplication.getContext();
        mCurrentActivity = getActivity();
        // An ongoing audio interrupt closes the screen with a toast.
        if (AudioMonitor.getInstance().isInInterrupt()) {
            ToastManager.getInstance().shortToast(mContext, R.string.greeting_incall_cannot_launch_toast);
            getActivity().finish();
        }
        mGreetingFileMgr = new GreetingFileManager();
        // Without arguments the screen runs outside wizard mode.
        if (getArguments() != null)
            inNUT = getArguments().getBoolean(NutActivityManager.EXTRA_WIZARD_MODE);

        final TextView titleView = (TextView) viewSetupGreeting.findViewById(R.id.title_text);

        if (titleView != null) {
            titleView.setText(R.string.greetingsetup_title);
        }
        MediaController.registerForVolumeControl(mCurrentActivity);
        mControlBar = (DualStateSeekBar) viewSetupGreeting.findViewById(R.id.greeting_seekbar);
        mRecordButton = (ImageButton) viewSetupGreeting.findViewById(R.id.greeting_record_btn);
        mPlayButton = (ImageButton) viewSetupGreeting.findViewById(R.id.greeting_play_btn);
        mSpeakerButton = (ImageButton) viewSetupGreeting.findViewById(R.id.greeting_speaker_btn);
        mStartText = (TextView) viewSetupGreeting.findViewById(R.id.greeting_start_text);
        mEndText = (TextView) viewSetupGreeting.findViewById(R.id.greeting_end_text);
        mSaveButton = (Button) viewSetupGreeting.findViewById(R.id.greetingsetup_ok_btn);
        mCountDownOverlay = (CountdownRelativeLayout) viewSetupGreeting
                .findViewById(R.id.greeting_countdown_overlay);
        mRecordButton.setOnClickListener(mRecordClickListener);
        mPlayButton.setOnClickListener(mPlayClickListener);
        mSpeakerButton.setOnClickListener(mSpeakerClickListener);
        mSaveButton.setOnClickListener(mSaveClickListener);
        mControlBar.setOnSeekBarChangeListener(mControlBarListener);
        // Lets audio interruptions release the wakelock that a running handler holds.
        AudioMonitor.getInstance().registerListener(mMonitor);
        mSpeakerButton.setSelected(VVMPreferences.getInstance(VVMApplication.getContext())
                .isSpeakerPhoneOn());
        ((TextView) viewSetupGreeting.findViewById(R.id.greeting_notice_text)).setText(mGreetingFileMgr.getTempGreetingType()
                .getNotice());

        // Wizard mode swaps the notice text for a single-choice list of greeting types.
        if (inNUT) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Greeting|Loading Greeting Manager from NUT");
            View v = viewSetupGreeting.findViewById(R.id.greeting_notice_text);
            v.setVisibility(View.GONE);
            mChoice = ((ListView) viewSetupGreeting.findViewById(R.id.greeting_chooser_nut));
            mChoice.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mChoice.setAdapter(ArrayAdapter.createFromResource(mContext, R.array.greeting_type_entries_nut,
                    R.layout.greeting_select_radio));
            mChoice.setVisibility(View.VISIBLE);
            // Same resource as the adapter, so a list position indexes this array in
            // getTypeForPosition and getPositionForType.
            mChoiceArray = getResources().getStringArray(R.array.greeting_type_entries_nut);
            mChoice.setOnItemClickListener(mChoiceClickListener);
            // Starts from the default type; onResume then replaces it with the active greeting
            // when one exists.
            mGreetingFileMgr.setTempGreetingType(Greeting.Type.DEFAULT_GREETING);

        }

        Button cancel = (Button) viewSetupGreeting.findViewById(R.id.greetingsetup_cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // In wizard mode neither button is shown; moving on goes through allowNext instead.
        Button[] buttons = {mSaveButton, cancel};
        for (Button btn : buttons) {
            btn.setVisibility(inNUT ? View.GONE : View.VISIBLE);
        }

        return viewSetupGreeting;

    }

    private int getPositionForType(Greeting.Type type) {
        int i = 0;
        // Null maps to the default-type label; otherwise the type's standard display string is
        // looked up among the entries, so a type whose string is the third entry gives position 2.
        String typePretty = type == null ? getString(R.string.greeting_type_default_text) : type.getStandardDisplayString();
        for (String entry : mChoiceArray) {
            if (entry.equals(typePretty)) {
                return i;
            }
            i++;
        }
        i = 0;
        // When no entry matches, the first row is used.
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "Greeting|invalid greeting type, set to 0");
        return i;
    }

    @Override
    public void onResume() {
        super.onResume();

        // In wizard mode the checked row and the temporary type are restored from the active
        // greeting, or from the temporary type when no greeting is active.
        if (inNUT) {
            GreetingDataprovider mGProvider = GreetingDataprovider.getInstance(mContext);
            Greeting greeting = mGProvider.getActiveGreeting();
            Greeting.Type type_tmp = mGreetingFileMgr.getTempGreetingType();
            // With no active greeting and no recordable type, the default row is checked, controls
            // are disabled, and the handlers are not initialised.
            if (greeting == null &&
                    type_tmp != Greeting.Type.CUSTOM_GREETING && type_tmp != Greeting.Type.NAME_GREETING) {

                mChoice.setItemChecked(getPositionForType(null), true);
                disableControls();
                return;
            } else if (greeting != null) {
                Greeting.Type type = greeting.getType();
                mChoice.setItemChecked(getPositionForType(type), true);
                mGreetingFileMgr.setTempGreetingType(type);
            } else {
                mChoice.setItemChecked(getPositionForType(type_tmp), true);
                mGreetingFileMgr.setTempGreetingType(type_tmp);
            }
        }
        // Both handlers are initialised on every resume, so limits and the playback source reflect
        // the current type and files.
        mRecordHandler.init();
        mPlaybackHandler.init();
    }

    @Override
    public void onDestroyView() {
        // Leaving the page ends a recording or playback in progress, with its wakelock and updates.
        mRecordHandler.stop();
        // Each stop does nothing beyond cancelling the countdown when nothing is running.
        mPlaybackHandler.stop();
        super.onDestroyView();
    }

    void commitGreeting() {
        // Only custom and name greetings have a file to store; other types need no work here.
        if (Greeting.Type.CUSTOM_GREETING.equals(mGreetingFileMgr
                .getTempGreetingType())
                || Greeting.Type.NAME_GREETING.equals(mGreetingFileMgr
                .getTempGreetingType())) {
            // Only if greeting need to be saved

            // Stop all playing records
            mRecordHandler.stop();
            // Stopping first ends recording and playback before files are committed or switched.
            mPlaybackHandler.stop();
            boolean ret;
            // Without a temporary file the stored greeting of this type is made active; with one,
            // the temporary file is committed.
            if (null == mGreetingFileMgr.getExistingTempFileUri()) {
                ret = mMgr.switchActiveGreeting();
            } else {
                ret = mGreetingFileMgr.commitTempFile();
            }
            // Display feedback message to user
            ToastManager.getInstance().shortToast(mContext,
                    ret ? R.string.general_greeting_recorded_toast
                            : R.string.greeting_save_failure_toast);
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Greeting|Success to save new Greeting");
        } else {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Greeting|Default Greeting is saved : no need to save it");
        }
    }

    /**
     * Callers read the greeting type the user chose.
     */
    public Greeting.Type getGreetingType() {
        return mGreetingFileMgr.getTempGreetingType();
    }

    /**
     * Stops both handlers, then disables the controls and blanks the time labels.
     */
    private void disableControls() {
        mPlaybackHandler.stop();
        mRecordHandler.stop();
        // These must come after the stops, since stopping a running recording re-initialises
        // playback and would re-enable the play button.
        mRecordButton.setEnabled(false);
        mPlayButton.setEnabled(false);
        mControlBar.setEnabled(false);
        mStartText.setText("");
        mEndText.setText("");
    }

    Greeting.Type getTypeForPosition(int position) {
        // Maps a row to the type whose standard display string equals that row's text, or to null
        // when none matches.
        String strForType = mChoiceArray[position];
        for (Greeting.Type type : Greeting.Type.values()) {
            if (type.getStandardDisplayString().equals(strForType)) {
                return type;
            }
        }
        return null;
    }

    void setSaveable(boolean enable) {
        // Save is enabled or disabled directly, also in wizard mode where the button is hidden.
        mSaveButton.setEnabled(enable);
    }

    void allowNext(boolean enable) {
        // Outside wizard mode this has no effect.
        if (inNUT)
            NutActivityManager.enableValidate(enable);
    }


}
