/*
 * Displays a web page passed in through intent extras, with the title text from the same intent
 * and a close button that slides the screen out.
 */
package co.kr.tordeno.NoodleCube;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a page of another site under a title bar; its links load in place.
 */
public class ExternalWebViewActivity extends AppCompatActivity {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    /**
     * Callers fill the intent here so the extra keys stay private to this class; onCreate reads
     * them back under the same keys.
     */
    public static void putUrlAndTitle(Intent intent, String url, String title) {
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external);

        ((TextView) findViewById(R.id.titleTextView)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // This must follow finish so that the closing animation replaces the default one.
                overridePendingTransition(R.anim.hold, R.anim.slide_out_left_to_right);
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        WaldWebView webView = (WaldWebView) findViewById(R.id.externalWebView);
        // No callback is set, so the view loads every link in this same screen.
        webView.setRootUrl(url);
        webView.loadUrl(url);
    }
}
