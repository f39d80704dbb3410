/*
 * Boots MainActivity with no phone setup, then checks that the bridge has loaded each of the five
 * named plugins and that the window asks to keep the screen on.
 */
package com.ixdetro.app;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void bootsTheBridgeWithEveryPluginAndKeepsTheScreenOn() {
        WebLayer web = WebLayer.boot();
        for (String name : new String[]{"WebServer", "Speech", "OcheVoice", "OcheOrientation", "OcheCamera"}) {
            assertNotNull(name, web.bridge.getPlugin(name));
        }
        int flags = web.activity.getWindow().getAttributes().flags;
        // A nonzero result after masking means the keep-screen-on flag is set.
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
