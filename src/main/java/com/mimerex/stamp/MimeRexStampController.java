package com.mimerex.stamp;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.mimerex.stamp.util.CalculateUtil;
import com.mimerex.stamp.util.CommonUtil;
import com.mimerex.stamp.util.Constants;
import com.mimerex.stamp.util.DeviceDB;
import com.mimerex.stamp.util.WaldDeviceDBUtil;
import com.soldatra.soundqr.dec.sdk.SQRDecPlatform;
import com.soldatra.soundqr.dec.sdk.SQRDecSDKEventListener;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Recognises a stamp from the pointers of a gesture, then confirms it by sound.
 *
 * The measures: once four or five pointers are down (and no more than Constants.maxTouchNum),
 * the points are put in order around their center. Angles are the corner angles in degrees,
 * CalculateUtil.getAngle(previous, point, next); lengths are in inches, CalculateUtil.getRealInch.
 * - Four points, point 0 starting the shortest side: DeviceDB.checkPattern(angle 0..3, side 0-1,
 *   side 2-3, diagonal 0-2, diagonal 1-3). "001001" is a stamp of no particular store.
 * - Five points, point 0 starting the longest side: DeviceDB.getStoreIDFromDB(angle 0..4,
 *   side 0-1, 1-2, 2-3, 3-4, 4-0). A store found there is a stamp of that store.
 * One stamp is recognised per gesture. The pattern rows come from the bundled database, installed
 * when the controller is built.
 */
public class MimeRexStampController implements WaldControllerInterface {
    /**
     * How long a confirmation waits for a code before it ends with callbackStoreID.
     */
    static final long CONFIRM_TIMEOUT_MS = 5000;
    private static final String PATTERN_STAMP = "001001";

    private Context context;
    private MimeRexStampInterface callback;
    private SQRDecPlatform decoder;
    private Handler handler = new Handler(Looper.getMainLooper());

    private boolean isRetrieve = true;
    private boolean isConfirming = false;
    private boolean isRecording = false;
    private boolean stampInGesture = false;
    private String storeId = Constants.RESPONSE_NONRESULT;

    private final Runnable confirmTimeout = new Runnable() {
        @Override
        public void run() {
            endConfirm();
            callback.callbackStoreID(storeId);
        }
    };

    private final SQRDecSDKEventListener soundListener = new SQRDecSDKEventListener() {
        @Override
        public void OnResult(String code) {
            if (isConfirming) {
                endConfirm();
                if (storeId.equals(Constants.RESPONSE_NONRESULT)) {
                    callback.callbackSound(code);
                } else {
                    callback.callbackSound(code, storeId);
                }
            } else if (isRecording) {
                callback.callbackSound(code);
            }
        }

        @Override
        public void OnError(int errorCode, String errorMsg) {
            if (isConfirming) {
                endConfirm();
                callback.callbackStoreID(storeId);
            }
        }
    };

    public MimeRexStampController(Context context) {
        this.context = context;
        CommonUtil.setMaxTouchNum(context);
        WaldDeviceDBUtil.copyAssetsDatabase(context, false);
    }

    public void setCallback(MimeRexStampInterface callback) {
        this.callback = callback;
    }

    public boolean getIsretrieve() {
        return isRetrieve;
    }

    public void setIsRetrieve(boolean retrieve) {
        this.isRetrieve = retrieve;
    }

    public boolean getIsConfirm() {
        return isConfirming;
    }

    @Override
    public void setIsConfirming(boolean confirming) {
        this.isConfirming = confirming;
    }

    /**
     * The store of the last stamp, or Constants.RESPONSE_NONRESULT.
     */
    public String getStoreID() {
        return storeId;
    }

