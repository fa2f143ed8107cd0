package com.lz.qscanner.host;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Device stand-in (not part of the app): the phone's text-to-speech answers setLanguage(null) with
 * LANG_NOT_SUPPORTED, as the platform does, where Robolectric's shadow throws. Other languages as Robolectric's.
 * Registered for every Robolectric run in robolectric.properties.
 */
@Implements(TextToSpeech.class)
public class HostTextToSpeech extends ShadowTextToSpeech {

    @Implementation
    @Override
    protected int setLanguage(Locale locale) {
        return locale == null ? TextToSpeech.LANG_NOT_SUPPORTED : super.setLanguage(locale);
    }
}
