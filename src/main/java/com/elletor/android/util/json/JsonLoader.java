/*
 * Loads a JSON asset off the main thread: the first execute argument names the asset, its bytes
 * are decoded as UTF-8 and parsed by Gson into the type given to the constructor, and the result
 * reaches the listener on the main thread.
 */
package com.elletor.android.util.json;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.google.gson.GsonBuilder;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

public class JsonLoader<Result> extends AsyncTask<String, Void, Result> {
    private final AssetManager mAssets;
    private OnLoadFinishListener<Result> mListener;
    private Type mType;

    private JsonLoader(Context context) {
        mAssets = context.getAssets();
    }

    public JsonLoader(Context context, Type type,
        OnLoadFinishListener<Result> listener) {
        this(context);
        mListener = listener;
        mType = type;
    }

    @Override protected Result doInBackground(String... params) {
        Result result;

        try {
            InputStream is = mAssets.open(params[0]);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            String json = new String(buffer, "UTF-8");

            result = new GsonBuilder().create().fromJson(json, mType);
        } catch (IOException e) {
            if (Fabric.isInitialized()) {
                Crashlytics.getInstance().core.logException(e);
            }
            result = null;
        }

        return result;
    }

    @Override protected void onPostExecute(Result result) {
        // The listener is optional; without one the parsed result is discarded.
        if (mListener != null) {
            mListener.onLoadFinish(result);
        }
    }

    public interface OnLoadFinishListener<Result> {
        void onLoadFinish(Result result);
    }
}
