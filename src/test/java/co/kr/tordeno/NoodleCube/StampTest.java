/*
 * Covers stamping in a launched MainActivity: StampGestures presses point patterns onto the
 * R.id.fl view, and the app's answer shows as the URL a tab's web view last loaded. Each stamp
 * first sets the system property sqr.code and ends any gesture still down. Answers come through
 * posted work, so the tests wait with waitFor or idle the looper before asserting. Cases are a
 * store stamp and a repeated code, the plain rectangle, the circle shown at the stamp, a denied
 * microphone, and a coupon spent once.
 */
package co.kr.tordeno.NoodleCube;

import static co.kr.tordeno.NoodleCube.AppScreens.follow;
import static co.kr.tordeno.NoodleCube.AppScreens.loaded;
import static co.kr.tordeno.NoodleCube.AppScreens.tabWebView;
import static co.kr.tordeno.NoodleCube.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import co.kr.tordeno.NoodleCube.start.AppStart;
import co.kr.tordeno.NoodleCube.start.StampGestures;


import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Stamps and coupons in the running app, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StampTest {

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so clearing this one keeps a test's code from
        // carrying into the next test.
        System.clearProperty("sqr.code");
    }

    private static void stamp(MainActivity main, double[][] stamp, String code) {
        System.setProperty("sqr.code", code);
        View screen = main.findViewById(R.id.fl);
        // press leaves the fingers down, so lift first ends any gesture still open from an earlier
        // stamp; press then puts the points down one at a time.
        StampGestures.lift(screen);
        StampGestures.press(screen, stamp);
    }

    @Test
    public void storeStampLoadsTheStampCardAndARepeatedCodeIsRefused() throws Exception {
        final MainActivity main = AppStart.launch(new Intent(), "u-stamp");
        final WebView card = tabWebView(main, 2);
        stamp(main, StampGestures.STORE_1001, "code-store");
        // Waits until the stamp card's address carries count=, then checks that the pager and bar
        // moved to tab 2.
        waitFor(() -> loaded(card).contains("count="));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vp)).getCurrentItem());
        assertEquals(2, ((BottomNavigationView) main.findViewById(R.id.bnv)).getSelectedItemId());
        assertEquals(AppConfig.httpBaseUrl + "webui/stamp_card.php?pid=10&count=1&uid=u-stamp", loaded(card));
        // Once the stamp card has loaded, the circle view is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.drawCircleView).getVisibility());

        // The same code a second time is refused, and the refusal arrives as a
        // javascript:viewPopupAlert call loaded into the card.
        stamp(main, StampGestures.STORE_1001, "code-store");
        waitFor(() -> loaded(card).startsWith("javascript:"));
        assertTrue(loaded(card), loaded(card).startsWith("javascript:viewPopupAlert(\""));
    }

    @Test
    public void plainStampCountsWithoutStore() throws Exception {
        final MainActivity main = AppStart.launch(new Intent(), "u-stamp-b");
        final WebView card = tabWebView(main, 2);
        // The rectangle pattern is accepted without a store and loads the same stamp card with
        // count=1.
        stamp(main, StampGestures.RECTANGLE, "code-plain");
        waitFor(() -> loaded(card).contains("count="));
        assertEquals(AppConfig.httpBaseUrl + "webui/stamp_card.php?pid=10&count=1&uid=u-stamp-b", loaded(card));
    }

    @Test
    public void circleShowsAtTheStampUntilTheSoundTimesOut() throws Exception {
        MainActivity main = AppStart.launch(new Intent(), "u-stamp-c");
        View circle = main.findViewById(R.id.drawCircleView);
        // With an empty code, the circle still shows at the stamp.
        stamp(main, StampGestures.STORE_1001, "");
        AppStart.idle();
        assertEquals(View.VISIBLE, circle.getVisibility());
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888));
        circle.draw(canvas);
        ShadowCanvas.CirclePaintHistoryEvent drawn = shadowOf(canvas).getDrawnCircle(0);
        // The circle's centre is the mean of the pressed points: for STORE_1001, x is
        // (0+1+1.2+0.5-0.2)/5+0.3 = 0.8 inch times xdpi, and y is (0+0+0.7+1.1+0.6)/5+0.3 = 0.78
        // inch times ydpi, within half a pixel.
        float[] center = StampGestures.center(main.findViewById(R.id.fl), StampGestures.STORE_1001);
        assertEquals(center[0], drawn.centerX, 0.5);
        assertEquals(center[1], drawn.centerY, 0.5);

        // After six seconds of looper time the circle is hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, circle.getVisibility());
    }

    @Test
    public void withoutMicrophonePermissionTheAppOffersItsSettings() throws Exception {
        MainActivity main = AppStart.launch(new Intent(), "u-stamp-d");
        String before = loaded(tabWebView(main, 2));
        // With RECORD_AUDIO denied, a stamp shows the permission dialog and leaves the card tab's
        // address unchanged.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        stamp(main, StampGestures.STORE_1001, "code-denied");
        AppStart.idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mikrofonberechtigungen", shadowOf(dialog).getTitle().toString());
        assertEquals(before, loaded(tabWebView(main, 2)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The positive button opens the app-details settings screen for this package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:co.kr.tordeno.NoodleCube", settings.getDataString());
    }

    @Test
    public void couponBookStampSpendsTheShownCouponOnce() throws Exception {
        final MainActivity main = AppStart.launch(new Intent(), "u-coupon");
        ((BottomNavigationView) main.findViewById(R.id.bnv)).setSelectedItemId(1);
        final WebView coupons = tabWebView(main, 1);
        String shown = loaded(coupons);

        // No coupon reported by the page: nothing is sent.
        stamp(main, StampGestures.STORE_1001, "coupon-1");
        // waitFor can't wait for nothing to change, so a fixed 20 idle rounds stand in for it.
        for (int i = 0; i < 20; i++) {
            AppStart.idle();
        }
        assertEquals(shown, loaded(coupons));
        assertEquals(View.GONE, main.findViewById(R.id.drawCircleView).getVisibility());

        // nanoTime gives each run a coupon id that no earlier run used.
        String cid = "C-" + System.nanoTime();
        follow(coupons, "app://coupon?cid=" + cid);
        stamp(main, StampGestures.STORE_1001, "coupon-2");
        waitFor(() -> loaded(coupons).startsWith("javascript:"));
        assertEquals("javascript:useEndCoupon(\"" + cid + "\")", loaded(coupons));

        // Robolectric's web view takes a javascript: call for the page's address; a real one
        // keeps showing the coupon book.
        coupons.loadUrl(shown);
        // Reporting the same id again and stamping once more is refused with viewPopupAlert, so a
        // coupon is spent only once.
        follow(coupons, "app://coupon?cid=" + cid);
        stamp(main, StampGestures.RECTANGLE, "coupon-3");
        waitFor(() -> loaded(coupons).startsWith("javascript:viewPopupAlert"));
        assertTrue(loaded(coupons), loaded(coupons).startsWith("javascript:viewPopupAlert(\""));
    }
}
