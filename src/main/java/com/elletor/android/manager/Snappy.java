/*
 * Stores and reads values by string key in an on-device SnappyDB database, through one shared
 * instance that init(context) creates and get() returns. If the database cannot be opened, every
 * save, read and remove goes to an in-memory map instead, and that data lasts only as long as the
 * process. Calls on the database lock on the db handle. Failures are logged and reported to
 * Crashlytics, and reads return null on a missing key or an error.
 */
package com.elletor.android.manager;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;

import com.crashlytics.android.Crashlytics;
import com.snappydb.DB;
import com.snappydb.SnappyDB;
import com.snappydb.SnappydbException;
import com.elletor.android.helper.LogHelper;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

public class Snappy {

    private static final String DB_NAME = "db";
    private static final String LOG_TAG = "snappy";
    /**
     * Null when opening the database failed; every method then falls back to fallbackMap.
     */
    private DB db;
    /**
     * Used only while db is null, holding saved objects and arrays as they were passed in.
     */
    private SimpleArrayMap<String, Object> fallbackMap;
    /**
     * Set only by init; get() returns null until init has run.
     */
    private static Snappy instance;

    /**
     * A failure to build the database is reported and swallowed, leaving db null so the instance
     * still works in memory.
     */
    private Snappy(Context context) {
        try {
            db = new SnappyDB.Builder(context)
                    .name(DB_NAME)
                    .build();
        } catch (Exception e) {
            logException(e);
        }
        fallbackMap = new SimpleArrayMap<>();
    }

    /**
     * Each call replaces the shared instance and opens the database again.
     */
    public static void init(Context context) {
        instance = new Snappy(context);
    }

    public static Snappy get() {
        return instance;
    }

    public boolean hasDB() {
        return db != null;
    }

    public void saveObject(String key, Object object) {
        if (db == null) {
            fallbackMap.put(key, object);
        } else {
            try {
                // The lock on the shared handle keeps calls from different threads from
                // interleaving on it.
                synchronized (db) {
                    db.put(key, object);
                }
            } catch (Exception e) {
                LogHelper.logError(LOG_TAG, "saveObject " + key + " " + object);
                logException(e);
            }
        }
    }

    public void save(String key, Object[] objects) {
        if (db == null) {
            fallbackMap.put(key, objects);
        } else {
            try {
                synchronized (db) {
                    db.put(key, objects);
                }
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    public <T> T retrieveObject(String key, Class<T> clazz) {
        if (db == null) {
            return (T) fallbackMap.get(key);
        }
        try {
            synchronized (db) {
                // Checking exists first makes a missing key return null without passing through
                // the error log.
                if (db.exists(key)) {
                    return db.getObject(key, clazz);
                }
            }
        } catch (Exception e) {
            LogHelper.logError(LOG_TAG, "retrieveObject " + key + " " + clazz);
            logException(e);
        }
        return null;
    }

    public <T> T[] retrieve(String key, Class<T> clazz) {
        if (db == null) {
            Object[] objects = (Object[])fallbackMap.get(key);
            if (objects == null) { return null; }
            // The stored value may be a plain Object[] (saveList stores toArray's result), so a
            // direct cast to T[] would fail where the caller uses it; copying into an array made
            // for clazz gives a real T[], e.g. an Object[] of two Strings becomes a String[2].
            T[] result = (T[]) Array.newInstance(clazz, objects.length);
            for (int i = 0; i < objects.length; i++) {
                result[i] = (T) objects[i];
            }
            return result;
        } else {
            try {
                synchronized (db) {
                    if (db.exists(key)) {
                        return db.getObjectArray(key, clazz);
                    }
                }
            } catch (Exception e) {
                LogHelper.logError(LOG_TAG, "retrieve " + key + " " + clazz);
                logException(e);
            }
            return null;
        }
    }

    public void saveList(String key, ArrayList objects) {
        // toArray yields an Object[], which retrieve turns back into a typed array on read.
        save(key, objects.toArray());
    }

    public <T> ArrayList<T> retrieveList(String key, Class<T> clazz) {
        T[] data = retrieve(key, clazz);
        if (data == null) {
            return null;
        }
        // Copied into a new ArrayList so the caller can add or remove items, which the fixed-size
        // Arrays.asList view does not allow.
        return new ArrayList<>(Arrays.asList(data));
    }

    public void remove(String key) {
        // Both stores are cleared, so the key is gone whichever mode the instance is in.
        if (fallbackMap != null) {
            fallbackMap.remove(key);
        }
        if (db != null) {
            try {
                synchronized (db) {
                    db.del(key);
                }
            } catch (SnappydbException e) {
                logException(e);
            }
        }
    }

    public String[] findKeys(String keys) {
        // There is no search over fallbackMap: without a database, or on error, the result is
        // null.
        if (db != null) {
            try {
                return db.findKeys(keys);
            } catch (Exception e) {
                LogHelper.logError(LOG_TAG, "find keys for '" + keys + "'");
                logException(e);
            }
        }
        return null;
    }

    private void logException(Exception e) {
        // Reporting is skipped when Fabric was never set up; the error lines logged by callers are
        // still written.
        if (Fabric.isInitialized()) {
            Crashlytics.getInstance().core.logException(e);
        }
    }
}
