/*
 * Starts CameraPermissionsActivity with an intent naming ExampleActivity as its target and checks
 * the intent it starts next. Three cases are covered: camera permission granted, no camera
 * feature, and permission refused through the request-result callback. launch() sets the camera
 * features and extras before create(), so the activity can decide during creation. In each case
 * the activity ends up finishing, and where extras are checked they have reached the target.
 */
package com.ralnevio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;

import org.robolectric.RuntimeEnvironment;

import com.ralnevio.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraPermissionsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<CameraPermissionsActivity> launch(boolean hasCamera) {
        // Only the back camera feature varies between tests; the front one is always reported
        // absent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, hasCamera);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        // Extras of several types show which ones are copied to the target: the boolean, int,
        // String and Parcelable Rect arrive, while the long under skipped does not.
        Intent intent = new Intent(app, CameraPermissionsActivity.class)
                .putExtra(CameraPermissionsActivity.CAMERA_ACTIVITY_TYPE, ExampleActivity.class)
                .putExtra("flag", true).putExtra("count", 7).putExtra("name", "doc")
                .putExtra("rect", new Rect(1, 2, 3, 4)).putExtra("skipped", 2L);
        return Robolectric.buildActivity(CameraPermissionsActivity.class, intent).create();
    }

    @Test
    public void grantedPermissionStartsTargetWithExtrasCopied() {
        // Granted before launch, so the target has already been started when create() returns.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraPermissionsActivity activity = launch(true).get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExampleActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("flag", false));
        assertEquals(7, next.getIntExtra("count", 0));
        assertEquals("doc", next.getStringExtra("name"));
        assertEquals(new Rect(1, 2, 3, 4), next.getParcelableExtra("rect"));
        assertFalse(next.hasExtra("skipped"));
        // With a camera present and the permission granted, AnyCameraAvailable is left out rather
        // than set to true.
        assertFalse(next.hasExtra("AnyCameraAvailable"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noCameraFeatureStartsTargetFlaggedUnavailable() {
        CameraPermissionsActivity activity = launch(false).get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        // The default true would come back if the extra were missing, so reading false shows it
        // was put as false.
        assertFalse(next.getBooleanExtra("AnyCameraAvailable", true));
        assertEquals(ExampleActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionStartsTargetFlaggedNotGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CameraPermissionsActivity activity = launch(true).get();
        // With the permission refused, create() asks for CAMERA and the activity stays open until
        // the result arrives.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertFalse(activity.isFinishing());

        // The result is delivered by hand with the request's own code, as the system would return
        // it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        Intent next = shadowOf(activity).getNextStartedActivity();
        // The default true again, so false shows PermissionGranted was put as false; the name
        // extra shows copying still happens on this path.
        assertFalse(next.getBooleanExtra("PermissionGranted", true));
        assertEquals("doc", next.getStringExtra("name"));
        assertTrue(activity.isFinishing());
    }
}
