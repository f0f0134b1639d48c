package com.midevo.ieileen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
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

/**
 * The start command: launches the app from its launcher entry with the local server and the example online
 * parameters, follows it from the splash to the home screen and writes a PNG of each screen shown to
 * -Dscreenshot.dir (default target/launch). -Dsection=0..3 then taps that carousel card (0 manuscripts,
 * 1 young marshal, 2 divination, 3 album); -Dsection=share|setting|buy presses that button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    private static boolean ownConfig;
    private File dir;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // the online parameters have to be there when the application starts
    @BeforeClass
    public static void exampleOnlineParameters() {
        if (System.getProperty("avos.config") == null) {
            System.setProperty("avos.config", new File("stubs/avos_config.example.json").getAbsolutePath());
            ownConfig = true;
        }
    }

    @AfterClass
    public static void dropOnlineParameters() {
        if (ownConfig) {
            System.clearProperty("avos.config");
        }
    }

    @Test
    public void launch() throws Exception {
        TestSupport.server();
        dir = new File(System.getProperty("screenshot.dir", "target/launch"));
        dir.mkdirs();
        IEileenApplication app = (IEileenApplication) RuntimeEnvironment.getApplication();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long start = SystemClock.uptimeMillis();
        Activity splash = start(launcher);
        // the services the application started on the online parameters run while the splash shows
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            TestSupport.handleIntent(Class.forName(service.getComponent().getClassName()).asSubclass(IntentService.class));
        }
        idle(start + 4900 - SystemClock.uptimeMillis());
        screenshot(splash, "splash");
        idle(200);

        Activity home = start(shadowOf(splash).getNextStartedActivity());
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next != null) {
            Activity ad = start(next);
            screenshot(ad, "advertisement");
            ad.findViewById(R.id.tv_advertisement_close).performClick();
        }
        screenshot(home, "home");

        String section = System.getProperty("section");
        if (section != null && !section.isEmpty()) {
            if (section.matches("[0-3]")) {
                tapCard(home, Integer.parseInt(section));
            } else {
                int id = section.equals("share") ? R.id.tv_main_share_dialog
                        : section.equals("setting") ? R.id.tv_main_setting : R.id.tv_buy;
                home.findViewById(id).performClick();
            }
            Activity shown = start(shadowOf(home).getNextStartedActivity());
            idle(1000);
            screenshot(shown, "section-" + section);
        }
    }

    /** Taps the card once to bring it to the middle (if it is not there), then once to open it. */
    private static void tapCard(Activity home, int position) {
        MainKKViewPager pager = (MainKKViewPager) home.findViewById(R.id.main_kkviewpager);
        while (pager.getCurrentItem() != position) {
            int step = pager.getCurrentItem() + Integer.signum(position - pager.getCurrentItem());
            ((ViewGroup) pager.findViewFromObject(step)).getChildAt(0).performClick();
            idle(1000);
        }
        ((ViewGroup) pager.findViewFromObject(position)).getChildAt(0).performClick();
        idle(0);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        if (intent == null) {
            throw new AssertionError("no screen was opened");
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("screen: " + cls.getSimpleName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, ms)));
    }

    private void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        // view animations (the splash's dark fade) are drawn at the frame time, which a frame of the
        // window would have set; without it they draw as at their start
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(root);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        drawingTime.setLong(info, SystemClock.uptimeMillis());
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + f.getAbsolutePath());
    }
}
