package com.ralnevio.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** NV21 frames of 4x2: Y 0..7, then the V/U pairs (8, 9) and (10, 11). */
@RunWith(RobolectricTestRunner.class)
public class FrameConversionsTest {
    private static final byte[] NV21 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void nv21ToNv12AndI420() {
        byte[] nv12 = new byte[12];
        Yuv420Util.Nv21ToYuv420SP(NV21, nv12, 4, 2);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 9, 8, 11, 10}, nv12);
        byte[] i420 = new byte[12];
        Yuv420Util.Nv21ToI420(NV21, i420, 4, 2);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 9, 11, 8, 10}, i420);
    }

    @Test
    public void rotationsKeepChromaPairsWithTheirPixels() {
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 8, 9, 10, 11}, CameraUtil.rotateYUV420Degree90(NV21, 4, 2));
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 10, 11, 8, 9}, CameraUtil.rotateYUV420Degree180(NV21, 4, 2));
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 10, 11, 8, 9}, CameraUtil.rotateYUV420Degree270(NV21, 4, 2));
    }

    @Test
    public void resizeSamplesNearestPixelsIntoNewArray() {
        assertArrayEquals(new byte[]{0, 2, 4, 6, 8, 9}, CameraUtil.resizeYuv(NV21, 4, 2, 2, 2));
        byte[] same = CameraUtil.resizeYuv(NV21, 4, 2, 4, 2);
        assertArrayEquals(NV21, same);
        assertFalse(same == NV21);
    }

    @Test
    public void readFileAndDeleteDirectory() throws Exception {
        File dir = folder.newFolder("frames");
        File nested = new File(dir, "a/b");
        assertTrue(nested.mkdirs());
        File frame = new File(nested, "Live_1_0_false.nv21");
        Files.write(frame.toPath(), NV21);

        assertArrayEquals(NV21, FileUtil.readFile(frame.getPath()));
        assertNull(FileUtil.readFile(new File(dir, "missing").getPath()));
        assertTrue(FileUtil.deleteDirectory(dir.getPath()));
        assertFalse(dir.exists());
    }
}
