/*
 * Returns the device year class, cached in private shared preferences, and computes it off the
 * main thread on a miss. Until GetOrComputeYearClass has stored the value with apply(),
 * getYearClass returns -1; later calls read the stored value.
 */
package com.elletor.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.facebook.device.yearclass.YearClass;

public class DeviceUtil {

    private static final String YEAR_CLASS_PREFS = "YEAR_CLASS_PREFS";
    private static final String YEAR_CLASS_NAME = "YEAR_CLASS";

    /**
     * Every call made before a value is stored starts another background computation.
     */
    public static int getYearClass(Context context) {
        int yearClass = -1;

        SharedPreferences sharedPreferences = context.getSharedPreferences(YEAR_CLASS_PREFS, Context.MODE_PRIVATE);

        if (sharedPreferences.contains(YEAR_CLASS_NAME)) {
            yearClass = sharedPreferences.getInt(YEAR_CLASS_NAME, -1);
        }

        if (yearClass == -1) {
            // Compute (heavy)
            new GetOrComputeYearClass().execute(context);
        }
        return yearClass;
    }

    /**
     * Uses only the first Context it is given, and writes under the same preference file and key
     * that getYearClass reads.
     */
    private static class GetOrComputeYearClass extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... criteria) {
            SharedPreferences sharedPreferences = criteria[0].getSharedPreferences(YEAR_CLASS_PREFS, Context.MODE_PRIVATE);
            int yc = YearClass.get(criteria[0]);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(YEAR_CLASS_NAME, yc);
            editor.apply();
            return null;
        }
    }
}
