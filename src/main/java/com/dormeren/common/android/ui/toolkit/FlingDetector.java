/*
 * Turns raw touch events into discrete horizontal fling callbacks. Callers pass each MotionEvent
 * to onTouchEvent, which forwards it to a GestureDetector. Its inner listener accepts a fling only
 * when horizontal travel exceeds the system touch slop and twice the horizontal speed beats the
 * vertical speed. It then calls the subclass's onFling with FORWARD for a positive x velocity and
 * BACKWARD otherwise.
 */
package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * @class FlingDetector
 */
public abstract class FlingDetector {

    /**
     * @class FlingListener
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Horizontal speed is doubled before comparing with vertical speed: x 500 and y 900 pass
         * (1000 > 900), but y 1100 fails.
         */
        private static final int FLING_DRIFT_THRESHOLD = 2;

        private final int mTouchSlop;

        /**
         * Constructor
         * 
         */
        public FlingListener(Context context) {
            super();
            final ViewConfiguration vConf = ViewConfiguration.get(context);
            // Touch slop scaled for the device's screen density, used as the minimum horizontal
            // travel.
            this.mTouchSlop = vConf.getScaledTouchSlop();
        }
        
        /**
         * onFling
         *      Translate motion event to discrete fling event
         * 
         * @param event1
         * @param event2
         * @param velocityX
         * @param velocityY
         * 
         * @return
         */
        @Override
        public boolean onFling(final MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {
            boolean conditionsOK = false;
            // Either event may be null, in which case the fling is rejected.
            if ((event1 != null) && (event2 != null)) {
                final float xDistance = Math.abs(event2.getX() - event1.getX());
                final float xVelocity = Math.abs(velocityX);
                final float yVelocity = Math.abs(velocityY);
                if ((xDistance > this.mTouchSlop) && (FLING_DRIFT_THRESHOLD * xVelocity > yVelocity)) {
                    if (velocityX > 0f) {
                        FlingDetector.this.onFling(Direction.FORWARD);
                    } else {
                        FlingDetector.this.onFling(Direction.BACKWARD);
                    }
                    conditionsOK = true;
                }
            }
            // False tells the detector the fling was not consumed.
            return conditionsOK;
        }

    }

    /**
     * @enum Direction
     */
    public enum Direction {
        
        FORWARD,
        
        BACKWARD;

    }

    private final GestureDetector mGestureDetector;

    /**
     * Constructor
     * 
     */
    public FlingDetector(Context context) {
        // The listener is an inner class, so it is bound to this detector and calls back into its
        // onFling.
        mGestureDetector = new GestureDetector(context, new FlingListener(context));
    }
    
    /**
     * onTouchEvent
     * 
     * @param event
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Returns the detector's own result for the event.
        return this.mGestureDetector.onTouchEvent(event);
    }
    
    /**
     * onFling
     * 
     * @param direction
     */
    abstract void onFling(Direction direction);

}
