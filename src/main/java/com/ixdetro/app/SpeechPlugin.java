/*
 * Wraps the platform TextToSpeech engine as a bridge: load starts the engine, and its init
 * callback picks a language, marks it ready and speaks any text that arrived earlier. speak either
 * speaks at once or parks the text in pending, with ready and pending guarded by the plugin's lock
 * against that callback.
 */
package com.ixdetro.app;

import android.speech.tts.TextToSpeech;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * OCHE GAMES — native text-to-speech (Android).
 *
 * The web layer calls this bridge and TextToSpeech speaks natively, in UK
 * English with plain English as fallback. Registered from MainActivity
 * (registerPlugin).
 *
 * speak(text, rate, pitch) · stop().
 */
@CapacitorPlugin(name = "Speech")
public class SpeechPlugin extends Plugin {
    private TextToSpeech tts;
    private boolean ready = false;
    /**
     * Holds one request only; a second speak before init replaces the first.
     */
    private String pending = null;        // speak requested before the engine warmed up

    @Override
    public void load() {
        tts = new TextToSpeech(getContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                int r = tts.setLanguage(Locale.UK);
                // If UK English has no data or support, plain English is tried instead.
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(Locale.ENGLISH);
                }
                synchronized (SpeechPlugin.this) {
                    ready = true;
                    // QUEUE_FLUSH drops anything already queued, so only the newest text is heard.
                    if (pending != null) { tts.speak(pending, TextToSpeech.QUEUE_FLUSH, null, "oche"); pending = null; }
                }
            }
        });
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        // Empty text resolves without speaking and leaves any pending text in place.
        if (text.isEmpty()) { call.resolve(); return; }
        if (tts != null) {
            tts.setSpeechRate(call.getFloat("rate", 1f));
            tts.setPitch(call.getFloat("pitch", 1f));
        }
        synchronized (this) {
            // Ready is only set inside the engine's callback, so tts is non-null here.
            if (ready) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "oche");
            else pending = text;
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (tts != null) tts.stop();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        if (tts != null) { tts.stop(); tts.shutdown(); }
    }
}
