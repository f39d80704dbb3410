/*
 * Drives the OcheVoice plugin through the bridge while playing the speech recognizer's callbacks
 * by hand. It covers the muting of the notification and system streams around start and stop, how
 * heard text builds up across passes, the retry after a network error and the stop after a
 * permission error, and rebuilding the recognizer across pause and resume.
 */
package com.ixdetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OcheVoicePluginTest {
    private WebLayer web;

    /**
     * Listeners go on before start, so the session event that start sends is captured.
     */
    private void startListening() {
        Start.phone();
        web = WebLayer.boot();
        for (String e : new String[]{"session", "heard", "problem"}) web.listen("OcheVoice", e);
        JSObject answer = web.call("OcheVoice", "start", null);
        assertTrue(answer.getJSObject("data").getBool("listening"));
    }

    private static SpeechRecognizer recognizer() {
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    /**
     * Builds a results bundle holding one candidate, in the form the recognizer delivers it.
     */
    private static Bundle said(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    /** Final results of a pass, then the 50 ms re-arm. */
    private static void result(String text) {
        shadowOf(recognizer()).triggerOnResults(said(text));
        after(50);
    }

    /**
     * Advances the main looper's clock, running delayed posts such as re-arms and retries as they
     * fall due.
     */
    private static void after(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> heard() {
        List<String> out = new ArrayList<>();
        // Final results end with a full stop and partial ones with an ellipsis, so one list shows
        // both kinds in order.
        for (JSObject h : web.events("OcheVoice", "heard")) out.add(h.getString("text") + (h.getBool("final") ? "." : "…"));
        return out;
    }

    private boolean listening() {
        return web.call("OcheVoice", "status", null).getJSObject("data").getBool("listening");
    }

    /**
     * Counts as muted only when both the notification and system streams are muted.
     */
    private static boolean muted() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        return am.isStreamMute(AudioManager.STREAM_NOTIFICATION) && am.isStreamMute(AudioManager.STREAM_SYSTEM);
    }

    @Test
    public void dictatesThroughTheBridge() {
        startListening();
        assertEquals(1, web.events("OcheVoice", "session").size());
        assertTrue(muted());
        JSObject status = web.call("OcheVoice", "status", null).getJSObject("data");
        assertTrue(status.getBool("available") && status.getBool("listening") && status.getBool("speech"));
        shadowOf(recognizer()).triggerOnPartialResults(said("treble"));
        result("treble twenty");
        assertEquals(Arrays.asList("treble…", "treble twenty."), heard());

        assertFalse(web.call("OcheVoice", "stop", null).getJSObject("data").getBool("listening"));
        assertFalse(listening());
        assertFalse(muted());
    }

    @Test
    public void startRejectsWithoutRecognitionOrMicrophone() {
        // Booted without Start.phone, no recognition service is registered, so start rejects at
        // once.
        web = WebLayer.boot();
        assertEquals("Speech recognition isn't available on this device.",
            web.call("OcheVoice", "start", null).getJSObject("error").getString("message"));

        Start.phone();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Uses send, since start waits on the microphone prompt that is refused next.
        String start = web.send("OcheVoice", "start", null);
        Prompts.answer(web.activity, false);
        JSObject answer = web.answer(start);
        assertFalse(answer.getBool("success"));
        assertEquals("The microphone isn't allowed. Turn it on in Settings > Apps > OCHE Games > Permissions.",
            answer.getJSObject("error").getString("message"));
        assertFalse(listening());
    }

    @Test
    public void resultsAddUpUntilRestartOrTheCap() {
        startListening();
        result("treble twenty");
        shadowOf(recognizer()).triggerOnPartialResults(said("eight"));
        result("nineteen");
        // Each pass adds to the text kept from earlier passes, partials included, so eight and
        // nineteen each follow treble twenty.
        assertEquals(Arrays.asList("treble twenty.", "treble twenty eight…", "treble twenty nineteen."), heard());

        web.call("OcheVoice", "restart", null);
        // restart clears the kept text, so the next pass reads five alone.
        result("five");
        assertEquals("five.", heard().get(3));

        char[] ramble = new char[400];
        Arrays.fill(ramble, 'a');
        // After a 400-character pass the kept text is dropped, so the next pass reads one alone.
        result(new String(ramble));
        result("one");
        assertEquals("one.", heard().get(5));
    }

    @Test
    public void permissionErrorStopsTheLoopAndNetworkErrorRetries() {
        startListening();
        SpeechRecognizer first = recognizer();
        // A network error sends a problem event carrying its code and leads to a new recognizer
        // later.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        JSObject problem = web.events("OcheVoice", "problem").get(0);
        assertEquals(SpeechRecognizer.ERROR_NETWORK, problem.getInteger("code").intValue());
        after(1400);
        assertSame(first, recognizer());
        // The new recognizer appears between 1400 and 1500 ms after the error.
        after(100);
        SpeechRecognizer second = recognizer();
        assertNotSame(first, second);

        // A permission error stops listening, destroys the recognizer and unmutes, and no new
        // recognizer appears even 2 s later.
        shadowOf(second).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        problem = web.events("OcheVoice", "problem").get(1);
        assertEquals("The microphone isn't allowed", problem.getString("message"));
        assertFalse(listening());
        assertTrue(shadowOf(second).isDestroyed());
        assertFalse(muted());
        after(2000);
        assertSame(second, recognizer());
    }

    @Test
    public void pauseDropsTheRecognizerAndResumeRearms() {
        startListening();
        SpeechRecognizer before = recognizer();
        // Pausing destroys the recognizer and unmutes; resuming creates a new one, mutes again and
        // reports listening.
        web.controller.pause();
        assertTrue(shadowOf(before).isDestroyed());
        assertFalse(muted());
        web.controller.resume();
        assertNotSame(before, recognizer());
        assertTrue(muted());
        assertTrue(listening());

        // A callback from the pass before the pause is dropped.
        shadowOf(before).triggerOnResults(said("bust"));
        assertTrue(heard().isEmpty());
    }
}
