// Stands in for com.avos.avoscloud.AVObject: one object of a class in the local AVOS store (see AVStore).
// Saves write the changed fields (and the increments) into the stored row, then read the whole row back.
package com.avos.avoscloud;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the SDK's AVObject, whose InBackground methods do their work off the calling thread, save
 * and delete here change the local store synchronously on the caller's thread while holding the
 * AVStore lock, and only the callback is posted to the main thread.
 */
public class AVObject {
    String className;
    String objectId;
    private Date createdAt;
    private final Map<String, Object> data = new HashMap<String, Object>();
    private final Set<String> dirty = new HashSet<String>();
    private final Map<String, Integer> increments = new HashMap<String, Integer>();

    public AVObject(String className) {
        this.className = className;
    }

    public static AVObject createWithoutData(String className, String objectId) {
        AVObject o = new AVObject(className);
        o.objectId = objectId;
        return o;
    }

    public void put(String key, Object value) {
        data.put(key, value);
        dirty.add(key);
        increments.remove(key);
    }

    public void increment(String key) {
        Integer n = increments.get(key);
        increments.put(key, n == null ? 1 : n + 1);
        data.put(key, getInt(key) + 1);
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    // the whole row is always read back after a save
    public void setFetchWhenSave(boolean fetch) {
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v == null || v instanceof String ? (String) v : v.toString();
    }

    public boolean getBoolean(String key) {
        Object v = data.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public int getInt(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    // a stored pointer is resolved from the store when first read
    @SuppressWarnings("unchecked")
    public <T extends AVObject> T getAVObject(String key) {
        // The SDK returns a pointer holding just its objectId unless the query included this key.
        // This stub instead loads the whole stored row on first read, so the target's fields can
        // be read without a fetch.
        Object v = data.get(key);
        if (v instanceof JSONObject && "Pointer".equals(((JSONObject) v).optString("__type"))) {
            JSONObject p = (JSONObject) v;
            String cls = p.optString("className");
            v = AVStore.load(AVStore.classFor(cls), cls, p.optString("objectId", null));
            data.put(key, v);
        }
        return v instanceof AVObject ? (T) v : null;
    }

    public <T extends AVUser> T getAVUser(String key) {
        return getAVObject(key);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(SaveCallback callback) {
        AVException e = null;
        try {
            save();
        } catch (AVException x) {
            e = x;
        }
        AVStore.post(callback, null, e);
    }

    void save() throws AVException {
        synchronized (AVStore.class) {
            for (String key : dirty) {
                Object v = data.get(key);
                if (v instanceof AVObject && v != this && (((AVObject) v).objectId == null || ((AVObject) v).changed())) {
                    ((AVObject) v).save();
                }
            }
            String now = AVStore.now();
            JSONObject row = AVStore.row(className, objectId);
            if (row == null && objectId != null) {
                throw new AVException(101, "Object not found: " + className + " " + objectId);
            }
            if (row == null) {
                objectId = AVStore.newId();
                row = new JSONObject();
                AVStore.set(row, "createdAt", now);
                AVStore.set(AVStore.table(className), objectId, row);
            }
            for (String key : dirty) {
                AVStore.set(row, key, AVStore.encode(data.get(key)));
            }
            for (Map.Entry<String, Integer> inc : increments.entrySet()) {
                AVStore.set(row, inc.getKey(), row.optInt(inc.getKey()) + inc.getValue());
            }
            AVStore.set(row, "updatedAt", now);
            AVStore.flush();
            dirty.clear();
            increments.clear();
            fill(row);
        }
    }

    private boolean changed() {
        return !dirty.isEmpty() || !increments.isEmpty();
    }

    void fill(JSONObject row) {
        for (Iterator<String> it = row.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = row.opt(key);
            if ("createdAt".equals(key)) {
                createdAt = AVStore.date(row.optString(key));
            } else if (!"password".equals(key) && !"updatedAt".equals(key)) {
                data.put(key, v == JSONObject.NULL ? null : v);
            }
        }
    }

    public void deleteInBackground(DeleteCallback callback) {
        synchronized (AVStore.class) {
            if (objectId != null) {
                AVStore.table(className).remove(objectId);
                AVStore.flush();
            }
        }
        AVStore.post(callback, null, null);
    }
}
