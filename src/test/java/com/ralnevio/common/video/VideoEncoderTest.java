/*
 * Drives VideoEncoder through CameraDevices' fake AVC encoder, whose output file is the frames as
 * they were queued to the codec, so byte counts and tags show which frames survived and in what
 * layout. Each frame tags byte 0 with its index. Encoders are made, sized with setOutputSize,
 * started with a callback that records "state path", and finished. Completion arrives through that
 * callback, so the tests poll with CameraDevices.await. Other cases check VideoFrame's rotation
 * and colour-format choice directly.
 */
package com.ralnevio.common.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnevio.common.CameraDevices;
import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.FileUtil;
import com.ralnevio.common.utils.Yuv420Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    private static final byte[] NV21 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    @Test
    public void fixedSizeKeepsLastThreeSecondsAndRefusesFramesAfterFinish() {
        CameraDevices.addAvcEncoder();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clips");
        // Passing true selects fixed-size mode, which keeps frames in memory as a rolling window.
        VideoEncoder encoder = new VideoEncoder(RuntimeEnvironment.getApplication(), true, dir.getPath());
        encoder.setOutputSize(4, 2);
        for (int i = 0; i < 100; i++) {
            byte[] frame = NV21.clone();
            // The index in byte 0 makes each frame identifiable in the output file.
            frame[0] = (byte) i;
            encoder.addFrame(frame, 33, 2, false);
        }
        List<String> finished = new ArrayList<>();
        encoder.startEncode((state, path) -> finished.add(state + " " + path));
        encoder.finishEncode(Encoder.VIDEO_TIMEOUT);
        // A frame added after finishEncode must not reach the file, and the count of 89 below
        // confirms it.
        encoder.addFrame(NV21, 33, 2, false);

        // The callback fires asynchronously, so the test polls until it has run.
        CameraDevices.await(() -> !finished.isEmpty());
        assertEquals(Encoder.STATE_FINISHED + " " + encoder.getOutputFilePath(), finished.get(0));
        assertEquals(Encoder.VIDEO_TIMEOUT, encoder.getCurrentVideoStatus());
        byte[] video = FileUtil.readFile(encoder.getOutputFilePath());
        // 90 frames make 3 s: the list drops its oldest on reaching 90, so frames 11 to 99 stay.
        assertEquals(89 * NV21.length, video.length);
        // Frame 11 is the first frame kept, and frame 99 sits at slot 88.
        assertEquals(11, video[0]);
        assertEquals(99, video[88 * NV21.length]);
        // NV21 goes to the codec as NV12: U before V.
        assertArrayEquals(new byte[]{9, 8, 11, 10}, java.util.Arrays.copyOfRange(video, 8, 12));
        // Once finished, the encoder stays in STATE_FINISHED even when more frames arrive.
        encoder.addFrame(NV21, 33, 2, false);
        assertEquals(Encoder.STATE_FINISHED, encoder.getCurrentState());
    }

    @Test
    public void videoFrameRotatesByOrientationAndConverts() {
        // Orientation 0 with the front camera turns 270 degrees; colour format 19 is I420.
        byte[] i420 = new VideoFrame(NV21, 0, 0, true, 4, 2, 19).getVideoData();
        // After turning 270 degrees the chroma pairs read (10, 11), (8, 9), so the I420 U plane is
        // 11, 9 and the V plane is 10, 8.
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 11, 9, 10, 8}, i420);
        // Orientation 1 turns 180 degrees; an unknown colour format hands the frame on as it is.
        byte[] raw = new VideoFrame(NV21, 0, 1, false, 4, 2, 42).getVideoData();
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 10, 11, 8, 9}, raw);
        // Colour format 20 is planar too; flexible YUV420 goes as NV12.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 9, 11, 8, 10}, new VideoFrame(NV21, 0, 2, false, 4, 2, 20).getVideoData());
        // The flexible format swaps each pair in place: (8, 9) becomes (9, 8).
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 9, 8, 11, 10}, new VideoFrame(NV21, 0, 2, false, 4, 2, 0x7F420888).getVideoData());
    }

    /**
     * Registers the fake codec before the encoder is built, and sets the size before startEncode,
     * because encoding starts at the size already set.
     */
    private static VideoEncoder encoder(boolean fixedVideoSize, String dir, int width, int height, List<String> finished) {
        CameraDevices.addAvcEncoder();
        VideoEncoder encoder = new VideoEncoder(RuntimeEnvironment.getApplication(), fixedVideoSize, new File(RuntimeEnvironment.getApplication().getFilesDir(), dir).getPath());
        encoder.setOutputSize(width, height);
        encoder.startEncode((state, path) -> finished.add(state + " " + path));
        return encoder;
    }

    @Test
    public void fixedSizeModeResizesLargeFrames() {
        List<String> finished = new ArrayList<>();
        // 3000 + 2 is over 3000: the video is half as wide, and its height of 1 is made even.
        VideoEncoder encoder = encoder(true, "large", 3000, 2, finished);
        // An NV21 frame takes width * height * 3 / 2 bytes, here 9000.
        byte[] frame = new byte[3000 * 2 * 3 / 2];
        // A fixed seed makes the random frame the same on every run.
        new Random(1).nextBytes(frame);
        encoder.addFrame(frame, 33, 2, false);
        encoder.finishEncode(Encoder.VIDEO_DEFAULT);

        CameraDevices.await(() -> !finished.isEmpty());
        byte[] expected = new byte[1500 * 2 * 3 / 2];
        // The expected output repeats the encoder's steps: nearest-pixel resize to 1500x2, then
        // NV21 to NV12, giving 4500 bytes.
        Yuv420Util.Nv21ToYuv420SP(CameraUtil.resizeYuv(frame, 3000, 2, 1500, 2), expected, 1500, 2);
        assertArrayEquals(expected, FileUtil.readFile(encoder.getOutputFilePath()));
    }

    @Test
    public void diskModeKeepsFramesAfterSlowStartAndJustBeforeFinish() throws InterruptedException {
        List<String> finished = new ArrayList<>();
        VideoEncoder encoder = encoder(false, "late", 4, 2, finished);
        // A slow camera start: no frame for longer than the reader's 1.4 s of empty polls.
        Thread.sleep(1600);
        for (int i = 0; i < 5; i++) {
            byte[] frame = NV21.clone();
            frame[0] = (byte) i;
            encoder.addFrame(frame, 33, 2, false);
            // Spacing the frames 40 ms apart makes the reader poll between them rather than get
            // them all at once.
            Thread.sleep(40);
        }
        encoder.finishEncode(Encoder.VIDEO_DEFAULT);

        CameraDevices.await(() -> !finished.isEmpty());
        byte[] video = FileUtil.readFile(encoder.getOutputFilePath());
        // All five frames are kept, including the last, added just before finishEncode.
        assertEquals(5 * NV21.length, video.length);
        assertEquals(4, video[4 * NV21.length]);
    }

    @Test
    public void codecIsReleasedWithoutFramesOrWhenTheFileCannotBeMade() {
        List<String> finished = new ArrayList<>();
        VideoEncoder empty = encoder(true, "empty", 4, 2, finished);
        empty.finishEncode(Encoder.VIDEO_DEFAULT);
        CameraDevices.await(() -> !finished.isEmpty());
        // Reading the private fields by reflection shows that finishing with no frames still
        // releases the codec and the muxer.
        assertNull(ReflectionHelpers.getField(empty, "videoCodec"));
        assertNull(ReflectionHelpers.getField(empty, "mediaMuxer"));

        File gone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out/gone");
        VideoEncoder unwritable = new VideoEncoder(RuntimeEnvironment.getApplication(), true, gone.getPath());
        // The directory is deleted after the constructor has run, so the output file cannot be
        // created when encoding starts.
        gone.delete();
        unwritable.setOutputSize(4, 2);
        unwritable.startEncode((state, path) -> finished.add(state + " " + path));
        // The codec is never set when the file cannot be made.
        assertNull(ReflectionHelpers.getField(unwritable, "videoCodec"));
        unwritable.finishEncode(Encoder.VIDEO_DEFAULT);
        // Finishing still reports through the callback, which brings the list to two entries.
        CameraDevices.await(() -> finished.size() == 2);
    }
}
