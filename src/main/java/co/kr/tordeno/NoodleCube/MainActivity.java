/*
 * Hosts a bottom-navigation screen whose pages are web views built from a menu list stored in
 * preferences. It turns sound-detected stamp and coupon events into server calls and shows their
 * JSON results in those pages. Tab building is posted to the UI thread at startup. After that,
 * each tab's key, page view and web view sit in parallel lists indexed by its menu item id. Each
 * tab view's tag holds a stack of overlay web views opened for internal links, and the back key
 * and close buttons pop that stack before web history is used. Network calls run on plain threads,
 * and every view change is handed back to the UI thread.
 */
package co.kr.tordeno.NoodleCube;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.kr.tordeno.NoodleCube.CustomView.CustomViewPager;
import co.kr.tordeno.NoodleCube.prefs.AppPrefs;
import co.kr.tordeno.NoodleCube.push.SnsEndpoint;

import com.mimerex.stamp.MimeRexStampInterface;
import com.mimerex.stamp.MimeRexStampRelativeLayout;
import com.mimerex.stamp.WaldNDK;
import com.mimerex.stamp.util.ServerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;


/**
 * Implements WaldWebView.WebViewCallback so every tab and overlay web view can send link opens,
 * logout, page-loaded and coupon-id events back to this activity; the fields below are filled by
 * setupTabs and read by those callbacks.
 */
public class MainActivity extends AppCompatActivity implements WaldWebView.WebViewCallback {
    /**
     * Bound by ButterKnife in onCreate; its callback delivers pattern, sound and store-ID
     * detections.
     */
    @BindView(R.id.fl)
    MimeRexStampRelativeLayout mimeRexStampRelativeLayout;
    @BindView(R.id.bnv)
    BottomNavigationView bottomNavigationView;
    /**
     * Paging is disabled in setupTabs, so pages change only through the bottom navigation or code.
     */
    @BindView(R.id.vp)
    CustomViewPager pager;
    /**
     * Handed to every tab web view as its error view in addTab.
     */
    @BindView(R.id.notOnlineImageView)
    RelativeLayout notOnlineImageView;
    /**
     * Marker shown at the detected point while a stamp is pending; toggled only through
     * showCircleAt and hideCircle.
     */
    @BindView(R.id.drawCircleView)
    DrawCircleView drawCircleView;

    public static String userIdKey = "id";
    /**
     * Extra key read from the CertWebViewActivity result in onActivityResult.
     */
    public static String getUidKey = "get_uid";
    /**
     * Request code passed with startActivityForResult in onPageLoaded and matched in
     * onActivityResult.
     */
    public static int certRequestCode = 101;

    private LayoutInflater inflater;
    /**
     * Main-looper handler created in onCreate; it lets showCircleAt, hideCircle, the stamp methods
     * and the logout callbacks be called from any thread and still touch views on the UI thread.
     */
    private Handler mainHandler;
    /**
     * Full sorted menu array, hidden entries included, kept for titleForUrl lookups.
     */
    private JSONArray menuItems;

    /**
     * The only request code handled in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 100;

    /**
     * Supplies the tab URLs built in addTab and the main URL reloaded in onActivityResult.
     */
    private WaldNDK ndk = new WaldNDK();

    /**
     * tabViews, tabWebViews and tabKeys are appended together in addTab, so one index names the
     * same tab in all three and equals its bottom-navigation item id and pager position.
     */
    private ArrayList<View> tabViews = new ArrayList<View>();
    private ArrayList<WebView> tabWebViews = new ArrayList<WebView>();

    /**
     * Set to index 0 at the end of setupTabs and afterwards by onPageSelected; these always hold
     * the tab's base web view and page root, never an overlay.
     */
    private WebView currentWebView;
    private View currentTabView;

    /**
     * Coupon id last reported by onCidReceived; a coupon-book stamp sends nothing while it is null
     * or empty, and a successful use resets it to null.
     */
    private String couponId = null;
    private ArrayList<String> tabKeys = new ArrayList<String>();
    private ArrayList<String> tabTitles = new ArrayList<String>();
    /**
     * tabTitles and titlebarFlags get one entry per menu entry whose num is not 0, in sorted
     * order.
     */
    private ArrayList<Boolean> titlebarFlags = new ArrayList<Boolean>();
    /**
     * Login id read from preferences in onCreate and replaced by the certification result; it is
     * sent with every stamp and coupon request and baked into tab URLs.
     */
    private String userId;

    /**
     * Non-null from the moment the update dialog is built until its OK button is pressed;
     * checkForUpdate returns early while it is set, so repeated resumes don't stack prompts.
     */
    private AlertDialog.Builder updateDialog = null;

