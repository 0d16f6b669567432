/*
 * Checks what MainActivity sets up when AppStart.launch opens it for a login id, and what the
 * launcher does when certification is refused. Each test reads the screen through AppScreens:
 * tabPage and tabWebView reach into MainActivity's tab views, loaded gives the last URL a web view
 * was told to load, and follow passes a link through the web view client. Dialog clicks and links
 * are followed by AppStart.idle or waitFor so the app's posted work runs before anything is
 * asserted. The launcher test builds FirstActivity itself and passes the certification result to
 * it by hand.
 */
package co.kr.tordeno.NoodleCube;

import static co.kr.tordeno.NoodleCube.AppScreens.follow;
import static co.kr.tordeno.NoodleCube.AppScreens.loaded;
import static co.kr.tordeno.NoodleCube.AppScreens.page;
import static co.kr.tordeno.NoodleCube.AppScreens.tabPage;
import static co.kr.tordeno.NoodleCube.AppScreens.tabWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import co.kr.tordeno.NoodleCube.prefs.AppPrefs;
import co.kr.tordeno.NoodleCube.start.AppStart;
import co.kr.tordeno.NoodleCube.start.StandInServer;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launch and what the app does around it, the certification's refusal included.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void launchBuildsTheStoreTabsFromTheServersSettings() throws Exception {
        // AppStart.launch returns a MainActivity that is already set up for the given login id, so
        // the stored preferences and the built tabs can be read at once.
        MainActivity main = AppStart.launch(new Intent(), "u-launch");

        assertEquals("u-launch", AppPrefs.getLoginId(main));
        assertEquals("#1F3A5F", AppPrefs.getPref(main, AppPrefs.KEY_MAIN_COLOR));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, notifications.getNotificationChannels().size());
        // getLastRequestedPermission reads the activity's most recent permission request;
        // RECORD_AUDIO only has to be among the permissions it asked for, not the only one.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));

        BottomNavigationView nav = main.findViewById(R.id.bnv);
        Menu menu = nav.getMenu();
        String[] titles = {"Start", "Gutscheine", "Stempelkarte", "Neuigkeiten", "Filiale"};
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
            // Item ids equal their positions 0 to 4, which is why setSelectedItemId(n) in the
            // other tests selects the n-th tab and pager page.
            assertEquals(i, menu.getItem(i).getItemId());
        }
        assertEquals(0, nav.getSelectedItemId());
        int on = Color.parseColor("#1F3A5F");
        // The checked-state tint must equal the stored main colour; the 0 passed to
        // getColorForState is only a fallback and would fail the assert.
        assertEquals(on, nav.getItemIconTintList().getColorForState(new int[] {android.R.attr.state_checked}, 0));

        // Only the home tab's address carries ver after uid; the coupon tab matches page(), which
        // ends at uid.
        assertEquals(AppConfig.httpBaseUrl + "webui/main.php?pid=10&uid=u-launch&ver=1.0.0", loaded(tabWebView(main, 0)));
        assertEquals(page("coupon_book", "u-launch"), loaded(tabWebView(main, 1)));
        // The home tab hides its top bar, while the coupon tab shows one titled with its tab name.
        assertEquals(View.GONE, tabPage(main, 0).findViewById(R.id.topView).getVisibility());
        View couponTop = tabPage(main, 1).findViewById(R.id.topView);
        assertEquals(View.VISIBLE, couponTop.getVisibility());
        assertEquals("Gutscheine", ((TextView) couponTop.findViewById(R.id.titleTextView)).getText().toString());

        // sortByNum compares num as numbers: 10, 2, 5 becomes 2, 5, 10, whereas comparing them as
        // text would leave the order 10, 2, 5.
        JSONArray sorted = MainActivity.sortByNum(new JSONArray("[{\"num\":10},{\"num\":2},{\"num\":5}]"));
        assertEquals("[{\"num\":2},{\"num\":5},{\"num\":10}]", sorted.toString());
    }

    @Test
    public void refusedCertificationKeepsTheLauncher() throws Exception {
        // Without launch, nothing else starts the server; ensureRunning returns at once if
        // something already accepts connections on AppConfig.httpBaseUrl's host and port.
        StandInServer.ensureRunning();
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        Intent cert = AppStart.waitForStart(first);
        assertEquals(CertWebViewActivity.class.getName(), cert.getComponent().getClassName());

        CertWebViewActivity certActivity = Robolectric.buildActivity(CertWebViewActivity.class, cert).setup().get();
        certActivity.findViewById(R.id.closeButton).performClick();
        // Robolectric does not pass results between activities, so the certification activity's
        // result code and intent are handed to FirstActivity with the same intent that started it.
        shadowOf(first).receiveResult(cert, shadowOf(certActivity).getResultCode(), shadowOf(certActivity).getResultIntent());

        assertEquals(Activity.RESULT_CANCELED, shadowOf(certActivity).getResultCode());
        // After RESULT_CANCELED, FirstActivity starts nothing, stays open and stores no login id.
        assertNull(shadowOf(first).getNextStartedActivity());
        assertFalse(first.isFinishing());
        assertNull(AppPrefs.getLoginId(first));
    }

    @Test
    public void logoutAndUnlinkFromAPageReturnToTheLauncher() throws Exception {
        MainActivity main = AppStart.launch(new Intent(), "u-logout");
        for (String link : new String[] {"app://logout", "app://unlink"}) {
            // Set again on each round because the previous link cleared it.
            AppPrefs.setLoginId(main, "u-logout");
            follow(tabWebView(main, 0), link);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(FirstActivity.class.getName(), started.getComponent().getClassName());
            // The flags must be exactly NEW_TASK and CLEAR_TASK, so the launcher starts in a fresh
            // task with MainActivity gone from the back stack.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
            assertNull(AppPrefs.getLoginId(main));
        }
    }

    @Test
    public void newerStoreVersionAsksForTheUpdate() throws Exception {
        MainActivity main = AppStart.launch(new Intent(), "u-update");
        // Versions are compared part by part: 1.2.0 wins at the second part, and 1.0 counts as
        // older than 1.0.0.
        assertEquals(1, main.compareVersions("1.2.0", "1.0.0"));
        assertEquals(-1, main.compareVersions("1.0", "1.0.0"));
        assertEquals(0, main.compareVersions("1.0.0", "1.0.0"));
        assertEquals(-1, main.compareVersions("0.9.9", "1.0.0"));

        main.showUpdateDialog();
        // The dialog appears through posted work, so the looper is idled, up to 400 rounds, until
        // one exists.
        AppScreens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that is not cancelable can't be dismissed with back or a tap outside it, so
        // only its buttons close it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens the app's store listing through a market URI that carries the
        // app's package name.
        assertEquals("market://details?id=co.kr.tordeno.NoodleCube", store.getDataString());
    }
}
