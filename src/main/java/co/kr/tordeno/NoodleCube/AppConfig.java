package co.kr.tordeno.NoodleCube;

/**
 * The app's fixed settings. httpBaseUrl is the store server's address, ending in "/"; it is read
 * from the STAMP_SERVER_URL environment variable, the one setting the native stand-ins read too.
 */
public class AppConfig {
    public static final String storeCode = "10";
    public static final String appVersion = "1.0.0";
    public static final String httpBaseUrl = serverUrl();

    private static String serverUrl() {
        String url = System.getenv("STAMP_SERVER_URL");
        if (url == null || url.isEmpty()) {
            url = "http://127.0.0.1:18080/";
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
