/*
 * Puts a MimeRexStampController behind a FrameLayout. While retrieve mode is on, every touch goes
 * to the controller first. Children get downs with fewer than Constants.multiTouchCount pointers,
 * which may later be cancelled, and all non-down actions. Controller results reach the host
 * through a relay built in init. Every constructor runs init, so the controller exists before the
 * first touch can arrive.
 */
package com.mimerex.stamp;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mimerex.stamp.util.Constants;

/**
 * Same touch routing and callback relay as MimeRexStampAbsoluteLayout, built on FrameLayout.
 */
public class MimeRexStampFrameLayout extends FrameLayout {
    /**
     * Stays null until setCallback; while null, the relay drops every controller result.
     */
    private MimeRexStampInterface callback = null;
    private MimeRexStampController controller;
    /**
     * A copy of the last down given to children, made with MotionEvent.obtain so it outlives the
     * caller's recycled event. It is replayed as a cancel, then set to null.
     */
    private MotionEvent pendingEvent = null;

    public MimeRexStampFrameLayout(Context context) {
        super(context);
        this.init();
    }

    public MimeRexStampFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }
    public MimeRexStampFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init(){
        this.controller = new MimeRexStampController(getContext());
        // The relay reads the field callback on each call, so a listener set after construction
        // still receives results.
        this.controller.setCallback(new MimeRexStampInterface() {
            @Override
            public void callbackStoreID(String storeId) {
                if (callback != null) callback.callbackStoreID(storeId);
            }

            @Override
            public void callbackSound(String code) {
                if (callback != null) callback.callbackSound(code);
            }

            @Override
            public void callbackSound(String code, String storeId) {
                if (callback != null) callback.callbackSound(code, storeId);
            }

            @Override
            public void confirmPattern(PointF point) {
                if (callback != null) callback.confirmPattern(point);
            }
        });
        // A ViewGroup skips onDraw by default. Clearing that flag lets the invalidate calls in
        // this class repaint the container.
        this.setWillNotDraw(false);
    }

    /**
     * Runs the controller's cleanUp first, then requests a redraw.
     */
    public void cleanUp(){
        this.controller.cleanUp();
        this.invalidate();
    }

    /**
     * Returns true in every branch, so this view keeps getting moves and ups even if no child took
     * the down. Worked case: a first ACTION_DOWN with fewer pointers than the threshold reaches
     * children and is copied. A later ACTION_POINTER_DOWN that brings the count to
     * Constants.multiTouchCount replays that copy as a cancel, and the new down is withheld from
     * children.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (this.controller.getIsretrieve()) {
            // The controller sees each event first, whatever children receive afterwards.
            this.controller.transferTouchEvent(event);
            // Only downs are taken here; other actions fall through to normal dispatch.
            int pointerAction = event.getAction() & MotionEvent.ACTION_MASK;
            if (pointerAction == MotionEvent.ACTION_DOWN || pointerAction == MotionEvent.ACTION_POINTER_DOWN) {
                // On reaching Constants.multiTouchCount fingers, the earlier down given to
                // children is replayed as ACTION_CANCEL to end their gesture.
                if (this.controller != null && event.getPointerCount() == Constants.multiTouchCount && this.pendingEvent != null) {
                    // This changes only the stored copy; the incoming event keeps its own action.
                    this.pendingEvent.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(this.pendingEvent);
                    this.pendingEvent = null;
                }
                // Fewer fingers and no confirmation running: pass the down to children and keep a copy
                // for a possible cancel (the caller recycles the event itself).
                if (event.getPointerCount() < Constants.multiTouchCount && !this.controller.getIsConfirm()) {
                    super.dispatchTouchEvent(event);
                    this.pendingEvent = MotionEvent.obtain(event);
                }
                this.invalidate();
                // Each down is consumed here. A down at or above the threshold, or one during
                // confirmation, never reaches children.
                return true;
            }
        }
        // This covers moves, ups and cancels in retrieve mode, and everything outside it. The
        // children's result is ignored.
        super.dispatchTouchEvent(event);
        return true;
    }

    public String getStoreID() {
        return this.controller.getStoreID();
    }

    public void setCallback(MimeRexStampInterface callback) {
        this.callback = callback;
    }

    /**
     * With this flag off, dispatchTouchEvent skips the controller and passes every event straight
     * to children.
     */
    public void setIsRetrieve(boolean retrieve) {
        this.controller.setIsRetrieve(retrieve);
    }

    /**
     * While the confirmation runs, getIsConfirm keeps downs from reaching children.
     */
    public void startSQR() {
        this.controller.startConfirm();
    }
}
