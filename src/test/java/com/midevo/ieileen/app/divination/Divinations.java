package com.midevo.ieileen.app.divination;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.divination.activity.DivinationMainActivity;
import com.midevo.ieileen.app.divination.module.Comment;
import com.midevo.ieileen.app.divination.module.Divination;
import com.handmark.pulltorefresh.library.HorizontalListView;
import com.handmark.pulltorefresh.library.PullToRefreshHorizontalListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** What the divination tests share: Eileen's divination on AVOS, logged-in users, saved divinations, touches. */
public final class Divinations {

    public static final String EILEEN_QUESTION = "问去日本。";
    public static final String EILEEN_ANSWER = "求人不如求己。他乡何似故乡。";

    private Divinations() {
    }

    /** Starts the app, AVOS holding only Eileen's divination (first by orderNo); frames run only as the clock moves. */
    public static IEileenApplication app() {
        ShadowChoreographer.setPaused(true);
        TestSupport.server();
        final IEileenApplication app = (IEileenApplication) RuntimeEnvironment.getApplication();
        until(() -> app.getCurrentUser() != null);
        String store = "{'classes':{'_User':{'5525ebade4b0b72cde12e817':{'username':'eileen','nickName':'张爱玲'}},"
                + "'Divination':{'5523abfde4b04c5e454a3d01':{'divination_id':'D93DE516-0871-49A0-8AFA-E7E2447C59E7',"
                + "'question':'" + EILEEN_QUESTION + "','result':'中下下下中平','master_answer':'" + EILEEN_ANSWER + "',"
                + "'isPublished':true,'isEileen':true,'isRead':true,'orderNo':-1,'createdAt':'2015-04-07T08:00:00.000Z',"
                + "'user':{'__type':'Pointer','className':'_User','objectId':'5525ebade4b0b72cde12e817'}}}}}";
        try {
            Files.write(new File(app.getFilesDir(), "avos_store.json").toPath(),
                    new JSONObject(store).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        AVOSCloud.initialize(app, "YOUR_AVOS_APP_ID", "YOUR_AVOS_APP_KEY");
        return app;
    }

    /** Logs the user in as the login screen does: in the app, the "userInfo" prefs and AVOS. */
    public static void login(String userId, String name) {
        User user = new User(userId, name, "1390000" + userId.substring(1), "", "", User.UserType.BR);
        UserUtils.saveUserInfoIntoXml(IEileenApplication.getInstance(), user);
        UserUtils.setUserToApplication(IEileenApplication.getInstance(), user);
        AVUser.logOut();
        AvosUserUtils.signAvosUser(user.getPhone(), "", userId, name, null);
        idle(15);
        if (AVUser.getCurrentUser() == null) {
            AvosUserUtils.loginAvosUser(userId, "DEFAULT_PASSWORD_PLACEHOLDER", user.getPhone());
        }
        until(() -> AVUser.getCurrentUser() != null);
    }

    /** Saves a divination of the logged-in user as the game does (SQLite, then AVOS), published or not. */
    public static Divination divine(String question, String result, boolean publish) {
        Divination d = new Divination();
        d.setUserId(AVUser.getCurrentUser().getUsername());
        d.setQuestion(question);
        d.setResult(result);
        d.setPublished(publish);
        DBHelper.getInstance(IEileenApplication.getInstance()).addDivination(d);
        final AtomicReference<AVObject> saved = new AtomicReference<AVObject>();
        AvosUserUtils.addDivination(d, saved::set);
        until(() -> saved.get() != null);
        d.setAvId(saved.get().getObjectId());
        return d;
    }

    /** Comments on the divination as the logged-in user. */
    public static void comment(Divination divination, String content) {
        Comment c = new Comment();
        c.setContent(content);
        AvosUserUtils.addComment(c, divination.getAvId(), null);
        idle(15);
    }

    /** Opens the divination hall, as the home carousel does after the intro. */
    public static DivinationMainActivity hall() {
        DivinationMainActivity hall = Robolectric.buildActivity(DivinationMainActivity.class).setup().get();
        idle(100);
        return hall;
    }

    /** Runs the main looper for ms of clock time, a frame (15 ms) at a time. */
    public static void idle(int ms) {
        for (int t = 0; t < ms; t += 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(15, ms - t)));
        }
    }

    /** Runs frames until the condition holds (work on other threads; a pending layout holds posts back). */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                idle(15);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A finger put down on the view at x, moved to toX and lifted. */
    public static void drag(View view, float x, float toX) {
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 50 * i, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, toX, y, 0));
        idle(15);
    }

    /** The rows of the AVOS class whose field equals value, oldest first. */
    public static List<AVObject> find(String className, String key, Object value) {
        final AtomicReference<List<AVObject>> found = new AtomicReference<List<AVObject>>();
        FindCallback<AVObject> callback = new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> objects, AVException e) {
                found.set(objects);
            }
        };
        AVQuery.getQuery(className).whereEqualTo(key, value).addAscendingOrder("createdAt").findInBackground(callback);
        until(() -> found.get() != null);
        return found.get();
    }

    public static HorizontalListView sticks(Activity screen, int id) {
        return ((PullToRefreshHorizontalListView) screen.findViewById(id)).getRefreshableView();
    }

    /** The questions on the sticks on screen in the hall or my list (by its id). */
    public static List<String> shown(Activity screen, int id) {
        List<String> questions = new ArrayList<String>();
        for (int i = 0; i < sticks(screen, id).getChildCount(); i++) {
            View stick = sticks(screen, id).getChildAt(i);
            questions.add(((TextView) stick.findViewById(R.id.tv_divination_item_content)).getText().toString());
        }
        return questions;
    }

    public static void tap(Activity screen, int id, String question) {
        int i = shown(screen, id).indexOf(question);
        assertTrue(question + " not shown", i >= 0);
        sticks(screen, id).performItemClick(sticks(screen, id).getChildAt(i), i, 0);
        idle(100);
    }

    public static String started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static int image(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The last toast's text (MyToast puts it in R.id.tv_toast). */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }
}
