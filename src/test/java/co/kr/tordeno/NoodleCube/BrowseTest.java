/*
 * Drives navigation in a launched MainActivity: the bottom bar, notification intents, app pages
 * stacked over a tab, the back key over web view history, links to other sites, refresh and the
 * offline view, and a certification asked for by a page. Links go through AppScreens.follow, which
 * either lets the tab's web view client take the URL or loads it, then idles. Overlays are
 * children added to the tab page's ViewGroup, so the child count measures the stack. History is
 * filled with the shadow's pushEntryToHistory, and back reaches the activity as a key event.
 */
package co.kr.tordeno.NoodleCube;

import static co.kr.tordeno.NoodleCube.AppScreens.follow;
import static co.kr.tordeno.NoodleCube.AppScreens.loaded;
import static co.kr.tordeno.NoodleCube.AppScreens.page;
import static co.kr.tordeno.NoodleCube.AppScreens.tabPage;
import static co.kr.tordeno.NoodleCube.AppScreens.tabWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import co.kr.tordeno.NoodleCube.prefs.AppPrefs;
import co.kr.tordeno.NoodleCube.start.AppStart;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Moving through the app's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Sends a back key release straight into the activity's dispatchKeyEvent, with no key-down
     * before it.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void bottomBarSwitchesTabsAndClearsIssueFlags() throws Exception {
        MainActivity main = AppStart.launch(new Intent(), "u-tabs");
        BottomNavigationView nav = main.findViewById(R.id.bnv);
        ViewPager pager = main.findViewById(R.id.vp);
        WebView coupons = tabWebView(main, 1);
        // Loading the coupon page with coupon_issue=1 lets the later switch back to tab 1 show
        // whether the flag is reset.
        follow(coupons, page("coupon_book", "u-tabs") + "&coupon_issue=1");

        // Swipes don't move the pager: only the bottom bar does.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0)));
        // Selecting item 2 moves the pager to page 2 and reloads that tab's web view exactly once.
        nav.setSelectedItemId(2);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(1, shadowOf(tabWebView(main, 2)).getReloadInvocations());

        nav.setSelectedItemId(1);
        assertEquals(1, pager.getCurrentItem());
        // Returning to the coupon tab turns coupon_issue=1 into coupon_issue=0 and keeps the rest
        // of the address.
        assertEquals(page("coupon_book", "u-tabs") + "&coupon_issue=0", loaded(coupons));
    }

    @Test
    public void notificationsOpenTheirTab() throws Exception {
        // NotificationType notice selects tab 3 in both the bar and the pager.
        Intent notice = new Intent().putExtra("NotificationTitle", "Neu").putExtra("NotificationType", "notice");
        MainActivity main = AppStart.launch(notice, "u-notify");
        assertEquals(3, ((BottomNavigationView) main.findViewById(R.id.bnv)).getSelectedItemId());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.vp)).getCurrentItem());

        Intent event = new Intent().putExtra("NotificationTitle", "Aktion").putExtra("NotificationType", "event");
        // A second launch with the same user: type event goes to tab 1 instead, and its page gets
        // category=9 added.
        main = AppStart.launch(event, "u-notify");
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp)).getCurrentItem());
        assertEquals(page("coupon_book", "u-notify") + "&category=9", loaded(tabWebView(main, 1)));
    }

    @Test
    public void appPagesOpenOverTheTabAndBackClosesThem() throws Exception {
        MainActivity main = AppStart.launch(new Intent(), "u-browse");
        ViewGroup home = (ViewGroup) tabPage(main, 0);
        // The count is taken first, so each overlay shows up as one more child at the end of the
        // list.
        int children = home.getChildCount();

        String noticeView = page("notice_view", "u-browse") + "&id=1";
        // A notice_view link from a tab is not loaded in the tab; it adds an overlay whose
        // externalWebView loads it, titled with the KEY_TITLE_NOTICE preference.
        follow(tabWebView(main, 0), noticeView);
        assertEquals(children + 1, home.getChildCount());
        View overlay = home.getChildAt(children);
        assertEquals(noticeView, loaded((WebView) overlay.findViewById(R.id.externalWebView)));
        assertEquals(AppPrefs.getPref(main, AppPrefs.KEY_TITLE_NOTICE),
                ((TextView) overlay.findViewById(R.id.titleTextView)).getText().toString());

        // The overlay's own links: its page loads in place, another one stacks over it.
        WebView overlayView = overlay.findViewById(R.id.externalWebView);
        // The same page with id=2 loads inside the overlay without adding a child; the policy page
        // stacks a second overlay, which gives two extra children.
        follow(overlayView, noticeView.replace("id=1", "id=2"));
        follow(overlayView, page("policy", "u-browse"));
        assertEquals(children + 2, home.getChildCount());

        // Removal is not immediate: the main looper is moved on one second before the children are
        // counted.
        back(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(children + 1, home.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The close button removes the first overlay, which brings the count back to where it
        // started.
        overlay.findViewById(R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(children, home.getChildCount());

        // A page that a tab shows switches to that tab.
        follow(tabWebView(main, 0), page("notice", "u-browse"));
        // The notice page is one that tab 3 shows, so following it from the home tab moves the
        // pager there.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.vp)).getCurrentItem());
    }

    @Test
    public void backSkipsHistoryOfTheSamePage() throws Exception {
        MainActivity main = AppStart.launch(new Intent(), "u-browse-b");
        WebView home = tabWebView(main, 0);
        // The history a web view keeps as the user moves through the pages.
        String notice = AppConfig.httpBaseUrl + "webui/notice.php?pid=10";
        // Each pushed entry becomes the current one in turn, which leaves main.php page 3 current.
        shadowOf(home).pushEntryToHistory(notice);
        shadowOf(home).pushEntryToHistory(AppConfig.httpBaseUrl + "webui/main.php?pid=10&page=2");
        shadowOf(home).pushEntryToHistory(AppConfig.httpBaseUrl + "webui/main.php?pid=10&page=3");

        back(main);
        // page=2 and page=3 are the same main.php, so back goes past page 2 to notice.php.
        assertEquals(notice, home.getUrl());
    }

    @Test
    public void backWithForwardHistoryOverTheSamePageLeavesTheHistory() throws Exception {
        MainActivity main = AppStart.launch(new Intent(), "u-browse-e");
        WebView home = tabWebView(main, 0);
        String second = AppConfig.httpBaseUrl + "webui/main.php?pid=10&page=2";
        shadowOf(home).pushEntryToHistory(AppConfig.httpBaseUrl + "webui/main.php?pid=10&page=1");
        shadowOf(home).pushEntryToHistory(second);
        shadowOf(home).pushEntryToHistory(AppConfig.httpBaseUrl + "webui/notice.php?pid=10");
        // goBack makes page 2 current and leaves notice.php as a forward entry.
        home.goBack();

        // Every earlier entry is the same page: the default back handling runs.
        back(main);
        // The web view stays on page 2: back does not walk the history in this case.
        assertEquals(second, home.getUrl());
    }

    @Test
    public void otherSitesOpenTheExternalPage() throws Exception {
        MainActivity main = AppStart.launch(new Intent(), "u-browse-c");
        // A URL on another host, followed from the Filiale tab, is not loaded in place; it starts
        // ExternalWebViewActivity.
        follow(tabWebView(main, 4), "https://www.example.com/webui/store_info.php");
        Intent external = shadowOf(main).getNextStartedActivity();
        assertEquals(ExternalWebViewActivity.class.getName(), external.getComponent().getClassName());

        ExternalWebViewActivity page = Robolectric.buildActivity(ExternalWebViewActivity.class, external).setup().get();
        // The external page is titled with the tab's title, loads the URL unchanged, and its close
        // button finishes it.
        assertEquals("Filiale", ((TextView) page.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("https://www.example.com/webui/store_info.php", loaded((WebView) page.findViewById(R.id.externalWebView)));
        page.findViewById(R.id.closeButton).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void refreshReloadsAndFailedLoadsShowTheOfflineView() throws Exception {
        MainActivity main = AppStart.launch(new Intent(), "u-browse-d");
        WebView home = tabWebView(main, 0);
        tabPage(main, 0).findViewById(R.id.refreshButton).performClick();
        // The refresh button calls reload on the tab's web view exactly once.
        assertEquals(1, shadowOf(home).getReloadInvocations());

        View offline = main.findViewById(R.id.notOnlineImageView);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; reporting it for the current URL makes the
        // offline image visible.
        shadowOf(home).getWebViewClient().onReceivedError(home, -2, "host lookup", loaded(home));
        assertEquals(View.VISIBLE, offline.getVisibility());
        // Lets later loads run the client's page callbacks, so loading the same URL again hides
        // the offline image.
        shadowOf(home).performSuccessfulPageLoadClientCallbacks();
        home.loadUrl(loaded(home));
        AppStart.idle();
        assertEquals(View.GONE, offline.getVisibility());
    }

    @Test
    public void certificationAskedByAPageStoresTheNewUser() throws Exception {
        MainActivity main = AppStart.launch(new Intent(), "u-cert");
        String certUrl = AppConfig.httpBaseUrl + "webui/cert.php?pid=10";
        follow(tabWebView(main, 0), certUrl);
        // A cert.php link from a page starts CertWebViewActivity for a result instead of loading
        // in the tab.
        Intent cert = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CertWebViewActivity.class.getName(), cert.getComponent().getClassName());

        CertWebViewActivity certActivity = Robolectric.buildActivity(CertWebViewActivity.class, cert).setup().get();
        WebView certView = certActivity.findViewById(R.id.externalWebView);
        assertEquals(certUrl, loaded(certView));
        // A uid: link in the certification page becomes that activity's result; once it is passed
        // to main, the new id is stored and the home tab reloads with it.
        follow(certView, "uid:u-cert-new");
        shadowOf(main).receiveResult(cert, shadowOf(certActivity).getResultCode(), shadowOf(certActivity).getResultIntent());

        assertEquals("u-cert-new", AppPrefs.getLoginId(main));
        assertEquals(AppConfig.httpBaseUrl + "webui/main.php?pid=10&uid=u-cert-new&ver=1.0.0", loaded(tabWebView(main, 0)));
    }
}
