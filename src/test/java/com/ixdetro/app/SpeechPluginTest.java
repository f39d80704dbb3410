/*
 * Drives the Speech plugin through the web bridge under Robolectric and checks the shadow
 * text-to-speech engine: what was spoken, the queue mode, language, rate and pitch, stopping, and
 * text asked for before initialisation. Each test boots a WebLayer and then fires the engine's
 * init listener with SUCCESS by hand through engineReady, so the tests control when the engine
 * becomes ready. engine() looks up the last TextToSpeech instance created, so it finds the one
 * made for the booted bridge.
 */
package com.ixdetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeechPluginTest {
    private WebLayer web;

    private ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private void engineReady() {
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private JSObject speak(String text) {
        JSObject o = new JSObject();
        o.put("text", text);
        return web.call("Speech", "speak", o);
    }

    @Test
    public void speaksInUkEnglishThroughTheBridge() {
        // Tests that call Start.phone() end with Locale.UK, while
        // englishIsTheFallbackWhenUkEnglishIsMissing, which skips it, ends with Locale.ENGLISH.
        Start.phone();
        web = WebLayer.boot();
        engineReady();
        JSObject o = new JSObject();
        o.put("text", "Game shot");
        o.put("rate", 1.2);
        o.put("pitch", 0.9);
        assertTrue(web.call("Speech", "speak", o).getBool("success"));
        assertEquals(Collections.singletonList("Game shot"), engine().getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().getQueueMode());
        assertEquals(Locale.UK, engine().getCurrentLanguage());
        // Rate and pitch are read from the TextToSpeech's private mParams bundle by reflection;
        // the bridge values 1.2 and 0.9 are stored as 120 and 90, that is, scaled by 100.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(120, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(90, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));

        // Stop takes no options, so null is passed as the call's argument object.
        assertTrue(web.call("Speech", "stop", null).getBool("success"));
        assertTrue(engine().isStopped());
    }

    @Test
    public void textAskedForBeforeTheEngineIsReadyWaitsAndOnlyTheLatestIsSpoken() {
        web = WebLayer.boot();
        assertTrue(speak("One hundred").getBool("success"));
        assertTrue(speak("One hundred and eighty").getBool("success"));
        // Both calls resolve with success before init, yet nothing has been spoken; once the
        // engine is ready only the second text is spoken, so a pending text is replaced, not
        // queued.
        assertTrue(engine().getSpokenTextList().isEmpty());
        engineReady();
        assertEquals(Collections.singletonList("One hundred and eighty"), engine().getSpokenTextList());
    }

    @Test
    public void englishIsTheFallbackWhenUkEnglishIsMissing() {
        web = WebLayer.boot();
        engineReady();
        assertEquals(Locale.ENGLISH, engine().getCurrentLanguage());
    }

    @Test
    public void emptyTextResolvesWithoutInterrupting() {
        Start.phone();
        web = WebLayer.boot();
        engineReady();
        speak("Game shot");
        // Empty text still resolves with success but must not stop the engine, so "Game shot"
        // remains the only text spoken.
        assertTrue(speak("").getBool("success"));
        assertFalse(engine().isStopped());
        assertEquals(Arrays.asList("Game shot"), engine().getSpokenTextList());
    }
}
