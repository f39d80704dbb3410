package com.ixdetro.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * OCHE GAMES — native orientation lock for the scorer. Phones only; other
 * devices are reported as landscape without a lock.
 */
@CapacitorPlugin(name = "OcheOrientation")
public class OcheOrientationPlugin extends Plugin {

    // Phone vs tablet by smallest width. Tablets keep their natural rotation,
    // so the scorer simply goes landscape without any lock.
    static boolean isPhone(Activity a) {
        // A null Activity counts as not a phone. The camera then reports "Phones only for now",
        // and lock() resolves as landscape without locking.
        if (a == null) return false;
        // The threshold is 600 dp on the smallest side. A 411 dp phone locks; an 800 dp tablet
        // does not.
        return a.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    @PluginMethod
    public void lock(PluginCall call) {
        // Any value other than "landscape" locks portrait, but the value passed is echoed back
        // unchanged in "orientation".
        String to = call.getString("to", "portrait");
        Activity a = getActivity();

        if (!isPhone(a)) {
            JSObject r = new JSObject(); r.put("phone", false); r.put("orientation", "landscape");
            call.resolve(r); return;
        }

        a.runOnUiThread(() -> {
            // SENSOR_LANDSCAPE allows either landscape side, so the phone can be turned over.
            a.setRequestedOrientation("landscape".equals(to)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Bar policy: landscape hides the system bars (swipe shows them briefly);
            // portrait shows them again.
            WindowInsetsControllerCompat ins = WindowCompat.getInsetsController(
                a.getWindow(), a.getWindow().getDecorView());
            if ("landscape".equals(to)) {
                ins.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                ins.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                ins.show(WindowInsetsCompat.Type.systemBars());
            }

            JSObject r = new JSObject(); r.put("phone", true); r.put("orientation", to);
            call.resolve(r);
        });
    }
}