    /**
     * Posted to the main handler so the detector callback can call it from any thread; invalidate
     * forces a redraw at the new center.
     */
    private void showCircleAt(final PointF point) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                drawCircleView.setCenter(point);
                drawCircleView.setVisibility(View.VISIBLE);
                drawCircleView.invalidate();
            }
        });
    }

    /**
     * Builds one tab and appends it to the three parallel lists, then adds a menu item whose id is
     * pos. pos must equal the new list index, because item selection maps the id straight to the
     * pager position.
     */
    private void addTab(Menu m, String key, String title, boolean titlebar, String tab, String url, int pos) {

        View fragment = inflater.inflate(R.layout.fragment_webview, null);
        ArrayList<WebView> arrExternal = new ArrayList<WebView>();
        // This list is the overlay stack read by openInternal, visibleWebView, dispatchKeyEvent
        // and the stamp handlers; it starts empty, so the base web view is the visible page.
        fragment.setTag(arrExternal);
        tabViews.add(fragment);

        // webview
        WaldWebView webView = (WaldWebView) fragment.findViewById(R.id.fragmentWebView);
        // The key tag lets the stamp handlers test whether the current tab is stamp_card.
        webView.setTag(key);
        tabWebViews.add(webView);
        webView.setCallback(this);
        webView.setErrorImageView(notOnlineImageView);
        tabKeys.add(key);


        RelativeLayout topView = (RelativeLayout) fragment.findViewById(R.id.topView);
        TextView titleTextView = (TextView) fragment.findViewById(R.id.titleTextView);
        if( titlebar ) {
            topView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);

            // Color.parseColor throws IllegalArgumentException for a string that is not a valid
            // color, so these prefs must hold values such as "#RRGGBB".
            topView.setBackgroundColor(Color.parseColor(AppPrefs.getPref(getApplicationContext(), AppPrefs.KEY_MAIN_COLOR)));
            //상단바 타이틀 글자 색상
            titleTextView.setTextColor(Color.parseColor(AppPrefs.getPref(getApplicationContext(), AppPrefs.KEY_HEADER_COLOR)));
        } else {
            topView.setVisibility(View.GONE);
        }

        // Looks up a drawable named after tab; getIdentifier returns 0 when none exists.
        int icon = getResources().getIdentifier(tab, "drawable", getPackageName());

        String baseUrl = "";
        // Entries whose url contains main.php load the URL from ndk.getMainURL; every other entry
        // gets httpBaseUrl plus "webui/" plus whatever getUrlFromUrl returns for url + "?pid=".
        if( url.contains("main.php") ) {
            baseUrl = ndk.getMainURL(AppConfig.storeCode, userId, AppConfig.appVersion);
        } else {
            baseUrl = AppConfig.httpBaseUrl + "webui/" + ndk.getUrlFromUrl(url + "?pid=", AppConfig.storeCode, userId);
        }
        Log.e("test", "attachLonLat : "+baseUrl);
        webView.loadUrl(baseUrl);
        // The root URL is recorded after the load starts; both use the same string.
        webView.setRootUrl(baseUrl);
        // bottom nav tab
        MenuItem menuItem = m.add(0, pos, Menu.NONE, title);
        menuItem.setIcon(icon);
    }

    /**
     * Switches to the coupon_book tab and reloads it with category forced to 0 for coupons or 9
     * for events. Example: ".../coupon_book.php?pid=x" with no category becomes
     * ".../coupon_book.php?pid=x&category=0", and one holding category=9 is rewritten to
     * category=0 for a coupon. A different category value is left as is by replace. This needs a
     * coupon_book tab: indexOf gives -1 otherwise, and tabWebViews.get(-1) throws.
     */
    private void openCouponOrEvent(boolean isCoupon) {
        int couponPos = tabKeys.indexOf("coupon_book");
        bottomNavigationView.setSelectedItemId(couponPos);
        pager.setCurrentItem(couponPos, false);

        // Uses the URL of the tab's base web view, not of any overlay.
        String couponUrl = tabWebViews.get(couponPos).getUrl().toString();

        String newCouponUrl;
        if( isCoupon ) {
            if (!couponUrl.contains("category=")) {
                newCouponUrl = couponUrl + "&category=0";
            } else {
                newCouponUrl = couponUrl.replace("category=9", "category=0");
            }
        } else {
            if (!couponUrl.contains("category=")) {
                newCouponUrl = couponUrl + "&category=9";
            } else {
                newCouponUrl = couponUrl.replace("category=0", "category=9");
            }
        }

        tabWebViews.get(couponPos).loadUrl(newCouponUrl);
    }

    /**
     * True when the visible page's URL contains coupon_book: the top overlay if the current tab
     * has any, else the tab's base web view. Overlays below the top one are ignored. It reads view
     * state, so the stamp methods call it from the main handler.
     */
    public boolean isCouponBookShowing() {
        ArrayList<WebView> arrExternal = (ArrayList<WebView>)currentTabView.getTag();
        if( arrExternal != null && arrExternal.size() > 0 ) {
            WebView webView = arrExternal.get(arrExternal.size()-1);
            if( webView.getUrl().toString().contains("coupon_book") ) {
                return true;
            }
        } else if( currentWebView.getUrl().toString().contains("coupon_book") ) {
            return true;
        }

        return false;
    }

    /**
     * Handles a sound code that comes with a store id. On the UI thread it picks the request: in
     * the coupon book it spends couponId through useCoupon2, otherwise it asks for a stamp through
     * doStamp2, and either way the request runs on a new thread. The response hides the circle and
     * is parsed as JSON. A result field equal to "200" (case-insensitive) means success; any other
     * value shows result_msg through the page's viewPopupAlert function.
     */
    private void stampWithStoreCode(final String code, final String storeId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Thread thread;
                if( isCouponBookShowing() ) {
                    // With no coupon id there is nothing to spend: the circle is hidden, no thread is
                    // started and no request is sent.
                    if (couponId == null || couponId.equals("")) {
                        hideCircle();
                        return;
                    }
                    thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                ServerUtil.useCoupon2(new ServerUtil.ResultInterface() {
                                    @Override
                                    public void callbackResult(String result) {
                                        // Trimmed before parsing; a body that is not a JSON
                                        // object, or lacks result, lands in the JSONException
                                        // catch below, and only the circle is hidden.
                                        result = result.trim();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideCircle();
                                            }
                                        });

                                        try {
                                            JSONObject obj = new JSONObject(result);
                                            String tempResult = obj.getString("result");

                                            // The target page is chosen when the response arrives,
                                            // so it is whatever is on top then: the top overlay or
                                            // the tab's base web view.
                                            ArrayList<WebView> arrExternal = (ArrayList<WebView>)currentTabView.getTag();

                                            WebView targetWebView;
                                            if( arrExternal != null && arrExternal.size() > 0 ) {
                                                targetWebView = arrExternal.get(arrExternal.size()-1);
                                            } else {
                                                targetWebView = currentWebView;
                                            }

                                            if (tempResult.equalsIgnoreCase("200")) {
                                                final String coupon = obj.getString("cid");
                                                final WebView finalTargetWebView = targetWebView;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // JSONObject.quote wraps cid in double quotes and
                                                        // escapes it, which makes it a JavaScript string
                                                        // literal for the page function; couponId is cleared
                                                        // on the UI thread right after, so the next
                                                        // coupon-book stamp needs a fresh id.
                                                        finalTargetWebView.loadUrl("javascript:useEndCoupon(" + JSONObject.quote(coupon) + ")");
                                                        couponId = null;
                                                    }
                                                });
                                            } else {
                                                final String error = obj.getString("result_msg");
                                                final WebView finalTargetWebView1 = targetWebView;

                                                // error
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finalTargetWebView1.loadUrl("javascript:viewPopupAlert(" + JSONObject.quote(error) + ")");
                                                    }
                                                });

                                                Log.d("test", "server error");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, AppConfig.storeCode, userId, couponId, String.valueOf(2), code, storeId);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                ServerUtil.doStamp2(new ServerUtil.ResultInterface() {
                                    @Override
                                    public void callbackResult(String result) {
                                        result = result.trim();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideCircle();
                                            }
                                        });

                                        try {
                                            JSONObject obj = new JSONObject(result);
                                            String tempResult = obj.getString("result");
                                            if (tempResult.equalsIgnoreCase("200")) {
                                                // The url field is placed after "webui/" and
                                                // followed by "&uid=" plus userId. Example: url
                                                // "x.php?pid=1" loads httpBaseUrl +
                                                // "webui/x.php?pid=1&uid=" + userId into the
                                                // stamp_card tab.
                                                final String type = obj.getString("url");

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        final int tabPos = tabKeys.indexOf("stamp_card");
                                                        // Both tab-switch calls are skipped when the current
                                                        // tab's key is already stamp_card; a stamp_card tab
                                                        // must exist, or indexOf gives -1.
                                                        if( !((String)currentWebView.getTag()).equalsIgnoreCase("stamp_card") ) {
                                                            bottomNavigationView.setSelectedItemId(tabPos);
                                                            pager.setCurrentItem(tabPos, false);
                                                        }
                                                        WebView webView = tabWebViews.get(tabPos);
                                                        String loadURL = AppConfig.httpBaseUrl + "webui/" + type + "&uid=" + userId;
                                                        webView.loadUrl(loadURL);
                                                    }
                                                });
                                            } else {
                                                final String error = obj.getString("result_msg");

                                                // error
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Errors on the stamp path always go to the tab's
                                                        // base web view, while the coupon path targets the
                                                        // top overlay.
                                                        currentWebView.loadUrl("javascript:viewPopupAlert(" + JSONObject.quote(error) + ")");
                                                    }
                                                });

                                                Log.d("test", "server error");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, AppConfig.storeCode, userId, String.valueOf(2), code, storeId);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                thread.start();
            }
        });
    }

    /**
     * Same flow as stampWithStoreCode for a sound code without a store id, using useCoupon and
     * doStamp. The circle is not hidden in the response here; the callbackSound caller hides it
     * before calling this.
     */
    private void stampWithSound(final String code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Thread thread;
                if( isCouponBookShowing() ) {
                    if (couponId == null || couponId.equals("")) return;

                    thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                ServerUtil.useCoupon(new ServerUtil.ResultInterface() {
                                    @Override
                                    public void callbackResult(String result) {
                                        // Trimmed and parsed as in stampWithStoreCode; a parse
                                        // failure is only printed.
                                        result = result.trim();

                                        try {
                                            JSONObject obj = new JSONObject(result);
                                            String tempResult = obj.getString("result");

                                            ArrayList<WebView> arrExternal = (ArrayList<WebView>)currentTabView.getTag();

                                            WebView targetWebView;
                                            if( arrExternal != null && arrExternal.size() > 0 ) {
                                                targetWebView = arrExternal.get(arrExternal.size()-1);
                                            } else {
                                                targetWebView = currentWebView;
                                            }

                                            if (tempResult.equalsIgnoreCase("200")) {
                                                final String coupon = obj.getString("cid");
                                                final WebView finalTargetWebView = targetWebView;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finalTargetWebView.loadUrl("javascript:useEndCoupon(" + JSONObject.quote(coupon) + ")");
                                                        couponId = null;
                                                    }
                                                });
                                            } else {
                                                final String error = obj.getString("result_msg");
                                                final WebView finalTargetWebView1 = targetWebView;

                                                // error
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finalTargetWebView1.loadUrl("javascript:viewPopupAlert(" + JSONObject.quote(error) + ")");
                                                    }
                                                });

                                                Log.d("test", "server error");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, AppConfig.storeCode, userId, couponId, String.valueOf(2), code);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                ServerUtil.doStamp(new ServerUtil.ResultInterface() {
                                    @Override
                                    public void callbackResult(String result) {
                                        result = result.trim();

                                        try {
                                            JSONObject obj = new JSONObject(result);
                                            String tempResult = obj.getString("result");
                                            if (tempResult.equalsIgnoreCase("200")) {
                                                final String type = obj.getString("url");

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        final int tabPos = tabKeys.indexOf("stamp_card");
                                                        if( !((String)currentWebView.getTag()).equalsIgnoreCase("stamp_card") ) {
                                                            bottomNavigationView.setSelectedItemId(tabPos);
                                                            pager.setCurrentItem(tabPos, false);
                                                        }

                                                        WebView webView = tabWebViews.get(tabPos);
                                                        // URL built as in stampWithStoreCode: httpBaseUrl +
                                                        // "webui/" + the response url + "&uid=" + userId.
                                                        String loadURL = AppConfig.httpBaseUrl + "webui/" + type + "&uid=" + userId;
                                                        webView.loadUrl(loadURL);
                                                    }
                                                });
                                            } else {
                                                final String error = obj.getString("result_msg");

                                                // error
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        currentWebView.loadUrl("javascript:viewPopupAlert(" + JSONObject.quote(error) + ")");
                                                    }
                                                });

                                                Log.d("test", "server error");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, AppConfig.storeCode, userId, String.valueOf(2), code);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                thread.start();
            }
        });
    }

    /**
     * Starts FirstActivity with NEW_TASK and CLEAR_TASK so this activity and the rest of its task
     * are dropped from the back stack; posting to the main handler makes it run on the UI thread
     * whatever thread the callback used.
     */
    @Override
    public void onLogout() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(MainActivity.this, FirstActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
    }

    /**
     * Navigates exactly as onLogout does.
     */
    @Override
    public void onMemberUnlink() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(MainActivity.this, FirstActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
    }

    /**
     * Runtime permissions exist from API 23, so below that nothing is requested. Both audio
     * permissions are asked together, but only when RECORD_AUDIO is not yet granted.
     */
    private void requestRecordPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[] {
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS
                };

                requestPermissions(permissions, permissionRequestCode);
            }
        }
    }

    /**
     * Only logs the outcome and checks grantResults[0] only, which is RECORD_AUDIO by the request
     * order; the detector callbacks check the permission again on every event.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.d("test", "Permission always deny");
            } else {
                Log.d("test", "Permission granted");
            }
        }
    }

    /**
     * Posted like showCircleAt; the null center and GONE visibility together clear the marker.
     */
    private void hideCircle() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                drawCircleView.setCenter(null);
                drawCircleView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Views must be bound before applyBottomNavTheme touches bottomNavigationView. That method
     * posts its work to the UI thread, so tab building runs after onCreate returns, when
     * mainHandler, the detector callback and userId (read by setupTabs and addTab) are already
     * set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ButterKnife.bind(this);

        applyBottomNavTheme();

        inflater = LayoutInflater.from(this);

        mainHandler = new Handler(getMainLooper());

        // Routes detector events: a confirmed pattern shows the circle or, without microphone
        // permission, a settings prompt; sound results start a stamp request only when the
        // permission is held.
        mimeRexStampRelativeLayout.setCallback(new MimeRexStampInterface() {
            @Override
            public void callbackSound(String code, String storeId) {
                //checkSelfPermission api 22까지 사용안함으로 api 분리
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // The circle stays up until the response arrives; stampWithStoreCode hides it
                    // in its callback.
                    stampWithStoreCode(code, storeId);
                }
            }

            @Override
            public void callbackSound(String code) {
                //checkSelfPermission api 22까지 사용안함으로 api 분리
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    hideCircle();
                    stampWithSound(code);
                }
            }

            @Override
            public void callbackStoreID(String storeId) {
                // Only hides the circle; the store ID string is not used.
                hideCircle();

            }

            @Override
            public void confirmPattern(PointF point) {
                //checkSelfPermission api 22까지 사용안함으로 api 분리
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialog("Mikrofonberechtigungen", "Sie haben keine Mikrofonberechtigung. Sie benötigen eine Mikrofon-Erlaubnis, um einen Stempel zu erhalten. Möchten Sie zu den Einstellungen gehen und die Mikrofonberechtigungen überprüfen?");
                } else {
                    showCircleAt(point);
                }
            }

        });

        // Read before the posted tab setup runs; addTab and the stamp requests depend on it.
        userId = AppPrefs.getLoginId(this);

        SnsEndpoint.createPushChannel(this);

        requestRecordPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, off the UI thread because
        // it waits for the store page.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkForUpdate();
            }
        }).start();
    }

    /**
     * The prompt is built on the UI thread through runOnUiThread. OK first tries the store app
     * with a market: URI and falls back to the web listing when no app handles it.
     */
    public void showUpdateDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDialog = new AlertDialog.Builder(MainActivity.this);
                        updateDialog.setTitle("Update");
                        updateDialog.setMessage("Eine neue Version wurde veröffentlicht. Bitte aktualisieren Sie die App");
                        updateDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared before leaving the screen so the next onResume checks
                                // again.
                                updateDialog = null;

                                dialog.dismiss();

                                String appPackageName = getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
                        // Not cancelable, so the only way out is OK, which always opens the store.
                        updateDialog.setCancelable(false);
                        updateDialog.show();
                    }
                });
            }
        }).start();
    }

    /**
     * Skips while a prompt exists; otherwise runs VersionCheckTask and waits for its result with
     * get(), so it is called off the UI thread. The scraped version is compared with the installed
     * versionName, and only a strictly greater one shows the prompt. A null result means no
     * version was found. A non-numeric part makes compareVersions throw NumberFormatException,
     * which is caught here with the task exceptions.
     */
    private void checkForUpdate() {
        if( updateDialog != null ) return;

        VersionCheckTask task = new VersionCheckTask();

        try {
            // The raw AsyncTask type makes get() return Object, hence the cast.
            String latestVersion = (String) task.execute().get();
            if( latestVersion != null ) {
                String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                int compare = compareVersions(latestVersion, appVersion);
                if (compare > 0) {
                    showUpdateDialog();
                }
            }
        } catch (InterruptedException | ExecutionException | NumberFormatException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Raw AsyncTask whose doInBackground returns the scraped version string, or null when the page
     * can't be fetched.
     */
    public class VersionCheckTask extends AsyncTask {
        private String latestVersion;

        @Override
        protected String doInBackground(Object[] objects) {
            try {
                String appPackageName = getPackageName();
                String link = "https://play.google.com/store/apps/details?id=" + appPackageName;
                // Fetches and parses the store page with Jsoup; an IOException leaves
                // latestVersion null.
                Document doc = Jsoup.connect(link).get();
                Elements options = doc.select(".htlgb");
                // Walks the first ten elements with class htlgb (fewer if the page has fewer) and
                // stops at the first own text matching the pattern: one digit, any character, one
                // digit, any character, one digit (an unescaped dot matches any character). If
                // none matches, the last walked element's text is what remains in latestVersion.
                for (int i = 0; i < 10 && i < options.size(); i++) {
                    latestVersion = options.get(i).ownText();
                    if (Pattern.matches("^[0-9]{1}.[0-9]{1}.[0-9]{1}$", latestVersion))
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return latestVersion;
        }
    }

    /**
     * Returns the sign of latest compared with current, part by part. Equal leading parts are
     * skipped, and the first differing pair is compared as integers. If every shared part is
     * equal, the longer list wins. Examples: "1.2.0" against "1.0.0" stops at index 1, where 2
     * beats 0, and returns 1; "1.0" against "1.0.0" matches both parts, then lengths 2 and 3 give
     * -1.
     */
    public int compareVersions(final String latest, final String current) {

        final String[] split1 = latest.split("\\.");
        final String[] split2 = current.split("\\.");

        int i = 0;
        while (i < split1.length && i < split2.length && split1[i].equals(split2[i])) {
            i++;
        }

        if (i < split1.length && i < split2.length) {
            final int diff = Integer.valueOf(split1[i]).compareTo(Integer.valueOf(split2[i]));
            return Integer.signum(diff);
        }

        // Reached when all shared parts match; equal lengths give 0.
        return Integer.signum(split1.length - split2.length);
    }

    /**
     * Offers to open this app's system details-settings page; OK starts it with NEW_TASK, cancel
     * only dismisses.
     */
    public void showPermissionDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 권한설정 화면으로 이동

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Serves the prebuilt tab views; the count is fixed at construction, so the adapter must be
     * created after every addTab call.
     */
    public class TabPagerAdapter extends PagerAdapter {
        int tabCount;

        public TabPagerAdapter(int count) {
            super();

            tabCount = count;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        /**
         * Adds the stored view itself and returns it as the page key, which is why
         * isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(tabViews.get(position));
            return tabViews.get(position);
        }

        /**
         * Removes the view only from the container; it stays in tabViews with its web view and
         * overlays and is added again if the page comes back.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(tabViews.get(position));
        }
    }

    /**
     * Applies the tab colors, builds the tabs and handles any notification intent, all in one
     * UI-thread runnable. handleNotificationIntent must come after setupTabs because it looks tabs
     * up in tabKeys.
     */
    private void applyBottomNavTheme() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Colors come from prefs; parseColor throws IllegalArgumentException on an
                        // invalid string.
                        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(AppPrefs.getPref(getApplicationContext(), AppPrefs.KEY_TAB_BACKGROUND_COLOR)));
                        bottomNavigationView.setItemBackground(colorDrawable);

                        // 하단바 눌렀을때 색상 변경
                        int[][] states = new int[][]{
                                new int[]{-android.R.attr.state_checked},    // unchecked
                                new int[]{android.R.attr.state_checked},    // checked
                                new int[]{}                               // default
                        };
                        int[] colors = new int[]{
                                Color.parseColor(AppPrefs.getPref(getApplicationContext(), AppPrefs.KEY_TAB_OFF_COLOR)),   // unchecked
                                Color.parseColor(AppPrefs.getPref(getApplicationContext(), AppPrefs.KEY_TAB_ON_COLOR)),     // checked
                                Color.parseColor(AppPrefs.getPref(getApplicationContext(), AppPrefs.KEY_TAB_OFF_COLOR))         // default
                        };

                        // A ColorStateList uses the first state set that matches, so unchecked is
                        // tested before checked and the empty set acts as the fallback.
                        ColorStateList csl = new ColorStateList(states, colors);
                        bottomNavigationView.setItemIconTintList(csl);
                        bottomNavigationView.setItemTextColor(csl);

                        setupTabs();

                        // intent 처리
                        handleNotificationIntent();
                    }
                });
            }
        }).start();
    }

    /**
     * Copies the objects into a list, sorts them by their num values compared as numbers, and
     * returns a new array. An object whose num can't be read compares as equal to the other one.
     */
    public static JSONArray sortByNum(JSONArray array) throws JSONException
    {
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            jsons.add(array.getJSONObject(i));
        }

        // Comparator :: compare한 결과가 0 이면 자리를 변경하지 않고, 0보다 크면 자리를 변경하는 구조입니다.
        Collections.sort(jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject obj1, JSONObject obj2) {
                int result = 0;
                try {
                    int num1 = obj1.getInt("num");
                    int num2 = obj2.getInt("num");

                    result = Integer.compare(num1, num2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;

            }
        });
        return new JSONArray(jsons);
    }

        /**
         * Builds the tabs from the stored menu JSON. Entries with num 0 are skipped and counted,
         * so each later entry gets position i minus hiddenCount: with sorted nums "0", "1", "2",
         * entry 1 becomes position 0 and entry 2 position 1. Tabs are added only when userId is
         * non-null and not "-1". Once the adapter and listeners are set, index 0 becomes the
         * current tab, which needs at least one tab.
         */
        private void setupTabs() {
        int hiddenCount = 0;
        try {
            Menu m = bottomNavigationView.getMenu();
            // json array 오름차순 정렬
            JSONArray originArray = new JSONArray(AppPrefs.getPref(getApplicationContext(), AppPrefs.KEY_MENUS));
            JSONArray array = sortByNum(originArray);
            menuItems = array;


            int length = array.length();

            for (int i = 0; i < length; i++) {
                JSONObject obj = (JSONObject) array.get(i);

                if (obj.getInt("num") == 0) {
                    hiddenCount++;
                    continue;
                }

                String url = obj.getString("url");
                // The key drops ".php": "notice.php" gives "notice", the same form pathFromUrl
                // returns, which is how openInternal finds a tab.
                String pid = url.replace(".php", "");
                String title = obj.getString("title");
                // The icon name is "tab_" plus the page name; any name containing store_info maps
                // to the single drawable tab_store_info.
                String tab = "tab_" + url.replace(".php", "");
                if( tab.contains("store_info") ){
                    tab = "tab_store_info";
                }
                tabTitles.add(title);

                boolean titlebar;
                // Without a titlebar field there is no title bar; any positive value shows it.
                if (obj.has("titlebar")) {
                    int titlebarInt = obj.getInt("titlebar");
                    titlebar = titlebarInt > 0;
                } else {
                    titlebar = false;
                }
                titlebarFlags.add(titlebar);

                if (userId != null) {
                    if( !userId.equalsIgnoreCase("-1") ) {
                        addTab(m, pid, title, titlebar, tab, url, i - hiddenCount);
                    }
                }
            }

            // Created after the loop so its count equals the number of tabs actually added.
            TabPagerAdapter pagerAdapter = new TabPagerAdapter(tabViews.size());
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                // Runs on each page change: it records the new current tab, lays out its top
                // overlay and base web view, and refreshes the base page. Example:
                // ".../coupon_book.php?coupon_issue=1" is loaded again as "...coupon_issue=0"; a
                // URL without either flag is just reloaded.
                @Override
                public void onPageSelected(int position) {
                    currentWebView = tabWebViews.get(position);
                    currentTabView = tabViews.get(position);
                    ArrayList<WebView> arrExternal = (ArrayList<WebView>)currentTabView.getTag();
                    if( arrExternal != null && arrExternal.size() > 0 ) {
                        WebView webView = arrExternal.get(arrExternal.size()-1);
                        webView.requestLayout();
                    }

                    currentWebView.requestLayout();
                    currentTabView.requestLayout();

                    String changedUrl = currentWebView.getUrl().toString();
                    if( changedUrl.contains("coupon_issue=1") || changedUrl.contains("card_issue=1") ) {
                        changedUrl = changedUrl.replace("coupon_issue=1", "coupon_issue=0");
                        changedUrl = changedUrl.replace("card_issue=1", "card_issue=0");

                        currentWebView.loadUrl(changedUrl);
                    } else {
                        currentWebView.reload();
                    }
                }
            });
            // swipe disable
            pager.setPagingEnabled(false);

            bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // addTab set item ids to tab positions, so the id is used directly as the
                    // pager index.
                    int curIndex = item.getItemId();
                    pager.setCurrentItem(curIndex, false);

                    return true;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // onPageSelected doesn't fire for the first page, so the starting tab is set here; this
        // runs even when the JSON parse above failed.
        currentWebView = tabWebViews.get(0);
        currentTabView = tabViews.get(0);
    }

    /**
     * Reads notification extras from the launch intent and acts only when NotificationTitle is
     * present. notice selects the notice tab; coupon and event open the coupon book with category
     * 0 or 9. Other types are ignored.
     */
    private void handleNotificationIntent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("NotificationTitle")) {
                String title = bundle.getString("NotificationTitle");
                String type = bundle.getString("NotificationType");

                if (type.isEmpty()) return;

                if (type.equalsIgnoreCase("notice")) {
                    showNoticeTab();
                } else if( type.equalsIgnoreCase("coupon") || type.equalsIgnoreCase("event") ) {
                    boolean isCoupon;
                    if( type.equalsIgnoreCase("coupon") ) {
                        isCoupon = true;
                    } else if( type.equalsIgnoreCase("event") ) {
                        isCoupon = false;
                    } else {
                        return;
                    }

                    openCouponOrEvent(isCoupon);
                }
            }
        }
    }

    /**
     * Needs a notice tab; otherwise the index is -1.
     */
    private void showNoticeTab() {
        int tabPos = tabKeys.indexOf("notice");

        bottomNavigationView.setSelectedItemId(tabPos);
        pager.setCurrentItem(tabPos, false);
    }

    /**
     * Opens the URL in a separate ExternalWebViewActivity, titled with the menu entry for its path
     * if there is one, sliding up over the held current screen.
     */
    @Override
    public void openExternal(String url) {
        Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);

        String path = pathFromUrl(url);
        String title = titleForUrl(path);
        ExternalWebViewActivity.putUrlAndTitle(intent, url, title);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }
    /**
     * Starts CertWebViewActivity for the loaded URL; its result comes back to onActivityResult
     * under certRequestCode.
     */
    @Override
    public void onPageLoaded(String url) {
        Intent intent = new Intent(getApplicationContext(), CertWebViewActivity.class);
        CertWebViewActivity.putExternalUrl(intent, url);
        startActivityForResult(intent, certRequestCode);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    /**
     * Only records the id; the next stamp while the coupon book is visible spends it.
     */
    @Override
    public void onCidReceived(String cid) {
        couponId = cid;
    }

    // 새로고침 버튼 누를 때
    public void clickRefrsh(View v) {
        // Reloads the base web view of the current tab, not the top overlay, and does nothing when
        // offline.
        boolean online = ServerUtil.isOnline(getApplicationContext());
        if( online ) {
            currentWebView.reload();
        }
    }

    /**
     * Otherwise it stacks a new overlay page on the current tab: it inflates the page, pushes its
     * web view onto the tab's overlay list, adds it as the top child and slides it in. The header
     * title comes first from a fixed pref chosen by URL substring, then from the menu title for
     * the path if one exists.
     */
    @Override
    public void openInternal(String url) {
        //경로 관련 처리
        String path = pathFromUrl(url);
        Log.d("test", "paht : " + path);

        // a path that belongs to a tab switches to that tab instead of opening a page over it
        int tabPos = tabKeys.indexOf(path);
        if (tabPos != -1) {
            bottomNavigationView.setSelectedItemId(tabPos);
            pager.setCurrentItem(tabPos, false);
            return;
        }

        String title = titleForUrl(path);

        View fragment = inflater.inflate(R.layout.activity_external, null);

        WaldWebView externalWebView = (WaldWebView) fragment.findViewById(R.id.externalWebView);
        externalWebView.setCallback(this);

        RelativeLayout topView = (RelativeLayout) fragment.findViewById(R.id.topView);
        topView.setBackgroundColor(Color.parseColor(AppPrefs.getPref(this, AppPrefs.KEY_MAIN_COLOR)));

        // Disabled until the slide-in ends, so a close can't start on a page that is still moving
        // in.
        final ImageButton backButton = (ImageButton) fragment.findViewById(R.id.closeButton);
        backButton.setEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button sits three levels below the overlay root, so this chain reaches the
                // root added to the tab; that root's parent is the tab page whose tag is the
                // overlay list.
                final ViewGroup v = (ViewGroup) view.getParent().getParent().getParent();
                Animation slideOutLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
                slideOutLeftAnim.setDuration(500);
                slideOutLeftAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal waits for the end of the 500 ms slide-out; the web view leaves
                        // the list then, and the page now on top is reloaded.
                        ViewGroup parentTab = (ViewGroup) v.getParent();
                        WaldWebView closedWebView = (WaldWebView) v.findViewById(R.id.externalWebView);
                        parentTab.removeView(v);
                        ArrayList<WebView> arrExternal = (ArrayList<WebView>)parentTab.getTag();
                        arrExternal.remove(closedWebView);
                        reloadCurrentWebView();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                v.startAnimation(slideOutLeftAnim);
            }
        });
        backButton.setColorFilter(Color.parseColor(AppPrefs.getPref(this, AppPrefs.KEY_HEADER_COLOR)));

        TextView titleTextView = (TextView) fragment.findViewById(R.id.titleTextView);
        titleTextView.setTextColor(Color.parseColor(AppPrefs.getPref(this, AppPrefs.KEY_HEADER_COLOR)));

        // The first matching substring wins, so the order of these tests decides the title.
        if( url.contains("notice_view") ) {
            titleTextView.setText(AppPrefs.getPref(this, AppPrefs.KEY_TITLE_NOTICE));
        } else if( url.contains("coupon_history") ) {
            titleTextView.setText(AppPrefs.getPref(this, AppPrefs.KEY_TITLE_COUPON_HISTORY));
        } else if( url.contains("my_info") ) {
            titleTextView.setText(AppPrefs.getPref(this, AppPrefs.KEY_TITLE_MY_INFO));
        } else if( url.contains("policy") ) {
            titleTextView.setText(AppPrefs.getPref(this, AppPrefs.KEY_TITLE_TERM));
        } else if( url.contains("stamp_card_history") ) {
            titleTextView.setText(AppPrefs.getPref(this, AppPrefs.KEY_TITLE_STAMP_HISTORY));
        }


        // A menu title for the path overrides the fixed title chosen above.
        if (title != null && title.length() > 0) {
            titleTextView.setText(title);
        }
        // The cast needs the tab root inflated in addTab to be a RelativeLayout.
        RelativeLayout rootLayout = (RelativeLayout) currentTabView;
        ArrayList<WebView> arrExternal = (ArrayList<WebView>)currentTabView.getTag();
        arrExternal.add(externalWebView);

        // Added at the last child index so it draws over the tab's web view and any earlier
        // overlays.
        rootLayout.addView(fragment, rootLayout.getChildCount(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        externalWebView.loadUrl(url);
        externalWebView.setRootUrl(url);

        Animation slideInRightAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right_to_left);
        slideInRightAnim.setDuration(300);
        slideInRightAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                backButton.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fragment.startAnimation(slideInRightAnim);
    }

    /**
     * Handles back on key-up. With overlays, the top one is popped from the list at once, and its
     * container is removed after a 500 ms slide-out before the new top is reloaded; the key is
     * consumed. Without overlays, the web history is walked back.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ArrayList<WebView> arrExternal = (ArrayList<WebView>)currentTabView.getTag();
            if( arrExternal != null && arrExternal.size() > 0 ) {
                // remove external
                final View v = arrExternal.get(arrExternal.size()-1);
                // overlay is the top web view's parent; that container is what slides out and is
                // removed from its own parent.
                final ViewGroup overlay = (ViewGroup) v.getParent();
                // Removed from the list before the animation, so a second back press during the
                // slide pops the next overlay.
                arrExternal.remove(v);

                Animation slideOutLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
                slideOutLeftAnim.setDuration(500);
                slideOutLeftAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ViewGroup tabViewGroup = (ViewGroup) overlay.getParent();
                        tabViewGroup.removeView(overlay);

                        reloadCurrentWebView();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                overlay.startAnimation(slideOutLeftAnim);

                return true;
            } else {
                WebView webView = currentWebView;
                if (webView.canGoBack()) {
                    WebBackForwardList webBackForwardList = webView.copyBackForwardList();
                    // Compares URLs by the text before the first "php". Example: history a.php,
                    // b.php?x=1, b.php?x=2 at index 2: i=1 is b again and is skipped, i=2 reaches
                    // a and stops, so goBackOrForward(-2) lands on a.php. If every earlier entry
                    // matches, i passes the current index and the default back handling runs.
                    String previousUrl = webView.getUrl().split("php")[0];
                    int i;
                    // skip history entries of the same page so back leaves it in one step
                    for (i = 1; i <= webBackForwardList.getCurrentIndex(); i++) {
                        String nextUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - i).getUrl().split("php")[0];
                        // Entries starting with "uid:" always stop the skipping.
                        if (previousUrl.equalsIgnoreCase(nextUrl) && !nextUrl.startsWith("uid:")) {
                            previousUrl = nextUrl;
                            continue;
                        } else {
                            break;
                        }
                    }
                    if (i > webBackForwardList.getCurrentIndex()) {
                        return super.dispatchKeyEvent(event);
                    }

                    // An offset of one uses a plain goBack.
                    if (i != 1) {
                        webView.goBackOrForward((i * -1));
                    } else {
                        webView.goBack();
                    }
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Example: a URL whose path is "/webui/notice.php" gives "notice"; getPath already drops the
     * query.
     */
    public String pathFromUrl(String url) {
        String path = Uri.parse(url).getPath();
        return path.replace("/webui/", "").replace(".php", "");
    }
    /**
     * On a successful certification result, stores the returned user id as the login id and loads
     * the main URL built with it into the first tab; other results go to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == certRequestCode && resultCode == RESULT_OK ) {
            Bundle extra = data.getExtras();
            userId = extra.getString(getUidKey);
            AppPrefs.setLoginId(this, userId);

            // Tab 0 is the first non-hidden menu entry in sorted order.
            WebView webView = tabWebViews.get(0);
            String baseUrl = ndk.getMainURL(AppConfig.storeCode, userId, AppConfig.appVersion);
            webView.loadUrl(baseUrl);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Finds a menu title by page name, comparing each entry's url without ".php"
     * case-insensitively; hidden entries are searched too. Returns null when nothing matches or an
     * entry can't be read.
     */
    public String titleForUrl(String url) {
        try {
            int length = menuItems.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = (JSONObject) menuItems.get(i);

                String menuPid = obj.getString("url").replace(".php", "");
                String title = obj.getString("title");

                if (menuPid.equalsIgnoreCase(url)) {
                    return title;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reloads whatever is on top of the current tab: the newest overlay or the base web view.
     */
    public void reloadCurrentWebView() {
        WebView webView = visibleWebView();
        webView.reload();
    }

    public WebView visibleWebView() {
        // return current webview in tab
        ArrayList<WebView> arrExternal = (ArrayList<WebView>)currentTabView.getTag();
        // The last element is the newest overlay, since openInternal appends to the end.
        if( arrExternal != null && arrExternal.size() > 0 ) {
            return arrExternal.get(arrExternal.size()-1);
        }
        return currentWebView;
    }
}
