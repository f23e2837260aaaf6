/*
 * Shows the header message of one message group as a panel with the sender name and number, a
 * media bar, swipe hints, a speaker toggle and a row of action buttons. The nested Adapter creates
 * one ContactPanel per row in newView and, in bindView, passes the cursor to the panel's update.
 * updateMessages keeps the current group's header message, and updateView draws the panel from
 * getMessage(). Each button click applies the MessageAction that updateView stored in that
 * button's tag. Audio interruptions reported by AudioMonitor reach the views through mMonitor,
 * which posts its changes to the root view.
 */
package com.dormeren.vvmclient.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dormeren.common.android.contacts.ContactWrapper;
import com.dormeren.common.android.ui.toolkit.MediaBar;
import com.dormeren.common.android.ui.toolkit.SmartUpdateAdapter;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.AudioMonitor;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.MessageGroupCursor;
import com.dormeren.vvmclient.android.ui.actions.MessageAction;
import com.dormeren.vvmclient.android.ui.actions.MessageActionPolicyResolver;
import com.dormeren.vvmclient.android.util.Logger;

import java.util.ArrayList;

public class ContactPanel extends MessageViewWrapper
{
    // STATIC
	private static final String TAG = Logger.getTagForClass(ContactPanel.class);

	/**
	 * The number beside each name is its position in the array.
	 */
	public static final String [] MESSAGE_QUERY_FIELDS = new String[]
	                                               	{
		"_id",  // 0
        "SENDER", // 1
        "DEPOSIT_DATE",   // 2
        "STATUS",    // 3
        "TYPE",    // 4
        "TAG",    // 5
        "LIFETIME",    // 6
        "NEW_LIFETIME",    // 7
        "FILE",    // 8
        "SYNC", // 9
	                                               	};

	// GUI
	final MediaPanel 	mMediaPanel;
	private final ImageButton 	mMoreOptionsButton;	
	private final ImageButton 	mCallBackButton;	
	private final ImageButton 	mSendSMSButton;
	private final ImageButton 	mMoveToButton;	
	private final ImageButton 	mContactButton;
	
	private final TextView	mSenderText;
	private final TextView	mNumberText;
	private final TextView	mSwipeText;
	private final ImageView	mSwipeLeftIcon;
	private final ImageView	mSwipeRightIcon;
	
	final ToggleButton		mSpeakerButton;
	
