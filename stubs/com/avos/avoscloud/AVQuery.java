// Stands in for com.avos.avoscloud.AVQuery: filters, sorts and pages the rows of one class of the local store.
// The cache policy is accepted and ignored (the store is always at hand).
package com.avos.avoscloud;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the SDK, which sends the query to the server in the background, the filtering, sorting
 * and paging here run synchronously on the calling thread over the local store's rows, and only
 * the callback is posted to the main thread.
 */
public class AVQuery<T extends AVObject> {
    public enum CachePolicy {
        NETWORK_ELSE_CACHE, NETWORK_ONLY
    }

    private final String className;
    private final Class<? extends AVObject> cls;
    private final Map<String, Object> equal = new LinkedHashMap<String, Object>();
    private final Map<String, AVQuery<?>> inner = new LinkedHashMap<String, AVQuery<?>>();
    private final List<String> order = new ArrayList<String>();
    private final List<String> includes = new ArrayList<String>();
    private int skip;
    /**
     * A limit of -1, the value when setLimit is never called, returns every match. The service
     * instead caps a query at 100 results when no limit is set.
     */
    private int limit = -1;

    AVQuery(String className, Class<? extends AVObject> cls) {
        this.className = className;
        this.cls = cls;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(String className) {
        return new AVQuery<T>(className, AVStore.classFor(className));
    }

    // AVUser subclasses query "_User" and come back as instances of the subclass
    public static <T extends AVObject> AVQuery<T> getQuery(Class<T> clazz) {
        return new AVQuery<T>(AVUser.class.isAssignableFrom(clazz) ? AVStore.USERS : clazz.getSimpleName(), clazz);
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        equal.put(key, AVStore.encode(value));
        return this;
    }

    public AVQuery<T> whereMatchesQuery(String key, AVQuery<?> query) {
        inner.put(key, query);
        return this;
    }

    public AVQuery<T> orderByAscending(String key) {
        order.clear();
        return addAscendingOrder(key);
    }

    public AVQuery<T> addAscendingOrder(String key) {
        order.add("+" + key);
        return this;
    }

    public AVQuery<T> addDescendingOrder(String key) {
        order.add("-" + key);
        return this;
    }

    public AVQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    public AVQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public AVQuery<T> setCachePolicy(CachePolicy policy) {
        return this;
    }

    @SuppressWarnings("unchecked")
    public void findInBackground(FindCallback<T> callback) {
        List<T> result = new ArrayList<T>();
        synchronized (AVStore.class) {
            for (String id : ids(true)) {
                T o = (T) AVStore.load(cls, className, id);
                for (String key : includes) {
                    o.getAVObject(key);
                }
                result.add(o);
            }
        }
        AVStore.post(callback, result, null);
    }

    public void countInBackground(CountCallback callback) {
        int count;
        synchronized (AVStore.class) {
            count = ids(false).size();
        }
        AVStore.post(callback, count, null);
    }

    private List<String> ids(boolean page) {
        final JSONObject table = AVStore.table(className);
        Map<String, Set<String>> pointers = new LinkedHashMap<String, Set<String>>();
        for (Map.Entry<String, AVQuery<?>> q : inner.entrySet()) {
            Set<String> set = new HashSet<String>();
            for (String id : q.getValue().ids(false)) {
                set.add(q.getValue().className + "/" + id);
            }
            pointers.put(q.getKey(), set);
        }
        List<String> ids = new ArrayList<String>();
        for (Iterator<String> it = table.keys(); it.hasNext(); ) {
            String id = it.next();
            if (matches(id, table.optJSONObject(id), pointers)) {
                ids.add(id);
            }
        }
        Collections.sort(ids, new Comparator<String>() {
            public int compare(String a, String b) {
                for (String o : order) {
                    String key = o.substring(1);
                    int c = compareValues(value(a, table.optJSONObject(a), key), value(b, table.optJSONObject(b), key));
                    if (c != 0) {
                        return o.startsWith("-") ? -c : c;
                    }
                }
                return 0;
            }
        });
        if (!page) {
            return ids;
        }
        int from = Math.min(skip, ids.size());
        int to = limit < 0 ? ids.size() : Math.min(ids.size(), from + limit);
        return new ArrayList<String>(ids.subList(from, to));
    }

    private boolean matches(String id, JSONObject row, Map<String, Set<String>> pointers) {
        for (Map.Entry<String, Object> e : equal.entrySet()) {
            if (!same(value(id, row, e.getKey()), e.getValue())) {
                return false;
            }
        }
        for (Map.Entry<String, Set<String>> p : pointers.entrySet()) {
            JSONObject v = row.optJSONObject(p.getKey());
            if (v == null || !p.getValue().contains(v.optString("className") + "/" + v.optString("objectId"))) {
                return false;
            }
        }
        return true;
    }

    private static Object value(String id, JSONObject row, String key) {
        Object v = "objectId".equals(key) ? id : row.opt(key);
        return v == null ? JSONObject.NULL : v;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a;
            JSONObject y = (JSONObject) b;
            return x.optString("className").equals(y.optString("className"))
                    && x.optString("objectId").equals(y.optString("objectId"));
        }
        return a.equals(b);
    }

    private static int compareValues(Object a, Object b) {
        if (a == JSONObject.NULL || b == JSONObject.NULL) {
            return (a == JSONObject.NULL ? 0 : 1) - (b == JSONObject.NULL ? 0 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
