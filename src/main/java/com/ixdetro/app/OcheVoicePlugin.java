package com.ixdetro.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

/**
 * OCHE GAMES — continuous dictation (Android).
 *
 * Listens in a loop and returns the recognized text without submitting it;
 * each pass creates a fresh recognizer and re-arms after results or errors
 * until stop() is called.
 *
 * Emits to JS: "session" when a session begins, "heard" with the accumulated
 * text, "problem" if recognition fails outright.
 */
@CapacitorPlugin(
    name = "OcheVoice",
    permissions = {
        @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "mic")
    }
)
public class OcheVoicePlugin extends Plugin {
    private SpeechRecognizer rec;
    private boolean wanted = false;
    // Bumped on every begin, stop, pause and resume. Listener callbacks and delayed re-arms
    // capture their own value and drop out when it no longer matches.
    private int gen = 0;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Finished results joined by spaces. Cleared by begin(), restart(), or after passing 400
    // chars.
    private String committed = "";
    // Tracks this plugin's own mute, so unmuting only reverses a mute it applied.
    private boolean muted = false;

    @PluginMethod
    public void status(PluginCall call) {
        boolean ok = SpeechRecognizer.isRecognitionAvailable(getContext());
        JSObject r = new JSObject();
        r.put("available", ok);
        r.put("listening", wanted);
        r.put("speech", getPermissionState("mic") == PermissionState.GRANTED);
        call.resolve(r);
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("Speech recognition isn't available on this device."); return;
        }
        // Ask for the mic first (main-safe, non-blocking), then continue in the callback
        // so we never block the WebView thread waiting on the user.
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            requestPermissionForAlias("mic", call, "micDone");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void micDone(PluginCall call) {
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            call.reject("The microphone isn't allowed. Turn it on in Settings > Apps > OCHE Games > Permissions.");
            return;
        }
        begin(call);
    }

    private void begin(PluginCall call) {
        main.post(() -> {
            // wanted must be set before listen(), which returns immediately while it is false.
            wanted = true; committed = ""; gen++;
            JSObject s = new JSObject(); s.put("n", gen);
            notifyListeners("session", s);
            listen();
            JSObject r = new JSObject(); r.put("listening", true);
            call.resolve(r);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            wanted = false; gen++;
            teardown();
            mute(false);
            JSObject r = new JSObject(); r.put("listening", false);
            call.resolve(r);
        });
    }

    /** Clear the accumulated text (a taken throw). Listening carries on. */
    @PluginMethod
    public void restart(PluginCall call) {
        main.post(() -> { committed = ""; call.resolve(); });
    }

    // ---- internals -------------------------------------------------------

    private void listen() {
        if (!wanted) return;
        final int mine = gen;
        // Only one recognizer exists at a time; the previous one is cancelled and destroyed first.
        teardown();
        mute(true);                                     // silence notification/system sounds while listening
        rec = SpeechRecognizer.createSpeechRecognizer(getContext());
        rec.setRecognitionListener(new RecognitionListener() {
            @Override public void onPartialResults(Bundle b) {
                if (mine != gen) return;
                // Partial text is sent on top of committed but never added to it.
                send(best(b), false);
            }
            @Override public void onResults(Bundle b) {
                if (mine != gen) return;                // stale ghost — ignore
                String t = best(b);
                // send() runs before committed is updated, so the final text contains this result
                // exactly once.
                send(t, true);
                if (t != null && !t.trim().isEmpty())
                    committed = (committed + " " + t).trim();
                // The cap clears everything rather than trimming, e.g. 401 chars becomes "".
                if (committed.length() > 400) committed = "";   // cap a ramble
                again(mine, 50);
            }
            @Override public void onError(int code) {
                if (mine != gen) return;
                // 9 is a permission problem that looping can't fix - tell the user instead.
                if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    JSObject e = new JSObject();
                    e.put("message", "The microphone isn't allowed");
                    e.put("code", code);
                    notifyListeners("problem", e);
                    // The loop stops here: the recognizer goes, the streams are unmuted, and
                    // status() now reports listening false.
                    wanted = false; teardown(); mute(false);
                    return;
                }
                // 2/1/4 mean no connection: report it and retry after a longer pause.
                if (code == SpeechRecognizer.ERROR_NETWORK ||
                    code == SpeechRecognizer.ERROR_NETWORK_TIMEOUT ||
                    code == SpeechRecognizer.ERROR_SERVER) {
                    JSObject e = new JSObject();
                    e.put("message", "No connection for speech recognition");
                    e.put("code", code);
                    notifyListeners("problem", e);
                    again(mine, 1500);
                    return;
                }
                // A busy recognizer gets 400 ms to free up; other errors retry after 80 ms.
                long wait = (code == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) ? 400 : 80;
                again(mine, wait);                       // no result this pass — quietly re-arm
            }
            @Override public void onBeginningOfSpeech() {}
            @Override public void onBufferReceived(byte[] b) {}
            @Override public void onEndOfSpeech() {}   // silence ended — the results leg is still coming
            @Override public void onEvent(int t, Bundle p) {}
            @Override public void onReadyForSpeech(Bundle p) {}
            @Override public void onRmsChanged(float r) {}
        });

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-GB");
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // Be patient across natural thinking-pauses so one throw isn't fragmented into bits.
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 900L);
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 700L);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        // If startListening throws, the pass is retried after 500 ms instead of ending the loop.
        try { rec.startListening(i); } catch (Exception e) { again(mine, 500); }
    }

    private void again(final int mine, long ms) {
        // wanted and gen are checked again when the delay fires, so a stop, pause or new session
        // in the meantime cancels the re-arm.
        main.postDelayed(() -> { if (wanted && mine == gen) listen(); }, ms);
    }

    private void send(String hyp, boolean isFinal) {
        if (hyp == null) return;
        // Example: committed "treble twenty" with hyp "nineteen" sends "treble twenty nineteen".
        String full = (committed + " " + hyp).trim();
        JSObject p = new JSObject();
        p.put("text", full);
        p.put("final", isFinal);
        notifyListeners("heard", p);
    }

    private static String best(Bundle b) {
        if (b == null) return null;
        ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (r != null && !r.isEmpty()) ? r.get(0) : null;
    }

    private void teardown() {
        if (rec != null) {
            try { rec.cancel(); rec.destroy(); } catch (Exception ignored) {}
            rec = null;
        }
    }

    private void mute(boolean on) {
        // Repeated calls with the same state do nothing, so listen() can call mute(true) every
        // pass.
        if (on == muted) return;
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            int dir = on ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
            am.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, dir, 0);
            am.adjustStreamVolume(AudioManager.STREAM_SYSTEM, dir, 0);
            // Only set once both streams were adjusted. If either call throws, muted keeps its old
            // value.
            muted = on;
        } catch (Exception ignored) {}
    }

    // Backgrounding the app mustn't leave the mic running: pause the session while
    // backgrounded and re-arm it on return.
    @Override protected void handleOnPause() {
        // gen++ drops any pending re-arm and late callbacks. wanted stays true so that resume can
        // re-arm.
        if (wanted) { gen++; teardown(); mute(false); }
    }
    @Override protected void handleOnResume() {
        // The new gen gives the resumed session its own identity, separate from anything left over
        // from before the pause.
        if (wanted) { gen++; listen(); }
    }
    @Override protected void handleOnDestroy() {
        wanted = false; teardown(); mute(false);
    }
}