	//
	// INIT
	//
	public ContactPanel(Context ctx)
	{
		super(ctx,R.layout.messageconsult_panel);
		// mMonitor is already set here although it is declared further down, because instance
		// field initializers run right after super returns and before the rest of this body.
		AudioMonitor.getInstance().registerListener(mMonitor);

		// Button Bar
		mCallBackButton 	= (ImageButton)mRoot.findViewById(R.id.action_bar_call_back_btn);
		mContactButton	= (ImageButton)mRoot.findViewById(R.id.contact_bar_contact_btn);
		mMoreOptionsButton= (ImageButton)mRoot.findViewById(R.id.action_bar_more_options_btn);
		mMoveToButton 	= (ImageButton)mRoot.findViewById(R.id.action_bar_move_to_btn);
		mSendSMSButton 	= (ImageButton)mRoot.findViewById(R.id.action_bar_send_sms_btn);
		mMediaPanel		= (MediaPanel)mRoot.findViewById(R.id.messageconsult_media_panel);
		mSenderText		= (TextView)mRoot.findViewById(R.id.contact_bar_sender_txt);
		mNumberText		= (TextView)mRoot.findViewById(R.id.contact_bar_sender_num_txt);
		mSwipeText		= (TextView)mRoot.findViewById(R.id.messageconsult_swipe_indication);
		mSwipeLeftIcon 	= (ImageView)mRoot.findViewById(R.id.messageconsult_swipe_indication_left);
		mSwipeRightIcon = (ImageView)mRoot.findViewById(R.id.messageconsult_swipe_indication_right);
		
		mSpeakerButton 	= (ToggleButton)mRoot.findViewById(R.id.action_bar_speaker_btn);
		// Toggling the speaker switches the live media bar output and records the choice through
		// mConf.
		mSpeakerButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v){
					boolean on = ((Checkable)v).isChecked();
					Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Speaker button is selected");
					mMediaPanel.getMediaBar().useLoudSpeaker(on);
					mConf.setSpeakerPhoneStatus(on);
				}				
			});
	
		// Button initialisation		
		mMoreOptionsButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v){
			        Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"Message|More details button is selected");
					// This button opens the root view's context menu instead of applying a tagged
					// action.
					mRoot.showContextMenu();
				}
			});

		// These four buttons share one listener, which applies whatever MessageAction updateView
		// last stored in the clicked button's tag.
		mCallBackButton		.setOnClickListener(mButtonBarClickListener);
	    mSendSMSButton		.setOnClickListener(mButtonBarClickListener);
	    mMoveToButton		.setOnClickListener(mButtonBarClickListener);
	    mContactButton		.setOnClickListener(mButtonBarClickListener);
	}
	
	//
	///////////////////
	// CONTROL
	///////////////////
    public void startMediaPlayBack(){
    	Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"Message|Start PlayBack");
    	mMediaPanel.getMediaBar().startPlayBack();
    }

    public void stopMediaPlayBack(){
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"Message|Stop PlayBack ");
    	mMediaPanel.getMediaBar().stopPlayBack();
    }

	@Override
	public void updateMessages(Cursor cursor)
	{
		// The cursor must be a MessageGroupCursor. Only the header message of its current group is
		// kept, so mMessages holds exactly one entry afterwards.
		mMessages.clear();
		Message msg = ((MessageGroupCursor)cursor).getCurrent().getHeaderMessage();
		// Contact details are refreshed here, before updateView reads them through
		// getFreshContactInfo.
		msg.refreshContactInfo();
		mMessages.add(msg);
	}
	
	@Override
	public void updateView(Cursor cursor)
	{
		Message msg = getMessage();
		
		// Sender and number
		ContactWrapper contact = msg.getFreshContactInfo();
		// The display name is parsed as HTML, so any markup in it is rendered rather than shown as
		// plain text.
		mSenderText.setText(Html.fromHtml(contact.getDisplayName()));
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"Message|Current Message Infos....");
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"Message|Message from :"+contact.getDisplayName());
		// An unmatched contact hides the number row. Otherwise the row shows the label and phone
		// through a format string when the label is non-empty, or the bare phone when it is not.
		if ( contact.isUnmatched() ){
			mNumberText.setVisibility(View.GONE);
		}else {
			Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"Message|Message contact not found");
			String numberText;
			String label = contact.getLabel();
			// A null label and an empty label both fall back to the bare phone number.
			if ( label != null && label.length() > 0 ){
				numberText = mContext.getString(R.string.messageconsult_type_and_number_text,
												label,
												contact.getPhone());
			} else {
				numberText = contact.getPhone();
			}
			Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"Message|Message from number :"+numberText);

			mNumberText.setText(numberText);
			mNumberText.setVisibility(View.VISIBLE);
		}

		// Media bar (without update)
		mMediaPanel.setMessage(msg);
		
		// Conditional panel part
		if (msg.getType().equals(Message.Type.X_EMPTY_CALL_CAPTURE)) {
			// For an empty call capture the call-back, SMS and more-options buttons are disabled.
			// The contact and move-to buttons are set further down.
			mCallBackButton.setEnabled(false);
			mSendSMSButton.setEnabled(false);
			mMoreOptionsButton.setEnabled(false);
		} else {
			// A recycled panel enables again what an empty call capture disabled.
			mCallBackButton.setEnabled(true);
			mSendSMSButton.setEnabled(true);
			mMoreOptionsButton.setEnabled(true);
		}
				
		
		
		// These operator flags decide whether the swipe text and the arrow icons are touched at
		// all. When a flag is false, that element keeps whatever state it had before.
		boolean showSwipeText = mContext.getResources().getBoolean(R.attr.operator_show_swipe_indication_text);
		boolean showSwipeIcon = mContext.getResources().getBoolean(R.attr.operator_show_swipe_indication_icon);
		
		
		// Swipe infos settings
		if ( 1 == cursor.getCount() )
		{
			// A single row is both first and last, so it is tested before isFirst. Its hint text
			// is cleared and both arrows are hidden.
			if (showSwipeText){
				mSwipeText.setText(null);
			}
			if (showSwipeIcon){
				mSwipeLeftIcon.setVisibility(View.GONE);
				mSwipeRightIcon.setVisibility(View.GONE);}
		}
		else
		if ( cursor.isFirst() )
		{
			// On the first of several rows, for example row 0 of 3, only the right arrow shows.
			if (showSwipeText){
				mSwipeText.setText(R.string.messageconsult_swipe_left);
			}
			if (showSwipeIcon){
				mSwipeRightIcon.setVisibility(View.VISIBLE);
				mSwipeLeftIcon.setVisibility(View.GONE);}
		}
		else
		if ( cursor.isLast() )
		{
			// On the last row, for example row 2 of 3, only the left arrow shows.
			if (showSwipeText){
				mSwipeText.setText(R.string.messageconsult_swipe_right);
			}
			if (showSwipeIcon){
				mSwipeLeftIcon.setVisibility(View.VISIBLE);
				mSwipeRightIcon.setVisibility(View.GONE);}
		}
		else
		{
			// Any middle row, for example row 1 of 3, shows both arrows.
			if (showSwipeText){
				mSwipeText.setText(R.string.messageconsult_swipe_both);
			}
			if (showSwipeIcon){
				mSwipeLeftIcon.setVisibility(View.VISIBLE);
				mSwipeRightIcon.setVisibility(View.VISIBLE);
			}
		}
		
		
		//Speaker button settings and loud speaker usage
		boolean loudSpeakerOn = mVVMPreferences.isSpeakerPhoneOn();
		// The toggle is set from the stored preference each time the panel is bound.
		mSpeakerButton.setChecked(loudSpeakerOn); 
		
		// During an audio interruption the toggle is disabled and playback is paused.
		// mMonitor.onBackFromInterrupt enables them again.
		if (AudioMonitor.getInstance().isInInterrupt()){
			mSpeakerButton.setEnabled(false);		
			mMediaPanel.getMediaBar().pauseAndDisable();
		}else{
			mMediaPanel.getMediaBar().useLoudSpeaker(loudSpeakerOn);
		}
		
		// Button Bar
		MessageAction a;
		
		// Contact
		a = MessageActionPolicyResolver.filterGroup(mActions,R.id.action_group_contact).get(0);
		// The contact group must hold at least one action, because get(0) above throws on an empty
		// list. The contact photo replaces the action icon whenever a photo exists.
		Bitmap b = contact.getImage();
		if (null == b){
			mContactButton.setImageDrawable(a.getIcon());
		}
		else
		{
			mContactButton.setImageBitmap(b);
		}
		// This tag is the action that mButtonBarClickListener applies on click.
		mContactButton.setTag(a);
		a.alreadyUsed(true);
		
		{
			// Call-back and SMS take the first and second reply-group actions, in that order, so
			// the reply group needs at least two entries.
			ImageButton [] buttons = new ImageButton[2];
			int idx = 0;
			buttons[idx++] = mCallBackButton;
			buttons[idx++] = mSendSMSButton;
			ArrayList<MessageAction> actions = MessageActionPolicyResolver.filterGroup(mActions,R.id.action_group_reply);
			idx = 0;
			for( ImageButton b_ : buttons )
			{
				a = actions.get(idx++);				
				b_.setImageDrawable(a.getIcon());
   				b_.setVisibility(View.VISIBLE);
                b_.setTag(a);
                a.alreadyUsed(true);
			}
		}
		
		//Move to settings
		ArrayList<MessageAction> moveTo = MessageActionPolicyResolver.filterGroup(mActions,R.id.action_group_move_to);
		a = moveTo.isEmpty() ? null : moveTo.get(0);
		// With no move-to action (an empty call capture, an expired favourite) or no icon the
		// button stays INVISIBLE, keeping its layout space. Its tag is cleared because clicks
		// apply the tag's action.
		if (null == a || null == a.getIcon()) {
			mMoveToButton.setVisibility(View.INVISIBLE);
			mMoveToButton.setTag(null);
		} else
		{
			mMoveToButton.setImageDrawable(a.getIcon());
			mMoveToButton.setVisibility(View.VISIBLE);
			mMoveToButton.setTag(a);
			// The button stays visible but is disabled when the action reports shallBeDisabled.
			mMoveToButton.setEnabled(!a.shallBeDisabled());
			a.alreadyUsed(true);
		}

		// Once playback passes mConf.getMarkReadThreshold(), the listener applies the mark-as-read
		// action through applyNoUpdate.
		mMediaPanel.getMediaBar().setThresholdReachedListener(
			new MediaBar.ThresholdReachedListener()
			{
				@Override public boolean onThresholdReached()
				{
					// getMarkAsRead may return null, and then reaching the threshold does nothing.
					MessageAction act = MessageActionPolicyResolver.getMarkAsRead(mContext, msg);
					if ( null != act )
						act.applyNoUpdate();
					
					return true;
				}	
			},
			mConf.getMarkReadThreshold());		
	}

	//
	////////////////
	// INTERNAL CLASS
	///////////////
	public static final class Adapter extends SmartUpdateAdapter
	{
		//
		// INIT
		//
		boolean mBlockNotif = false;
		/**
		 * The wrapper starts with no adapter, and the private CursorAdapter is installed right
		 * after. The cast of mAdapter in shallMoveForwardFrom relies on this.
		 */
		public Adapter(Context ctx, Cursor cursor)
		{
			super(null);
			setWrappedAdapter(new CursorAdapter(ctx,cursor));
		}		
		
		/**
		 * Returns true when the state's current header message was deposited later than the last
		 * bound row. For example, a last bound date of 1000 and a state date of 1500 give true,
		 * and 1000 gives false. mDate starts at -1, so before any bind every date above -1 counts
		 * as newer.
		 */
		@Override
		public boolean shallMoveForwardFrom(Object state)
		{
			long date = ((MessageGroupCursor)state).getCurrent().getHeaderMessage().getDepositDate();
			return (date > ((CursorAdapter)mAdapter).mDate);
		}
		
		/**
		 * While blocked, onContentChanged skips the super call, so data changes do not refresh the
		 * adapter. A change that arrives while blocked is not replayed when
		 * allowUpdateNotifications is called.
		 */
		public void blockUpdateNotifications()
		{
			mBlockNotif = true;
		}

		public void allowUpdateNotifications()
		{
			mBlockNotif = false;
		}
		
		private class CursorAdapter extends android.widget.CursorAdapter
		{
			//
			// CONST
			//
			CursorAdapter(Context ctx, Cursor cursor)
			{
				// Passing true asks the framework adapter to requery automatically when the
				// content changes.
				super(ctx,cursor,true);
			}
			
			//
			// SMART UPDATE
			//
			long mDate = -1;
					
			//
			// OVERRIDES
			//
			@Override public View newView(Context context, Cursor cursor, ViewGroup parent)
			{
				// Each new row view belongs to a fresh ContactPanel. bindView finds that panel
				// again with MessageViewWrapper.getFromView.
				ContactPanel panel = new ContactPanel(context);
				return panel.getView();
			}
			
			@Override public void bindView(View view, Context context, Cursor cursor)
			{
				MessageViewWrapper panel = MessageViewWrapper.getFromView(view);
				panel.update(cursor);		
				// Stores the deposit date of the row just bound, which shallMoveForwardFrom
				// compares against.
				mDate = ((MessageGroupCursor)cursor).getCurrent().getHeaderMessage().getDepositDate();
			}
		
			@Override
			protected void onContentChanged()
			{
				if ( !mBlockNotif ){
					super.onContentChanged();
				}
			}
		}
	}
	
	/////////////////
	// OVERRIDES
	/////////////////
	private final AudioMonitor.AudioStateListener mMonitor = new AudioMonitor.AudioStateListener()
	{
		@Override public void onInterrupted()
		{
			// Audio callbacks are posted to the root view, so the toggle and the media bar are
			// changed on the view's UI thread.
			mRoot.post(new Runnable()
			{
				@Override public void run()
				{
					mSpeakerButton.setEnabled(false);
					mMediaPanel.getMediaBar().pauseAndDisable();					
				}
			});
		}

		@Override public void onBackFromInterrupt()
		{
			mRoot.post(new Runnable()
			{
				@Override public void run()
				{
					mSpeakerButton.setEnabled(true);				
					mMediaPanel.getMediaBar().enableBack();					
					// When the interruption ends, the stored loudspeaker preference is applied to
					// the media bar again.
					mMediaPanel.getMediaBar().useLoudSpeaker(mVVMPreferences.isSpeakerPhoneOn());
				}
			});
		}		
	};

	/////////////////
	// INTERNAL
	/////////////////
	private final View.OnClickListener mButtonBarClickListener = new View.OnClickListener()
	{
		// Applies the MessageAction that updateView stored as the clicked button's tag.
		@Override public void onClick(View v){
			((MessageAction)v.getTag()).apply();
		}
	};
	
}
