/*
 * Static Retrofit client for the translation endpoint: one TranslateApi proxy is built when the
 * class loads, with logging off, and both getTranslation overloads forward to it. The result is
 * delivered asynchronously to the given Retrofit callback.
 */
package com.elletor.android.translate.api;

import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.translate.model.Translate;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

public class TranslateApiHelper {
    private final static String TRANSLATE = "/translate";
    private final static TranslateApi restAdapter = createAdapter();


    public static void getTranslation(final String text, final String toLang,
                                      final Callback<Translate> callback) {
        // Passing null for fromLang leaves the source language to the service; Retrofit omits
        // query parameters whose value is null.
        getTranslation(text, toLang, null, callback);
    }

    public static void getTranslation(final String text, final String toLang,
                                      final String fromLang,
                                      final Callback<Translate> callback) {
        // format is always sent as text.
        restAdapter.getTranslation(text, toLang, fromLang, "text", callback);
    }

    private static TranslateApi createAdapter() {
        RestAdapter adapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.shop.example/")
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
        return adapter.create(TranslateApi.class);
    }


    /**
     * Each parameter maps to one query parameter of the GET request; the void return with a
     * trailing Callback makes Retrofit run the call asynchronously and report back through that
     * callback.
     */
    private interface TranslateApi {
        @GET("/v1.23/translate")
        void getTranslation(@Query("text") String text,
                            @Query("lang_to") String lang_to,
                            @Query("lang_from") String lang_from,
                            @Query("format") String format,
                            Callback<Translate> callback);
    }
}
