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
            int pointerAction = event.getAction() & MotionEvent.ACTION_MASK;
            if (pointerAction == MotionEvent.ACTION_DOWN || pointerAction == MotionEvent.ACTION_POINTER_DOWN) {
                // When the finger count reaches Constants.multiTouchCount, the children already
                // got the earlier down. Resending it as ACTION_CANCEL ends their gesture so
                // they do not act on the stamp.
                if (this.controller != null && event.getPointerCount() == Constants.multiTouchCount && this.pendingEvent != null) {
                    this.pendingEvent.setAction(MotionEvent.ACTION_CANCEL);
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
