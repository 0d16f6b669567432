package com.soldatra.soundqr.dec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The sound decoder as an app drives it; the device's microphone is the stand-in that
 * hears the code set in "sqr.code".
 */
@RunWith(RobolectricTestRunner.class)
public class SQRDecPlatformTest {
    private final List<String> heard = new ArrayList<>();
    private Context context;
    private SQRDecPlatform decoder;
    private final SQRDecSDKEventListener listener = new SQRDecSDKEventListener() {
        @Override
        public void OnError(int errorCode, String errorMsg) {
            heard.add("error " + errorCode);
        }

        @Override
        public void OnResult(String qrResult) {
            heard.add(qrResult);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        decoder = new SQRDecPlatform(context, context.getFilesDir().getPath());
        decoder.SetSDKEventListener(listener);
    }

    @After
    public void tearDown() {
        System.clearProperty("sqr.code");
        decoder.Release();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startHearsTheCodeAndStopEndsListening() {
        System.setProperty("sqr.code", "code-A");
        decoder.StartDecoder(false, 0);
        assertTrue(decoder.IsRunningState());
        idle();
        assertEquals(List.of("code-A"), heard);

        decoder.StopDecoder();
        assertFalse(decoder.IsRunningState());
        decoder.SetForegroundStatus(true);
        System.clearProperty("sqr.code");
        decoder.StartDecoder(false, 1);
        idle();
        assertEquals(List.of("code-A"), heard);
    }

    @Test
    public void sensingListensAgainEveryPassAndSleepDelaysIt() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        decoder.StartDecoder(true, 0);
        idle();
        assertTrue(heard.isEmpty());
        ShadowAlarmManager.ScheduledAlarm pass = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 3000, pass.triggerAtTime);

        System.setProperty("sqr.code", "code-B");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        shadowOf(alarms).fireAlarm(pass);
        idle();
        assertEquals(List.of("code-B"), heard);

        decoder.SleepDecoder(10000);
        ShadowAlarmManager.ScheduledAlarm wake = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 10000, wake.triggerAtTime);

        System.setProperty("sqr.code", "code-C");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        shadowOf(alarms).fireAlarm(wake);
        idle();
        assertEquals(List.of("code-B", "code-C"), heard);
    }

    @Test
    public void decoderMadeOnAThreadWithoutLooperHears() throws Exception {
        decoder.Release();
        decoder = null;
        Thread maker = new Thread(() -> decoder = new SQRDecPlatform(context, context.getFilesDir().getPath()));
        maker.start();
        maker.join();
        decoder.SetSDKEventListener(listener);
        System.setProperty("sqr.code", "code-D");
        decoder.StartDecoder(false, 0);
        idle();
        assertEquals(List.of("code-D"), heard);
    }
}
