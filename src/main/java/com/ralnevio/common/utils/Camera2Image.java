/*
 * Copies each plane of a camera Image into arrays, keeping every plane's row and pixel strides so
 * that code converting the frame later can read the padded layout without the Image. The plane
 * count comes from the image itself.
 */
package com.ralnevio.common.utils;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * A copy of a YUV_420_888 Image's planes (Y, U, V) with their strides, so the Image can be closed
 * at once.
 */
public class Camera2Image {
    public final int width;
    public final int height;
    public final byte[][] planes;
    public final int[] rowStrides;
    public final int[] pixelStrides;

    private Camera2Image(int width, int height, int planeCount) {
        this.width = width;
        this.height = height;
        planes = new byte[planeCount][];
        rowStrides = new int[planeCount];
        pixelStrides = new int[planeCount];
    }

    public static Camera2Image createFrameYV(Image image) {
        Image.Plane[] imagePlanes = image.getPlanes();
        Camera2Image frame = new Camera2Image(image.getWidth(), image.getHeight(), imagePlanes.length);
        for (int i = 0; i < imagePlanes.length; i++) {
            ByteBuffer buffer = imagePlanes[i].getBuffer();
            // Rewinds so the copy starts at the plane's first byte even if the buffer was read
            // before.
            buffer.rewind();
            // The copy takes every remaining byte, row padding included, which is why the strides
            // are kept beside it.
            frame.planes[i] = new byte[buffer.remaining()];
            buffer.get(frame.planes[i]);
            frame.rowStrides[i] = imagePlanes[i].getRowStride();
            frame.pixelStrides[i] = imagePlanes[i].getPixelStride();
        }
        return frame;
    }
}
