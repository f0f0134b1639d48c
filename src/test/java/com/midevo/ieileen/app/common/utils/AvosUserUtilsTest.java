/*
 * Tests AvosUserUtils against the test AVOS server, covering sign-up, phone verification, login,
 * lookup, password reset by SMS code, nickname saving, and divination and comment records. Every
 * call answers through a callback that puts its answer into the shared result holder. await()
 * idles until an answer appears and takes it out, so calls must be awaited one at a time. Errors
 * are identified by the code that the AVException text contains, and SMS codes are read back from
 * the log.
 */
package com.midevo.ieileen.app.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.Accounts;
import com.midevo.ieileen.app.common.model.AvosUser;
import com.midevo.ieileen.app.divination.module.Comment;
import com.midevo.ieileen.app.divination.module.Divination;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AvosUserUtilsTest {

    /**
     * Holds one callback answer at a time, and null means none has arrived yet. That is why
     * successful callbacks store the string "null" rather than null.
     */
    private final AtomicReference<Object> result = new AtomicReference<Object>();

    /** Waits for the callback: the error text ("null" on success) or what it found. */
    private String await() {
        TestSupport.idleUntil(() -> result.get() != null);
        // getAndSet(null) empties the holder, so the next await waits for a new answer instead of
        // seeing this one.
        return String.valueOf(result.getAndSet(null));
    }

    private final RequestMobileCodeCallback codeSent = new RequestMobileCodeCallback() {
        public void done(AVException e) {
            result.set(String.valueOf(e));
        }
    };

    private String logIn(String phone, String password) {
        AvosUserUtils.login(phone, password, new LogInCallback<AVUser>() {
            public void done(AVUser user, AVException e) {
                // On success this stores the username, which these tests expect to equal the
                // phone; on failure it stores the exception text.
                result.set(e == null ? user.getUsername() : e.toString());
            }
        });
        return await();
    }

    /** The code of the last SMS to this phone (logged with tag AVOS-SMS). */
    private static String sms(String phone) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AVOS-SMS");
        // Takes the last log line under the tag, requires it to mention this phone, and returns
        // its final six characters as the code.
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg, msg.contains(phone));
        return msg.substring(msg.length() - 6);
    }

    @Test
    public void signUpSendsACodeThatVerifiesThePhoneThenLogsInAndFindsTheUser() {
        Accounts.app();
        String phone = Accounts.newPhone();
        AvosUserUtils.signUp(phone, "secret1", codeSent);
        assertEquals("null", await());
        AVMobilePhoneVerifyCallback verified = new AVMobilePhoneVerifyCallback() {
            public void done(AVException e) {
                result.set(String.valueOf(e));
            }
        };
        AvosUserUtils.verifyPhoneCode(sms(phone), verified);
        assertEquals("null", await());
        // Verifying the code marks the current user's phone as verified.
        assertTrue(AVUser.getCurrentUser().isMobilePhoneVerified());
        // Signing up again with the verified phone fails, with 444 in the error text.
        AvosUserUtils.signUp(phone, "secret1", codeSent);
        assertTrue(await().contains("(444)"));

        AVUser.logOut();
        // A wrong password fails with 210 in the text and leaves no current user.
        assertTrue(logIn(phone, "secret2").contains("(210)"));
        assertNull(AvosUserUtils.getCurrentUser());
        assertEquals(phone, logIn(phone, "secret1"));
        assertEquals(phone, AvosUserUtils.getCurrentUser().getString("phoneNum"));

        AvosUserUtils.checkUserIsExist(phone, new FindCallback<AvosUser>() {
            public void done(List<AvosUser> users, AVException e) {
                // users.get(0) relies on the query finding someone. The expected answer is one
                // user whose username is the phone.
                result.set(users.size() + " " + users.get(0).getUsername());
            }
        });
        assertEquals("1 " + phone, await());
        // The lookup passes the phone as the id, since the username is the phone here.
        AvosUserUtils.getUserById(phone, new AvosUserUtils.OnCompleteListener<AVObject>() {
            public void onComplete(AVObject user) {
                result.set(user.getString("phoneNum"));
            }
        });
        assertEquals(phone, await());
    }

    @Test
    public void aPasswordIsResetWithTheSmsCode() {
        Accounts.app();
        String phone = Accounts.newPhone();
        AvosUserUtils.signUp(phone, "secret1", codeSent);
        await();
        // The user is logged out before the reset request, so the reset runs without a session.
        AVUser.logOut();
        AvosUserUtils.requestResetPassword(phone, codeSent);
        assertEquals("null", await());
        UpdatePasswordCallback updated = new UpdatePasswordCallback() {
            public void done(AVException e) {
                result.set(String.valueOf(e));
            }
        };
        // The reset code is read the same way as the sign-up code, from the last AVOS-SMS log
        // line.
        AvosUserUtils.resetPasswordByCode(sms(phone), "newpass1", updated);
        assertEquals("null", await());
        assertTrue(logIn(phone, "secret1").contains("(210)"));
        assertEquals(phone, logIn(phone, "newpass1"));
    }

    @Test
    public void namesDivinationsAndCommentsAnswerTheirCallbacks() {
        Accounts.app();
        AvosUserUtils.signUp(Accounts.newPhone(), "secret1", codeSent);
        await();
        SaveCallback saved = new SaveCallback() {
            public void done(AVException e) {
                result.set(String.valueOf(e));
            }
        };
        AvosUserUtils.editUserName("Eileen", saved);
        assertEquals("null", await());
        assertEquals("Eileen", AVUser.getCurrentUser().getString("nickName"));

        // a divination the store never got: update and delete say so
        Divination lost = new Divination();
        // A new Divination was never saved, so both update and delete fail with 101 in the error
        // text.
        AvosUserUtils.updateDivination(lost, saved);
        assertTrue(await().contains("(101)"));
        AvosUserUtils.deleteDivination(lost.getId(), new DeleteCallback() {
            public void done(AVException e) {
                result.set(String.valueOf(e));
            }
        });
        assertTrue(await().contains("(101)"));

        // This callback stores the saved AVObject itself. The holder is therefore read directly
        // rather than through await, which would turn the object into a string.
        AvosUserUtils.addDivination(new Divination(), result::set);
        TestSupport.idleUntil(() -> result.get() != null);
        String avId = ((AVObject) result.getAndSet(null)).getObjectId();
        Comment comment = new Comment();
        AvosUserUtils.addComment(comment, avId, result::set);
        await();
        // The read-status update takes no callback, so the looper is idled to let it finish before
        // the comments are fetched.
        AvosUserUtils.updateCommentReadStatus(comment.getId(), true);
        shadowOf(Looper.getMainLooper()).idle();
        // The first comment's read flag comes back as true, which await turns into "true".
        AvosUserUtils.getComments(avId, list -> result.set(list.get(0).isRead()));
        assertEquals("true", await());
    }
}
