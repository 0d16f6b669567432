/*
 * Runs a MimeRexStampController behind a RelativeLayout. During retrieve mode each touch is given
 * to the controller, then routed to children. Downs under Constants.multiTouchCount pointers are
 * passed on and remembered, and they are cancelled for children when the threshold count is
 * reached. Controller results are forwarded to the host listener. This variant also exposes
 * recorder start and stop, which go straight to the controller.
 */
package com.mimerex.stamp;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.mimerex.stamp.util.Constants;

public class MimeRexStampRelativeLayout extends RelativeLayout {
    /**
     * Null until the host calls setCallback. Results that arrive while it is null are lost.
     */
    private MimeRexStampInterface callback = null;
    private MimeRexStampController controller;
    /**
     * The last down delivered to children, copied so it can be resent as ACTION_CANCEL after the
     * caller recycles the original.
     */
    private MotionEvent pendingEvent = null;

    public MimeRexStampRelativeLayout(Context context) {
        super(context);
        this.init();
    }

    public MimeRexStampRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }
    public MimeRexStampRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init(){
        this.controller = new MimeRexStampController(getContext());
        // The relay looks up the field callback on every result, so a listener registered later is
        // still used.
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
        // Turns off the ViewGroup default that skips onDraw, so invalidate repaints this layout.
        this.setWillNotDraw(false);
    }

    /**
     * The controller is reset before the repaint is requested.
     */
    public void cleanUp(){
        this.controller.cleanUp();
        this.invalidate();
    }

    /**
     * It always returns true, so the layout receives the whole gesture. Trace: ACTION_DOWN with
     * fewer pointers than the threshold goes to children and is stored. An ACTION_POINTER_DOWN
     * that raises the count to Constants.multiTouchCount resends the stored event as a cancel, and
     * children never see that second down.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (this.controller.getIsretrieve()) {
            // The controller gets every event in retrieve mode, before children and whatever they
            // receive.
            this.controller.transferTouchEvent(event);
            int pointerAction = event.getAction() & MotionEvent.ACTION_MASK;
            if (pointerAction == MotionEvent.ACTION_DOWN || pointerAction == MotionEvent.ACTION_POINTER_DOWN) {
                // Reaching Constants.multiTouchCount fingers turns the earlier child down into
                // ACTION_CANCEL, ending that child gesture.
                if (this.controller != null && event.getPointerCount() == Constants.multiTouchCount && this.pendingEvent != null) {
                    // The stored copy is changed in place; the live event is left as it is.
                    this.pendingEvent.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(this.pendingEvent);
                    this.pendingEvent = null;
                }
                // With fewer fingers and no confirmation running, children get the down, and a copy is
                // kept for a possible cancel (the caller recycles the event itself).
                if (event.getPointerCount() < Constants.multiTouchCount && !this.controller.getIsConfirm()) {
                    // Logs under the tag "test" each time a down is handed to children.
                    Log.d("test","PASS TOUCH EVENT");
                    super.dispatchTouchEvent(event);
                    this.pendingEvent = MotionEvent.obtain(event);
                }
                this.invalidate();
                // Each down stops here. If it met neither condition, children never receive it.
                return true;
            }
        }
        // Moves, ups and cancels in retrieve mode, and every event outside it, go through standard
        // dispatch. The result of that dispatch is discarded.
        super.dispatchTouchEvent(event);
        return true;
    }

    public String getStoreID() {
        return this.controller.getStoreID();
    }

    public void setCallback(MimeRexStampInterface callback) {
        this.callback = callback;
    }

    public void setIsRetrieve(boolean retrieve) {
        // Switches the routing in dispatchTouchEvent; when it is off, the controller gets no
        // touches from this layout.
        this.controller.setIsRetrieve(retrieve);
    }

    public void startRecorder() {
        // Passes the call straight to the controller's recorder control; this layout keeps no
        // recorder state.
        this.controller.startRecorder();
    }

    public void startSQR() {
        // While confirmation is active, getIsConfirm stops downs from reaching children.
        this.controller.startConfirm();
    }

    public void stopRecorder() {
        this.controller.stopRecorder();
    }
}
