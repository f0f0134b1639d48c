/*
 * Wraps the AVOS cloud SDK for phone-based user accounts and for the Divination and Comment
 * records stored in the cloud. Network calls run in the background and report through a
 * caller-supplied SDK callback or the nested OnCompleteListener, so results arrive later on that
 * callback rather than as return values. The current user from AVUser.getCurrentUser is shared
 * state: login sets it, and editUserName, update, addDivination and getDivinations do nothing
 * without it. Divinations are found by their own divination_id field rather than by the cloud
 * object id, while comments link to a divination through a pointer built from its object id.
 */
package com.midevo.ieileen.app.common.utils;

import android.text.TextUtils;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SignUpCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.midevo.ieileen.app.common.model.AvosUser;
import com.midevo.ieileen.app.divination.module.Comment;
import com.midevo.ieileen.app.divination.module.Divination;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds static helpers only; no instance state is kept here beyond what the SDK holds for the
 * current user.
 */
public class AvosUserUtils {
    /**
     * Registers a phone user and then requests an SMS verification code. The callback hears only
     * the result of the code request, or the 444 error when a verified account already uses this
     * phone as its username.
     */
    public static void signUp(final String phone,String password,final RequestMobileCodeCallback mobileCodeCallback) {
        final AVUser user = new AVUser();
        user.setUsername(phone);
        user.setPassword(password);
        user.put("phoneNum",phone);
        AVQuery<AVUser> query = AvosUser.getQuery();
        query.whereEqualTo("username",phone);
        query.findInBackground(new FindCallback<AVUser>() {
            @Override
            public void done(List<AVUser> avUsers, AVException e) {
                // Only a verified match blocks sign-up. An existing account that was never
                // verified falls through to sign-up and gets a fresh code.
                if(avUsers != null && !avUsers.isEmpty() && avUsers.get(0).isMobilePhoneVerified()){
                    // 444 is a code chosen here to mean a verified account already holds this
                    // phone as its username.
                    mobileCodeCallback.done(new AVException(444,"user already exist"));
                    //user already exist
                }else{
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(AVException e) {
                            // The code is requested whatever sign-up returned, so the callback
                            // reflects the SMS request, not the sign-up.
                            AVUser.requestMobilePhoneVerifyInBackground(phone,mobileCodeCallback);
                        }
                    });
                }
            }
        });

    }

    /**
     * Checks the SMS code against the cloud; the outcome arrives only on the callback.
     */
    public static void verifyPhoneCode(String smsCode,AVMobilePhoneVerifyCallback phoneVerifyCallback){
        AVUser.verifyMobilePhoneInBackground(smsCode,phoneVerifyCallback);
    }
    /**
     * Asks for another verification code for a number without creating or changing a user.
     */
    public static void requestPhoneCode(String phone,RequestMobileCodeCallback callback) {
        AVUser.requestMobilePhoneVerifyInBackground(phone, callback);
    }


    /**
     * Logs in by phone and password, hands the result to the caller unchanged, then turns on
     * fetch-when-save for the session user.
     */
    public static void login(String phone,String password,final LogInCallback<AVUser> callback) {
        LogInCallback<AVUser> loginCallback = new LogInCallback<AVUser>() {
            public void done(AVUser user, AVException e) {
                // The caller is notified before the flag is set. Any save the caller starts inside
                // its callback therefore runs without fetch-when-save.
                callback.done(user,e);
                // no current user after a failed login
                if (AvosUserUtils.getCurrentUser() != null) {
                    // Fetch-when-save makes each later save refresh the local user with the
                    // server's fields.
                    AvosUserUtils.getCurrentUser().setFetchWhenSave(true);
                }
            }
        };
        AVUser.loginByMobilePhoneNumberInBackground(phone, password,loginCallback);
    }

    /**
     * This is the first step of a two-step reset. It sends an SMS code to the phone, and
     * resetPasswordByCode then uses that code with the new password.
     */
    public static void requestResetPassword(String phone,RequestMobileCodeCallback requestMobileCodeCallback) {
       AVUser.requestPasswordResetBySmsCodeInBackground(phone, requestMobileCodeCallback);
    }

    public static void resetPasswordByCode(String smsCode,String newPassword,UpdatePasswordCallback updatePasswordCallback) {
        AVUser.resetPasswordBySmsCodeInBackground(smsCode, newPassword,updatePasswordCallback);
    }

    /**
     * Stores the display name in the nickName field, which the divination and comment readers
     * below report as userName. When no user is logged in, nothing is saved and the callback is
     * never called.
     */
    public static void editUserName(String userName,SaveCallback callback) {
        AVUser user = getCurrentUser();
        if(user != null) {
            user.put("nickName", userName);
            user.saveInBackground(callback);
        }

    }
    /**
     * Mirrors a purchase flag onto the user record as a string field. It is skipped silently when
     * no user is logged in.
     */
    public static void asynUserBuyInfo(String isBuy){
        update("io_yuedu_iEileen_tymPurchase", isBuy);
    }
    /**
     * Writes one string field on the current user without waiting on the result. The empty
     * callback drops any save error, and nothing happens when logged out.
     */
    public static void update(String key,String value) {
        AVUser avUser = getCurrentUser();
        if(avUser != null) {
            avUser.put(key,value);
            avUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {

                }
            });
        }


    }

    /**
     * Matches on the phoneNum field rather than the username. It therefore also finds accounts
     * from signAvosUser, whose username is an external user id.
     */
    public static void checkUserIsExist(String phone,FindCallback<AvosUser> findCallback) {
        AVQuery<AvosUser> query = AVQuery.getQuery(AvosUser.class);
        query.whereEqualTo("phoneNum", phone);
        query.findInBackground(findCallback);
    }

    public static AVUser getCurrentUser() {

        return AVUser.getCurrentUser();
    }

    /**
     * Creates an account whose username is an external user id, keeping the phone and the nickname
     * as plain fields.
     */
    public static void signAvosUser(String phone,String password, String userId, String userName,SignUpCallback callback) {
        AVUser user = new AVUser();
        user.setUsername(userId);
        user.put("nickName",userName);
        user.put("phoneNum", phone);
        user.setPassword("DEFAULT_PASSWORD_PLACEHOLDER");
        user.signUpInBackground(callback);
    }

    /**
     * Logs in by username and, on success, makes the user current and persists it. A failed login
     * is silent because no callback is passed in.
     */
    public static void loginAvosUser(String username,String password,String phone){
        AVUser.logInInBackground(username, password, new LogInCallback<AVUser>() {
            public void done(AVUser user, AVException e) {
                if (e == null) {
                    user.setFetchWhenSave(true);
                    AVUser.changeCurrentUser(user, true);
                    // The phone is written only when one is given and the account has none yet.
                    // For example, a non-empty phone with an empty phoneNum triggers the update,
                    // while an existing phoneNum is left alone.
                    if (!TextUtils.isEmpty(phone) && TextUtils.isEmpty(user.getString("phoneNum"))) {
                        // update acts on the current user, which changeCurrentUser has just set to
                        // this user.
                        AvosUserUtils.update("phoneNum", phone);
                    }
                }
            }
        });
    }
    /**
     * Looks users up by username, which holds the external id for accounts made by signAvosUser.
     */
    public static void getAVUserByUserId(String userId,FindCallback<AVUser> callback) {
        AVQuery<AVUser> query = AVUser.getQuery();
        query.whereEqualTo("username",userId);
        query.findInBackground(callback);
    }

    /**
     * Saves a new Divination row that points at the current user. The listener gets the saved
     * object, or null on failure, and is not called at all when no user is logged in.
     */
    public static void addDivination(final Divination divination, final OnCompleteListener<AVObject> listener) {
        final AVUser avUser = AvosUserUtils.getCurrentUser();
        if(avUser != null) {
            final AVObject obj = new AVObject("Divination");
            obj.put("divination_id",divination.getId());
            obj.put("user",AvosUserUtils.getCurrentUser());
            obj.put("pais",divination.getPais());
            obj.put("score",divination.getScores());
            obj.put("result",divination.getResult());
            obj.put("question",divination.getQuestion());
            obj.put("master_answer",divination.getMasterAnswer());
            obj.put("isPublished",divination.isPublished());
            obj.put("isEileen",divination.isEileen());
            obj.put("isRead",divination.isRead());
            obj.put("orderNo",divination.getOrderNo());
            obj.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    // On success, obj now carries its server-assigned object id.
                    listener.onComplete(e == null ? obj : null);
                }
            });


        }
    }

    /**
     * Pages through the current user's divinations, newest first. The skip is pageNum times
     * pageLimit, so page 0 with limit 10 skips 0 rows and page 2 skips 20.
     */
    public static void getDivinations(int pageNum,int pageLimit,final OnCompleteListener<List<Divination>> listener) throws AVException {
        final AVUser avUser = AvosUserUtils.getCurrentUser();
        if(avUser != null) {

            AVQuery<AVObject> query = AVQuery.getQuery("Divination");
            // NETWORK_ELSE_CACHE asks the server first and answers from the local cache only when
            // the network request fails.
            query.whereEqualTo("user",avUser)
                    .addDescendingOrder("createdAt")
                    .setLimit(pageLimit)
                    .setSkip(pageNum*pageLimit)
                    .setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE)
                    .findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> avObjects, AVException e) {
                            // The listener receives null on error and an empty list when the page
                            // has no rows.
                            List<Divination> list = null;
                            if(e == null) {
                                list = new ArrayList<>();
                                for (AVObject object : avObjects) {
                                    Divination d = new Divination();
                                    d.setAvId(object.getObjectId());
                                    d.setId(object.getString("divination_id"));
                                    // The user fields are filled from the logged-in user, because
                                    // the query matched only that user's rows.
                                    d.setUserId(avUser.getUsername());
                                    d.setUserName(avUser.getString("nickName"));
                                    d.setPais(object.getString("pais"));
                                    d.setScores(object.getString("score"));
                                    d.setResult(object.getString("result"));
                                    d.setQuestion(object.getString("question"));
                                    d.setMasterAnswer(object.getString("master_answer"));
                                    d.setPublished(object.getBoolean("isPublished"));
                                    d.setEileen(object.getBoolean("isEileen"));
                                    d.setRead(object.getBoolean("isRead"));
                                    d.setTip(object.getString("tip"));
                                    d.setCreateDate(Utils.date2String(object.getCreatedAt()));
                                    list.add(d);
                                }
                            }else {
                                Log.d("getDivinations",e.toString());
                            }
                            if(listener != null) {
                                listener.onComplete(list);
                            }
                        }
                    });
        }
    }

    /**
     * Applies an answer and a publish flag to the first divination with this divination_id. Only a
     * non-empty master answer overwrites the stored one.
     */
    public static void updateDivination(final Divination divination, final SaveCallback saveCallback) {
        AVQuery<AVObject> query = AVQuery.getQuery("Divination");
        query.whereEqualTo("divination_id",divination.getId()).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if(e==null && avObjects!= null && !avObjects.isEmpty()) {
                    AVObject obj = avObjects.get(0);
                    if(!TextUtils.isEmpty(divination.getMasterAnswer())) {
                        obj.put("master_answer", divination.getMasterAnswer());
                    }
                    // Publishing is one-way. Once isPublished is true, a false value from the
                    // model is ignored.
                    if(!obj.getBoolean("isPublished")){
                        obj.put("isPublished",divination.isPublished());
                    }
                    obj.saveInBackground(saveCallback);

                }else{
                    // A query that succeeded but matched nothing is reported as error 101, so the
                    // callback always hears a failure when nothing was saved.
                    saveCallback.done(e != null ? e : new AVException(101, "Object not found."));
                }
            }
        });
    }

    /**
     * Sets isRead on the first divination with this id. No callback is passed to the save, so
     * failures and a missing row go unreported.
     */
    public static void updateDivinationReadState(String diviId,boolean isRead) {
        AVQuery<AVObject> query = AVQuery.getQuery("Divination");
        query.whereEqualTo("divination_id",diviId).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if(e == null && avObjects!= null && !avObjects.isEmpty()) {
                    AVObject obj = avObjects.get(0);
                        obj.put("isRead",isRead);
                    obj.saveInBackground(null);

                }
            }
        });
    }


    /**
     * Sets isRead on the first comment whose commentId matches. Failures and a missing row go
     * unreported.
     */
    public static void updateCommentReadStatus(String commentId,boolean isRead) {
        AVQuery<AVObject> query = AVQuery.getQuery("Comment");
        query.whereEqualTo("commentId",commentId).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if(e == null && avObjects!= null && !avObjects.isEmpty()) {
                    AVObject obj = avObjects.get(0);
                    obj.put("isRead",isRead);
                    obj.saveInBackground(null);

                }
            }
        });
    }
    /**
     * Marks every comment of one divination. Here divinationId is the cloud object id, used to
     * build a pointer, not the divination_id field.
     */
    public static void updateCommentReadStatusByDivinationId(String divinationId,boolean isRead) {
        AVObject object = new AVObject("Divination");
        object.setObjectId(divinationId);
        AVQuery<AVObject> query = AVQuery.getQuery("Comment");
        query.whereEqualTo("divination",object).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if(e == null && avObjects!= null && !avObjects.isEmpty()) {
                    for(AVObject obj:avObjects) {
                        obj.put("isRead", isRead);
                        // Each comment is saved in its own request, so some may succeed while
                        // others fail.
                        obj.saveInBackground(null);
                    }

                }
            }
        });
    }


    /**
     * Lists published divinations from all users, sorted by orderNo ascending and then by the most
     * recent update. Pages work as in getDivinations, with skip equal to pageNum times pageLimit.
     */
    public static void getPublicDivinations(int pageNum,int pageLimit,final OnCompleteListener<List<Divination>> listener) throws AVException {

        AVQuery<AVObject> query = AVQuery.getQuery("Divination");
        // include("user") returns each author with the row, so the nickname can be read without
        // another query.
        query.whereEqualTo("isPublished",true)
                .addAscendingOrder("orderNo")
                .addDescendingOrder("updatedAt")
                .include("user")
                .setLimit(pageLimit)
                .setSkip(pageNum*pageLimit)
                .setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE)
                .findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> avObjects, AVException e) {
                        List<Divination> list = null;
                        if(e == null) {
                             list = new ArrayList<>();
                            for (AVObject object : avObjects) {
                                // The author comes from the included pointer here, not from the
                                // current user as in getDivinations.
                                AVUser avUser = (AVUser)object.getAVObject("user");
                                Divination d = new Divination();
                                d.setAvId(object.getObjectId());
                                d.setId(object.getString("divination_id"));
                                d.setUserId(avUser.getUsername());
                                d.setUserName(avUser.getString("nickName"));
                                d.setPais(object.getString("pais"));
                                d.setScores(object.getString("score"));
                                d.setResult(object.getString("result"));
                                d.setQuestion(object.getString("question"));
                                d.setMasterAnswer(object.getString("master_answer"));
                                d.setPublished(object.getBoolean("isPublished"));
                                d.setEileen(object.getBoolean("isEileen"));
                                // Unlike getDivinations, this copies orderNo into the model.
                                d.setOrderNo(object.getInt("orderNo"));
                                d.setRead(object.getBoolean("isRead"));
                                d.setCreateDate(Utils.date2String(object.getCreatedAt()));
                                d.setTip(object.getString("tip"));
                                list.add(d);
                            }
                        }else {
                            Log.d("getDivinations",e.toString());
                        }

                        if(listener != null) {
                            listener.onComplete(list);
                        }
                    }
                });

    }

    /**
     * Deletes the first divination whose divination_id matches. A query with no match reports
     * error 101, as in updateDivination.
     */
    public static void deleteDivination(String id,final DeleteCallback deleteCallback) {
        AVQuery<AVObject> query = AVQuery.getQuery("Divination");
        query.whereEqualTo("divination_id",id).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if(e == null && avObjects!= null && !avObjects.isEmpty()) {
                    AVObject obj = avObjects.get(0);
                    obj.deleteInBackground(deleteCallback);
                }else{
                    Log.d("88",String.valueOf(e));
                    deleteCallback.done(e != null ? e : new AVException(101, "Object not found."));
                }
            }
        });
    }


    /**
     * Reads the raw _User row for a username. The listener gets null both on error and when no
     * user matches.
     */
    public static void getUserById(String userId, final OnCompleteListener<AVObject> onCompleteListener) {
        AVQuery<AVObject> query = AVQuery.getQuery("_User");

        query.whereEqualTo("username",userId).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if(e == null && avObjects!= null && !avObjects.isEmpty()) {
                    AVObject obj = avObjects.get(0);
                    if(onCompleteListener != null){
                        onCompleteListener.onComplete(obj);
                    }
                }else{
                    if(onCompleteListener != null){
                        onCompleteListener.onComplete(null);
                    }
                }
            }
        });
    }

    /**
     * Saves a comment for the current user and links it to its divination through a pointer built
     * from the object id, without fetching the divination. The listener gets the saved comment, or
     * null on failure.
     */
    public static void addComment(Comment comment,String divinationAvId,final OnCompleteListener<AVObject>  onCompleteListener) {
        final AVObject object = new AVObject("Comment");
        AVObject divination = AVObject.createWithoutData("Divination",divinationAvId);
        // The divination pointer is also given isRead false.
        divination.put("isRead",false);
        object.put("commentId",comment.getId());
        object.put("content",comment.getContent());
        object.put("user",getCurrentUser());
        object.put("divination",divination);
        object.put("isRead",comment.isRead());
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if(e == null) {
                    if(onCompleteListener != null){
                        onCompleteListener.onComplete(object);
                    }
                }else {
                    if(onCompleteListener != null){
                        onCompleteListener.onComplete(null);
                    }
                }
            }
        });
    }

    /**
     * Fetches every comment of one divination, ordered by oldest update first, with the authors
     * included. It uses the network first and the cache as a fallback.
     */
    public static void getComments(String divinationAvid,final OnCompleteListener<List<Comment>>  onCompleteListener) {
        AVObject object = new AVObject("Divination");
        object.setObjectId(divinationAvid);
        AVQuery<AVObject> query = AVQuery.getQuery("Comment");
        query.whereEqualTo("divination",object)
                .orderByAscending("updatedAt")
                .include("user")
                .setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE)
                .findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                // Both an error and an empty result give the listener null, never an empty list.
                if(e == null && avObjects!= null && !avObjects.isEmpty()) {
                    List<Comment> list = new ArrayList<>();
                    for (AVObject obj : avObjects) {
                        Comment comment = new Comment();
                        AVUser avUser = (AVUser) obj.getAVObject("user");
                        comment.setUserId(avUser.getUsername());
                        comment.setCreateTime(Utils.date2String(obj.getCreatedAt()));
                        comment.setUserName(avUser.getString("nickName"));
                        comment.setAvId(obj.getObjectId());
                        comment.setContent(obj.getString("content"));
                        comment.setId(obj.getString("commentId"));
                        comment.setRead(obj.getBoolean("isRead"));
                        list.add(comment);
                    }
                    Log.d("获取到的评论",list.toString());
                    if(onCompleteListener != null){
                        onCompleteListener.onComplete(list);
                    }
                }else{
                    Log.d("avos",String.valueOf(e));
                    if(onCompleteListener != null){
                        onCompleteListener.onComplete(null);
                    }
                }


            }
        });
    }

    /**
     * Counts the comments of a divination. Here divinationAvId is the object id, used to build the
     * pointer.
     */
    public static void getCommentCount(String divinationAvId, CountCallback countCallback) {
        AVObject object = new AVObject("Divination");
        object.setObjectId(divinationAvId);


        AVQuery<AVObject> query = AVQuery.getQuery("Comment");
        query.whereEqualTo("divination",object)
                .setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE).countInBackground(countCallback);
    }

    /**
     * Counts unread comments on any divination owned by the current user. It does this by matching
     * the comment's divination pointer against an inner query on Divination.
     */
    public static void getNewCommentsCount(CountCallback countCallback) {

        AVQuery<AVObject> innerQuery = AVQuery.getQuery("Divination");
        innerQuery.whereEqualTo("user",getCurrentUser());

        AVQuery<AVObject> mainQuery = AVQuery.getQuery("Comment");
        // NETWORK_ONLY never answers from the cache, so the count reflects the server at the time
        // of the call.
        mainQuery.whereMatchesQuery("divination", innerQuery).whereEqualTo("isRead",false).setCachePolicy(AVQuery.CachePolicy.NETWORK_ONLY).countInBackground(countCallback);
    }
    /**
     * Counts the current user's divinations still flagged unread, asking the network only.
     */
    public static void getNewDivinationAnswerCount(CountCallback countCallback) {
        AVQuery<AVObject> mainQuery = AVQuery.getQuery("Divination");
        mainQuery.whereEqualTo("user",getCurrentUser()).whereEqualTo("isRead",false).setCachePolicy(AVQuery.CachePolicy.NETWORK_ONLY).countInBackground(countCallback);
    }

    /**
     * Loads the divination questions in orderNo order, falling back to the cache when the network
     * fails.
     */
    public static void getDivinationQuestion(FindCallback<AVObject> findCallback) {
        AVQuery<AVObject> query = AVQuery.getQuery("Divination_Questions");
        query.addAscendingOrder("orderNo").setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE).findInBackground(findCallback);
    }
    

    /**
     * Single-method result callback for the helpers above. In each of them, null means failure, a
     * missing record, or, for getComments, no comments.
     */
    public interface OnCompleteListener<T>{
        public void onComplete(T t);
    }
}
