// Stands in for com.avos.avoscloud.AVUser: a "_User" row of the local store with username and (plain) password.
// The current user's objectId is kept in the store file. Phone codes are 6 digits, written to the log
// under tag "AVOS-SMS" instead of being sent.
package com.avos.avoscloud;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Sign-up, login and phone-code calls check and change the local "_User" table synchronously on
 * the caller's thread, unlike the SDK, which sends them to the server in the background; only the
 * callback is posted to the main thread.
 */
public class AVUser extends AVObject {
    static AVUser current;
    private static final Map<String, String> codes = new HashMap<String, String>();
    private static final Random random = new Random();

    public AVUser() {
        super(AVStore.USERS);
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public String getUsername() {
        return getString("username");
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public boolean isMobilePhoneVerified() {
        return getBoolean("mobilePhoneVerified");
    }

    public void signUpInBackground(SignUpCallback callback) {
        AVException e = null;
        synchronized (AVStore.class) {
            try {
                if (TextUtils.isEmpty(getUsername()) || TextUtils.isEmpty(getString("password"))) {
                    throw new AVException(200, "Username or password is missing or empty.");
                }
                if (AVStore.find(AVStore.USERS, "username", getUsername()) != null) {
                    throw new AVException(202, "Username has already been taken.");
                }
                save();
                changeCurrentUser(this, true);
            } catch (AVException x) {
                e = x;
            }
        }
        AVStore.post(callback, null, e);
    }

    public static AVUser getCurrentUser() {
        synchronized (AVStore.class) {
            String id = AVStore.meta("currentUser");
            if (current == null && AVStore.row(AVStore.USERS, id) != null) {
                current = (AVUser) AVStore.load(AVUser.class, AVStore.USERS, id);
            }
            return current;
        }
    }

    public static void changeCurrentUser(AVUser user, boolean save) {
        synchronized (AVStore.class) {
            current = user;
            if (save) {
                AVStore.setMeta("currentUser", user == null ? null : user.getObjectId());
            }
        }
    }

    public static void logOut() {
        changeCurrentUser(null, true);
    }

    public static <T extends AVUser> AVQuery<T> getQuery() {
        return new AVQuery<T>(AVStore.USERS, AVUser.class);
    }

    public static void logInInBackground(String username, String password, LogInCallback<AVUser> callback) {
        logIn(AVStore.find(AVStore.USERS, "username", username), password, null, callback);
    }

    // the password, or a code from a phone request, logs the user in
    public static void loginByMobilePhoneNumberInBackground(String phone, String password, LogInCallback<AVUser> callback) {
        logIn(findByPhone(phone), password, password, callback);
    }

    public static void requestMobilePhoneVerifyInBackground(String phone, RequestMobileCodeCallback callback) {
        sendCode(phone, callback);
    }

    public static void requestPasswordResetBySmsCodeInBackground(String phone, RequestMobileCodeCallback callback) {
        sendCode(phone, callback);
    }

    public static void verifyMobilePhoneInBackground(String code, AVMobilePhoneVerifyCallback callback) {
        useCode(code, "mobilePhoneVerified", true, callback);
    }

    public static void resetPasswordBySmsCodeInBackground(String code, String newPassword, UpdatePasswordCallback callback) {
        useCode(code, "password", newPassword, callback);
    }

    private static void logIn(String id, String password, String code, LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException e = null;
        synchronized (AVStore.class) {
            JSONObject row = AVStore.row(AVStore.USERS, id);
            if (row == null) {
                e = new AVException(211, "Could not find user.");
            } else if (!row.optString("password").equals(password) && !(code != null && id.equals(codes.get(code)))) {
                e = new AVException(210, "The username and password mismatch.");
            } else {
                codes.remove(code);
                user = (AVUser) AVStore.load(AVUser.class, AVStore.USERS, id);
                changeCurrentUser(user, true);
            }
        }
        AVStore.post(callback, user, e);
    }

    private static String findByPhone(String phone) {
        String id = null;
        for (String key : new String[] {"mobilePhoneNumber", "username", "phoneNum"}) {
            if (id == null) {
                id = AVStore.find(AVStore.USERS, key, phone);
            }
        }
        return id;
    }

    private static void sendCode(String phone, RequestMobileCodeCallback callback) {
        AVException e = null;
        synchronized (AVStore.class) {
            String id = findByPhone(phone);
            if (id == null) {
                e = new AVException(213, "Could not find user with phone number " + phone);
            } else {
                String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
                codes.put(code, id);
                Log.i("AVOS-SMS", "code for " + phone + ": " + code);
            }
        }
        AVStore.post(callback, null, e);
    }

    private static void useCode(String code, String key, Object value, AVCallback callback) {
        AVException e = null;
        synchronized (AVStore.class) {
            String id = codes.remove(code);
            if (id == null) {
                e = new AVException(603, "Invalid SMS code.");
            } else {
                AVUser user = current != null && id.equals(current.objectId)
                        ? current : (AVUser) AVStore.load(AVUser.class, AVStore.USERS, id);
                user.put(key, value);
                try {
                    user.save();
                } catch (AVException x) {
                    e = x;
                }
            }
        }
        AVStore.post(callback, null, e);
    }
}
