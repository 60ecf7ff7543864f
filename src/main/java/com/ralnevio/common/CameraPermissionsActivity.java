/*
 * Acts as a gateway in front of a camera activity: it reads the target activity class from its own
 * launch extras, copies the other extras across, and forwards there once camera access is settled.
 * With permission already granted it forwards at once; otherwise it asks for CAMERA and forwards
 * from the result callback. It finishes itself after every forward, so it does not stay on the
 * back stack.
 */
package com.ralnevio.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralnevio.common.enums.CommonKeys;
import com.ralnevio.common.utils.RegulaLog;

@SuppressWarnings("unchecked")
public class CameraPermissionsActivity extends Activity {
    public static final String CAMERA_ACTIVITY_TYPE = "camActivityType";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when this
     * same code comes back.
     */
    private static final int PERMISSIONS_CAMERA = 1100;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent nextIntent = getNextActivityIntent();

        PackageManager packageManager = getApplicationContext().getPackageManager();
        // If neither a back nor a front camera is reported, the target starts at once with
        // IS_CAMERA_AVAILABLE false and no permission prompt.
        if (!(packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))) {
            nextIntent.putExtra(CommonKeys.IS_CAMERA_AVAILABLE, false);
            startActivity(nextIntent);
            finish();
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            RegulaLog.d("OnResume: Asking permissions");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_CAMERA);
        } else {
            RegulaLog.d("OnResume: Permissions granted");
            startActivity(nextIntent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_CAMERA: {
                Intent nextIntent = getNextActivityIntent();
                if (nextIntent == null) {
                    nextIntent = new Intent();
                }

                // An empty result array, as when the prompt is interrupted, counts as a denial; on
                // a grant no extra is added.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    nextIntent.putExtra(CommonKeys.IS_CAMERA_ALLOWED, false);
                }

                startActivity(nextIntent);
                finish();
            }
        }
    }

    private Intent getNextActivityIntent() {
        Intent intent = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Class cameraActivity = (Class) bundle.getSerializable(CAMERA_ACTIVITY_TYPE);
            intent = new Intent(this, cameraActivity);

            // If the target already runs in this task, the activities above it are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Only boolean, int, Parcelable and String extras are copied; values of any other
            // type, including the Serializable class under CAMERA_ACTIVITY_TYPE, are dropped.
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);

                if (value instanceof Boolean) {
                    intent.putExtra(key, (boolean) value);
                } else if (value instanceof Integer) {
                    intent.putExtra(key, (int) value);
                } else if (value instanceof Parcelable) {
                    intent.putExtra(key, (Parcelable) value);
                } else if (value instanceof String) {
                    intent.putExtra(key, (String) value);
                }
            }
        }
        return intent;
    }
}
