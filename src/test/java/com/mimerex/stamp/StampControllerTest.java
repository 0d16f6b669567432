package com.mimerex.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import co.kr.tordeno.NoodleCube.start.StampGestures;

import com.mimerex.stamp.util.Constants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stamp recognition and sound confirmation through a stamp container, as an app places it.
 */
@RunWith(RobolectricTestRunner.class)
public class StampControllerTest {
    private Activity activity;
    private MimeRexStampRelativeLayout layout;
    private final List<String> events = new ArrayList<>();
    private final List<Integer> childActions = new ArrayList<>();
    private final List<MotionEvent> childEvents = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND, true);
        layout = new MimeRexStampRelativeLayout(activity);
        View child = new View(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                childActions.add(event.getActionMasked());
                childEvents.add(event);
                return true;
            }
        };
        layout.addView(child, 1000, 1000);
        activity.setContentView(layout);
        idle();
        layout.setCallback(new MimeRexStampInterface() {
            @Override
            public void callbackSound(String code) {
                events.add("sound " + code);
            }

            @Override
            public void callbackSound(String code, String storeId) {
                events.add("sound " + code + " " + storeId);
            }

            @Override
            public void callbackStoreID(String storeId) {
                events.add("silence " + storeId);
            }

            @Override
            public void confirmPattern(PointF point) {
                events.add("pattern " + Math.round(point.x) + "," + Math.round(point.y));
            }
        });
    }

    @After
    public void tearDown() {
        System.clearProperty("sqr.code");
        layout.cleanUp();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String patternAt(double[][] stamp) {
        float[] center = StampGestures.center(layout, stamp);
        return "pattern " + Math.round(center[0]) + "," + Math.round(center[1]);
    }

    @Test
    public void storeStampIsConfirmedByItsSound() {
        System.setProperty("sqr.code", "K-11");
        StampGestures.press(layout, StampGestures.STORE_1001);
        assertEquals("1001", layout.getStoreID());
        idle();
        assertEquals(List.of(patternAt(StampGestures.STORE_1001), "sound K-11 1001"), events);

        // The confirmation is over: the next stamp is recognised again.
        StampGestures.lift(layout);
        StampGestures.press(layout, StampGestures.STORE_1001);
        idle();
        assertEquals(4, events.size());
    }

    @Test
    public void plainPatternIsConfirmedWithoutStore() {
        System.setProperty("sqr.code", "K-12");
        StampGestures.press(layout, StampGestures.RECTANGLE);
        idle();
        assertEquals(List.of(patternAt(StampGestures.RECTANGLE), "sound K-12"), events);
        assertEquals(Constants.RESPONSE_NONRESULT, layout.getStoreID());
    }

    @Test
    public void shapesThatAreNoStampGiveNothing() {
        System.setProperty("sqr.code", "K-13");
        StampGestures.press(layout, StampGestures.NO_STAMP);
        StampGestures.lift(layout);
        layout.setIsRetrieve(false);
        StampGestures.press(layout, StampGestures.STORE_1001);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(events.isEmpty());
    }

    @Test
    public void silenceEndsTheConfirmationWithTheStoreId() {
        StampGestures.press(layout, StampGestures.STORE_1001);
        idle();
        assertEquals(1, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MimeRexStampController.CONFIRM_TIMEOUT_MS));
        assertEquals("silence 1001", events.get(1));
    }

    @Test
    public void childGestureIsCancelledOnceTheStampIsDown() {
        StampGestures.press(layout, StampGestures.NO_STAMP);
        assertEquals(MotionEvent.ACTION_DOWN, (int) childActions.get(0));
        assertTrue(childActions.contains(MotionEvent.ACTION_CANCEL));
        int cancelAt = childActions.indexOf(MotionEvent.ACTION_CANCEL);
        assertEquals(Constants.multiTouchCount - 1, cancelAt);
        // The cancel is a copy: the events handed in, which their sender recycles, stay as sent.
        for (int i = 0; i < cancelAt; i++) {
            assertEquals((int) childActions.get(i), childEvents.get(i).getActionMasked());
        }
    }

    @Test
    public void cleanUpForgetsThePendingStamp() {
        StampGestures.press(layout, StampGestures.STORE_1001);
        layout.cleanUp();
        assertEquals(Constants.RESPONSE_NONRESULT, layout.getStoreID());
        System.setProperty("sqr.code", "K-14");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, events.size());
    }

    @Test
    public void recorderHearsCodesWithoutStamp() {
        System.setProperty("sqr.code", "K-15");
        layout.startRecorder();
        idle();
        assertEquals(List.of("sound K-15"), events);
        layout.stopRecorder();
        layout.startSQR();
        idle();
        // startSQR confirms without a stamp: the code goes out with no store.
        assertEquals(List.of("sound K-15", "sound K-15"), events);
        assertFalse(events.contains("silence " + Constants.RESPONSE_NONRESULT));
    }
}
