package com.ixdetro.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.ixdetro.app.camera.Board;
import com.ixdetro.app.camera.CameraPanel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * OCHE GAMES — on-device dart scoring (Android, BETA). Phone only, side-on mount.
 * Video is processed on the device.
 *
 * The overlay is a real native view sized over a rect the web layer measures.
 * The contract fails soft - unsupported means status() reports a reason and start() rejects.
 */
@CapacitorPlugin(
    name = "OcheCamera",
    permissions = {
        @Permission(strings = { Manifest.permission.CAMERA }, alias = "camera")
    }
)
public class OcheCameraPlugin extends Plugin {

    static final String MODEL_ASSET = "camera-beta/DartsBeta.onnx";

    // Per-process "not now": once declined, the explanation dialog is not shown again.
    private static boolean notNow = false;

    private CameraPanel panel;

    static boolean modelInstalled(Context ctx) {
        try (InputStream is = ctx.getAssets().open(MODEL_ASSET)) {
            // A zero-byte asset reads -1 here, so an empty file counts as "not installed", the
            // same as a missing one.
            return is.read() >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] readModel(Context ctx) throws Exception {
        try (InputStream is = ctx.getAssets().open(MODEL_ASSET);
             ByteArrayOutputStream out = new ByteArrayOutputStream(16 * 1024 * 1024)) {
            byte[] buf = new byte[64 * 1024];
            // The loop ends on a read of 0 or -1 (end of stream).
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    // Checked in order: model present → device kind → camera hardware.
    private String unavailableReason() {
        // The first failed check is the reason reported. An empty result means available, and
        // status() and start() both test it with isEmpty().
        if (!modelInstalled(getContext())) return "Camera model not installed on this build";
        if (!OcheOrientationPlugin.isPhone(getActivity())) return "Phones only for now";
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return "No back camera";
        return "";
    }

    @PluginMethod
    public void status(PluginCall call) {
        String why = unavailableReason();
        JSObject r = new JSObject();
        r.put("available", why.isEmpty());
        r.put("reason", why);
        call.resolve(r);
    }

    @PluginMethod
    public void start(PluginCall call) {
        String why = unavailableReason();
        if (!why.isEmpty()) { call.reject(why); return; }

        // Camera already granted: straight to the live preview.
        if (getPermissionState("camera") == PermissionState.GRANTED) { show(call, true); return; }

        // Declined before, or a panel already exists: show without the camera.
        if (notNow || panel != null) { show(call, false); return; }

        // First ask: explain before the OS dialog; declining shows the panel without the camera.
        getActivity().runOnUiThread(() ->
            new AlertDialog.Builder(getActivity())
                .setTitle("Camera scoring")
                .setMessage("OCHE uses your phone's camera to score your darts automatically. Point it at the board from the side. Video is processed on your phone and never uploaded.")
                .setPositiveButton("Continue", (d, w) -> requestPermissionForAlias("camera", call, "cameraPermission"))
                .setNegativeButton("Not now", (d, w) -> { notNow = true; show(call, false); })
                .setOnCancelListener(d -> { notNow = true; show(call, false); })
                .show());
    }

    // Runs after the OS permission dialog. A refusal still shows the panel (without the camera),
    // so start() resolves either way.
    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        show(call, getPermissionState("camera") == PermissionState.GRANTED);
    }

    // Mounts the panel (once) and starts it; granted tells the panel whether the camera may be used.
    private void show(PluginCall call, boolean granted) {
        // Both values are webview dp, not pixels; place() scales them by display density.
        final double top = call.getDouble("top", 100.0);
        final double height = call.getDouble("height", 380.0);

        // The model is read before switching to the UI thread; only view-hierarchy work runs there.
        final byte[][] modelHolder = new byte[1][];
        // The model is read only when a new panel will be built. If a panel already exists,
        // modelHolder[0] stays null and is never used. The array exists only so the lambda can
        // reach a value set outside it.
        if (panel == null) {
            try {
                modelHolder[0] = readModel(getContext());
            } catch (Exception e) {
                // Rejecting here happens before any view work, so panel stays null and a later
                // start() tries again.
                call.reject("Camera model not installed on this build"); return;
            }
        }

        getActivity().runOnUiThread(() -> {
            AppCompatActivity act = getActivity();
            ViewGroup content = act.findViewById(android.R.id.content);
            // No panel is created on this path, so a later start() starts from scratch.
            if (content == null) { call.reject("No view"); return; }

            if (panel == null) {
                panel = new CameraPanel(act, modelHolder[0], new CameraPanel.Listener() {
                    @Override public void onDart(Board.Hit h) { notifyListeners("dart", dart(h)); }
                    @Override public void onTakeout() { notifyListeners("takeout", new JSObject()); }
                    @Override public void onUndo() { notifyListeners("undo", new JSObject()); }
                    @Override public void onRecalibrate() { notifyListeners("recalibrate", new JSObject()); }
                    @Override public void onStatus(boolean ready, String banner) {
                        JSObject s = new JSObject(); s.put("ready", ready); s.put("banner", banner);
                        notifyListeners("status", s);
                    }
                    @Override public void onDeniedTap() { openAppSettings(); }
                });
                // Mounted at 0x0; place() sets the real size and position.
                content.addView(panel, new FrameLayout.LayoutParams(0, 0));
            }
            // Sized before start() so the panel never runs at its 0x0 mount size.
            place(top, height);
            panel.start(act, granted);

            JSObject r = new JSObject();
            r.put("running", true);
            call.resolve(r);
        });
    }

    /** Align the native view to a webview-coordinate rect (dp → physical px). */
    private void place(double top, double height) {
        // This is a no-op before the first show() and after teardown(). setFrame() then resolves
        // without moving anything.
        if (panel == null) return;
        View wv = getBridge().getWebView();
        ViewGroup par = (ViewGroup) panel.getParent();
        if (par == null) return;

        float d = getContext().getResources().getDisplayMetrics().density;
        // WebView's window origin vs content root's, so a webview-relative offset lands correctly
        // (a status bar or inset above the WebView would otherwise throw the position).
        int[] wvLoc = new int[2]; wv.getLocationInWindow(wvLoc);
        int[] parLoc = new int[2]; par.getLocationInWindow(parLoc);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            wv.getWidth(), (int) Math.round(height * d));
        lp.leftMargin = wvLoc[0] - parLoc[0];
        // Example: WebView at window y=80, content root at y=0, top 100 dp at density 3 gives a
        // margin of 80 + 300 = 380 px.
        lp.topMargin = wvLoc[1] - parLoc[1] + (int) Math.round(top * d);
        panel.setLayoutParams(lp);
    }

    @PluginMethod
    public void setFrame(PluginCall call) {
        final double top = call.getDouble("top", 100.0);
        final double height = call.getDouble("height", 380.0);
        getActivity().runOnUiThread(() -> { place(top, height); call.resolve(); });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            teardown();
            JSObject r = new JSObject(); r.put("running", false);
            call.resolve(r);
        });
    }

    // Safe to call twice. Nulling panel means the next start() builds a fresh panel and reads the
    // model again.
    private void teardown() {
        if (panel == null) return;
        panel.stop();
        ViewGroup par = (ViewGroup) panel.getParent();
        if (par != null) par.removeView(panel);
        panel = null;
    }

    // Release the panel when the Activity is destroyed without an explicit stop().
    @Override protected void handleOnDestroy() { if (panel != null) teardown(); }

    // One frame as base64 JPEG, with its size, the current zoom and the device model.
    @PluginMethod
    public void capture(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (panel == null) { call.reject("Camera not running"); return; }
            // Zoom is read on the UI thread before the asynchronous capture, so it reflects the
            // moment of the request.
            final float zoom = panel.zoom();
            panel.capture(j -> {
                // A null frame means the panel has not produced one yet.
                if (j == null) { call.reject("No frame yet"); return; }
                JSObject r = new JSObject();
                // NO_WRAP keeps the base64 on a single line, with no embedded newlines in the JSON
                // string.
                r.put("image", Base64.encodeToString(j.data, Base64.NO_WRAP));
                r.put("width", j.w);
                r.put("height", j.h);
                r.put("zoom", zoom);
                r.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                call.resolve(r);
            });
        });
    }

    private void openAppSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception ignored) {}
    }

    // Maps a hit to segment × multiplier. The bullseye is 25×2 = 50, the outer bull 25×1, a miss
    // 0×0. "ring" only separates inner from outer singles and is empty for every other ring.
    static JSObject dart(Board.Hit h) {
        int seg, mult;
        switch (h.ring) {
            case BULLSEYE: seg = 25; mult = 2; break;
            case OUTER_BULL: seg = 25; mult = 1; break;
            case TREBLE: seg = h.number; mult = 3; break;
            case DOUBLE: seg = h.number; mult = 2; break;
            case MISS: seg = 0; mult = 0; break;
            default: seg = h.number; mult = 1; break;
        }
        JSObject o = new JSObject();
        o.put("segment", seg);
        o.put("multiplier", mult);
        o.put("label", h.label);
        o.put("value", h.value);
        o.put("ring", h.ring == Board.Ring.INNER_SINGLE ? "inner"
            : h.ring == Board.Ring.OUTER_SINGLE ? "outer" : "");
        return o;
    }
}
