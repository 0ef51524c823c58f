// Stand-in for the Android wrapper around the language-detector library (not served here): it
// detects with the served library's built-in profiles of the chosen languages, off the main
// thread, and answers on the main thread.
package com.optimaize.langdetect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Detects on a new thread with a detector built lazily from the languages last set (setting them
 * drops it), and posts to the main thread the top language and whether its probability reaches
 * 0.9, or "und", unreliable, when nothing is found or the profiles fail to load.
 */
public class LanguageDetectorManager {

    /** A language is reported reliable when the detector gives it at least this probability. */
    private static final double RELIABLE_PROBABILITY = 0.9;
    private static final String UNKNOWN = "und";

    private static List<LdLocale> languages = new ArrayList<>();
    private static LanguageDetector detector;

    public static synchronized void setLanguages(List<String> codes) {
        languages = new ArrayList<>();
        for (String code : codes) {
            languages.add(LdLocale.fromString(code));
        }
        detector = null;
    }

    public static void detect(Context context, final String text, final LanguageDetectedCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String language = UNKNOWN;
                boolean reliable = false;
                try {
                    List<DetectedLanguage> found = detector().getProbabilities(text);
                    if (!found.isEmpty()) {
                        language = found.get(0).getLocale().getLanguage();
                        reliable = found.get(0).getProbability() >= RELIABLE_PROBABILITY;
                    }
                } catch (IOException e) {
                    reliable = false;
                }
                final String detected = language;
                final boolean isReliable = reliable;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDetected(detected, isReliable);
                    }
                });
            }
        }).start();
    }

    private static synchronized LanguageDetector detector() throws IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readBuiltIn(languages))
                    .build();
        }
        return detector;
    }
}
