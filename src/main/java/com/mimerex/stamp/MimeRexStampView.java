/*
 * A childless view that gives every touch to its own MimeRexStampController and repaints. It has
 * no retrieve-mode gate of its own. Controller results go to the host listener. A store ID result
 * and cleanUp also post to RedrawHandler, which invalidates the view on the thread that owns the
 * handler's Looper.
 */
package com.mimerex.stamp;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MimeRexStampView extends View {
    private MimeRexStampInterface callback = null;
    private MimeRexStampController controller;
    /**
     * This is created during field initialisation, so the no-arg Handler constructor binds it to
     * the Looper of the constructing thread.
     */
    RedrawHandler handler = new RedrawHandler();

    final class RedrawHandler extends Handler {
        RedrawHandler() {
            super();
        }

        @Override
        public final void handleMessage(Message message) {
            // Every message causes a redraw; its what and arguments are ignored.
            MimeRexStampView.this.invalidate();
        }
    }

    public MimeRexStampView(Context context) {
        super(context);
        this.init();
    }

    public MimeRexStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }
    public MimeRexStampView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init(){
        this.controller = new MimeRexStampController(getContext());
        this.controller.setCallback(new MimeRexStampInterface() {
            @Override
            public void callbackStoreID(String storeId) {
                if (callback != null) callback.callbackStoreID(storeId);
                // Posting, rather than calling invalidate directly, makes the redraw run on the
                // handler's thread whichever thread reported the store ID.
                MimeRexStampView.this.handler.sendEmptyMessage(0);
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
        this.setWillNotDraw(false);
    }

    public void cleanUp(){
        this.controller.cleanUp();
        // The redraw is queued through the handler, so it runs after this method returns.
        this.handler.sendEmptyMessage(0);
    }

    public String getStoreID() {
        return this.controller.getStoreID();
    }

    /**
     * Every action is forwarded without checking retrieve mode here. Returning true keeps the rest
     * of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.controller.transferTouchEvent(event);
        this.invalidate();
        return true;
    }

    public void setCallback(MimeRexStampInterface callback) {
        this.callback = callback;
    }

    public void setIsRetrieve(boolean retrieve) {
        // The flag is only stored in the controller; this view never reads it.
        this.controller.setIsRetrieve(retrieve);
    }
}
