/*
 * HTTP helpers on HttpURLConnection, each connection with a 15 s connect and read timeout.
 * getHttpImgByte buffers a 200 body in memory and downloadtHttpFile streams it to a file. Both
 * report any failure as null or false and always disconnect. httpGet wraps the connection in an
 * Apache HttpResponse without reading it; it throws on failure and leaves the connection open
 * while the caller reads the body.
 */
package com.midevo.ieileen.app.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class HttpUtils {

    private static final int TIMEOUT = 15 * 1000;

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, and that counts as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** 下载图片，失败返回 null */
    public static byte[] getHttpImgByte(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            // Any status but 200, other 2xx codes included, yields null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(conn.getInputStream(), out);
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 下载文件到 path，成功返回 true */
    public static boolean downloadtHttpFile(String url, String path) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File file = new File(path);
            // mkdirs failing is not checked; the FileOutputStream then throws, and the catch
            // returns false.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // A failure midway leaves a partial file at path while the method returns false.
            copy(conn.getInputStream(), new FileOutputStream(file));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** GET 请求；响应体是连接的输入流，由调用者读取 */
    public static HttpResponse httpGet(String url) throws Exception {
        HttpURLConnection conn = open(url);
        int code = conn.getResponseCode();
        HttpResponse response = new BasicHttpResponse(
                new BasicStatusLine(HttpVersion.HTTP_1_1, code, conn.getResponseMessage()));
        // Statuses from 400 up carry the error stream. It may be null, and then the response has
        // no entity.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (in != null) {
            // getContentLength returns -1 when the length is unknown, and InputStreamEntity takes
            // a negative length as unknown.
            response.setEntity(new InputStreamEntity(in, conn.getContentLength()));
        }
        return response;
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /**
     * Both streams are closed in finally, even on failure, so the caller hands ownership of in and
     * out to this method.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
