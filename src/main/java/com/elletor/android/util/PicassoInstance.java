/*
 * Lazily builds one Picasso instance with logging off on the first call to with(), and returns
 * that same instance afterwards whatever context is passed.
 */
package com.elletor.android.util;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Holds a shared Picasso instance with logging disabled.
 */
public class PicassoInstance {

    static Picasso instance;

    private PicassoInstance() {}

    public static Picasso with(Context context) {
        if (instance == null) {
            instance = new Picasso.Builder(context)
                    .loggingEnabled(false)
                    .build();
        }
        return instance;
    }

}
