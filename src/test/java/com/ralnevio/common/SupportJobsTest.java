/*
 * Checks several library helpers under Robolectric: string lookup through LocalizationCallbacks,
 * RegulaLog output, RegExceptionHandler, CameraZoomUtil on a bare CameraFragment and
 * PermissionUtil. captureLog installs a java.util.logging Logger whose handler only appends to
 * records. RegulaLog and the exception handler are then checked through that list. RegulaLog keeps
 * its logger and isEnableLog in static fields, so the @After method puts both back after each
 * test.
 */
package com.ralnevio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.ralnevio.common.utils.CameraZoomUtil;
import com.ralnevio.common.utils.PermissionUtil;
import com.ralnevio.common.utils.RegExceptionHandler;
import com.ralnevio.common.utils.RegulaLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Localization, logging, the crash handler, pinch zoom and permission checks. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<LogRecord> records = new ArrayList<>();

    private void captureLog() {
        Logger logger = Logger.getAnonymousLogger();
        // No parent handlers, so records go only to the list and not to the root logger's console
        // handler.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        RegulaLog.setLogger(logger);
    }

    @After
    public void dropLogger() {
        RegulaLog.setLogger(null);
        RegulaLog.isEnableLog = false;
    }

    @Test
    public void regStringAsksCallbackByEntryNameElseAppString() {
        BaseRegulaSDK sdk = new BaseRegulaSDK() { };
        List<String> asked = new ArrayList<>();
        // The callback is asked by resource entry name and answers only for ok; its null for
        // cancel makes getRegString fall back to the application's own string.
        LocalizationCallbacks callback = name -> { asked.add(name); return name.equals("ok") ? "Bien" : null; };
        sdk.setLocalizationCallback(callback);

        // getLocalizationCallback() returns a holder whose get() yields the callback set above;
        // the asked list then shows that both lookups went through it, in order.
        assertEquals("Bien", sdk.getRegString(app, sdk.getLocalizationCallback().get(), android.R.string.ok));
        assertEquals(app.getString(android.R.string.cancel), sdk.getRegString(app, callback, android.R.string.cancel));
        assertEquals(Arrays.asList("ok", "cancel"), asked);
        // With a null callback the application string is returned.
        assertEquals(app.getString(android.R.string.ok), sdk.getRegString(app, null, android.R.string.ok));
    }

    @Test
    public void logReachesLoggerWithCallerAndAndroidLog() {
        captureLog();
        RegulaLog.isEnableLog = true;
        RegulaLog.d("hello");
        RegulaLog.e("broken");

        // d maps to INFO and e to SEVERE. The message is the caller class in brackets, then the
        // calling method in braces, then the text, and the same bracketed class is used as the
        // Android log tag.
        assertEquals(Level.INFO, records.get(0).getLevel());
        assertEquals("[" + getClass().getName() + "]: {logReachesLoggerWithCallerAndAndroidLog} hello", records.get(0).getMessage());
        assertEquals(Level.SEVERE, records.get(1).getLevel());
        assertTrue(records.get(1).getMessage().endsWith("{logReachesLoggerWithCallerAndAndroidLog} broken"));
        assertTrue(ShadowLog.getLogsForTag("[" + getClass().getName() + "]").size() >= 2);
    }

    @Test
    public void exceptionHandlerLogsAndForwardsToEarlierHandler() {
        captureLog();
        // The current default handler is saved for the finally block. The test's own default
        // handler is installed before RegExceptionHandler is constructed and is where the crash is
        // expected to land.
        Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> forwarded = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
        try {
            RegExceptionHandler handler = new RegExceptionHandler();
            RuntimeException crash = new RuntimeException("crash", new IllegalStateException("cause"));
            handler.uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, forwarded.get(0));
            // The first record is SEVERE and ends with crash.toString(); at least one more record
            // follows for the same crash.
            assertTrue(records.get(0).getMessage().endsWith(crash.toString()));
            assertEquals(Level.SEVERE, records.get(0).getLevel());
            assertTrue(records.size() > 1);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(earlier);
        }
    }

    @Test
    public void pinchZoomPicksIndexesAndClamps() {
        CameraFragment fragment = new CameraFragment();
        // Zoom fields are set directly on an unattached fragment: ratios in hundredths from 100 to
        // 400, and current index 2, ratio 200.
        fragment.isZoomSupported = true;
        fragment.mZoomRatios = Arrays.asList(100, 150, 200, 300, 400);
        fragment.mMaxZoom = 4;
        fragment.mCurrentZoomValue = 2;

        // From ratio 200, a factor of 1.4 aims at 280 and 0.8 at 160. The expected indexes hold
        // 300 and 150, the ratios nearest those targets. A factor of 0.4 (80) clamps to index 0
        // and 3 (600) clamps to the last index, 4.
        assertEquals(3, CameraZoomUtil.getZoomLevelByScaleFactor(fragment, 1.4f));
        assertEquals(1, CameraZoomUtil.getZoomLevelByScaleFactor(fragment, 0.8f));
        assertEquals(0, CameraZoomUtil.getZoomLevelByScaleFactor(fragment, 0.4f));
        assertEquals(4, CameraZoomUtil.getZoomLevelByScaleFactor(fragment, 3f));
        // getZoomFactor takes an absolute ratio: 2.5 means 250, between 200 and 300, and gives
        // index 3; with zoom unsupported it gives 0.
        assertEquals(3, CameraZoomUtil.getZoomFactor(fragment, 2.5f));
        fragment.isZoomSupported = false;
        assertEquals(0, CameraZoomUtil.getZoomFactor(fragment, 2.5f));
    }

    @Test
    public void permissionChecks() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // A null activity counts as not granted.
        assertFalse(PermissionUtil.isPermissionGranted(null, Manifest.permission.CAMERA));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(PermissionUtil.isPermissionGranted(activity, Manifest.permission.CAMERA));
        // isPermissionsDenied is true only while the permission is refused and no rationale is to
        // be shown; setting the rationale flag or granting the permission each turn it false.
        assertTrue(PermissionUtil.isPermissionsDenied(activity, Manifest.permission.CAMERA));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertFalse(PermissionUtil.isPermissionsDenied(activity, Manifest.permission.CAMERA));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionUtil.isPermissionGranted(activity, Manifest.permission.CAMERA));
        assertFalse(PermissionUtil.isPermissionsDenied(activity, Manifest.permission.CAMERA));
    }
}
