package com.midevo.ieileen.app.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.midevo.ieileen.app.App;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.gallery.object.BeautifulChar;
import com.midevo.ieileen.app.gallery.object.BeautifulLine;
import com.midevo.ieileen.app.gallery.object.BeautifulParagraph;
import com.midevo.ieileen.app.gallery.photofragment.PhotoFragment;
import com.midevo.ieileen.app.gallery.widget.BeautifulTextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the album tests share: the album's state on the device, gestures, the looper clock and toasts. */
final class GallerySupport {

    private GallerySupport() {
    }

    /** No album on the device: an older pack version stored and no album files on the SD card. */
    static void noPack() throws IOException {
        for (String name : new String[] {"gallery", "download"}) {
            Path path = new File(App.SDCARD_PATH, name).toPath();
            if (Files.exists(path)) {
                try (Stream<Path> walk = Files.walk(path)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).updateDownloadGalleryInfoVersion("1", "1.1.0");
    }

    /** What a finished download leaves: the pack unzipped on the SD card and its version stored. */
    static void packInstalled() throws IOException {
        noPack();
        Path from = new File("stubs/packs/gallery_v1.1.1").toPath();
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path to = new File(App.SDCARD_PATH, from.relativize(p).toString()).toPath();
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).updateDownloadGalleryInfoVersion("1", "1.1.1");
    }

    static PhotoInfoActivity openAlbum() {
        PhotoInfoActivity activity = Robolectric.buildActivity(PhotoInfoActivity.class).setup().get();
        idle(100);
        return activity;
    }

    /** Runs the main looper while its clock moves on by ms, so animations play. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(2000);
    }

    /** A finger moved across view from fromX to toX at mid height. */
    static void swipe(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            idle(20);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
        // Robolectric draws no frames, so the view's scrolling is stepped here as each frame would
        for (int i = 0; i < 60; i++) {
            idle(16);
            view.computeScroll();
        }
        idle(600);
    }

    /** The texts of the app's toasts so far (MyToast puts them in R.id.tv_toast). */
    static List<String> toasts() {
        List<String> texts = new ArrayList<String>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString());
        }
        return texts;
    }

    /** The caption drawn under a page's photos, or "" while it is not to be seen. */
    static String caption(PhotoFragment page) {
        StringBuilder text = new StringBuilder();
        BeautifulTextView view = (BeautifulTextView) page.getView().findViewById(R.id.photoInfoBTextView);
        if (!view.isShown() || view.getAlpha() < 1f) {
            return "";
        }
        for (BeautifulParagraph paragraph : view.getParagraphList()) {
            for (BeautifulLine line : paragraph.getLines()) {
                for (BeautifulChar c : line.getChars()) {
                    text.append(c.getC());
                }
            }
        }
        return text.toString();
    }
}
