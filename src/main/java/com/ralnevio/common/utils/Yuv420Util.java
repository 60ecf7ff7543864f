package com.ralnevio.common.utils;

/**
 * NV21 (Y plane, then V and U interleaved) into the encoders' YUV 4:2:0 layouts.
 */
public class Yuv420Util {
    /**
     * NV21 to NV12: the Y plane as it is, then U and V interleaved.
     */
    public static void Nv21ToYuv420SP(byte[] nv21, byte[] yuv420sp, int width, int height) {
        int frameSize = width * height;
        System.arraycopy(nv21, 0, yuv420sp, 0, frameSize);
        for (int i = frameSize; i + 1 < frameSize * 3 / 2; i += 2) {
            yuv420sp[i] = nv21[i + 1];
            yuv420sp[i + 1] = nv21[i];
        }
    }

    /**
     * NV21 to I420: the Y plane, then the whole U plane, then the whole V plane.
     */
    public static void Nv21ToI420(byte[] nv21, byte[] i420, int width, int height) {
        int frameSize = width * height;
        int quarter = frameSize / 4;
        System.arraycopy(nv21, 0, i420, 0, frameSize);
        for (int i = 0; i < quarter; i++) {
            i420[frameSize + i] = nv21[frameSize + 2 * i + 1];
            i420[frameSize + quarter + i] = nv21[frameSize + 2 * i];
        }
    }
}
