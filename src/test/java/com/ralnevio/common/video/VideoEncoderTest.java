package com.ralnevio.common.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralnevio.common.CameraDevices;
import com.ralnevio.common.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    private static final byte[] NV21 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    @Test
    public void fixedSizeKeepsLastThreeSecondsAndRefusesFramesAfterFinish() {
        CameraDevices.addAvcEncoder();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clips");
        VideoEncoder encoder = new VideoEncoder(RuntimeEnvironment.getApplication(), true, dir.getPath());
        encoder.setOutputSize(4, 2);
        for (int i = 0; i < 100; i++) {
            byte[] frame = NV21.clone();
            frame[0] = (byte) i;
            encoder.addFrame(frame, 33, 2, false);
        }
        List<String> finished = new ArrayList<>();
        encoder.startEncode((state, path) -> finished.add(state + " " + path));
        encoder.finishEncode(Encoder.VIDEO_TIMEOUT);
        encoder.addFrame(NV21, 33, 2, false);

        CameraDevices.await(() -> !finished.isEmpty());
        assertEquals(Encoder.STATE_FINISHED + " " + encoder.getOutputFilePath(), finished.get(0));
        assertEquals(Encoder.VIDEO_TIMEOUT, encoder.getCurrentVideoStatus());
        byte[] video = FileUtil.readFile(encoder.getOutputFilePath());
        // 90 frames make 3 s: the list drops its oldest on reaching 90, so frames 11 to 99 stay.
        assertEquals(89 * NV21.length, video.length);
        assertEquals(11, video[0]);
        assertEquals(99, video[88 * NV21.length]);
        // NV21 goes to the codec as NV12: U before V.
        assertArrayEquals(new byte[]{9, 8, 11, 10}, java.util.Arrays.copyOfRange(video, 8, 12));
        encoder.addFrame(NV21, 33, 2, false);
        assertEquals(Encoder.STATE_FINISHED, encoder.getCurrentState());
    }

    @Test
    public void videoFrameRotatesByOrientationAndConverts() {
        // Orientation 0 with the front camera turns 270 degrees; colour format 19 is I420.
        byte[] i420 = new VideoFrame(NV21, 0, 0, true, 4, 2, 19).getVideoData();
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 11, 9, 10, 8}, i420);
        // Orientation 1 turns 180 degrees; an unknown colour format hands the frame on as it is.
        byte[] raw = new VideoFrame(NV21, 0, 1, false, 4, 2, 42).getVideoData();
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 10, 11, 8, 9}, raw);
    }
}
