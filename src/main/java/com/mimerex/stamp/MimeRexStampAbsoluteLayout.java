package com.mimerex.stamp;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

import com.mimerex.stamp.util.Constants;

/**
 * Container that routes touches to a MimeRexStampController while retrieve mode is on and forwards
 * the controller's callbacks to a listener set by the host.
 */
public class MimeRexStampAbsoluteLayout extends AbsoluteLayout {
    private MimeRexStampInterface callback = null;
    private MimeRexStampController controller;
    private MotionEvent pendingEvent = null;

    public MimeRexStampAbsoluteLayout(Context context) {
        super(context);
        this.init();
    }

    public MimeRexStampAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }
    public MimeRexStampAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    /**
     * Every constructor ends here, so the controller exists before any touch arrives. The relay
     * reads the callback field at call time, so setCallback may be called before or after init,
     * and a null listener drops events.
     */
    private void init(){
        this.controller = new MimeRexStampController(getContext());
        this.controller.setCallback(new MimeRexStampInterface() {
            @Override
            public void callbackStoreID(String s) {
                if (callback != null) callback.callbackStoreID(s);
            }

            @Override
            public void callbackSound(String s) {
                if (callback != null) callback.callbackSound(s);
            }

            @Override
            public void callbackSound(String s, String s1) {
                if (callback != null) callback.callbackSound(s, s1);
            }

            @Override
            public void confirmPattern(PointF p) {
                if (callback != null) callback.confirmPattern(p);
            }
        });
        // Without this, ViewGroup skips onDraw, and the invalidate calls would not reach this
        // view's drawing.
        this.setWillNotDraw(false);
    }

    public void cleanUp(){
        this.controller.cleanUp();
        this.invalidate();
    }

    /**
     * The controller sees every event first. In retrieve mode, only down events are intercepted.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (this.controller.getIsretrieve()) {
            this.controller.transferTouchEvent(event);
            // The mask 255 takes the action bits. Here 0 is ACTION_DOWN and 5 is
            // ACTION_POINTER_DOWN.
            int pointerAction = event.getAction() & 255;
            if (pointerAction == 0 || pointerAction == 5) {
                // When the finger count reaches Constants.multiTouchCount, the children already
                // got the earlier down. Resending it as ACTION_CANCEL (3) ends their gesture so
                // they do not act on the stamp.
                if (this.controller != null && event.getPointerCount() == Constants.multiTouchCount && this.pendingEvent != null) {
                    this.pendingEvent.setAction(3);
                    super.dispatchTouchEvent(this.pendingEvent);
                    this.pendingEvent = null;
                }
                // Fewer fingers, and no confirmation running, means it may be an ordinary tap.
                // Children get it, and a copy is kept in case it must be cancelled later (the caller
                // recycles the event itself).
                if (event.getPointerCount() < Constants.multiTouchCount && !this.controller.getIsConfirm()) {
                    super.dispatchTouchEvent(event);
                    this.pendingEvent = MotionEvent.obtain(event);
                }
                this.invalidate();
                return true;
            }
        }
        // Returning true always claims the gesture for this layout, even if no child handled it.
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
        this.controller.setIsRetrieve(retrieve);
    }

    public void startSQR() {
        this.controller.startConfirm();
    }
}
