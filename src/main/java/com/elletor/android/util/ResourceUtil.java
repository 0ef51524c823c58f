/*
 * Looks up a string by resource name, returning null when getIdentifier finds no such string (id
 * 0), and turns a list of string ids into a CharSequence array of the same length.
 */
package com.elletor.android.util;

import android.content.Context;

public class ResourceUtil {

    public static CharSequence getString(Context context, String resourceName) {
        int resourceId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        return (resourceId == 0? null : context.getResources().getString(resourceId));
    }

    public static CharSequence[] getItems(Context context, int... stringIds) {
        final CharSequence[] items = new CharSequence[stringIds.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = context.getString(stringIds[i]);
        }
        return items;
    }
}
