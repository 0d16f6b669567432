package co.kr.tordeno.NoodleCube;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import co.kr.tordeno.NoodleCube.start.AppStart;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests read off MainActivity's screen, and a user's link click.
 */
final class AppScreens {
    private AppScreens() {
    }

    static View tabPage(MainActivity main, int position) {
        List<View> pages = ReflectionHelpers.getField(main, "tabViews");
        return pages.get(position);
    }

    static WebView tabWebView(MainActivity main, int position) {
        return tabPage(main, position).findViewById(R.id.fragmentWebView);
    }

    static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * A page of the stand-in server, as the app's tabs address it.
     */
    static String page(String name, String uid) {
        return AppConfig.httpBaseUrl + "webui/" + name + ".php?pid=10&uid=" + uid;
    }

    /**
     * The user follows a link on the page: the web view either hands it to the app or loads it.
     */
    static void follow(WebView webView, String url) throws InterruptedException {
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
        AppStart.idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            AppStart.idle();
        }
    }
}
