package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dormeren.vvmclient.android.R;

/**
 * FlingPanel is a view based on the fact that only one child, a panel, can be seen at a time.
 * User can navigate between the panels with left or right finger gesture. Animation is applied
 * during the transition. It works partly like an AdapterView, because its contents is driven by
 * a {@link SmartUpdateAdapter}, so it manages its display and behavior.
 * It also offers batch update capabilities, because updates on the adapter can be partial, though
 * it behaves like the adapter has been updated entirely.
 *
 */
public class FlingPanel extends FrameLayout {
	
	/**
	 * Special value for the position argument of the {@link OnPanelChangeListener} callbacks,
	 * indicating that the only displayed panel is the empty view.
	 */
	public static final int INVALID_SELECTION = -1;

	/**
	 * Listener to be notified when the displayed panel has changed, either by application code, or
	 * from user action.
	 */
	public static interface OnPanelChangeListener {

		/**
		 * Callback method to be invoked when the panel selection is about to change.
		 * @param view FlingPanel panel has changed in
		 * @param goingOut View that is about to be hidden
		 * @param comingIn View that is about to be shown
		 * @param position Position in the dataset of the displayed view
		 * @param fromUser True if triggered from user action, otherwise false
		 */
		abstract void onChangeStart(FlingPanel view, View goingOut, View comingIn, int position,
				boolean fromUser);

		/**
		 * Callback method to be invoked when the panel selection has changed.
		 * @param view Panel that has changed
		 * @param visible View that is now shown
		 * @param position Position in the dataset of the displayed view
		 * @param fromUser True if triggered from user action, otherwise false
		 */
		abstract void onChanged(FlingPanel view, View visible, int position, boolean fromUser);

		/**
		 * Callback method to be invoked when the first panel is displayed for this adapter.
		 * @param view Panel that has changed
		 * @param goingIn View that is now shown
		 * @param position Position in the dataset of the displayed view
		 * @param fromUser True if triggered from user action, otherwise false
		 */
		abstract void onFirstPanel(FlingPanel view, View goingIn, int position, boolean fromUser);
	}
	
	/**
	 * Used to indicate if the panel should be displayed with animations or not, and of course,
	 * if the animation should indicate some kind of a {@link #BACKWARD} or {@link #FORWARD} navigation.
	 */
	private static enum Animate {
		/** Displays panel with fade animation */
		UPDATE,
		/** Displays panel with forward animation */
		FORWARD,
		/** Displays panel with backward animation */
		BACKWARD,
		/** Displays panel with no animation */
		NONE
	}
	
	private boolean mIsCyclic = false;
	boolean mInverseFlingMotion = false;
	
	SmartUpdateAdapter mAdapter = null;
	
	//bound per animation
	private Animation mOutAnimation, mInAnimation, mNoFurtherAnimation;
	
	//Precomputed animations
	private Animation mOutBackwardAnimation, mInBackwardAnimation, mNoFurtherBackwardAnimation;
	private Animation mOutForwardAnimation, mInForwardAnimation, mNoFurtherForwardAnimation;
	private Animation mOutUpdateAnimation, mInUpdateAnimation;

	private boolean mValidSelection = false;

	private final ViewScrap mViews = new ViewScrap();

	View mEmptyView = null;
	private View mVisibleView = null, mGoneView = null;
	
	private boolean mBlockTouch = false;
	
	/** Observer to listen to adapter data changes */
	private final AdapterDataSetObserver mDataSetObserver = new AdapterDataSetObserver();
	
	int mPanelCount = 0, mSelection = 0;

	private boolean mFromUser = false;
	
