/*
 * Runs ExampleActivity with the Camera1 devices and an AVC encoder from CameraDevices, feeds
 * random preview frames through the shadow camera and checks what the activity's videoEncoder
 * writes. Frames go in one at a time, each waited on until the output file has grown by one frame.
 * The tests then either send the finish broadcast and inspect the file and the ACTION_VIEW intent,
 * or interrupt the encoder and expect the file gone. Both values of FIXED_VIDEO_SIZE go through
 * the same recording check.
 */
package com.ralnevio.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.FileUtil;
import com.ralnevio.common.utils.Yuv420Util;
import com.ralnevio.example.ExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

/** The example host records its camera frames into an .mp4 until a "finishActivity" broadcast. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {
    /**
     * FRAME is one YUV 4:2:0 frame, 1920 * 1080 * 3 / 2 = 3110400 bytes; the output file is
     * expected to grow by exactly that much per frame.
     */
    private static final int WIDTH = 1920, HEIGHT = 1080, FRAME = WIDTH * HEIGHT * 3 / 2;
    private final Application app = RuntimeEnvironment.getApplication();
    private ExampleActivity activity;
    private Camera camera;

    @Before
    public void devices() {
        CameraDevices.addCamera1Devices();
        CameraDevices.addAvcEncoder();
    }

    private void startRecording(boolean fixedVideoSize) {
        // FIXED_VIDEO_SIZE selects the mode named in the test names: false for disk mode, true for
        // fixed-size mode.
        Intent intent = new Intent(app, ExampleActivity.class).putExtra(ExampleActivity.FIXED_VIDEO_SIZE, fixedVideoSize);
        activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        // The activity's first fragment is taken as its CameraFragment, and mCamera is read only
        // after the surface is shown.
        CameraFragment fragment = (CameraFragment) activity.getSupportFragmentManager().getFragments().get(0);
        CameraDevices.showSurface((SurfaceView) fragment.getView().findViewById(R.id.cameraSurfaceView));
        camera = ReflectionHelpers.getField(fragment, "mCamera");
    }

    private byte[][] sendFrames(int count) {
        byte[][] frames = new byte[count][FRAME];
        File output = new File(activity.videoEncoder.getOutputFilePath());
        for (int i = 0; i < count; i++) {
            // Seeding Random with the frame index gives each frame different but repeatable bytes.
            new Random(i).nextBytes(frames[i]);
            shadowOf(camera).invokePreviewCallback(frames[i]);
            // Advances the main looper clock by 33 ms per frame, about 30 frames a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            // Paced as a camera's frames come: the next one only once this one is in the output.
            long written = (i + 1L) * FRAME;
            CameraDevices.await(() -> output.length() == written);
        }
        return frames;
    }

    private File tempFrames() {
        return new File(app.getFilesDir(), "video/TEMP");
    }

    private void recordsEncodedFramesUntilFinishBroadcast(boolean fixedVideoSize) {
        startRecording(fixedVideoSize);
        byte[][] frames = sendFrames(3);
        File output = new File(activity.videoEncoder.getOutputFilePath());
        CameraDevices.await(() -> output.length() == 3L * FRAME);

        // The finish broadcast ends the recording; the activity is finishing once the main looper
        // has run.
        app.sendBroadcast(new Intent("finishActivity"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Waits until an activity has been started before reading it; that intent is expected to
        // view the recorded output file.
        CameraDevices.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(output.getPath(), view.getData().getPath());
        byte[] video = FileUtil.readFile(output.getPath());
        // Portrait recording from a back camera: each frame turned 90 degrees, then NV12 for the codec.
        for (int i = 0; i < 3; i++) {
            byte[] expected = new byte[FRAME];
            // Each expected frame is built with the library's own rotation and NV21-to-NV12
            // conversion and compared with the slice at offset i * FRAME, so frame order and
            // completeness are what is checked.
            Yuv420Util.Nv21ToYuv420SP(CameraUtil.rotateYUV420Degree90(frames[i], WIDTH, HEIGHT), expected, WIDTH, HEIGHT);
            assertArrayEquals(expected, Arrays.copyOfRange(video, i * FRAME, (i + 1) * FRAME));
        }
        // The temporary frame folder video/TEMP under the files dir must be empty or absent after
        // recording.
        String[] left = tempFrames().list();
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void diskModeRecordsFramesUntilFinishBroadcast() {
        recordsEncodedFramesUntilFinishBroadcast(false);
    }

    @Test
    public void fixedSizeModeRecordsFramesUntilFinishBroadcast() {
        recordsEncodedFramesUntilFinishBroadcast(true);
    }

    @Test
    public void interruptCancelsAndDeletesRecording() {
        startRecording(false);
        sendFrames(2);
        File output = new File(activity.videoEncoder.getOutputFilePath());
        CameraDevices.await(() -> output.length() == 2L * FRAME);

        // Interrupting after two frames: once the encoder reports STATE_FINISHED and the looper
        // idles, the output file is deleted, the temp folder is empty and no viewer is started.
        activity.videoEncoder.interruptEncode();
        CameraDevices.await(() -> activity.videoEncoder.getCurrentState() == com.ralnevio.common.video.Encoder.STATE_FINISHED);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(output.exists());
        String[] left = tempFrames().list();
        assertTrue(left == null || left.length == 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
