package com.ixdetro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * OCHE GAMES — Android host. A Capacitor BridgeActivity that registers the
 * app's native plugins.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the JS bridge sees them at boot.
        registerPlugin(WebServerPlugin.class);
        registerPlugin(SpeechPlugin.class);        // native TTS
        registerPlugin(OcheVoicePlugin.class);   // mic for hands-free dictation
        registerPlugin(OcheOrientationPlugin.class);
        registerPlugin(OcheCameraPlugin.class);
        // Keep this call after every registerPlugin line. Any plugin added later must also go
        // above it, or the JS bridge will not see it at boot.
        super.onCreate(savedInstanceState);
        // Keep the screen awake.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