	/**
	 * A simple constructor to use when creating a view from code.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public FlingPanel(Context context) {
		super(context);
		initialize();
	}

	/**
	 * Assembles the parts into a functioning FlingPanel.
	 * @param context The Context the view is running in
	 * @param attrs The attributes of the XML tag that is inflating the view
	 */
	public FlingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlingPanel);
		int count = a.getIndexCount();
		for (int i = 0; i < count; ++i) {
			int idx = a.getIndex(i);
			switch (idx) {
			// These cases are indices into R.styleable.FlingPanel, as returned by getIndex.
			case R.styleable.FlingPanel_cyclic:
				setCyclic(a.getBoolean(idx, false));
				break;
			case R.styleable.FlingPanel_inverseFlingMotion:
				setInverseFlingMotion(a.getBoolean(idx, false));
				break;
			case R.styleable.FlingPanel_emptyView:
				// The default android.R.id.empty is mapped to the blank view by setEmptyView(int).
				setEmptyView(a.getResourceId(idx, android.R.id.empty));
				break;
			}
		}
	}
	
	/**
	 * Sets whether the panels in this view may wrap around the ends or not. Default is false.
	 */
	public final void setCyclic(boolean cyclic) {
		mIsCyclic = cyclic;
	}
	
	/**
	 * Input a true (defaults to false) to invert the direction of navigation for finger gestures.
	 */
	public final void setInverseFlingMotion(boolean inverse) {
		mInverseFlingMotion = inverse;
	}
	
	/**
	 * Sets the view to display when the associated {@link #setAdapter(SmartUpdateAdapter) adapter}
	 * has no panels. Supplying a null uses a blank view instead.
	 */
	public final void setEmptyView(View view) {
		if(null == view) {
			// A blank layout keeps mEmptyView non-null, so getView always has something to show
			// when there are zero panels.
			mEmptyView = new LinearLayout(getContext());
		}
		else {
			mEmptyView = view;
		}
	}
	
	/**
	 * Sets the view to display when the associated {@link #setAdapter(SmartUpdateAdapter) adapter}
	 * has no panels. <code>layoutId</code> builds the view to be used here.
	 */
	public final void setEmptyView(int layoutId) {
		if (android.R.id.empty == layoutId) {
			setEmptyView(null);
		}
		else {
			setEmptyView(LayoutInflater.from(getContext()).inflate(layoutId, null));
		}
	}

	/**
	 * Listener to be fired when the panel changes in this view.
	 * @param listener This will receive special calls to inform clients of the events.
	 */
	public void setOnPanelChangeListener(OnPanelChangeListener listener) {
		mListener = listener;
	}

	private OnPanelChangeListener mListener = null;

	/**
	 * Set the panel adapter used to display this view.
	 * If set to null, the view shows only the empty panel.
	 * Data changes are propagated through the adapter's data set observers.
	 * @param adapter An instance that provides a view for each panel.
	 */
	public void setAdapter(SmartUpdateAdapter adapter) {

		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}

		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}

		updateFromAdapter();
	}

	/**
	 * Clears the panel count.
	 */
	void setInvalid() {
		// Only the count is cleared. The selection and the shown view stay as they are until the
		// next onChanged.
		mPanelCount = 0;
	}

	/** @return The adapter used to display panel */
	public SmartUpdateAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Set which panel needs to be displayed to the user, now.
	 * @param position Actual index in the set of views
	 */
	public void setCurrentPanel(int position) {
		setPanel(position, Animate.NONE, false);
	}

	/** Show the next panel to the user, now. */
	void nextPanel() {
		// Moving to the next panel plays the BACKWARD slide, and moving to the previous one plays
		// FORWARD.
		setPanel(mSelection + 1, Animate.BACKWARD, true);
	}
	
	/** Show the previous panel to the user, now. */
	void previousPanel() {
		setPanel(mSelection - 1, Animate.FORWARD, true);
	}

	private void initialize() {
		prepareAnimations();
		setEmptyView(null);
	}

	private Animation loadAnim(int id) {
		// Recompute the duration from the animation's children, keeping the former one if none
		Animation animation = AnimationUtils.loadAnimation(getContext(), id);
		long prevDuration = animation.getDuration();
		// The duration is zeroed before taking the hint. If the hint comes back as 0, the duration
		// loaded from the resource is put back.
		animation.setDuration(0);
		animation.setDuration(animation.computeDurationHint());
		if (0 == animation.getDuration()) {
			animation.setDuration(prevDuration);
		}
		return animation;
	}

	private void prepareAnimations() {
		mOutBackwardAnimation = loadAnim(com.gci.android.visualvm.R.anim.slide_out_backward);
		mInBackwardAnimation = loadAnim(com.gci.android.visualvm.R.anim.slide_in_backward);
		mOutForwardAnimation = loadAnim(com.gci.android.visualvm.R.anim.slide_out_forward);
		mInForwardAnimation = loadAnim(com.gci.android.visualvm.R.anim.slide_in_forward);
		mNoFurtherBackwardAnimation = loadAnim(com.gci.android.visualvm.R.anim.no_further_backward);
		mNoFurtherForwardAnimation = loadAnim(com.gci.android.visualvm.R.anim.no_further_forward);
		mOutUpdateAnimation = loadAnim(com.gci.android.visualvm.R.anim.fade_out);
		mInUpdateAnimation = loadAnim(com.gci.android.visualvm.R.anim.fade_in);
	}
	
	void updatePanelCount() {
		// A null adapter counts as zero panels.
		mPanelCount = (null == mAdapter)? (0) : (mAdapter.getCount());
	}

	/**
	 * Check if adapter has new views, then refresh view in consequence.<br/>
	 * <b class="warn">This must not be called outside of this class context</b>
	 */
	void updateFromAdapter() {

		updatePanelCount();

		// Restoring runs when a panel had been selected, or when the empty view is shown and panels
		// came back. The empty view keeps no row, so then the panel at the clamped index is bound.
		if (mValidSelection || (mEmptyView == mVisibleView && 0 < mPanelCount)) {
			if (restoreCurrentPosition()) {
				mViews.updateCurrent();
			}
			else {
				mSelection = constrainSelection(mSelection);
				// The row id was lost, so the selection is clamped and the panel at that index is
				// rebound with the fade animation.
				setPanel(mSelection, Animate.UPDATE, false);
			}
		}

		// With zero panels this is always false, which makes notifyChangeDone report
		// INVALID_SELECTION.
		mValidSelection = mSelection < mPanelCount;
	}

	/**
	 * Restore the current position position after adapter update, knowing that
	 * items have <b class="warn">only been inserted, removed, or moved</b> (not swapped)
	 * since last update.
	 * @return true if the adapter was updated in a way that it was able to restore the
	 * current position, otherwise false.
	 */
	private boolean restoreCurrentPosition() {
		boolean result = false;

		if (0 != mPanelCount) {
			long currentId = mViews.getCurrentId();
			// Searching starts from the old index clamped into range. For example, selection 7
			// with 5 panels starts at 4. It then walks one way only, in the direction the adapter
			// chooses, until the remembered row id is found or an end is passed.
			int position = Math.max(0, Math.min(mSelection, mPanelCount - 1));
			long curRowId = mAdapter.getItemId(position);
			if (curRowId != currentId) {
				//We need to find the new index
				final boolean forward = mAdapter.shallMoveForwardFrom(mAdapter.getItem(position));
				for(;;) {
					if (curRowId == currentId) {
						// still found or never lost
						this.mSelection = position;
						result = true;
						break;
					}
					// let's continue
					position += forward? 1 :-1;
					if (0 > position || mPanelCount - 1 < position) {
						// not found
						break;
					}
					curRowId = mAdapter.getItemId(position);
				}
			}
			else {
				// no update
				result = true;
			}           
		}

		return result;
	}
	
	private void cleanupViews() {
		if (null != mGoneView) {
			mGoneView.clearAnimation();
		}
		if (null != mVisibleView) {
			mVisibleView.clearAnimation();
		}
		removeGoneView();
	}

	void setPanel(int position, Animate animate, boolean fromUser) {

		// Any view still animating out from an earlier change is removed first, so a quick second
		// change never leaves two old panels attached.
		cleanupViews();
		
		// NONE has no case in the switch, so the previously bound animations stay in place.
		// anyRunningAnimations then still checks those.
		bindAnimations(animate);
		final int nextSelection = constrainSelection(position);

		// A directional move that lands on the current position means a bound was hit, or there is
		// a single panel in cyclic mode. Only the "no further" bounce plays, and the selection is
		// left unchanged.
		if (nextSelection == mSelection && (Animate.FORWARD == animate || Animate.BACKWARD == animate)) {

			//Look if there are views around
			if (null == mVisibleView) {
				//Nothing shown yet, so there is nothing to bounce
			}
			else if (0 == mPanelCount) {
				//Only the empty view
				mVisibleView.startAnimation(mNoFurtherAnimation);
			}
			else {
				if (mIsCyclic) {
					//In case we have only one view.
					mVisibleView.startAnimation(mNoFurtherAnimation);
				}
				else {
					//See "constrainSelection(int)". We are at a bound.
					mVisibleView.startAnimation(mNoFurtherAnimation);
				}
			}
		}
		else {
			// These are set before setCurrentView because the listener callbacks fired from it read
			// mFromUser and the selection.
			mFromUser = fromUser;
			mSelection = nextSelection;
			mValidSelection = nextSelection < mPanelCount;
			setCurrentView(nextSelection, animate);
		}
	}

	private int constrainSelection(int position) {

		final int result;

		if (mIsCyclic && 0 < mPanelCount) {
			// Java's % keeps the sign of the dividend, so a negative remainder is shifted up by
			// the count. With 5 panels, -1 gives -1 + 5 = 4 and 5 gives 0.
			result = (position % mPanelCount) + ((position % mPanelCount < 0)? mPanelCount : 0);
		}
		else {
			//No wrapping occurs with this method
			result = Math.max(0, Math.min(position, mPanelCount - 1));
		}

		return result;
	}

	private void removeGoneView() {
		removeView(mGoneView);
		mGoneView = null;
	}

	private void setCurrentView(int position, Animate animate) {
		// The outgoing view stays a child until the next cleanupViews. GONE keeps it out of layout
		// while its out animation still draws it.
		mGoneView = mVisibleView;

		if (Animate.NONE == animate || null == mGoneView) {
			//We have no view to hide. Case 1
			removeGoneView();
		}
		else {
			//Hide the outgoing view and animate it out
			mGoneView.setVisibility(View.GONE);
			mGoneView.startAnimation(mOutAnimation);
		}

		//Configuring for mVisibleView to be placed front
		mVisibleView = mViews.getView(position);
		
		if (null != mVisibleView) {
			mVisibleView.setVisibility(View.VISIBLE);
			addView(mVisibleView);

			if (Animate.NONE == animate) {
				//No animation...
				if (null == mGoneView) {
					//Case 1: No view
					notifyFirstPanel();
				}
				//Case 2: View changed without animation
				notifyChangeDone();
			}
			else {
				// Only the incoming animation carries the listener. For animated changes,
				// onChangeStart and onChanged fire from its start and end.
				mInAnimation.setAnimationListener(mAnimListener);
				mVisibleView.startAnimation(mInAnimation);
			}
		}
	}

	private final Animation.AnimationListener mAnimListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			//Case 2: View changed with animation
			notifyChangeStart();
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationEnd(Animation animation) {
			notifyChangeDone();
		}
	};

	void notifyChangeDone() {
		if (null != mListener) {
			mListener.onChanged(this, mVisibleView, mValidSelection? mSelection : INVALID_SELECTION, mFromUser);
		}
	}
	
	void notifyChangeStart() {
		if (null != mListener) {
			mListener.onChangeStart(this, mGoneView, mVisibleView, (mGoneView == mEmptyView)? INVALID_SELECTION : mSelection, mFromUser);
		}
	}

	void notifyFirstPanel() {
		if (null != mListener) {
			mListener.onFirstPanel(this, mVisibleView, (mVisibleView == mEmptyView)? INVALID_SELECTION : mSelection, mFromUser);
		}
	}
	
	private void bindAnimations(Animate animationFlags) {
		switch (animationFlags) {
		case FORWARD:
			mInAnimation = mInForwardAnimation;
			mOutAnimation = mOutForwardAnimation;
			mNoFurtherAnimation = mNoFurtherForwardAnimation;
			break;
		case BACKWARD:
			mInAnimation = mInBackwardAnimation;
			mOutAnimation = mOutBackwardAnimation;
			mNoFurtherAnimation = mNoFurtherBackwardAnimation;
			break;
		case UPDATE:
			mInAnimation = mInUpdateAnimation;
			mOutAnimation = mOutUpdateAnimation;
			mNoFurtherAnimation = null;
			break;
		}
	}

	boolean anyRunningAnimations() {
		return (null != mInAnimation && mInAnimation.hasStarted() && !mInAnimation.hasEnded()) || (null != mOutAnimation && mOutAnimation.hasStarted() && !mOutAnimation.hasEnded());
	}

	/**
	 * Field initializers run after the super constructor, so getContext() is already set here.
	 */
	private final FlingDetector mFlingDetector = new FlingDetector(getContext()) {
		@Override
		void onFling(Direction d) {
			switch (d) {
			case FORWARD:
				forwardPanel();
				break;
			case BACKWARD:
				backwardPanel();
				break;
			}
		}

		private void forwardPanel() {
			if (mInverseFlingMotion) {
				nextPanel();
			}
			else {
				//default behavior
				previousPanel();
			}
		}

		private void backwardPanel() {
			if (!mInverseFlingMotion) {
				//default behavior
				nextPanel();
			}
			else {
				previousPanel();
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!mBlockTouch) {
			mFlingDetector.onTouchEvent(event);
		}
		// Always consuming the event lets the fling detector see the whole gesture after the down
		// event.
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// While a transition runs, every touch is taken from the children and then dropped in
		// onTouchEvent. Otherwise children receive events as usual.
		if (anyRunningAnimations()) {
			mBlockTouch = true;
		}
		else {
			mBlockTouch = false;
			return false;
		}
		return true;
	}

	class AdapterDataSetObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			updateFromAdapter();
		}

		@Override
		public void onInvalidated() {
			setInvalid();
		}
	}

	private class ViewScrap {

		/**
		 * This is the sentinel row id used while no panel is bound: before the first one, and while
		 * the empty view shows.
		 */
		public static final long INVALID_ROW_ID = Long.MIN_VALUE;

		private View mUsedView = null, mCachedView = null;
		private long mCurrentRowId = INVALID_ROW_ID;

		public ViewScrap() {}

		public View getView(int position) {

			final View view;

			if (0 < mPanelCount) {

				// The two views are swapped before binding, so the adapter is never handed the
				// view that is animating out as its convert view. It gets the one shown two
				// changes ago instead.
				final View preU = mUsedView;
				mUsedView = mCachedView;
				mCachedView = preU;

				mCachedView = mAdapter.getView(position, mCachedView, FlingPanel.this);
				mCurrentRowId = mAdapter.getItemId(position);
				view = mCachedView;
			}
			else {
				view = getEmptyView();
				mCurrentRowId = INVALID_ROW_ID;
			}

			return view;
		}

		/** Batch update capability */
		public void updateCurrent() {
			//Updating the current view on top of what was shown
			mAdapter.getView(mSelection, mCachedView, FlingPanel.this);
		}

		public long getCurrentId() {
			return mCurrentRowId;
		}
	}
	
	View getEmptyView() {
		// addView fails if the view already has a parent, so the shared empty view is detached
		// before it is returned.
		removeView(mEmptyView);
		return mEmptyView;
	}
	
	private AdapterView.AdapterContextMenuInfo mContextMenuInfo;
	
	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
	
		if(null == mContextMenuInfo) {
			// A single instance is reused. Its id field receives the position, not the adapter row
			// id.
			mContextMenuInfo = new AdapterView.AdapterContextMenuInfo(mVisibleView, mSelection, mSelection);
		}
		else {
			mContextMenuInfo.targetView = mVisibleView;
			mContextMenuInfo.position = mSelection;
		}
		
		return mContextMenuInfo;
	}
}
