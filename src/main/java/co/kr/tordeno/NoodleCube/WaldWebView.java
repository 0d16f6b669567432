package co.kr.tordeno.NoodleCube;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.kr.tordeno.NoodleCube.prefs.AppPrefs;

/**
 * The web view of every tab, overlay and separate page, with JavaScript on. The pages talk to the
 * app through the links they follow:
 * - "app://logout" and "app://unlink": the login id is cleared, then onLogout / onMemberUnlink;
 * - "app://coupon?cid=ID": the page shows coupon ID, onCidReceived(ID);
 * - the app server's certification page (httpBaseUrl + "webui/cert.php..."): onPageLoaded(url);
 * - the page the view is rooted at, with any query: loads in place, so the back key can walk it;
 * - another page of the app's server (httpBaseUrl + "webui/..."): openInternal(url);
 * - any other address: openExternal(url).
 * Without a callback every link loads in place. A failed load shows the error view, and a page
 * that loads hides it.
 */
public class WaldWebView extends WebView {
    public interface WebViewCallback {
        void openExternal(String url);
        void openInternal(String url);
        void onLogout();
        void onMemberUnlink();
        void onPageLoaded(String url);
        void onCidReceived(String cid);
    }

    private WebViewCallback callback;
    private View errorImageView;
    private String rootUrl;
    private boolean loadFailed = false;

    public WaldWebView(Context context) {
        super(context);
        init();
    }

    public WaldWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return route(url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return route(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadFailed = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showError(loadFailed);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFailed = true;
                showError(true);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }
        });
    }

    private void showError(boolean show) {
        if (errorImageView != null) {
            errorImageView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true when the link is handed to the callback instead of loading here.
     */
    private boolean route(String url) {
        if (callback == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if ("app".equals(uri.getScheme())) {
            String action = uri.getHost();
            if ("logout".equals(action) || "unlink".equals(action)) {
                AppPrefs.setLoginId(getContext(), null);
                if ("logout".equals(action)) {
                    callback.onLogout();
                } else {
                    callback.onMemberUnlink();
                }
            } else if ("coupon".equals(action)) {
                callback.onCidReceived(uri.getQueryParameter("cid"));
            }
            return true;
        }
        String page = appPage(url);
        if (page == null) {
            callback.openExternal(url);
        } else if (page.equals("cert.php")) {
            callback.onPageLoaded(url);
        } else if (rootUrl != null && page.equals(appPage(rootUrl))) {
            return false;
        } else {
            callback.openInternal(url);
        }
        return true;
    }

    /**
     * The page name ("notice.php") of a URL on the app's server, or null for any other address.
     */
    private static String appPage(String url) {
        if (!url.startsWith(AppConfig.httpBaseUrl)) {
            return null;
        }
        String path = Uri.parse(url).getPath();
        path = path == null ? "" : path.replaceAll("/+", "/");
        return path.startsWith("/webui/") ? path.substring("/webui/".length()) : null;
    }

    public void setCallback(WebViewCallback callback) {
        this.callback = callback;
    }

    public void setErrorImageView(View errorImageView) {
        this.errorImageView = errorImageView;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }
}
