/*
 * Answers the permission request that Robolectric recorded last for an activity, granting or
 * denying every requested permission at once, then delivers the result codes to the activity and
 * calls WebLayer.idle().
 */
package com.ixdetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The user's answer to the OS permission prompt that a plugin raised last. */
final class Prompts {
    private Prompts() {}

    static void answer(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application as well as passing PERMISSION_GRANTED means a later
        // permission check by the plugin also finds the permission held.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        WebLayer.idle();
    }
}
