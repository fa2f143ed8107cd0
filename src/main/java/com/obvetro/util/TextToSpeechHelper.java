/*
 * Wraps one TextToSpeech engine that uses the Google TTS package with the application context, and
 * keeps one lazily created shared instance in InstanceHolder. init shuts down any previous engine
 * and starts a new one. Setup finishes asynchronously, and only a successful onInit sets ready and
 * installs a listener that passes utterance events on to the public progressListener, if one is
 * set. speak depends on ready: until setup succeeds it restarts init, shows a toast and returns
 * false, so callers must try again later. release stops and shuts down the engine and clears
 * ready.
 */
package com.obvetro.util;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obvetro.widget.CustomToast;
import com.lz.qscanner.R;
import com.lz.qscanner.ui.MyApplication;

import java.util.Locale;

public final class TextToSpeechHelper {
    TextToSpeech tts;
    /**
     * May be set or replaced at any time; each callback reads the field when it fires and skips a
     * null value.
     */
    public UtteranceProgressListener progressListener;
    boolean ready;

    public static final class InstanceHolder {
        /**
         * The holder class loads, and so creates the instance, only when INSTANCE is first used.
         */
        public static final TextToSpeechHelper INSTANCE = new TextToSpeechHelper((byte) 0);
    }

    TextToSpeechHelper(byte unused) {
        this();
    }

    private TextToSpeechHelper() {
    }

    public final void init() {
        // The earlier engine is shut down and ready is cleared before a new one is created, so
        // ready never refers to an engine that has been replaced.
        release();
        tts = new TextToSpeech(MyApplication.getInstance(), new TextToSpeech.OnInitListener() {
            @Override
            public final void onInit(int status) {
                // On failure ready stays false, so the next speak call starts init again.
                if (status == TextToSpeech.SUCCESS) {
                    ready = true;
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public final void onStart(String s) {
                            if (progressListener != null)
                                progressListener.onStart(s);
                        }

                        @Override
                        public final void onDone(String s) {
                            if (progressListener != null)
                                progressListener.onDone(s);
                        }

                        @Override
                        public final void onError(String s) {
                            if (progressListener != null)
                                progressListener.onError(s);
                        }
                    });
                }
            }
        }, "com.google.android.tts");
    }

    public final boolean speak(String text, Locale locale) {
        if (!ready) {
            init();
            Logger.logErrorWithThrowable(Logger.scannerTag, "正在初始化", null);
            CustomToast.showToast(MyApplication.getInstance().getString(R.string.ocrresult_tts_initting));
            return false;
        }
        int result = tts.setLanguage(locale);
        // Both codes mean the requested language cannot be spoken; the caller gets false and the
        // user sees a toast.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Logger.logErrorWithThrowable(Logger.scannerTag, "locale:" + locale + ",result:" + result, null);
            CustomToast.showToast(MyApplication.getInstance().getString(R.string.ocrresult_tts_not_support));
            return false;
        } else {
            stopSpeaking();
            if (tts != null) {
                if (Build.VERSION.SDK_INT >= 21) {
                    // QUEUE_FLUSH drops anything still queued. Android 5.0 (API 21) and later take
                    // an utterance id, so listener callbacks receive "1".
                    return tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "1") == TextToSpeech.SUCCESS;
                } else {
                    if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.SUCCESS)
                        return true;
                }
            }
            return false;
        }
    }

    public final void stopSpeaking() {
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }
    }

    public final void release() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // ready is cleared even when no engine exists, so speak always starts init again after
        // release.
        ready = false;
    }
}
