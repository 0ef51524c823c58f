// Stand-in for the Android wrapper around the language-detector library (not served here): the
// answer of one detection.
package com.optimaize.langdetect;

public interface LanguageDetectedCallback {

    void onDetected(String language, boolean reliable);
}
