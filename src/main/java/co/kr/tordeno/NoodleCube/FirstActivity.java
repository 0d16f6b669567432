/*
 * Fetches the app settings on a worker thread and handles the reply on the UI thread, storing the
 * menu list and each named setting. A malformed reply or a non-200 result leaves the offline
 * message on screen. With no usable login id it opens certification and takes the id back through
 * onActivityResult; otherwise it goes straight to the main screen.
 */
package co.kr.tordeno.NoodleCube;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import co.kr.tordeno.NoodleCube.prefs.AppPrefs;

import com.mimerex.stamp.WaldNDK;
import com.mimerex.stamp.util.ServerUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. It gets the store's settings from the server and keeps them in AppPrefs, makes
 * sure there is a login id (through CertWebViewActivity when there is none), then opens
 * MainActivity with the extras it was started with. When the server can't be reached it says so
 * and stays.
 */
public class FirstActivity extends AppCompatActivity {
    /**
     * Stored as the server sends them, each under its own name.
     */
    private static final String[] SETTING_KEYS = {
            AppPrefs.KEY_MAIN_COLOR, AppPrefs.KEY_HEADER_COLOR, AppPrefs.KEY_TAB_BACKGROUND_COLOR,
            AppPrefs.KEY_TAB_ON_COLOR, AppPrefs.KEY_TAB_OFF_COLOR, AppPrefs.KEY_TITLE_NOTICE,
            AppPrefs.KEY_TITLE_COUPON_HISTORY, AppPrefs.KEY_TITLE_MY_INFO, AppPrefs.KEY_TITLE_TERM,
            AppPrefs.KEY_TITLE_STAMP_HISTORY
    };

    private TextView statusTextView;
    private WaldNDK ndk = new WaldNDK();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusTextView = new TextView(this);
        statusTextView.setText(R.string.first_loading);
        setContentView(statusTextView);

        // The device id and the request time in whole seconds travel with the settings request;
        // for example, 12345678 ms becomes "12345".
        final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        final String requestTime = String.valueOf(System.currentTimeMillis() / 1000);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerUtil.getAppInfo(new ServerUtil.ResultInterface() {
                    @Override
                    public void callbackResult(final String result) {
                        // The reply is posted to the UI thread because onAppInfo changes the
                        // status text view.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onAppInfo(result);
                            }
                        });
                    }
                }, deviceId, requestTime);
            }
        }).start();
    }

    private void onAppInfo(String result) {
        try {
            // The reply must be a JSON object whose result field is the string "200". Anything
            // else, including a missing field, ends in the offline message.
            JSONObject info = new JSONObject(result.trim());
            if (!info.getString("result").equals("200")) {
                // Raising JSONException sends a refusal from the server down the same offline path
                // as a malformed reply.
                throw new JSONException(info.optString("result_msg"));
            }
            // Menus are stored as JSON array text. A missing array or a missing setting stops
            // here, and any settings already written stay stored.
            AppPrefs.setPref(this, AppPrefs.KEY_MENUS, info.getJSONArray(AppPrefs.KEY_MENUS).toString());
            for (String key : SETTING_KEYS) {
                AppPrefs.setPref(this, key, info.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            statusTextView.setText(R.string.first_offline);
            return;
        }

        // "-1" is the mark MainActivity builds no tabs for.
        String loginId = AppPrefs.getLoginId(this);
        if (loginId == null || loginId.equals("-1")) {
            Intent intent = new Intent(this, CertWebViewActivity.class);
            CertWebViewActivity.putExternalUrl(intent, ndk.getCertURL(AppConfig.storeCode));
            // The certification result comes back to onActivityResult under this request code.
            startActivityForResult(intent, MainActivity.certRequestCode);
        } else {
            openMain();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainActivity.certRequestCode && resultCode == RESULT_OK) {
            // The id is saved before MainActivity opens, so the next launch skips certification.
            AppPrefs.setLoginId(this, data.getStringExtra(MainActivity.getUidKey));
            openMain();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled certification, or any other result, leaves the launcher saying that
            // certification is needed; nothing retries.
            statusTextView.setText(R.string.first_cert_needed);
        }
    }

    /**
     * Notification extras given to the launcher reach MainActivity.
     */
    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        // finish removes the launcher, so pressing back in MainActivity does not return here.
        finish();
    }
}
