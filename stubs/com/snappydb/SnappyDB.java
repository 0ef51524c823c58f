// Small replacement for SnappyDB (its aar loads a native library that the JVM cannot): opens a
// DB folder of that name in the app's files.
package com.snappydb;

import android.content.Context;

import java.io.File;

public class SnappyDB {

    public static class Builder {

        private final Context context;
        private String name = "snappydb";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public DB build() throws SnappydbException {
            File folder = new File(context.getFilesDir(), name);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new SnappydbException("Cannot create " + folder, null);
            }
            return new DB(folder);
        }
    }
}
