/*
 * Builds and queues the app's account requests on a Volley RequestQueue: sign-up, login, password
 * reset, profile updates, verification codes, purchase checks and client checks. It also uploads
 * and downloads avatar images on background threads, and maps server or third-party data into User
 * objects. The current user lives in two places, the application object and the "userInfo"
 * SharedPreferences file, and the sync helpers write both. updateUserInfoFromService chains into
 * checkBuy, which can rewrite both stores again once its own response arrives. Every request
 * method adds its request to the queue before returning it, so callers get a request that is
 * already in flight.
 */
package com.midevo.ieileen.app.common.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.Api;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.common.model.JsonObjectBaseAuthRequest;
import com.midevo.ieileen.app.common.model.User;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserUtils {


    //验证码类型
    public static interface CodeType{
        public static final int SIGN_CODE = 1; //注册验证码
        public static final int FIND_PWD_CODE = 2;  //找回密码验证码
    }



    /**
     * Sends the new account as a JSON body by POST to the common user endpoint. The password goes
     * through Encoder.md5Convert first, so the raw text never goes into the body. A JSONException
     * while building the body is only printed, and the request is still queued with whatever keys
     * were set.
     */
    public static JsonObjectBaseAuthRequest signUp(String baseUrl, String username, String password, String number, RequestQueue mQueue, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("user_name", username);
            jsonObject.put("password", Encoder.md5Convert(password));
            jsonObject.put("mobile_number",number);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectBaseAuthRequest jsonObjectRequest = new
                JsonObjectBaseAuthRequest(Request.Method.POST, "http://venus.service.example/api/index.php/common/user.json", jsonObject, listener, errorListener);
        mQueue.add(jsonObjectRequest);
        return jsonObjectRequest;

    }

    public static JsonObjectBaseAuthRequest login(String number,String pwd,RequestQueue mQueue,Response.Listener<JSONObject> listener,Response.ErrorListener errorListener){

        // The hashed password is the first path segment and the mobile number the second, so the
        // order of the format arguments matters.
        String url = String.format("http://venus.service.example/api/index.php/common/user/check/%s/mobile_number/%s.json",Encoder.md5Convert(pwd),number);
        // This four-argument constructor takes no method argument and sends no body; the
        // credentials travel in the URL only.
        JsonObjectBaseAuthRequest jsonObjectRequest = new
                JsonObjectBaseAuthRequest(url, null, listener, errorListener);
        mQueue.add(jsonObjectRequest);
        return jsonObjectRequest;

    }

    /**
     * 通过验证码重新设置密码
     * @param number
     * @param code
     * @param newpwd
     * @param mQueue
     * @param listener
     * @param errorListener
     * @return
     */
    public static JsonObjectBaseAuthRequest resetPwdByValCode(String number,String code,String newpwd,RequestQueue mQueue,Response.Listener<JSONObject> listener,Response.ErrorListener errorListener){
        // Uses the same endpoint as resetPwdByLogin and also sends PUT. The server can tell the
        // two apart only by the body keys: "val_code" here and "old_pwd" there.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("val_code", code);
            jsonObject.put("new_pwd", Encoder.md5Convert(newpwd));
            jsonObject.put("mobile_number",number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectBaseAuthRequest jsonObjectRequest = new
                JsonObjectBaseAuthRequest(Request.Method.PUT, "http://venus.service.example/api/index.php/common/user.json", jsonObject, listener, errorListener);
        mQueue.add(jsonObjectRequest);
        return jsonObjectRequest;
    }

    /**
     * 通过登录状态更新密码
     * @param number
     * @param oldpwd
     * @param newpwd
     * @param mQueue
     * @param listener
     * @param errorListener
     * @return
     */
    public static JsonObjectBaseAuthRequest resetPwdByLogin(String number,String oldpwd,String newpwd,RequestQueue mQueue,Response.Listener<JSONObject> listener,Response.ErrorListener errorListener){
        // Both the old and the new password are passed through Encoder.md5Convert, so the server
        // compares hashed values.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile_number",number);
            jsonObject.put("old_pwd", Encoder.md5Convert(oldpwd));
            jsonObject.put("new_pwd", Encoder.md5Convert(newpwd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectBaseAuthRequest jsonObjectRequest = new
                JsonObjectBaseAuthRequest(Request.Method.PUT, "http://venus.service.example/api/index.php/common/user.json", jsonObject, listener, errorListener);
        mQueue.add(jsonObjectRequest);
        return jsonObjectRequest;
    }

    //更新用户信息接口
    public static JsonObjectBaseAuthRequest resetUserInfo(String number,String name,String path,RequestQueue mQueue,Response.Listener<JSONObject> listener,Response.ErrorListener errorListener){

        // Uses POST to the same endpoint as signUp. The body differs only in carrying "avatar"
        // where signUp carries "password".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_name",name);
            jsonObject.put("avatar", path);
            jsonObject.put("mobile_number",number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectBaseAuthRequest jsonObjectRequest = new
                JsonObjectBaseAuthRequest(Request.Method.POST, "http://venus.service.example/api/index.php/common/user.json", jsonObject, listener, errorListener);
        mQueue.add(jsonObjectRequest);
        return jsonObjectRequest;

    }

    /**
     * 获取验证码
     * @param number
     * @param type
     * @param mQueue
     * @param listener
     * @param errorListener
     * @return
     */
    public static JsonObjectBaseAuthRequest getCode(String number,int type,RequestQueue mQueue,Response.Listener<JSONObject> listener,Response.ErrorListener errorListener){
        // Only SIGN_CODE and FIND_PWD_CODE set a URL. Any other type leaves url empty, and the
        // request is still built and queued.
        String url = "";
        switch (type){
            case CodeType.SIGN_CODE:

                url = String.format("http://venus.service.example/api/index.php/validation/mobile/mobile_number/%s.json",number);
                break;

            case CodeType.FIND_PWD_CODE:
                // Same path as the sign-up code with "/type/forgot" added, so the server tells the
                // two cases apart by that suffix.
                url = String.format("http://venus.service.example/api/index.php/validation/mobile/mobile_number/%s/type/forgot.json",number);
                break;

        }
        JsonObjectBaseAuthRequest jsonObjectBaseAuthRequest = new JsonObjectBaseAuthRequest(url,null,listener,errorListener);
        mQueue.add(jsonObjectBaseAuthRequest);
        return jsonObjectBaseAuthRequest;

    }


    public static JsonObjectBaseAuthRequest getCheckClientCode(String number,RequestQueue mQueue,Response.Listener<JSONObject> listener,Response.ErrorListener errorListener){
        // Same validation path with "/type/check" added.
        String url = String.format("http://venus.service.example/api/index.php/validation/mobile/mobile_number/%s/type/check.json",number);
        JsonObjectBaseAuthRequest jsonObjectBaseAuthRequest = new JsonObjectBaseAuthRequest(url,null,listener,errorListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Returns a fresh map, so Api.BASIC_AUTH_ACTION becomes the only header this
                // request sends and replaces whatever the base class would supply.
                Map<String,String> map = new HashMap<String,String>();
                map.put("Authorization",Api.BASIC_AUTH_ACTION);
                return map;
            }
        };
        mQueue.add(jsonObjectBaseAuthRequest);
        return jsonObjectBaseAuthRequest;
    }


    /**
     * 修改用户信息
     * @param user
     * @param mQueue
     * @param listener
     * @param errorListener
     * @return
     */
    public static JsonObjectBaseAuthRequest editInfo(User user, RequestQueue mQueue,
                                                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Unlike resetUserInfo, this sends PUT and builds the body from a map filled from a User,
        // not from separate arguments.
        String url = "http://venus.service.example/api/index.php/common/user.json";

        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile_number", user.getPhone());
        params.put("user_name", user.getName());
        params.put("avatar", user.getAvatar());

        JsonObjectBaseAuthRequest jsonObjectRequest = new JsonObjectBaseAuthRequest(Request.Method.PUT, url,
                new JSONObject(params), listener, errorListener);
        mQueue.add(jsonObjectRequest);
        return jsonObjectRequest;
    }

    /**
     * uploadPic ignores the return values of these callbacks and calls them on its background
     * thread.
     */
    public static interface OnUploadListener{
        public JsonObjectBaseAuthRequest onSuccess(String path);
        public JsonObjectBaseAuthRequest onFail(String path);
    }
    /**
     * Runs in three AsyncTask steps. A progress dialog is shown on the UI thread, then the
     * multipart POST runs in the background, then the dialog is dismissed on the UI thread. The
     * filePath is passed through execute and read back as params[0].
     */
    public static void uploadPic(final String filePath,final String url,final Context context,final OnUploadListener listener) {
        new AsyncTask<String, Integer, String>(){

            ProgressDialog dialog;
            @Override
            protected void onPreExecute() {
                // The dialog is kept in a field of the task so onPostExecute can dismiss the same
                // instance.
                dialog = ProgressDialog.show(context,"","正在上传头像");
            }

            @Override
            protected String doInBackground(String... params) {

                try {
                    File file = new File(params[0]);
                    // The file is always labelled "image/jpeg", whatever its real format.
                    FileBody fileBody = new FileBody(file,"image/jpeg");

                    HttpPost request = new HttpPost(url);
                    // Uses Api.BASIC_AUTH here, not the Api.BASIC_AUTH_ACTION used by
                    // getCheckClientCode and checkClient.
                    request.addHeader("Authorization",Api.BASIC_AUTH);

                    MultipartEntity entity = new MultipartEntity();
                    entity.addPart("file", fileBody);

                    request.setEntity(entity);

                    HttpResponse httpResponse = new DefaultHttpClient().execute(request);

                    String body = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject jsobj = new JSONObject(body);
                    // A "path" key that is missing or JSON null both lead to onFail(null). Any
                    // other value is read as a string and passed to onSuccess.
                    if (!jsobj.isNull("path")) {
                        listener.onSuccess(jsobj.getString("path"));
                    } else {
                        listener.onFail(null);
                    }
                } catch (Exception e) {
                }

                // The result is unused; onPostExecute only needs to run so the dialog is
                // dismissed.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if(dialog!=null){
                    dialog.dismiss();
                }
            }
        }.execute(filePath);
    }

    /**
     * downloadUserPic calls these from its worker thread, not the UI thread.
     */
    public static interface OnDownloadListener{
        public JsonObjectBaseAuthRequest onSuccess(InputStream inputStream);
        public JsonObjectBaseAuthRequest onFail();
    }

    /**
     * 下载用户头像
     *
     * @param avatarPath
     */
    public static void downloadUserPic(String avatarPath,OnDownloadListener downloadListener) {
        // The arguments are copied into final locals so the anonymous Runnable can capture them.
        final OnDownloadListener listener =downloadListener;
        final String path = avatarPath;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    HttpResponse httpResponse = HttpUtils.httpGet(path);
                    // Only status 200 counts as success; any other status calls onFail. An
                    // exception thrown by the request or by getContent also ends in onFail.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // The listener gets the live response stream, so it has to read it during
                        // onSuccess, still on this worker thread.
                        InputStream inputStream = httpResponse.getEntity()
                                .getContent();
                        listener.onSuccess(inputStream);
                    } else {
                        listener.onFail();
                    }
                } catch (Exception e) {
                    listener.onFail();
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /** 将个人信息保存到xml文件 */
    public static void saveUserInfoIntoXml(Context context, User user) {
        // Every key written here is read back by getUserInfoFromXml under the same name, so the
        // two methods must be changed together.
        SharedPreferences sp = context.getSharedPreferences(
                "userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("userId", user.getUserid());
        editor.putString("name", user.getName());
        editor.putString("phone", user.getPhone());
        editor.putString("password", user.getEmail());
        editor.putString("avatar", user.getAvatar());
        // name() requires a non-null user type, and valueOf in getUserInfoFromXml depends on this
        // exact constant name.
        editor.putString("userType", user.getUserType().name());
        editor.putBoolean("isBuyIEileen", user.isBuyIEileen());
        // commit writes to disk synchronously before returning, so a read right after sees the new
        // values.
        editor.commit();
    }

    /**
     * 将个人信息清除
     */
    public static void clearUserInfoFromXml(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // clear followed by commit removes every key. getUserInfoFromXml then returns a user with
        // empty strings, type BR and no purchase.
        editor.clear();
        editor.commit();
    }

    /**
     * 从xml 中获取用户信息
     *
     * @return
     */
    public static User getUserInfoFromXml(Context context) {
        // Always returns a User, never null. With nothing stored, userId and name are "", so
        // isLogined would treat that user as not logged in.
        User user = new User();
        SharedPreferences preferences = context.getSharedPreferences(
                "userInfo", Context.MODE_PRIVATE);
        user.setUserid(preferences.getString("userId", ""));
        user.setName(preferences.getString("name", ""));
        user.setPhone(preferences.getString("phone", ""));
        user.setEmail(preferences.getString("password", ""));
        user.setAvatar(preferences.getString("avatar", ""));
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // UserType constant. It gets that name only from saveUserInfoIntoXml.
        user.setUserType(User.UserType.valueOf(preferences.getString(
                "userType", User.UserType.BR.name())));
        user.setBuyIEileen(preferences.getBoolean("isBuyIEileen",
                false));
        return user;
    }

    public static User getUserFromApplication(Context context) {
        // Depends on the application object being an IEileenApplication; otherwise the cast throws
        // ClassCastException.
        IEileenApplication application = (IEileenApplication) context.getApplicationContext();
        return application.getCurrentUser();
    }

    public static void setUserToApplication(Context context,User user) {
        IEileenApplication application = (IEileenApplication) context.getApplicationContext();
        application.setUser(user);
    }

    public static User json2User(JSONObject response,Context context) {
        User user = null;
        try {
            // A user is built only when "message" is "success" or "true" and a "user" object is
            // present. Otherwise, or on a JSONException, the result is null.
            if(response.has("message")&&("success".equals(response.getString("message"))||"true".equals(response.getString("message")))&&response.has("user")){
                JSONObject userobj =response.getJSONObject("user");
                // Any field missing from the response stays "". For example, a user object holding
                // only "user_id" gives a User with that id and empty name, phone, email and
                // avatar.
                String userId="",userName="",mobileNumber="",email="",avatar="";
                if(userobj.has("user_id"))
                {
                    userId =userobj.getString("user_id");
                }
                if(userobj.has("user_name"))
                {
                    userName = userobj.getString("user_name");
                }
                if(userobj.has("mobile_number"))
                {
                    mobileNumber=userobj.getString("mobile_number");
                }
                if(userobj.has("email"))
                {
                    email = userobj.getString("email");
                }
                if(userobj.has("avatar"))
                {
                    avatar = userobj.getString("avatar");
                }
                user = new User(userId, userName, mobileNumber, email, avatar, User.UserType.BR);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;

    }


    public static User wx2User(Map<String,Object> info)
    {
        // Each of the three keys must be present, because toString is called on the value and a
        // missing key throws NullPointerException.
        return new User(info.get("unionid").toString(),info.get("nickname").toString(),"",info.get("headimgurl").toString(),"", User.UserType.WX);
    }

    public static User sina2User(Map<String,Object> info)
    {
        // Same pattern as wx2User but with different keys, and the type is SINA.
        return new User(info.get("uid").toString(),info.get("screen_name").toString(),"",info.get("profile_image_url").toString(),"", User.UserType.SINA);
    }


    /**
     * Reads the flag from the application-held user only; with no current user, such as after
     * logout, the answer is false.
     */
    public static boolean isBuy(Context context) {
        User user = UserUtils.getUserFromApplication(context);
        if(user!=null){
            return user.isBuyIEileen();
        }else{
            return false;
        }

    }

    /**
     * Updates the purchase flag in two stages. It first reads the AVUser field synchronously, then
     * queues a server lookup whose response can set the flag again later. Callers that need the
     * final value must wait for listener.onEnd.
     */
    public static void checkBuy(final Context context,RequestQueue mQueue, final String userid, final String goodsid, final Listener listener){
        final User user = getUserFromApplication(context);
        AVUser avUser = AvosUserUtils.getCurrentUser();
        if(avUser!=null){
            String result = avUser.getString("io_yuedu_iEileen_tymPurchase");
            // The match ignores case, so "yes" also counts. When it matches, the flag is saved to
            // both stores before the network request is made.
            if("YES".equalsIgnoreCase(result)){
                user.setBuyIEileen(true);
                UserUtils.saveUserInfoIntoXml(context,user);
                UserUtils.setUserToApplication(context,user);

            }
        }
        // userid and goodsid become the last two path segments of the lookup URL.
        final JsonObjectBaseAuthRequest authRequest = new JsonObjectBaseAuthRequest(Request.Method.GET,String.format("http://3003.service.example/retrieve/%s/%s",userid,goodsid),null,new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if(response.has("trade_state")){
                    try {
                        // Only trade_state "0" marks the purchase. The "YES" value is also pushed
                        // back through AvosUserUtils, so the AVUser check above succeeds on later
                        // calls.
                        if("0".equals(response.getString("trade_state"))){
                            user.setBuyIEileen(true);
                            AvosUserUtils.asynUserBuyInfo("YES");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
                // Runs on every successful response, even without "trade_state", so both stores
                // always end up holding the user captured at call time.
                UserUtils.saveUserInfoIntoXml(context, user);
                UserUtils.setUserToApplication(context, user);
                if(listener!=null){
                    listener.onEnd();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network error nothing is saved; only onEnd is signalled.
                if(listener!=null){
                    listener.onEnd();
                }

            }
        });
        mQueue.add(authRequest);
    }

    /**
     * 判断用户是否已经登录
     *
     * @return true 表示已经登录，false
     *         表示未登录。
     */
    public static boolean isLogined(Context context) {
        User user = getUserFromApplication(context);
        // All three conditions must hold: a user exists and neither the id nor the name is the
        // empty string.
        if (user != null && !"".equals(user.getUserid()) && !"".equals(user.getName())){
            return true;
        }else{
            return false;
        }

    }

    /**
     * 退出用户登录
     */
    public static void logout(Context context) {
        // Clears both places the user is kept. Afterwards isLogined and isBuy both return false.
        setUserToApplication(context,null);
        clearUserInfoFromXml(context);

    }

    public static void updateUserInfoFromService(final Context context,final RequestQueue mQueue,final String userId,final Listener listener){
        JsonObjectBaseAuthRequest authRequest = new JsonObjectBaseAuthRequest(Request.Method.GET,String.format("http://venus.service.example/api/index.php/common/user/user_id/%s.json",userId),null,new Response.Listener<JSONObject>() {
            @Override

            public void onResponse(JSONObject response) {
                // isBuy below reads the previous application user, before the new one replaces it,
                // so a purchase flag already known survives the profile refresh.
                User user = UserUtils.json2User(response,context);
                if(user != null){
                    user.setBuyIEileen(UserUtils.isBuy(context));
                    UserUtils.saveUserInfoIntoXml(context, user);
                    UserUtils.setUserToApplication(context, user);
                }
                // Always queued, even when json2User returned null, with a fixed goods id and no
                // listener. onSuccess below therefore fires before this purchase check has
                // answered.
                UserUtils.checkBuy(context, mQueue, userId, "973f1d758c666ff189d790c8eedc7325", null);
                if(listener!=null){
                    listener.onSuccess();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(listener!=null){
                    listener.onFail();
                }

            }
        });
        mQueue.add(authRequest);

    }


    /**
     * Of these callbacks, the code in this class calls only onSuccess, onFail and onEnd, and it
     * ignores their return values.
     */
    public static interface Listener{
        public JsonObjectBaseAuthRequest onSuccess();
        public JsonObjectBaseAuthRequest onFail();
        public JsonObjectBaseAuthRequest onStart();
        public JsonObjectBaseAuthRequest onListener();
        public JsonObjectBaseAuthRequest onEnd();
    }

    public static JsonObjectBaseAuthRequest checkClient(Context context,RequestQueue mQueue,String userId,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        // The second path segment comes from Utils.getMacId, so the check is tied to both the user
        // and this device.
        String url = String.format("http://www.service.example:33320/check_client_id/%s/%s",userId, Utils.getMacId(context));

        JsonObjectBaseAuthRequest authRequest = new JsonObjectBaseAuthRequest(Request.Method.GET,url,null,listener,errorListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Same header override as getCheckClientCode: a new map holding only the
                // Api.BASIC_AUTH_ACTION authorization header.
                Map<String,String> map = new HashMap<String,String>();
                map.put("Authorization",Api.BASIC_AUTH_ACTION);
                return map;
            }
        };
        mQueue.add(authRequest);
        return authRequest;
    }


}
