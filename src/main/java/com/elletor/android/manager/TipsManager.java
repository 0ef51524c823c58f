/*
 * Returns one of ten string resources, tips_0 to tips_9, chosen at random and looked up by name at
 * run time; the lazily created singleton holds no state.
 */
package com.elletor.android.manager;

import android.content.Context;

import java.util.Random;

public class TipsManager {

    private static final String RES_PREFIX = "tips_";
    private static final int TIPS_COUNT = 10;
    private static TipsManager instance;

    private TipsManager() {}

    public static TipsManager get() {
        if (instance == null) {
            instance = new TipsManager();
        }
        return instance;
    }

    public String getRandomTip(Context context) {
        Random rand = new Random();
        // nextInt(10) yields 0 to 9, so a roll of 4 looks up tips_4.
        int randomTip = rand.nextInt(TIPS_COUNT);
        int resId = context.getResources().getIdentifier(
                RES_PREFIX + randomTip, "string", context.getPackageName());
        return context.getString(resId);

    }

}
