/*
 * Shows one message passed in the arguments under "MESSAGE_OBJ": its deposit date, sender contact,
 * audio in a MediaBar, an optional text transcription, and buttons for calling, SMS, mail,
 * favorites and trash. onCreateView reads the message, resolves its allowed MessageActions once,
 * and registers a wipe broadcast receiver, a service callback and a call-state listener. onResume
 * refreshes every view from mMsg, starts the proximity sensor and may start playback, and
 * onSyncEnd reloads mMsg from the content provider and refreshes again. Transcription requests go
 * to the bound service, or start the service first and send from mHandler once it connects; the
 * result returns through mCallback to mHandler. The static isDetected flag, set by the proximity
 * sensor, decides whether onPause and onStop stop playback.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dormeren.common.android.contacts.ContactCache;
import com.dormeren.common.android.contacts.ContactWrapper;
import com.dormeren.common.android.contacts.ModernContactAPI;
import com.dormeren.common.android.ui.toolkit.MediaBar;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.service.notification.V2TErrorNotivication;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.ErrorHandler;
import com.dormeren.vvmclient.android.tools.PhoneNumberUtil;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.MessageListItem;
import com.dormeren.vvmclient.android.ui.actions.MessageAction;
import com.dormeren.vvmclient.android.ui.actions.MessageActionPolicyResolver;
import com.dormeren.vvmclient.android.util.CommonUtil;
import com.dormeren.vvmclient.android.util.DateTimeUtils;
import com.dormeren.vvmclient.android.util.IntentUtil;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.StringUtil;
import com.dormeren.vvmclient.constant.BaseConstant;
import com.dormeren.vvmclient.data.db.schema.DB;

import java.util.ArrayList;

/**
 * The MessageDetailFragment class manages the user interface for the message detailed view screen.
 */
public class MessageDetailFragment extends Fragment implements SensorEventListener{

    /**
     * Log calls append a line number taken from the current thread's stack trace to this tag.
     */
    private static final String TAG = Logger.getTagForClass(MessageDetailFragment.class);

    /**
     * Passed to setTextSize, so it is in scaled pixels; used for the buttons of the more-options
     * dialog.
     */
    private static final int TEXT_SIZE_IN_MORE_OPTION = 17;

	private MediaBar mMediaBar = null;
	
    /**
     * Set from the arguments in onCreateView and replaced by a freshly queried copy in onSyncEnd;
     * every update method reads this field.
     */
    private Message mMsg = null;

    /**
     * The more-options dialog most recently built; each options click overwrites it, and both its
     * cancel button and mMoreOptionActionListener cancel whichever one is stored here.
     */
    private Dialog dialog = null;

    /**
     * Records which request waits for the service to connect; mHandler reads it when
     * SERVICE_STATUS_CONNECTED arrives.
     */
    private int mServiceRequestType = 0;
    private final int SERVICE_REQUEST_TRANSCRIPTION = 1;
    /**
     * Used as the what code of the handler message that carries a transcription result from
     * mCallback.
     */
    private final int SERVICE_REQUEST_UPDATEVIEW = 2;
    
    private ImageView mV2tGetTextImageBtn;
    private TextView mV2tTextView;
    private Button mSendSms;
    private Button mSendEmail;
    private Button mCallUser;
    
    /**
     * Built once in onCreateView; each button looks up its own action here by action id through
     * filterAction.
     */
    private ArrayList<MessageAction> mAllowedActions;
    private ErrorHandler mErrorHandler;
    
    /**
     * Lives in the activity layout, not this fragment's; onResume shows it only while a sync is
     * running.
     */
    private ProgressBar mBtnProgressBarHeader;
    
