/*
 * Calls OcheOrientation's lock through the bridge and checks both the answer and the activity's
 * state. On a phone, landscape locks to sensor landscape with the system bars hidden, and portrait
 * locks to portrait with them shown. On a tablet, asking for portrait still answers landscape and
 * locks nothing.
 */
package com.ixdetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.WindowInsets;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OcheOrientationPluginTest {
    private WebLayer web;

    private JSObject lock(String to) {
        JSObject o = new JSObject();
        o.put("to", to);
        return web.call("OcheOrientation", "lock", o).getJSObject("data");
    }

    /**
     * Reads the requested visible types by reflection. The bars count as shown only when every
     * system-bar bit is set.
     */
    private boolean barsShown() {
        int visible = ReflectionHelpers.callInstanceMethod(
            web.activity.getWindow().getInsetsController(), "getRequestedVisibleTypes");
        return (visible & WindowInsets.Type.systemBars()) == WindowInsets.Type.systemBars();
    }

    @Test
    public void aPhoneLocksLandscapeWithTheBarsHiddenAndPortraitWithThemShown() {
        web = WebLayer.boot();
        JSObject r = lock("landscape");
        assertTrue(r.getBool("phone"));
        assertEquals("landscape", r.getString("orientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, web.activity.getRequestedOrientation());
        assertFalse(barsShown());

        r = lock("portrait");
        assertEquals("portrait", r.getString("orientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, web.activity.getRequestedOrientation());
        assertTrue(barsShown());
    }

    @Test
    @Config(qualifiers = "sw800dp")
    public void aTabletAnswersLandscapeWithoutLocking() {
        web = WebLayer.boot();
        JSObject r = lock("portrait");
        assertFalse(r.getBool("phone"));
        assertEquals("landscape", r.getString("orientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, web.activity.getRequestedOrientation());
    }
}
