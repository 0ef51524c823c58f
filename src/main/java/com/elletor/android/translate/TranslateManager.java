/*
 * Singleton that translates text into the app's supported locale language and detects the language
 * of text, caching translations and suppressing duplicate concurrent requests. translateText first
 * looks up a stored Translate under a key built from target language and text. On a miss it marks
 * the key as running and calls TranslateApiHelper; on success it clears the mark and saves the
 * result. detectLanguage uses the same running-key set with a different prefix, so detection and
 * translation keys never collide.
 */
package com.elletor.android.translate;

import android.content.Context;

import com.optimaize.langdetect.LanguageDetectedCallback;
import com.optimaize.langdetect.LanguageDetectorManager;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.Snappy;
import com.elletor.android.translate.api.TranslateApiHelper;
import com.elletor.android.translate.model.Translate;

import java.util.Arrays;
import java.util.HashSet;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TranslateManager {
    private static final String KEY_DETECT = "DETECT:";
    private static final String KEY_TRANSLATION = "TRANSLATION:";

    private static TranslateManager instance;

    public interface TranslateCallback {
        void onSuccess(String text, Translate translate, boolean realTime);

        void onFailure(String text);
    }

    // keys of running translation / detection requests
    private HashSet<String> operations;

    private TranslateManager() {
        operations = new HashSet<>();

        // Limits the detector to this fixed set of eight languages for every later detect call.
        LanguageDetectorManager.setLanguages(
                Arrays.asList("en", "fr", "sv", "de", "es", "it", "ja", "ar"));
    }

    public static TranslateManager get() {
        if (instance == null) {
            instance = new TranslateManager();
        }

        return instance;
    }

    public void translateText(final String text, final TranslateCallback callback) {
        String langTo = LocaleManager.getSupportedLocale().getLanguage();
        // Key example: text Hello with target fr gives TRANSLATION:fr:Hello, so a translation
        // cached for another locale is not reused.
        final String key = getTranslationKey(text, langTo);

        Translate translate = getTranslation(key);
        if (translate != null) {//cached
            if (callback != null) {
                callback.onSuccess(text, translate, true);
            }
        } else if (!isInOperation(key)) {
            setInOperation(key, true);
            TranslateApiHelper.getTranslation(
                    text, langTo, new Callback<Translate>() {
                @Override
                public void success(Translate translate, Response response) {
                    // save translation
                    setInOperation(key, false);
                    saveTranslation(key, translate);

                    if (callback != null) {
                        callback.onSuccess(text, translate, true);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // The running mark is cleared on failure too, so a later call can retry;
                    // nothing is cached.
                    setInOperation(key, false);
                    if (callback != null) {
                        callback.onFailure(text);
                    }
                }
            });
        }
    }

    public void detectLanguage(Context context, final String text,
                               final LanguageDetectedCallback callback) {
        final String key = getDetectKey(text);

        // As with translation, a detection already running for the same text drops this request,
        // and its callback is never called.
        if (!isInOperation(key)) {
            setInOperation(key, true);

            LanguageDetectorManager.detect(context.getApplicationContext(), text,
                    new LanguageDetectedCallback() {
                        @Override
                        public void onDetected(String lang, boolean reliable) {
                            setInOperation(key, false);
                            callback.onDetected(lang, reliable);
                        }
                    });
        }
    }

    private void saveTranslation(String key, Translate translation) {
        Snappy.get().saveObject(key, translation);
    }

    private Translate getTranslation(String key) {
        return Snappy.get().retrieveObject(key, Translate.class);
    }

    private String getTranslationKey(String text, String langTo) {
        return KEY_TRANSLATION + langTo + ":" + text;
    }

    private String getDetectKey(String text) {
        return KEY_DETECT + text;
    }

    private boolean isInOperation(String key) {
        return operations.contains(key);
    }

    private void setInOperation(String key, boolean inOperation) {
        if (inOperation) {
            operations.add(key);
        } else {
            operations.remove(key);
        }
    }
}
