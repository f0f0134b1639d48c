/*
 * Static helpers with no shared state: device and package lookups, soft-keyboard control,
 * SharedPreferences reads and writes, date formatting, a default Gson and recursive file deletion.
 * The boolean read and write only pair up when given the same file name and key.
 */
package com.midevo.ieileen.app.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /** 设备的 MAC 地址（校验客户端用） */
    public static String getMacId(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public static void showSoftInput(Activity activity) {
        // Only sets the window's soft-input mode; the system shows the keyboard according to that
        // mode rather than at once.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public static void hideSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static boolean readBooleanInfoFromXml(Context context, String fileName, String key) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void writeBooleanInfo2Xml(Context context, String fileName, String key, boolean value) {
        // commit() writes synchronously, so a read right after this call sees the new value.
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
                .putBoolean(key, value).commit();
    }

    /** 保存调试信息（第三方登录返回的数据等） */
    public static void writeInfo2Xml(Context context, String key, String info) {
        context.getSharedPreferences("info", Context.MODE_PRIVATE).edit()
                .putString(key, info).commit();
    }

    /** 应用的 versionCode */
    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static Gson createMideVoGson() {
        return new GsonBuilder().create();
    }

    public static String date2String(Date date) {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe; the
        // default locale and time zone apply, and seconds are dropped.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    /** 删除文件或整个目录 */
    public static void deleteAll(File file) {
        // listFiles gives null for a plain file or an unreadable directory, and either case goes
        // straight to the delete below.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteAll(f);
            }
        }
        // Runs after the children are gone, because File.delete removes only empty directories.
        file.delete();
    }
}
