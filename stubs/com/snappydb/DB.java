// Small replacement for SnappyDB (its aar loads a native library that the JVM cannot): a
// key-value store that keeps each value as JSON in a file of its own, named by its key.
package com.snappydb;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores each value as Gson JSON in a file named by the URL-encoded key, so exists, del and
 * findKeys work on that folder's file names; reading a missing key fails with a SnappydbException
 * that wraps the IO error.
 */
public class DB {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final File folder;
    private final Gson gson = new Gson();

    DB(File folder) {
        this.folder = folder;
    }

    public void put(String key, Object value) throws SnappydbException {
        write(key, gson.toJson(value));
    }

    public void put(String key, Object[] values) throws SnappydbException {
        write(key, gson.toJson(values));
    }

    public boolean exists(String key) throws SnappydbException {
        return file(key).exists();
    }

    public <T> T getObject(String key, Class<T> clazz) throws SnappydbException {
        return gson.fromJson(read(key), clazz);
    }

    @SuppressWarnings("unchecked")
    public <T> T[] getObjectArray(String key, Class<T> clazz) throws SnappydbException {
        return (T[]) gson.fromJson(read(key), Array.newInstance(clazz, 0).getClass());
    }

    public void del(String key) throws SnappydbException {
        File file = file(key);
        if (file.exists() && !file.delete()) {
            throw new SnappydbException("Cannot delete " + key, null);
        }
    }

    public String[] findKeys(String prefix) throws SnappydbException {
        List<String> keys = new ArrayList<>();
        String[] names = folder.list();
        try {
            for (String name : names == null ? new String[0] : names) {
                String key = URLDecoder.decode(name, "UTF-8");
                if (key.startsWith(prefix)) {
                    keys.add(key);
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new SnappydbException("Cannot list keys", e);
        }
        return keys.toArray(new String[0]);
    }

    private File file(String key) throws SnappydbException {
        try {
            return new File(folder, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new SnappydbException("Bad key " + key, e);
        }
    }

    private void write(String key, String json) throws SnappydbException {
        try {
            Files.write(file(key).toPath(), json.getBytes(UTF_8));
        } catch (IOException e) {
            throw new SnappydbException("Cannot write " + key, e);
        }
    }

    private String read(String key) throws SnappydbException {
        try {
            return new String(Files.readAllBytes(file(key).toPath()), UTF_8);
        } catch (IOException e) {
            throw new SnappydbException("Cannot read " + key, e);
        }
    }
}
