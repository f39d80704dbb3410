/*
 * Exercises the OcheCamera plugin through the bridge as the web layer would. It covers the status
 * and start answers per device, mounting and moving the CameraPanel over the WebView, the
 * permission explanation and its two answers, the panel's chips and zoom, and how a board point
 * becomes the dart JSON. Most tests shape the device, boot a fresh WebLayer, then find panel views
 * by text or content description.
 */
package com.ixdetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.ixdetro.app.camera.Board;
import com.ixdetro.app.camera.CameraPanel;
import com.ixdetro.app.camera.Pt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OcheCameraPluginTest {
    private WebLayer web;

    /**
     * A static field outlives a single test, so it is reset before each one.
     */
    @Before
    public void freshProcess() {
        // "Not now" lasts for the process; each test is a new one.
        ReflectionHelpers.setStaticField(OcheCameraPlugin.class, "notNow", false);
    }

    /**
     * Builds frame options as the web layer sends them. At density 2, top 100 and height 380 give
     * a panel 200 pixels down and 760 pixels tall.
     */
    private static JSObject rect(int top, int height) {
        JSObject o = new JSObject();
        o.put("top", top);
        o.put("height", height);
        return o;
    }

    private JSObject call(String method, JSObject options) {
        return web.call("OcheCamera", method, options);
    }

    /**
     * Returns the first CameraPanel among the content view's direct children, or null when none is
     * mounted; the tests use the null to see that stop removed it.
     */
    private CameraPanel panel() {
        ViewGroup content = web.activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof CameraPanel) return (CameraPanel) content.getChildAt(i);
        }
        return null;
    }

    /**
     * Collects the tree depth first, with each parent before its children, so find returns the
     * first match in that order.
     */
    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    private View find(String textOrDescription) {
        for (View v : views(panel())) {
            if (v instanceof TextView && textOrDescription.contentEquals(((TextView) v).getText())) return v;
            if (textOrDescription.equals(v.getContentDescription())) return v;
        }
        return null;
    }

    /** The layout pass the host leaves out: the window laid out at the display's size. */
    private void layout() {
        // Measuring with EXACTLY at the display size, then laying out from the origin, sizes and
        // places every child, including a panel mounted after boot.
        View decor = web.activity.getWindow().getDecorView();
        DisplayMetrics m = web.activity.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, m.widthPixels, m.heightPixels);
    }

    private static int[] at(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return loc;
    }

    private void bootWithoutCameraPermission() {
        Start.phone();
        // Start.phone grants the camera and the denial afterwards overrides it. Both happen before
        // boot, so MainActivity sees the camera refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        web = WebLayer.boot();
    }

    /** start() on a first ask: the explanation, answered; returns start's callbackId. */
    private String askAndAnswer(int button) {
        // Uses send rather than call, since start cannot answer until the explanation dialog has
        // been answered.
        String start = web.send("OcheCamera", "start", rect(100, 380));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Camera scoring", ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) ask).getButton(button).performClick();
        // Runs the work the button click queued, so start can settle.
        WebLayer.idle();
        return start;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void mountsThePanelOverTheWebViewMovesItAndRemovesIt() {
        Start.phone();
        web = WebLayer.boot();
        layout();
        // Robolectric's WebView ignores layout(): it gets the size it measured.
        View webView = web.bridge.getWebView();
        webView.setRight(webView.getMeasuredWidth());
        webView.setBottom(webView.getMeasuredHeight());
        assertTrue(webView.getWidth() > 0);
        float density = web.activity.getResources().getDisplayMetrics().density;
        assertEquals(2f, density, 0f);

        JSObject status = call("status", null).getJSObject("data");
        assertTrue(status.getBool("available"));
        assertEquals("", status.getString("reason"));
        assertTrue(call("start", rect(100, 380)).getJSObject("data").getBool("running"));
        // Lays out again because the panel was added after the first pass.
        layout();
        CameraPanel panel = panel();
        assertEquals(webView.getWidth(), panel.getWidth());
        // The panel is 380 × 2 = 760 pixels tall and sits 100 × 2 = 200 pixels below the WebView's
        // top.
        assertEquals(760, panel.getHeight());
        assertEquals(at(webView)[0], at(panel)[0]);
        assertEquals(at(webView)[1] + 200, at(panel)[1]);

        // setFrame resolves without data, so only success is checked. Here 300 × 2 = 600 pixels
        // tall and 40 × 2 = 80 pixels down.
        assertTrue(call("setFrame", rect(40, 300)).getBool("success"));
        layout();
        assertEquals(600, panel.getHeight());
        assertEquals(at(webView)[1] + 80, at(panel)[1]);

        // The panel is running but no frame has arrived, so capture rejects.
        assertEquals("No frame yet", call("capture", null).getJSObject("error").getString("message"));
        assertFalse(call("stop", null).getJSObject("data").getBool("running"));
        assertNull(panel());
        assertEquals("Camera not running", call("capture", null).getJSObject("error").getString("message"));
    }

    @Test
    public void unavailableReasonsInTheirOrder() {
        // The application's assets hold the model; swapping them for the system assets makes it
        // missing.
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(OcheCameraPlugin.modelInstalled(app));
        Context withoutModel = new ContextWrapper(app) {
            @Override public AssetManager getAssets() { return Resources.getSystem().getAssets(); }
        };
        assertFalse(OcheCameraPlugin.modelInstalled(withoutModel));

        // Booted without Start.phone, the device has no camera feature. Status and start's
        // rejection both report the missing back camera, and no panel is mounted.
        web = WebLayer.boot();
        assertEquals("No back camera", call("status", null).getJSObject("data").getString("reason"));
        assertEquals("No back camera", call("start", rect(100, 380)).getJSObject("error").getString("message"));
        assertNull(panel());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletIsNotAPhone() {
        Start.phone();
        web = WebLayer.boot();
        assertEquals("Phones only for now", call("status", null).getJSObject("data").getString("reason"));
        assertEquals("Phones only for now", call("start", rect(100, 380)).getJSObject("error").getString("message"));
    }

    @Test
    public void notNowShowsThePanelWithoutTheCameraAndItsPillOpensSettings() {
        bootWithoutCameraPermission();
        // Presses the negative button. Start still resolves running, and the panel shows a pill
        // where the camera would be.
        String start = askAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(web.answer(start).getJSObject("data").getBool("running"));
        View pill = find("Camera not allowed · tap to allow");
        assertNotNull(pill);
        ((View) pill.getParent()).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", "com.ixdetro.app", null), settings.getData());

        // Asked once: after stop, a new start shows the panel again without asking.
        call("stop", null);
        assertTrue(call("start", rect(100, 380)).getJSObject("data").getBool("running"));
        // Only one dialog has been shown in total, so the second start did not ask again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNotNull(panel());
        assertEquals("No frame yet", call("capture", null).getJSObject("error").getString("message"));
    }

    @Test
    public void continueRaisesTheOsPromptAndARefusalStillShowsThePanel() {
        bootWithoutCameraPermission();
        String start = askAndAnswer(DialogInterface.BUTTON_POSITIVE);
        // Continue leads to the system permission prompt, which is refused here. Start still
        // resolves running, with the pill showing.
        Prompts.answer(web.activity, false);
        assertTrue(web.answer(start).getJSObject("data").getBool("running"));
        assertNotNull(find("Camera not allowed · tap to allow"));
    }

    @Test
    public void undoAndScopeChipsSendTheirEvents() {
        bootWithoutCameraPermission();
        // Listeners are registered before the panel opens, so the chip events come back as
        // messages.
        web.listen("OcheCamera", "undo");
        web.listen("OcheCamera", "recalibrate");
        askAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        find("Undo dart").performClick();
        find("Recalibrate").performClick();
        // Lets the events posted by the clicks reach the bridge before they are counted.
        WebLayer.idle();
        assertEquals(1, web.events("OcheCamera", "undo").size());
        assertEquals(1, web.events("OcheCamera", "recalibrate").size());
    }

    private List<String> activeChips() {
        List<String> out = new ArrayList<>();
        for (View v : views(panel())) {
            // A chip counts as active when its oche_cam_on tag is TRUE; tagged views are cast to
            // TextView to read their label.
            if (Boolean.TRUE.equals(v.getTag(R.id.oche_cam_on))) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    @Test
    public void lensChipsAndStepsZoomWithinTheClampAndSnapToHalfSteps() {
        bootWithoutCameraPermission();
        askAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        CameraPanel panel = panel();
        assertEquals(List.of("1x"), activeChips());
        find(".5").performClick();
        assertEquals(0.5f, panel.zoom(), 0f);
        assertEquals(List.of(".5"), activeChips());
        find("2x").performClick();
        // From 2x, + gives 2.3, which matches no chip, so none is active; – then returns to 2 and
        // activates 2x again.
        find("+").performClick();
        assertEquals(2.3f, panel.zoom(), 1e-5f);
        assertTrue(activeChips().isEmpty());
        find("–").performClick();
        assertEquals(2f, panel.zoom(), 0f);
        assertEquals(List.of("2x"), activeChips());
        find("5x").performClick();
        assertEquals(List.of("5x"), activeChips());

        // setZoom clamps to at most 15 and at least 0.5, moves 0.99 to 1, and leaves 1.15 as
        // given.
        panel.setZoom(100f);
        assertEquals(15f, panel.zoom(), 0f);
        panel.setZoom(0.1f);
        assertEquals(0.5f, panel.zoom(), 0f);
        panel.setZoom(0.99f);
        assertEquals(1f, panel.zoom(), 0f);
        panel.setZoom(1.15f);
        assertEquals(1.15f, panel.zoom(), 0f);
    }

    private static JSObject dart(double x, double y) {
        // Scores a board point and turns the hit into the JSON the web layer receives.
        return OcheCameraPlugin.dart(Board.score(new Pt(x, y)));
    }

    private static String text(JSObject d) {
        return d.getInteger("segment") + "x" + d.getInteger("multiplier") + " " + d.getString("label")
            + " " + d.getInteger("value") + " " + d.getString("ring");
    }

    @Test
    public void dartMapsEachRing() {
        // The points run up the 20 axis from the centre. 0 is the bull, 10 the 25, 50 and 130 are
        // singles on either side of the treble at 100, 165 is the double and 200 misses. The ring
        // is blank except for singles.
        assertEquals("25x2 BULL 50 ", text(dart(0, 0)));
        assertEquals("25x1 25 25 ", text(dart(0, 10)));
        assertEquals("20x3 T20 60 ", text(dart(0, 100)));
        assertEquals("20x2 D20 40 ", text(dart(0, 165)));
        assertEquals("20x1 20 20 inner", text(dart(0, 50)));
        assertEquals("20x1 20 20 outer", text(dart(0, 130)));
        assertEquals("0x0 MISS 0 ", text(dart(0, 200)));
    }
}
