/*
 * Checks the frame helpers on tiny hand-made frames, where every output byte can be traced by eye:
 * NV21 repacking, rotation and resizing in CameraUtil and Yuv420Util, copying Camera2 images into
 * NV21, NV21 to Bitmap colours, focus-area mapping, and file reading and directory deletion in
 * FileUtil. Robolectric supplies the Android classes, and CameraDevices builds the fake Image
 * objects.
 */
package com.ralnevio.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;

import com.ralnevio.common.CameraDevices;
import com.ralnevio.common.RegCameraFragment;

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
        // NV12 keeps the Y plane and swaps each V/U pair, so (8, 9) becomes (9, 8).
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 9, 8, 11, 10}, nv12);
        byte[] i420 = new byte[12];
        Yuv420Util.Nv21ToI420(NV21, i420, 4, 2);
        // I420 splits the chroma into planes, with all U samples (9, 11) before all V samples (8,
        // 10).
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 9, 11, 8, 10}, i420);
    }

    @Test
    public void rotationsKeepChromaPairsWithTheirPixels() {
        // Turning 90 degrees makes the frame 2x4, and its first row reads column 0 from bottom to
        // top (4, 0). The single chroma row keeps its order, and 180 and 270 reverse the pairs
        // without splitting any V/U pair.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 8, 9, 10, 11}, CameraUtil.rotateYUV420Degree90(NV21, 4, 2));
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 10, 11, 8, 9}, CameraUtil.rotateYUV420Degree180(NV21, 4, 2));
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 10, 11, 8, 9}, CameraUtil.rotateYUV420Degree270(NV21, 4, 2));
    }

    @Test
    public void resizeSamplesNearestPixelsIntoNewArray() {
        // Halving the width keeps every second Y column (0, 2 / 4, 6) and the one nearest chroma
        // pair, which gives 2*2*3/2 = 6 bytes.
        assertArrayEquals(new byte[]{0, 2, 4, 6, 8, 9}, CameraUtil.resizeYuv(NV21, 4, 2, 2, 2));
        byte[] same = CameraUtil.resizeYuv(NV21, 4, 2, 4, 2);
        assertArrayEquals(NV21, same);
        // Even at the same size the result is a fresh array, so callers may change it without
        // touching the input.
        assertFalse(same == NV21);
    }

    @Test
    public void camera2PlanesBecomeNv21WhateverTheirStrides() {
        Image semiPlanar = CameraDevices.yuvImage(NV21, 4, 2, 3);
        Camera2Image copy = Camera2Image.createFrameYV(semiPlanar);
        // Writing into the source plane after the copy leaves the result unchanged, which proves
        // createFrameYV copies the data rather than wrapping the buffer.
        semiPlanar.getPlanes()[0].getBuffer().put(0, (byte) 99);
        assertArrayEquals(NV21, CameraUtil.convertFromCamera2(copy));

        // In Camera2 order the second plane carries U (9, 11) and the third V (8, 10), which the
        // conversion interleaves back into V/U pairs.
        Image planar = CameraDevices.image(4, 2, CameraDevices.plane(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, 0, 4, 1),
                CameraDevices.plane(new byte[]{9, 11}, 0, 2, 1), CameraDevices.plane(new byte[]{8, 10}, 0, 2, 1));
        assertArrayEquals(NV21, CameraUtil.convertFromCamera2(Camera2Image.createFrameYV(planar)));
    }

    @Test
    public void nv21ToBitmapColours() {
        // Columns 0-1 share the red chroma pair (V 240, U 90); columns 2-3 are white (Y 235) and black (Y 16) on grey.
        byte[] nv21 = {81, 81, (byte) 235, 16, 81, 81, (byte) 235, 16, (byte) 240, 90, (byte) 128, (byte) 128};
        Bitmap bitmap = CameraUtil.nv21toBitmap(nv21, 4, 2);
        assertEquals(4, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        // Y 235 comes out as 254, not 255, and the red pixel's green and blue are clamped to 0, so
        // these asserts pin the converter's rounding.
        assertEquals(Color.rgb(254, 0, 0), bitmap.getPixel(1, 1));
        assertEquals(Color.rgb(254, 254, 254), bitmap.getPixel(2, 1));
        assertEquals(Color.rgb(0, 0, 0), bitmap.getPixel(3, 0));
    }

    @Test
    public void focusAreasMapOntoSensorRectangle() {
        RegCameraFragment.Area center = CameraUtil.getFocusAreas(50, 50, 100, 100, false, true).get(0);
        // The centre of a 100x100 view maps to 0,0 in the -1000..1000 space, and the area reaches
        // 100 either way.
        assertEquals(new Rect(-100, -100, 100, 100), center.rect);
        // Camera2 leaves a front camera's point as it is; Camera1 mirrors it.
        assertEquals(new Rect(-1000, -1000, -900, -900), CameraUtil.getFocusAreas(0, 0, 100, 100, true, true).get(0).rect);
        assertEquals(new Rect(900, -1000, 1000, -900), CameraUtil.getFocusAreas(0, 0, 100, 100, true, false).get(0).rect);

        MeteringRectangle metering = CameraUtil.convertAreaToMeteringRectangle(new Rect(100, 200, 4100, 3200), center);
        // The mapping scales by width - 1 and height - 1 and truncates: left = 100 + 900/2000*3999
        // = 1899, top = 200 + 900/2000*2999 = 1549.
        assertEquals(new Rect(1899, 1549, 2299, 1849), metering.getRect());
        assertEquals(1000, metering.getMeteringWeight());
        RegCameraFragment.Area whole = new RegCameraFragment.Area(new Rect(-1000, -1000, 1000, 1000), 1);
        // The whole -1000..1000 area ends at 4099 and 3199, one short of the sensor rect's right
        // and bottom.
        assertEquals(new Rect(100, 200, 4099, 3199), CameraUtil.convertAreaToMeteringRectangle(new Rect(100, 200, 4100, 3200), whole).getRect());
    }

    @Test
    public void readFileAndDeleteDirectory() throws Exception {
        File dir = folder.newFolder("frames");
        File nested = new File(dir, "a/b");
        assertTrue(nested.mkdirs());
        File frame = new File(nested, "Live_1_0_false.nv21");
        Files.write(frame.toPath(), NV21);

        assertArrayEquals(NV21, FileUtil.readFile(frame.getPath()));
        // A missing file gives null rather than an exception.
        assertNull(FileUtil.readFile(new File(dir, "missing").getPath()));
        // The directory is removed together with its nested folders and file.
        assertTrue(FileUtil.deleteDirectory(dir.getPath()));
        assertFalse(dir.exists());
    }
}
