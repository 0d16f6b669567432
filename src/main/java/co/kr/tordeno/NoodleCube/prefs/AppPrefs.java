package co.kr.tordeno.NoodleCube.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The store's settings that the launcher keeps, and the login id. The keys are also the field
 * names of the server's app settings answer.
 */
public class AppPrefs {
    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_LOGIN_ID = "login_id";

    public static final String KEY_MENUS = "menus";
    public static final String KEY_MAIN_COLOR = "main_color";
    public static final String KEY_HEADER_COLOR = "header_color";
    public static final String KEY_TAB_BACKGROUND_COLOR = "tab_background_color";
    public static final String KEY_TAB_ON_COLOR = "tab_on_color";
    public static final String KEY_TAB_OFF_COLOR = "tab_off_color";
    public static final String KEY_TITLE_NOTICE = "title_notice";
    public static final String KEY_TITLE_COUPON_HISTORY = "title_coupon_history";
    public static final String KEY_TITLE_MY_INFO = "title_my_info";
    public static final String KEY_TITLE_TERM = "title_term";
    public static final String KEY_TITLE_STAMP_HISTORY = "title_stamp_history";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null for a key never stored.
     */
    public static String getPref(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void setPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getLoginId(Context context) {
        return getPref(context, KEY_LOGIN_ID);
    }

    /**
     * null clears the login id, so the launcher asks for certification again.
     */
    public static void setLoginId(Context context, String loginId) {
        setPref(context, KEY_LOGIN_ID, loginId);
    }
}
