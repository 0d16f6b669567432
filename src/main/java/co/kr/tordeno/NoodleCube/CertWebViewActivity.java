package co.kr.tordeno.NoodleCube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows the certification page. The page hands the user id back with a link "uid:ID"; the
 * activity then returns RESULT_OK with ID under MainActivity.getUidKey. Close or back return
 * RESULT_CANCELED.
 */
public class CertWebViewActivity extends AppCompatActivity implements WaldWebView.WebViewCallback {
    private static final String EXTRA_URL = "url";
    private static final String UID_LINK = "uid:";

    private WaldWebView webView;

    public static void putExternalUrl(Intent intent, String url) {
        intent.putExtra(EXTRA_URL, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external);

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        webView = (WaldWebView) findViewById(R.id.externalWebView);
        webView.setCallback(this);
        webView.setRootUrl(url);
        webView.loadUrl(url);
    }

    /**
     * The uid: link is not on the app's server, so it arrives here.
     */
    @Override
    public void openExternal(String url) {
        if (url.startsWith(UID_LINK)) {
            Intent result = new Intent();
            result.putExtra(MainActivity.getUidKey, url.substring(UID_LINK.length()));
            setResult(Activity.RESULT_OK, result);
            finish();
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void openInternal(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void onPageLoaded(String url) {
        webView.loadUrl(url);
    }

    // Logout, unlink and coupons belong to the app's own pages, not to certification.
    @Override
    public void onLogout() {
    }

    @Override
    public void onMemberUnlink() {
    }

    @Override
    public void onCidReceived(String cid) {
    }
}