    /**
     * Lets performAutoPlayback start audio only on the first onResume.
     */
    private boolean isFirstEnter=true;
    
    
    /**
     * True while the proximity sensor reports zero distance with the speakerphone off; onPause and
     * onStop then keep playback and the sensor running. Being static, it is shared by all
     * instances.
     */
    public static boolean isDetected=false;
    /**
     * Sender number copied in each onResume; the callback and SMS buttons do nothing while it is
     * empty.
     */
    private String currentNumber="";
    private static final float DIM_SCREEN_BRIGHTNESS=0.05F;
    public SensorManager sensorManager;
    /**
     * Null when the device has no proximity sensor; onCreateView logs that case.
     */
    public Sensor proximitySensor;
    public View viewToLoad;
    /**
     * Toggle in the activity title bar; while checked, a near reading does not dim the screen.
     */
    public ToggleButton speakerphoneBtn;
    /**
     * Window whose brightness onSensorChanged overrides.
     */
    Window mywindow;
    /**
     * System brightness scaled to 0..1 in onResume.
     */
    float oldBrightness;
    
    
	/*
     * receive ONWIPE event.
     */
    BroadcastReceiver mOnWipeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String  receivedAction = intent.getAction();
            // Precedence groups this as wipe OR (empty-wipe AND tag "trash"): any wipe closes the
            // view, an empty-wipe only while the shown message is in the trash.
            if (receivedAction.equals("bcast_action_wipe")
                    || (receivedAction.equals("bcast_action_empty_wipe")) && ("trash".equals(mMsg.getTag()))) {
                // close messages consultation
                getActivity().getSupportFragmentManager().popBackStack();
            }

        }
    };
    
    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
    
    /**
     * Inflates the layout, looks up the widgets, reads the message and registers the receiver,
     * service callback and call-state listener; views are filled later in onResume.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
    	// Cleared again in onDestroy.
    	NavigationActivityManager.mShowingMessageDetailFragment=true;
    	viewToLoad=inflater.inflate(R.layout.msg_detail,container, false);
    	Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Message|Loading Message Details View...");
        sensorManager=(SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor=sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    	if(proximitySensor==null){
    		Logger.v(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|can't get proximity sensor");
    	}
        mywindow = getActivity().getWindow();
        mErrorHandler = new ErrorHandler(getActivity());
        // Looked up in the activity, not in viewToLoad, because the toggle sits in the activity's
        // title bar.
        speakerphoneBtn=(ToggleButton)getActivity().findViewById(R.id.vvm_title_bar_volume_button);
        mV2tGetTextImageBtn=(ImageView) viewToLoad.findViewById(R.id.msg_detail_v2t);
        mV2tTextView=(TextView) viewToLoad.findViewById(R.id.msg_v2t_text);
        mV2tTextView.setVerticalScrollBarEnabled(true);
        // Lets a long transcription scroll inside the TextView itself.
        mV2tTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        
        mMediaBar=(MediaBar) viewToLoad.findViewById(R.id.msg_detail_media_panel);
        
        Bundle bundle = getArguments();
        if (bundle!= null) {
            mMsg = (Message) bundle.getSerializable("MESSAGE_OBJ");
            mMsg.updateContentValues();
        }
        /*
         * create and register a broadcast listener for ONWIPE event type.
         */
        IntentFilter intentFilterForWipe = new IntentFilter();
        intentFilterForWipe.addAction("bcast_action_wipe");
        intentFilterForWipe.addAction("bcast_action_empty_wipe");
        // Registered on the activity, so onDestroy must unregister it from the same activity.
        getActivity().registerReceiver(mOnWipeReceiver, intentFilterForWipe);

        MessageActionPolicyResolver mActionResolver = new MessageActionPolicyResolver(getActivity(), mMsg);
        // Resolved once for the message as it arrived; the mail, favorites, trash and delete
        // buttons all pick their action from this list.
        mAllowedActions = mActionResolver.getAllowedActions();

        /*
         * Update view
         */
        updateDepositDateView();
        
        /*
         * Update media control
         */
        MediaController.registerForVolumeControl(getActivity());
        mSendSms=(Button) viewToLoad.findViewById(R.id.msg_detail_sms);
        // SMS and call stay enabled; their click handler checks currentNumber instead.
        mSendSms.setEnabled(true);
        mSendEmail=(Button) viewToLoad.findViewById(R.id.msg_detail_mail);

        // Offered only when the message's actions include sending mail.
        mSendEmail.setEnabled(MessageActionPolicyResolver.filterAction(mAllowedActions, R.id.action_send_mail) != null);
        mCallUser=(Button) viewToLoad.findViewById(R.id.msg_detail_callback);
        mCallUser.setEnabled(true);
     
        mSendSms.setOnClickListener(mActionUserListener);
        mSendEmail.setOnClickListener(mActionUserListener);
        mCallUser.setOnClickListener(mActionUserListener);
        // Makes onSyncStart and onSyncEnd reach mDetailActivityCallback; a RemoteException is only
        // logged and the view works without sync updates.
        try {
            // Register to service updates
            VVMApplication.getIService().registerToServiceUpdates(mDetailActivityCallback);

            Logger.i("Message|" +TAG + "|"
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Register To Service");
           
        } catch (RemoteException e) {
            Logger.d("Message|" + TAG + "|"
                    + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Service::registerToServiceUpdates - remote exception:\n"
                            + e.getLocalizedMessage());
        }
        // Returning true consumes every touch on the fragment's root, so touches on its empty
        // areas do not reach views behind it.
        viewToLoad.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
        viewToLoad.setFocusableInTouchMode(true);
        viewToLoad.requestFocus();
        TelephonyManager TelephonyMgr = 
        	(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE); 
        // Watches the call state so a ringing call stops playback; onResume registers the same
        // listener again and onDestroyView removes it.
        TelephonyMgr.listen(mTeleListener, 
        	PhoneStateListener.LISTEN_CALL_STATE);
        return viewToLoad;
    }
    
    /**
     * Dispatches on the clicked view's id to the call, SMS or mail action.
     */
    private OnClickListener mActionUserListener=new OnClickListener() {			
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.msg_detail_callback:
					 if (!StringUtil.isEmpty(currentNumber)) {
							Logger.i(TAG + "|"
							        + Thread.currentThread()
							                .getStackTrace()[2].getLineNumber(),
							    "Message|Start Call User Action");
					        IntentUtil.startCallUser(
					                VVMApplication.getContext(),
					                currentNumber);
					 }
					break;	
				case R.id.msg_detail_sms:
					 if (!StringUtil.isEmpty(currentNumber)) {
							Logger.i(TAG + "|"
							        + Thread.currentThread()
							                .getStackTrace()[2].getLineNumber(),
							    "Message|Start Send SMS Action");
					        IntentUtil.startSendSmsIntent(
					                VVMApplication.getContext(),
					                currentNumber);
					 }
					break;
				case R.id.msg_detail_mail:
					Logger.i(TAG + "|"
					        + Thread.currentThread()
					                .getStackTrace()[2].getLineNumber(),
					    "Message|Start Send Email Action");
					// Looked up again on each click and bound to the activity as context before it
					// runs.
					MessageAction msgAction = MessageActionPolicyResolver
					        .filterAction(mAllowedActions, R.id.action_send_mail);
					msgAction.setContext(getActivity());
					// Stored in the button's tag and then run through the tag, the same pattern
					// mActionListener uses.
					mSendEmail.setTag(msgAction);			
			       	 ((MessageAction) mSendEmail.getTag()).apply();
					 mMsg.getCachedContactInfo().getMail();
					break;	
			}
		}
	};
    
    /**
     * Formats the deposit date relative to now; when the formatted string is empty the time view
     * keeps its layout text.
     */
    private void updateDepositDateView() {
        String date = DateTimeUtils.formatRelativeDate(
                getActivity(),
                mMsg.getDepositDate());
        Logger.d(TAG + "|" +
                Thread.currentThread().getStackTrace()[2].getLineNumber(),"Message|Deposit Message date is :" + date);
        if (!StringUtil.isEmpty(date)) {
            TextView msgTime = (TextView) viewToLoad.findViewById(R.id.msg_detail_time);
            msgTime.setText(date);
        }
    }

    /**
     * Runs the MessageAction stored in the clicked view's tag; the trash button uses it.
     */
    OnClickListener mActionListener = new OnClickListener() {
        @Override
        public void onClick(View btn) {
            ((MessageAction) btn.getTag()).apply();
        }
    };
    
    /**
     * Returns early when the fragment is not attached, since the activity lookups below need a
     * live activity.
     */
    private void updateViewOnSyncEnd() {

        if(!isAdded())
        {
        	return;
        }
       
        ProgressBar mPregressBar = (ProgressBar) getActivity().findViewById(
                R.id.refresh_progressbar);
        mPregressBar.setVisibility(View.GONE);
        Logger.i("Message|" +TAG
                + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "End Synchronisation");

        /**
         * Update view after synchronization : Fill UI fields again
         */
        updateViewOnResume();
    }

    /**
     * Common refresh used by onResume and after a sync; each step reads the current mMsg.
     */
    private void updateViewOnResume() {
        updateMsgMedia();
        updateMoreOptionBtn();

        updateContactView();
        updateDeleteBtn();
    
        updateV2tview();
    }

 
    /**
     * Sets a media source only when the bar has none yet, so a resume or sync does not replace
     * audio already loaded; an empty file path clears the source.
     */
    private void updateMsgMedia() {

        /*
         * Update view for Media
         */
    	if (!StringUtil.isEmpty(mMsg.getFile())) {
            if (!mMediaBar.hasMediaSource()) {
            	Uri file = Uri.parse(mMsg.getFile());
            	mMediaBar.setMediaSource(new MediaFile(file), mMsg);
            }
        } else {
        	mMediaBar.setMediaSource(null, null);
           
        }

    }


    private void updateMoreOptionBtn() {
        /**
         * Change the "more option..." button according to the Message status
         */
        ImageButton moreOptionButton = (ImageButton) viewToLoad.findViewById(R.id.media_bar_options_btn);

        moreOptionButton.setVisibility(View.VISIBLE);
        moreOptionButton.setEnabled(true);

        // Groups as (untagged AND unread) OR ((favorites OR trash) AND expired). Example: tag
        // "trash" and expired gives a disabled button; tag "trash" not expired offers the dialog.
        if ((null == mMsg.getTag() && Message.Status.UNREAD == mMsg.getStatus())
                || (
                          "favorites".equals(mMsg.getTag())
                        || "trash".equals(mMsg.getTag())
                    ) && mMsg.hasExpired()) {
            moreOptionButton.setEnabled(false);
        } else {
            // Each click builds a new dialog; it is not cancelable, so only its cancel button or
            // one of its actions closes it.
            moreOptionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = LayoutInflater.from(getActivity()).inflate(
                            R.layout.messageconsult_more_option_menu, null);
                    dialog = new Dialog(getActivity(), R.style.dialog);
                    dialog.setContentView(view);
                    dialog.setCancelable(false);
                    TextView dialogTitle = (TextView) view.findViewById(R.id.pop_up_title);
                    dialogTitle.setText(R.string.messagedetail_more_options_dialog_title);
                    updateFavBtn(view);
                    updateMoveBackFromTrashBtn(view);
                    Button cancelBtn = (Button) view.findViewById(R.id.more_option_cancel);
                    cancelBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Runs the action in the clicked button's tag, then closes the more-options dialog.
     */
    OnClickListener mMoreOptionActionListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MessageAction) v.getTag()).apply();
            dialog.cancel();
        }
    };

    /**
     * Offers "add to favorites" if allowed, otherwise "remove from favorites", and hides the
     * button when neither action is in the list.
     */
    private void updateFavBtn(View v) {
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Message|Action make as Favorites");
        Button favBtn = (Button) v.findViewById(R.id.more_option_fav);
        favBtn.setTextSize(TEXT_SIZE_IN_MORE_OPTION);
        MessageAction msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions,
                R.id.action_move_to_favorites);
        if (msgAction != null) {
            // Quantity 1 with format argument 1 selects the singular form of the plural resource.
            favBtn.setText(getResources().getQuantityString(R.plurals.action_tag_favorites_text,
                    1, 1));
        } else {
            msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions,
                    R.id.action_remove_from_favorites);
            if (msgAction == null) {
                favBtn.setVisibility(View.GONE);
                return;
            }
            favBtn.setText(getResources().getQuantityString(R.plurals.action_untag_favorites_text,
                    1, 1));
        }
        msgAction.setContext(getActivity());
        favBtn.setTag(msgAction);
        favBtn.setOnClickListener(mMoreOptionActionListener);
    }

    /**
     * The button is hidden when the remove-from-trash action is not allowed; otherwise the action
     * gets the activity as context before it goes into the tag.
     */
    private void updateMoveBackFromTrashBtn(View v) {
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Message|Action Move to Trash");
        Button moveBackFromTrashBtn = (Button) v.findViewById(R.id.more_option_moveback);
        moveBackFromTrashBtn.setTextSize(TEXT_SIZE_IN_MORE_OPTION);
        String text = getResources().getQuantityString(R.plurals.action_untag_trash_text, 1, 1);

        moveBackFromTrashBtn.setText(text);
        MessageAction msgAction = MessageActionPolicyResolver
                .filterAction(mAllowedActions, R.id.action_remove_from_trash);

        if(msgAction==null){
            moveBackFromTrashBtn.setVisibility(View.GONE);
        }
        else{
            msgAction.setContext(getActivity());
        }

        moveBackFromTrashBtn.setTag(msgAction);
        moveBackFromTrashBtn.setOnClickListener(mMoreOptionActionListener);
    }

    /**
     * Refreshes the sender's cache entry first, so a contact added since the last visit is shown
     * with its picture, name and label.
     */
    private void updateContactView() {
        /**
         * Change the contact view
         */
    	Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Updating Contact View...");
    			
    	/**
         * Get contact details and update view when new contact has been added
         * to device
         */
        ContactCache.getInstance().refreshContact(mMsg.getSender());
        ContactWrapper c = ContactCache.getInstance().getContact(mMsg.getSender());

        ImageView m_contactPic = (ImageView) viewToLoad.findViewById(R.id.msg_detail_contact_icon);
        if (c.getImage() != null) {
            m_contactPic.setImageBitmap(c.getImage());
        } else {
            // Placeholder picture when the contact has no image.
            m_contactPic.setImageResource(R.drawable.no_contact_picture);
        }

        TextView contactName = (TextView) viewToLoad.findViewById(R.id.msg_detail_name);
        contactName.setText(PhoneNumberUtil.getDisplayFormatedPhoneNumber(
			        c.getDisplayName(),
			        getActivity()));
        	
        if (!TextUtils.isEmpty(c.getLabel())) {
            TextView contactTitleLabel = (TextView) viewToLoad.findViewById(R.id.msg_detail_title_type);
            // Label is shown with a leading dash, e.g. "Mobile" becomes " - Mobile ".
            contactTitleLabel.setText(" - " + c.getLabel() + " ");
        }
        setContactImageBtnAction();
    }

    /**
     * Clicking the picture shows a warning in read-only mode; otherwise it edits the known
     * contact, or inserts a new raw contact prefilled with the sender's number.
     */
    private void setContactImageBtnAction() {
        /**
         * act on contact pic click - add new contact or edit contact
         */
    	Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Set Image Contact");
    	ImageView m_contactPic = (ImageView) viewToLoad.findViewById(R.id.msg_detail_contact_icon);

    	new ModernContactAPI();

        m_contactPic.setOnClickListener(new OnClickListener() {	
		
			@Override
            public void onClick(View v) {
                if (VVMApplication.readOnlyMode()) {
                    new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.action_warn_read_only_title)
                            .setMessage(R.string.action_warn_read_only_msg)
                            .setNeutralButton(android.R.string.ok, null).show();
                } else {
	                String phoneNum = mMsg.getSender();
                    // Refreshed again on click, since the contact may have changed since the view
                    // was filled.
                    ContactCache.getInstance().refreshContact(phoneNum);
                    ContactWrapper c = ContactCache.getInstance()
                            .getContact(phoneNum);
	
	
                    Intent contactIntent;
                    // A phone in the cache entry means a matching contact exists, so it is opened
                    // for editing by the cached contact id.
                    if (c.getPhone() != null) {
                        contactIntent = new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(
                                CommonUtil.getAPIContactUri(), Long.toString(mMsg.getCachedContactInfo().getId())));
                    } else {
                        Uri contactUri = Uri.withAppendedPath(CommonUtil.getAPIContactUri(),
                                Long.toString(mMsg.getCachedContactInfo().getId()));
                        contactIntent = new Intent(Intent.ACTION_INSERT);
                        contactIntent.setType("vnd.android.cursor.dir/raw_contact");
                        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mMsg.getSender());
                    }
                    // Extra passed to the contacts editor along with the intent.
                    contactIntent.putExtra("exit_on_sent", true);
                    startActivity(contactIntent);
                }
            }
		});
    }

    /**
     * Disabled while the message is only partly synchronized; otherwise it prefers move-to-trash,
     * falls back to delete, and is disabled when neither is allowed.
     */
    private void updateDeleteBtn() {
        /**
         * Set up the trash button according to the allowed actions
         */
        ImageView trashBtn = (ImageView) viewToLoad.findViewById(R.id.media_bar_library_btn);

        trashBtn.setImageResource(R.drawable.del_trash_style);
        trashBtn.setVisibility(View.VISIBLE);

        if (Message.SyncState.PARTIAL.equals(mMsg.getSynchronizationState())) {
            trashBtn.setEnabled(false);
        } else {
            trashBtn.setEnabled(true);
            MessageAction msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions, R.id.action_move_to_trash);
            if (msgAction == null) {
                msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions, R.id.action_delete);
            }
            if(msgAction==null){
                trashBtn.setEnabled(false);
            }
            else{
                msgAction.setContext(getActivity());
                trashBtn.setTag(msgAction);
                trashBtn.setOnClickListener(mActionListener);
            }
        }
    }

    /**
     * Existing text is shown directly. Otherwise, if on-demand text is enabled, a request button
     * appears unless the message is partial, in favorites or in trash, and it is disabled while a
     * request is pending.
     */
    private void updateV2tview() {
    	mV2tGetTextImageBtn.setVisibility(View.GONE);
    	if(mMsg.getText()!=null){
    		mV2tTextView.setVisibility(View.VISIBLE);
    		mV2tTextView.setText(mMsg.getText());
    		mV2tGetTextImageBtn.setVisibility(View.GONE);
    	}
    	else if(VVMApplication.getConfiguration().isUserDemandTextMessages()){
    		mV2tTextView.setVisibility(View.GONE);
    		if( Message.SyncState.PARTIAL.equals(mMsg.getSynchronizationState())||
    				"favorites".equals(mMsg.getTag()) ||
    				"trash".equals(mMsg.getTag())
    			)
    		{
    			mV2tGetTextImageBtn.setVisibility(View.GONE);
    		}
    		else{
	    		mV2tGetTextImageBtn.setVisibility(View.VISIBLE);
	    		// A non-zero flag marks a request already sent, so the button stays disabled until
	    		// mHandler reports a failure.
	    		if(0 != mMsg.isV2TRequesting())
	    		{
	    			mV2tGetTextImageBtn.setEnabled(false);
	    		}
	    		else
	    		{
	    			mV2tGetTextImageBtn.setEnabled(true);
		    		mV2tGetTextImageBtn.setOnClickListener(new OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				// Storage is checked before the network; each failing state shows its
		    				// own toast and sends nothing. Example: storage fine but roaming shows
		    				// the roaming toast only.
		    				int storageStatus = VVMApplication.checkStorage();
		    				if(BaseConstant.STORAGE_ERROR_ABSENT == storageStatus){
		    					ToastManager.getInstance().shortToast(getActivity(), R.string.messagedetail_transcription_error_storage_absent_toast);
		    				}
		    				else if(BaseConstant.STORAGE_ERROR_FULL == storageStatus){
		    					ToastManager.getInstance().shortToast(getActivity(), R.string.messagedetail_transcription_error_storage_full_toast);
		    				}
		    				else if(BaseConstant.STORAGE_ERROR_ALMOST_FULL == storageStatus){
		    					ToastManager.getInstance().shortToast(getActivity(), R.string.messagedetail_transcription_error_storage_almost_full_toast);
		    				}
		    				else{
		    					int networkStatus = VVMApplication.checkNetworkStatus();
		    					if(BaseConstant.NETWORK_ROAMING == networkStatus){
		    						ToastManager.getInstance().shortToast(getActivity(), R.string.messagedetail_transcription_error_network_roaming_toast);
		    					}
		    					else if(BaseConstant.NETWORK_UNAVAILABLE == networkStatus){
		    						ToastManager.getInstance().shortToast(getActivity(), R.string.messagedetail_transcription_error_network_unavailable_toast);
		    					}
		    					else{
		    						getTranscription();
		    						// The pending flag is persisted, so reopening the message
		    						// keeps the button disabled while the service works.
		    						mMsg.setV2TRequesting(1);
		    						mMsg.updateInStorage();
		    						mV2tGetTextImageBtn.setEnabled(false);
		    				    	getActivity().findViewById(R.id.refresh_progressbar).setVisibility(View.VISIBLE);
		    				    	ToastManager.getInstance().shortToast(getActivity(), R.string.messagedetail_transcription_requesting_toast);
		    					}
		    				}
		    			}
		    		});

	    		}
    		}
    	}
    	
    	
    }
    
    /**
     * Sends the request at once when the service is bound; otherwise stores the request type and
     * starts the service, and mHandler sends it on connection.
     */
    private void getTranscription(){
    	try {
			IMainService iService = VVMApplication.getIService();
			if (iService != null) {
				iService.getTranscription(mCallback, mMsg.getMessageUId());
			} else {
				mServiceRequestType = SERVICE_REQUEST_TRANSCRIPTION;
				VVMApplication.startService(mHandler);
			}
		} catch (RemoteException e) {
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Service::triggerSynchronization - remote exception:\n" + e.getLocalizedMessage());
		}
    }

    /**
     * While isDetected is true the phone is held near the ear, so playback and the sensor keep
     * running through the pause.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	if(isDetected==false){
    		mMediaBar.stopPlayBack();
    		sensorManager.unregisterListener(this, proximitySensor);
    	}
    
    }
    /**
     * Same rule as onPause, applied when the fragment stops.
     */
    @Override
    public void onStop()
    {
    	super.onStop();
    	if(isDetected==false){
    		mMediaBar.stopPlayBack();
    		sensorManager.unregisterListener(this, proximitySensor);
    	}
  
    }
    /**
     * Undoes the registrations made in onCreateView and clears the showing flag before releasing
     * the view tree.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NavigationActivityManager.mShowingMessageDetailFragment=false;
        mMediaBar.reset();
        getActivity().unregisterReceiver(mOnWipeReceiver);
        try {
            VVMApplication.getIService()
                    .unregisterFromServiceUpdates(mDetailActivityCallback);
        } catch (RemoteException e) {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Service::registerToServiceUpdates - remote exception:\n" + e.getLocalizedMessage());
        }
    	unbindDrawables(viewToLoad);
    	System.gc();
    }
    
	/**
	 * Depth first, clears each background drawable's callback so it no longer holds its view;
	 * children are visited before removeAllViews, which would otherwise leave none to visit.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	} 
	
    @Override
	public void onDetach() {
		super.onDetach();
	}
    /**
     * Stops playback and the sensor whatever isDetected is, and stops call-state listening.
     */
    @Override
    public void onDestroyView()
    {
    	
    	super.onDestroyView();
    	mMediaBar.stopPlayBack();
    	sensorManager.unregisterListener(this, proximitySensor);
    	// The call-state listener registered in onCreateView and onResume goes with the view.
    	((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE))
    	        .listen(mTeleListener, PhoneStateListener.LISTEN_NONE);
    }
    


    /**
     * Order matters: views are refreshed and speakerphone routing set before performAutoPlayback
     * may start audio.
     */
    @Override
    public void onResume() {
        super.onResume();
        TelephonyManager TelephonyMgr = 
        	(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE); 
        TelephonyMgr.listen(mTeleListener, 
        	PhoneStateListener.LISTEN_CALL_STATE);

        try {
			// The setting is 0..255, scaled to a window brightness fraction, e.g. 255 gives 1.0
			// and 128 about 0.5; a missing setting leaves the old value.
			oldBrightness=android.provider.Settings.System
			        .getInt(getActivity().getContentResolver(),
			                Settings.System.SCREEN_BRIGHTNESS) / 255f;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		mBtnProgressBarHeader = (ProgressBar) getActivity().findViewById(
				R.id.refresh_progressbar);
    	// Mirrors the application's sync status in the header progress bar.
    	if(VVMApplication.getSyncStatus()){
    		mBtnProgressBarHeader.setVisibility(View.VISIBLE);
    	}
    	else{
    		mBtnProgressBarHeader.setVisibility(View.GONE);
    	}
    	// Refreshed on each resume so the call and SMS buttons use the current sender.
    	currentNumber=mMsg.getSender();
        updateViewOnResume();
        VVMApplication.setSpeakerphone(getActivity(), mMediaBar.getMediaController());
		performAutoPlayback();
    }
        
	/**
	 * Compares the configured mode with the "always" setting string ignoring case, e.g. "Always"
	 * matches "always"; the flag is cleared either way, so later resumes never autoplay.
	 */
	private void performAutoPlayback() {
		if (isFirstEnter) {
			Configuration config = VVMApplication.getConfiguration();

			if (getString(R.string.settings_automatic_playback_mode_always)
					.toUpperCase()
					.equals(config.getAutoPlaybackMode().toUpperCase())) {
				mMediaBar.startPlayBack();
			}
			isFirstEnter = false;
		}
	}

    /** One listener, so registering again on each resume replaces it rather than adding another. */
    private final TeleListener mTeleListener = new TeleListener();

    /**
     * Extend PhoneStateListener to monitor call state changes. It will stop
     * playback when a phone call is incoming
     */
    class TeleListener extends PhoneStateListener {

        /**
         * Only a ringing call stops playback; other states are ignored and playback is not resumed
         * afterwards.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                mMediaBar.stopPlayBack();
                break;
            }
        }
    }
	
    /**
     * Service update callback class
     */
    private MainServiceCallback mDetailActivityCallback = new MainServiceCallback() {
        @Override
        public void onSyncStart() throws RemoteException {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        // Posts to the UI thread, re-reads this message by its key, e.g. "_id=42", replaces mMsg
        // and refreshes; with no matching row the view stays as is, and the cursor is closed in
        // both cases.
        @Override
        public void onSyncEnd() throws RemoteException {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String messageFilter = BaseColumns._ID + "=" + mMsg.getKey();

                    ContentResolver cr = VVMApplication.getContext().getContentResolver();
                    Cursor tmpCursor = cr.query(DB.Messages.CONTENT_URI,
                            MessageListItem.MESSAGE_QUERY_FIELDS,
                            messageFilter, null, null);

                    if (tmpCursor.moveToFirst()) {
                        mMsg = Message.fromCursor(tmpCursor);

                        // Update view
                        updateViewOnSyncEnd();
                    }
                    tmpCursor.close();

                }
            });
        }
    };
        
    /**
     * A reading of zero, within 1e-7, counts as near only with the speakerphone off; any other
     * reading, or the speakerphone on, restores full brightness and clears isDetected. Example:
     * 5.0 restores full brightness.
     */
    @Override
    public  void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];

		if (Math.abs(distance - 0.0f) < 0.0000001 && !speakerphoneBtn.isChecked()) {
			Logger.i(TAG
			        + "|"
			        + Thread.currentThread().getStackTrace()[2]
			                .getLineNumber(), "Message|Sensor changed status..");
	        // The screen is blacked out only when the application holds a wake lock; isDetected is
	        // set either way.
	        if(VVMApplication.isWakelocked())
	        {
	        	LayoutParams lp = mywindow.getAttributes();
	        	lp.screenBrightness = 0.0f;
	        	mywindow.setAttributes(lp);
	        } 
			isDetected = true;

		} else {
			LayoutParams lp = mywindow.getAttributes();
			lp.screenBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			mywindow.setAttributes(lp);
			isDetected = false;
		}
        
    }

    /**
     * Wraps the transcription result in a message with what SERVICE_REQUEST_UPDATEVIEW and a
     * "result" boolean, so the UI work runs in mHandler.
     */
    private final MainServiceCallback mCallback = new MainServiceCallback() {

    	@Override
    	public void onGetTranscriptionEnd(boolean result) throws RemoteException {
    		android.os.Message msg = new android.os.Message();
    		msg.what = SERVICE_REQUEST_UPDATEVIEW;
    		Bundle bundle = new Bundle();
    		bundle.putBoolean("result", result);
    		msg.setData(bundle);
    		mHandler.sendMessage(msg);
    	}

    };

    /**
     * Handles two codes: service connected, which sends the pending request, and transcription
     * result, which updates the view.
     */
    private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(android.os.Message msg) {
    		if (msg.what == BaseConstant.SERVICE_STATUS_CONNECTED) {
    			IMainService iService = VVMApplication.getIService();
    			try {
    				switch (mServiceRequestType) {
    				case SERVICE_REQUEST_TRANSCRIPTION:
    					// Sends the request stored before the service started and registers the
    					// error handler with the now bound service.
    					iService.getTranscription(mCallback, mMsg.getMessageUId());
    					mErrorHandler.register(iService);
    					break;
    				}
    			} catch (RemoteException e) {
    				Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Get transcription failed, " + e.getLocalizedMessage());
    			}
    		}
    		else if (msg.what == SERVICE_REQUEST_UPDATEVIEW) {
    			boolean result = msg.getData().getBoolean("result");
    			// On failure the pending flag is cleared and persisted and the request button
    			// enabled again, so the user can retry.
    			if (result == false) {
    				// transcription request failed
    				mMsg.setV2TRequesting(0);
    				mMsg.updateInStorage();
    				mV2tGetTextImageBtn.setVisibility(View.VISIBLE);
    				mV2tGetTextImageBtn.setEnabled(true);
    				new V2TErrorNotivication().displayNotification();
    			}
    	    	// Runs for both results: hides the header progress bar and shows the order-sent
    	    	// toast.
    	    	getActivity().findViewById(R.id.refresh_progressbar).setVisibility(View.GONE);
    	    	ToastManager.getInstance().shortToast(getActivity(), R.string.messagedetail_transcription_order_sent_toast);
    		}
    	}
    };
}
