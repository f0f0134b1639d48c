// Stands in for the AVOS cloud backend: a local store kept in one JSON file, <files dir>/avos_store.json:
// {"classes": {className: {objectId: {field: value}}}, "currentUser": objectId, "installationId": uuid}.
// Pointers are stored as {"__type":"Pointer","className":..,"objectId":..}; createdAt/updatedAt as ISO-8601 UTC text.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Keeps all data in memory and rewrites the whole file on each flush. A failed read or write is
 * only logged, so callers' callbacks still get no AVException, unlike the SDK, which reports a
 * failed request to the callback.
 */
final class AVStore {
    static final String USERS = "_User";
    static Context context;
    private static File file;
    private static JSONObject root = new JSONObject();

    static synchronized void open(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        file = new File(context.getFilesDir(), "avos_store.json");
        root = new JSONObject();
        try {
            if (file.exists()) {
                root = new JSONObject(read(file));
            }
        } catch (Exception e) {
            Log.w("AVOS", "unreadable store " + file, e);
        }
        AVUser.current = null;
        AVInstallation.current = null;
    }

    static synchronized void flush() {
        if (file == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(root.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            Log.w("AVOS", "cannot write store " + file, e);
        }
    }

    static String read(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    static synchronized JSONObject table(String className) {
        return child(child(root, "classes"), className);
    }

    private static JSONObject child(JSONObject parent, String key) {
        JSONObject c = parent.optJSONObject(key);
        if (c == null) {
            c = new JSONObject();
            set(parent, key, c);
        }
        return c;
    }

    static synchronized JSONObject row(String className, String id) {
        return id == null ? null : table(className).optJSONObject(id);
    }

    // objectId of the first row of the class whose field equals value, or null
    static synchronized String find(String className, String key, String value) {
        JSONObject table = table(className);
        for (Iterator<String> it = table.keys(); it.hasNext(); ) {
            String id = it.next();
            if (value != null && value.equals(table.optJSONObject(id).optString(key, null))) {
                return id;
            }
        }
        return null;
    }

    static synchronized String meta(String key) {
        return root.optString(key, null);
    }

    static synchronized void setMeta(String key, String value) {
        if (value == null) {
            root.remove(key);
        } else {
            set(root, key, value);
        }
        flush();
    }

    static void set(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static Object encode(Object value) {
        if (value instanceof AVObject) {
            AVObject o = (AVObject) value;
            JSONObject p = new JSONObject();
            set(p, "__type", "Pointer");
            set(p, "className", o.className);
            set(p, "objectId", o.objectId == null ? JSONObject.NULL : o.objectId);
            return p;
        }
        return value == null ? JSONObject.NULL : JSONObject.wrap(value);
    }

    static Class<? extends AVObject> classFor(String className) {
        return USERS.equals(className) ? AVUser.class : AVObject.class;
    }

    // an instance of cls filled from the stored row (only the objectId when the row is gone)
    static synchronized AVObject load(Class<? extends AVObject> cls, String className, String id) {
        AVObject o;
        if (cls == AVObject.class) {
            o = new AVObject(className);
        } else {
            try {
                o = cls.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("no default constructor in " + cls, e);
            }
        }
        o.className = className;
        o.objectId = id;
        JSONObject row = row(className, id);
        if (row != null) {
            o.fill(row);
        }
        return o;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static SimpleDateFormat iso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String now() {
        return iso().format(new Date());
    }

    static Date date(String text) {
        try {
            return text == null ? null : iso().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void post(final AVCallback callback, final Object value, final AVException e) {
        if (callback != null) {
            post(new Runnable() {
                public void run() {
                    callback.internalDone(value, e);
                }
            });
        }
    }
}
