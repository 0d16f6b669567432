/*
 * Runs the whole app inside Robolectric from a plain main method; JUnitCore runs the single start
 * method, and its failures become the printed traces and the exit code. launch walks the
 * activities in order (FirstActivity, then CertWebViewActivity when it is asked for, then
 * MainActivity). For each step it reads the started intent from the previous activity's shadow and
 * builds the next activity itself. The main looper is idled by hand in short steps with real
 * sleeps in between, so that the app's own threads can post back; WAIT_MS bounds each wait.
 */
package co.kr.tordeno.NoodleCube.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import co.kr.tordeno.NoodleCube.CertWebViewActivity;
import co.kr.tordeno.NoodleCube.FirstActivity;
import co.kr.tordeno.NoodleCube.MainActivity;
import co.kr.tordeno.NoodleCube.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start of the app here, where Robolectric is its host (it is not a test; JUnit only drives
 * Robolectric's runner). It starts the stand-in server, declares a multitouch screen, launches
 * FirstActivity with the extras given as -Dextra.NAME=VALUE, plays the user's part where the app
 * asks (the certification page hands back -Dstart.uid, default "u1"; the microphone permission is
 * allowed; with -Dstart.stamp=store or plain it presses that stand-in stamp on the screen), then
 * prints what MainActivity shows and saves the screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * This is an upper bound for each wait loop, measured in wall-clock milliseconds rather than
     * looper time.
     */
    private static final long WAIT_MS = 30000;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when start ran with no failure, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent();
        // Each system property named extra.NAME becomes a string extra NAME; for example,
        // -Dextra.cid=7 gives the extra cid with the value "7".
        for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
            String name = property.getKey().toString();
            if (name.startsWith("extra.")) {
                launch.putExtra(name.substring("extra.".length()), property.getValue().toString());
            }
        }
        MainActivity main = launch(launch, System.getProperty("start.uid", "u1"));
        String stamp = System.getProperty("start.stamp");
        if (stamp != null) {
            // Any value other than plain presses the store pattern.
            press(main, stamp.equals("plain") ? StampGestures.RECTANGLE : StampGestures.STORE_1001);
        }
        print(main, (BottomNavigationView) main.findViewById(R.id.bnv));
        // start.out picks the directory, target by default; the directory must already exist, or
        // FileOutputStream fails.
        save(main.getWindow().getDecorView(), new File(System.getProperty("start.out", "target"), "start-screen.png"));
    }

    /**
     * Launches the app as a user opens it, with the extras of the given intent, and returns
     * MainActivity once its tabs are built. uid is what the certification page hands back, if
     * the app asks for it.
     */
    public static MainActivity launch(Intent extras, String uid) throws Exception {
        StandInServer.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        // Declares a screen with full multitouch support before any activity is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND, true);

        // Copying the intent keeps its extras; the action, the class and the launcher category
        // make it look like a launch from the home screen.
        Intent launch = new Intent(extras).setAction(Intent.ACTION_MAIN).setClass(app, FirstActivity.class)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs the activity through onCreate to onResume, which starts the settings request
        // thread.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
        Intent started = waitForStart(first);
        // A started intent for CertWebViewActivity means no usable login id was stored.
        if (started.getComponent().getClassName().equals(CertWebViewActivity.class.getName())) {
            CertWebViewActivity cert = Robolectric.buildActivity(CertWebViewActivity.class, started).setup().get();
            WebView certView = cert.findViewById(R.id.externalWebView);
            // Following the uid: link through the view's own client makes CertWebViewActivity set
            // its result and finish, as it would for the real page.
            shadowOf(certView).getWebViewClient().shouldOverrideUrlLoading(certView, "uid:" + uid);
            // The certification result is handed to the launcher by hand, and the launcher's next
            // start is then MainActivity.
            shadowOf(first).receiveResult(started, shadowOf(cert).getResultCode(), shadowOf(cert).getResultIntent());
            started = waitForStart(first);
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // The permission request is answered by granting every permission the app asked for and
        // reporting each one as granted.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        BottomNavigationView nav = main.findViewById(R.id.bnv);
        // Tabs are built after MainActivity's own asynchronous work, so the looper is idled until
        // the navigation menu has items or WAIT_MS passes. Running out of time is not an error
        // here.
        for (long end = System.currentTimeMillis() + WAIT_MS; nav.getMenu().size() == 0 && System.currentTimeMillis() < end; ) {
            idle();
        }
        idle();
        return main;
    }

    /**
     * The user presses a stamp on the screen; the app's clock runs until the confirmation ends.
     */
    private static void press(MainActivity main, double[][] stamp) throws InterruptedException {
        View screen = main.findViewById(R.id.fl);
        View circle = main.findViewById(R.id.drawCircleView);
        // The pointers stay down until lift below, so the gesture lasts through the sound
        // confirmation.
        StampGestures.press(screen, stamp);
        idle();
        float[] center = StampGestures.center(screen, stamp);
        System.out.println("Stamp pressed at " + Math.round(center[0]) + "," + Math.round(center[1])
                + ": circle " + (circle.getVisibility() == View.VISIBLE ? "shown" : "not shown")
                + ", sound code heard: " + System.getProperty("sqr.code", "(none)"));
        // Advances the app's clock 100 ms per step, for at most 100 steps or about 10 s of app
        // time, while the circle is shown. This covers the 5-second confirmation timeout, and the
        // short sleeps let other threads post back.
        for (int i = 0; i < 100 && circle.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        StampGestures.lift(screen);
        idle();
    }

    public static void idle() throws InterruptedException {
        // idle runs only the tasks already due; the sleep gives other threads time to post their
        // results before the next call.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }

    /**
     * Waits for the activity to start another one; fails with what its screen says.
     */
    public static Intent waitForStart(Activity activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + WAIT_MS; System.currentTimeMillis() < end; ) {
            idle();
            // This returns and removes the oldest intent the activity started, or null when there
            // is none.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
        }
        // The launcher's content view holds its status text, such as the offline or
        // certification-needed message.
        View screen = activity.findViewById(android.R.id.content);
        throw new IllegalStateException("the launcher stayed, saying: " + describe(screen));
    }

    /**
     * Works depth-first: a text view gives its text, a group joins its children's text with
     * spaces, and any other view gives nothing.
     */
    private static String describe(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof android.view.ViewGroup) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((android.view.ViewGroup) view).getChildAt(i))).append(' ');
            }
            return text.toString().trim();
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private static void print(MainActivity main, BottomNavigationView nav) throws Exception {
        // tabViews is read through reflection; its list is indexed by each menu item's id, so ids
        // are used as positions.
        Field field = MainActivity.class.getDeclaredField("tabViews");
        field.setAccessible(true);
        List<View> pages = (List<View>) field.get(main);
        Menu menu = nav.getMenu();
        System.out.println("MainActivity, " + menu.size() + " tabs:");
        for (int i = 0; i < menu.size(); i++) {
            View page = pages.get(menu.getItem(i).getItemId());
            View topView = page.findViewById(R.id.topView);
            String titleBar = topView.getVisibility() == View.VISIBLE
                    ? "title bar \"" + ((TextView) page.findViewById(R.id.titleTextView)).getText() + "\""
                    : "no title bar";
            // Selected marks the item the navigation shows as chosen; the address is the last one
            // passed to loadUrl on that tab's web view.
            System.out.println("  [" + menu.getItem(i).getItemId() + "] " + menu.getItem(i).getTitle()
                    + (nav.getSelectedItemId() == menu.getItem(i).getItemId() ? " (selected)" : "")
                    + ", " + titleBar + ", "
                    + shadowOf((WebView) page.findViewById(R.id.fragmentWebView)).getLastLoadedUrl());
        }
    }

    private static void save(View root, File file) throws Exception {
        // Uses the decor view's laid-out size, so this must run after layout; a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }
}
