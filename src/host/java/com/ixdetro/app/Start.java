package com.ixdetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.speech.RecognitionService;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Start: MainActivity booted under Robolectric as a phone that has a WebView, a back camera, a
 * speech recognizer and a UK English TTS engine, with the camera and microphone allowed. Then
 * the web layer's calls are read from a file (-Dcalls=FILE; one JSON object a line, as
 * Capacitor's web runtime sends them: pluginId, methodName, options), each is made through the
 * bridge, and every answer and event is printed, a line each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        phone();
        WebLayer web = WebLayer.boot();
        // The TTS engine finishes warming up.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSObject c = new JSObject(line);
            JSObject options = c.getJSObject("options");
            web.call(c.getString("pluginId"), c.getString("methodName"), options == null ? new JSObject() : options);
            printed = print(web, printed);
        }
        WebLayer.idle();
        print(web, printed);
    }

    /** The phone, set up before MainActivity boots. */
    public static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName recognizer = new ComponentName("com.android.speech", "com.android.speech.Recognizer");
        pm.addServiceIfNotPresent(recognizer);
        pm.addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
    }

    private static int print(WebLayer web, int from) {
        synchronized (web.messages) {
            for (JSObject m : web.messages.subList(from, web.messages.size())) {
                String plugin = m.getString("pluginId");
                if (m.has("eventName")) {
                    System.out.println("event " + plugin + "." + m.getString("eventName") + " " + m.getJSObject("data"));
                } else if (m.getBool("success")) {
                    JSObject data = m.getJSObject("data");
                    System.out.println(plugin + "." + m.getString("methodName") + " → resolved" + (data == null ? "" : " " + data));
                } else {
                    System.out.println(plugin + "." + m.getString("methodName") + " → rejected " + m.getJSObject("error"));
                }
            }
            return web.messages.size();
        }
    }
}
