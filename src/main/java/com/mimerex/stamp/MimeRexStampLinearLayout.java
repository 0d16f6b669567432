/*
 * Holds a MimeRexStampController inside a LinearLayout. In retrieve mode the controller gets every
 * touch before the children. Children see downs with fewer fingers than Constants.multiTouchCount,
 * and those downs can be withdrawn with a cancel when the full finger count arrives. Results from
 * the controller pass through an inner relay to whatever listener setCallback stored. The onDraw
 * override only calls the parent, so drawing is plain LinearLayout drawing.
 */
package com.mimerex.stamp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.mimerex.stamp.util.Constants;

public class MimeRexStampLinearLayout extends LinearLayout {
    /**
     * The host listener. While it is null, results from the controller are discarded.
     */
    private MimeRexStampInterface callback = null;
    private MimeRexStampController controller;
    /**
     * Owned copy of the latest down that children received. It is turned into a cancel once the
     * finger threshold is reached, then cleared.
     */
    private MotionEvent pendingEvent = null;

    public MimeRexStampLinearLayout(Context context) {
        super(context);
        this.init();
    }

    public MimeRexStampLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }
    public MimeRexStampLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init(){
        this.controller = new MimeRexStampController(getContext());
        // Each relay method checks the field callback at call time, so the listener can be swapped
        // at any point after construction.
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
        // Without this, a LinearLayout would skip onDraw, and invalidate would not repaint the
        // container itself.
        this.setWillNotDraw(false);
    }

    /**
     * The redraw request follows the controller reset, so the next frame reflects the reset state.
     */
    public void cleanUp(){
        this.controller.cleanUp();
        this.invalidate();
    }

    /**
     * The method claims every gesture by returning true, even when no child consumed the down. For
     * example, one finger down below the threshold goes to children and is copied. A second finger
     * that makes the count equal Constants.multiTouchCount sends that copy to children as
     * ACTION_CANCEL and keeps the new down from them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (this.controller.getIsretrieve()) {
            // The controller is fed before any routing decision, so it tracks pointers that
            // children never see.
            this.controller.transferTouchEvent(event);
            int pointerAction = event.getAction() & MotionEvent.ACTION_MASK;
            if (pointerAction == MotionEvent.ACTION_DOWN || pointerAction == MotionEvent.ACTION_POINTER_DOWN) {
                // Once Constants.multiTouchCount fingers are down, the down already sent to
                // children is resent as ACTION_CANCEL so they drop that gesture.
                if (this.controller != null && event.getPointerCount() == Constants.multiTouchCount && this.pendingEvent != null) {
                    // Only the saved copy is changed to a cancel here.
                    this.pendingEvent.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(this.pendingEvent);
                    this.pendingEvent = null;
                }
                // A touch with fewer fingers, outside confirmation, reaches children and a copy is
                // remembered for a later cancel (the caller recycles the event itself).
                if (event.getPointerCount() < Constants.multiTouchCount && !this.controller.getIsConfirm()) {
                    super.dispatchTouchEvent(event);
                    this.pendingEvent = MotionEvent.obtain(event);
                }
                this.invalidate();
                // A down that fails both checks, such as one during confirmation, is swallowed
                // here.
                return true;
            }
        }
        // Non-down actions in retrieve mode, and all actions outside it, use normal child
        // dispatch. Their return value is not used.
        super.dispatchTouchEvent(event);
        return true;
    }

    public String getStoreID() {
        return this.controller.getStoreID();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setCallback(MimeRexStampInterface callback) {
        this.callback = callback;
    }

    /**
     * With retrieve off, touches bypass the controller entirely.
     */
    public void setIsRetrieve(boolean retrieve) {
        this.controller.setIsRetrieve(retrieve);
    }

    /**
     * Starting confirmation makes getIsConfirm true, which blocks further downs from going to
     * children.
     */
    public void startSQR() {
        this.controller.startConfirm();
    }
}