    public void transferTouchEvent(MotionEvent event) {
        if (!isRetrieve) {
            return;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            stampInGesture = false;
            return;
        }
        if (action == MotionEvent.ACTION_POINTER_UP || stampInGesture || isConfirming) {
            return;
        }
        int count = event.getPointerCount();
        if ((count != 4 && count != 5) || count > Constants.maxTouchNum) {
            return;
        }
        PointF[] points = new PointF[count];
        PointF center = new PointF();
        for (int i = 0; i < count; i++) {
            points[i] = new PointF(event.getX(i), event.getY(i));
            center.offset(points[i].x / count, points[i].y / count);
        }
        String found = recognise(points, center);
        if (found != null) {
            stampInGesture = true;
            storeId = found;
            callback.confirmPattern(center);
            startConfirm();
        }
    }

    /**
     * Returns the store id of a stamp (Constants.RESPONSE_NONRESULT for the plain pattern), or
     * null when the points are no stamp.
     */
    private String recognise(PointF[] points, final PointF center) {
        final int n = points.length;
        Arrays.sort(points, new Comparator<PointF>() {
            @Override
            public int compare(PointF a, PointF b) {
                return Double.compare(CalculateUtil.getAngle(new PointF(a.x - center.x, a.y - center.y)),
                        CalculateUtil.getAngle(new PointF(b.x - center.x, b.y - center.y)));
            }
        });
        int start = 0;
        for (int i = 1; i < n; i++) {
            double side = CalculateUtil.getLength(points[i], points[(i + 1) % n]);
            double startSide = CalculateUtil.getLength(points[start], points[(start + 1) % n]);
            if (n == 5 ? side > startSide : side < startSide) {
                start = i;
            }
        }
        PointF[] p = new PointF[n];
        double[] m = new double[2 * n];
        for (int i = 0; i < n; i++) {
            p[i] = points[(start + i) % n];
        }
        for (int i = 0; i < n; i++) {
            m[i] = CalculateUtil.getAngle(p[(i + n - 1) % n], p[i], p[(i + 1) % n]);
            m[n + i] = CalculateUtil.getRealInch(p[i], p[(i + 1) % n], context);
        }
        for (double value : m) {
            if (Double.isNaN(value) || value == 0) {
                return null;
            }
        }

        DeviceDB db = new DeviceDB(context);
        try {
            if (n == 4) {
                String code = db.checkPattern(m[0], m[1], m[2], m[3], m[4], m[6],
                        CalculateUtil.getRealInch(p[0], p[2], context),
                        CalculateUtil.getRealInch(p[1], p[3], context));
                return code.equals(PATTERN_STAMP) ? Constants.RESPONSE_NONRESULT : null;
            }
            String id = db.getStoreIDFromDB(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8], m[9]);
            return id.equals(Constants.RESPONSE_NONRESULT) ? null : id;
        } finally {
            db.close();
        }
    }

    /**
     * Listens for the stamp's sound code until one is heard, an error comes, or
     * CONFIRM_TIMEOUT_MS passes.
     */
    public void startConfirm() {
        setIsConfirming(true);
        handler.removeCallbacks(confirmTimeout);
        handler.postDelayed(confirmTimeout, CONFIRM_TIMEOUT_MS);
        decoder().StartDecoder(false, 0);
    }

    private void endConfirm() {
        handler.removeCallbacks(confirmTimeout);
        setIsConfirming(false);
        if (!isRecording) {
            decoder.StopDecoder();
        }
    }

    private SQRDecPlatform decoder() {
        if (decoder == null) {
            decoder = new SQRDecPlatform(context, context.getFilesDir().getPath());
            decoder.SetSDKEventListener(soundListener);
        }
        return decoder;
    }

    /**
     * Keeps the decoder listening with no stamp pending; a code heard then gives
     * callbackSound(code).
     */
    public void startRecorder() {
        isRecording = true;
        decoder().StartDecoder(true, 0);
    }

    public void stopRecorder() {
        isRecording = false;
        if (decoder != null && !isConfirming) {
            decoder.StopDecoder();
        }
    }

    public void cleanUp() {
        handler.removeCallbacks(confirmTimeout);
        if (decoder != null) {
            decoder.StopDecoder();
        }
        setIsConfirming(false);
        isRecording = false;
        stampInGesture = false;
        storeId = Constants.RESPONSE_NONRESULT;
    }
}
