/*
 * Switches a frame between three children of the media_panel layout (a media bar, a downloading
 * bar and an info text) and shows one of them at a time. setMessage picks the child from the
 * message's file, its type and the network state. When the device is offline, the panel shows the
 * unavailable text and polls NetworkStatus through mHandler every POLL_INTERVAL milliseconds, and
 * it switches to the downloading bar once a connection appears. Attaching to a window restarts
 * this poll while the text is shown, and detaching cancels it.
 */
package com.dormeren.vvmclient.android.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormeren.common.android.ui.toolkit.MediaBar;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.util.NetworkStatus;

public class MediaPanel extends FrameLayout
{
	//
	// STATIC PROPERTY
	//
	private static final long POLL_INTERVAL = 1000;
	/**
	 * This is the only message kind mHandler handles. Removing messages of this kind cancels any
	 * poll that is still pending.
	 */
	private static final int HANDLER_MSG_POLL_NETWORK = 1;
	
	//
	// PROPERTIES
	//
	private MediaBar 	mMediaBar = null;
	private View 		mDownloadBar = null;
	private TextView	mInfoText;
	
	private NetworkStatus mNetwork;
	
	//
	// INIT
	//
	public MediaPanel(Context context)
	{
		super(context);
		setup(context);
	}
	
	public MediaPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(context);
	}

	public MediaPanel(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setup(context);
	}
	
	/**
	 * A null file on an empty call capture gives a zero-length bar with no source. Any other null
	 * file resets MediaController and shows either the downloading bar or the offline text. A
	 * network poll left by the previous message is dropped first.
	 */
	public void setMessage(com.dormeren.vvmclient.android.storage.Message msg)
	{
		mHandler.removeMessages(HANDLER_MSG_POLL_NETWORK);
		String uri = msg.getFile();
		if ( null == uri )
		{
			if (msg.getType().equals(com.dormeren.vvmclient.android.storage.Message.Type.X_EMPTY_CALL_CAPTURE)) {
				showMediaBar();
				getMediaBar().setMediaLength(0);
				getMediaBar().setMediaSource(null,null);
			} else {
				MediaController.getInstance().reset();
				handleNoMessageFile();
			}
		} else {
			Uri file = Uri.parse(uri);
			MediaFile src = new MediaFile(file);
			// The message key becomes the media source id.
			src.setId(msg.getKey());
			getMediaBar().setMediaSource(src,null);
			showMediaBar();
		}
	}
		
	private void handleNoMessageFile()
	{
		// When connected, the downloading bar is shown. When offline, the unavailable text is
		// shown and polling starts, and the poll later swaps in the downloading bar.
		if ( mNetwork.isConnected() )
		{
			showDownloadingBar();
		}
		else
		{
			showInfoText(R.string.messageconsult_msg_unavailable_no_network);
			pollUntilNetworkReachable();
		}
	}

	private void showMediaBar()
	{
		getDownloadingBar().setVisibility(View.INVISIBLE);
		getInfoText().setVisibility(View.INVISIBLE);
		getMediaBar().setVisibility(View.VISIBLE);
	}
	
	private void showInfoText(int textId)
	{
		getMediaBar().setVisibility(View.INVISIBLE);
		getDownloadingBar().setVisibility(View.INVISIBLE);

		TextView infoText = getInfoText();
		infoText.setText(textId);
		infoText.setVisibility(View.VISIBLE);
	}
	
	private void showDownloadingBar()
	{
		getMediaBar().setVisibility(View.INVISIBLE);
		getInfoText().setVisibility(View.INVISIBLE);
		getDownloadingBar().setVisibility(View.VISIBLE);
	}

	private void setup(Context ctx)
	{
		mNetwork = NetworkStatus.get();
		// The layout is inflated into this frame so the lazy getters below can find its children.
		// All three children start hidden until setMessage runs.
		LayoutInflater.from(ctx).inflate(R.layout.media_panel, this);
		getMediaBar().setVisibility(View.INVISIBLE);
		getDownloadingBar().setVisibility(View.INVISIBLE);
		getInfoText().setVisibility(View.INVISIBLE);
	}
	
	public MediaBar getMediaBar()
	{
		// Each getter looks up its child once and caches it, so later calls skip findViewById.
		if ( null == mMediaBar ){
			mMediaBar = (MediaBar)findViewById(R.id.media_panel_media_bar);
		}
		return mMediaBar;
	}

	private View getDownloadingBar()
	{
		if ( null == mDownloadBar ){
			mDownloadBar = findViewById(R.id.media_panel_downloading_bar);
		}
		return mDownloadBar;
	}

	private TextView getInfoText()
	{
		if ( null == mInfoText ){
			mInfoText = (TextView)findViewById(R.id.media_panel_info_bar_text);
		}
		return mInfoText;
	}
	

	//
	// TIMER MGT
	//
	private final Handler mHandler = new Handler ()
	{
		// mHandler was built without a Looper argument, so this runs on the looper of the thread
		// that created the panel.
		@Override public void handleMessage (Message msg)
		{
			if (HANDLER_MSG_POLL_NETWORK == msg.what)
			{
				pollUntilNetworkReachable();
			}
		}
	};

	/**
	 * A panel shown again while its offline text is up polls again; a detached panel does not
	 * poll.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (View.VISIBLE == getInfoText().getVisibility())
		{
			pollUntilNetworkReachable();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Removing the pending poll stops a detached panel from scheduling itself again every
		// second.
		mHandler.removeMessages(HANDLER_MSG_POLL_NETWORK);
		super.onDetachedFromWindow();
	}

	private void onNetworkReachable()
	{
		showDownloadingBar();
	}
	
	void pollUntilNetworkReachable()
	{
		// Clearing first keeps at most one poll queued, even when setMessage and
		// onAttachedToWindow both start one. For example, if the network returns 2.5 s after going
		// offline, the checks run at about 0, 1, 2 and 3 s, and the last one shows the downloading
		// bar.
		mHandler.removeMessages(HANDLER_MSG_POLL_NETWORK);

		if ( mNetwork.isConnected() )
		{
			onNetworkReachable();
		}
		else
		{
			// POLL_INTERVAL is in milliseconds, as sendMessageDelayed expects.
			Message msg = mHandler.obtainMessage(HANDLER_MSG_POLL_NETWORK);
			mHandler.sendMessageDelayed(msg, POLL_INTERVAL);
		}
	}

}
