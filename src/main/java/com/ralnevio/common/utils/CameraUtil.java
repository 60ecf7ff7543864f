package com.ralnevio.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;

import com.ralnevio.common.RegCameraFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Focus-area mapping, bitmap decoding and NV21 (YUV 4:2:0, Y plane then V/U pairs) frame helpers
 * for the camera fragments and the video encoder.
 */
public class CameraUtil {
    private static final int FOCUS_AREA_HALF_SIZE = 100;
    private static final int FOCUS_AREA_WEIGHT = 1000;

    /**
     * One focus area around (x, y) of a width x height preview, in the camera's -1000..1000 space.
     * Camera1 areas are in the unmirrored sensor view, so a front camera's point is mirrored there;
     * Camera2 maps the area onto its crop region itself.
     */
    public static List<RegCameraFragment.Area> getFocusAreas(float x, float y, int width, int height, boolean isFrontCamera, boolean isCamera2) {
        int focusX = width > 0 ? (int) (x / width * 2000 - 1000) : 0;
        int focusY = height > 0 ? (int) (y / height * 2000 - 1000) : 0;
        if (isFrontCamera && !isCamera2) {
            focusX = -focusX;
        }
        Rect rect = new Rect(clamp(focusX - FOCUS_AREA_HALF_SIZE), clamp(focusY - FOCUS_AREA_HALF_SIZE),
                clamp(focusX + FOCUS_AREA_HALF_SIZE), clamp(focusY + FOCUS_AREA_HALF_SIZE));
        List<RegCameraFragment.Area> areas = new ArrayList<>();
        areas.add(new RegCameraFragment.Area(rect, FOCUS_AREA_WEIGHT));
        return areas;
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    /**
     * Maps an area from -1000..1000 onto the sensor rectangle.
     */
    public static MeteringRectangle convertAreaToMeteringRectangle(Rect sensorRect, RegCameraFragment.Area area) {
        Rect rect = new Rect(
                sensorRect.left + (area.rect.left + 1000) * (sensorRect.width() - 1) / 2000,
                sensorRect.top + (area.rect.top + 1000) * (sensorRect.height() - 1) / 2000,
                sensorRect.left + (area.rect.right + 1000) * (sensorRect.width() - 1) / 2000,
                sensorRect.top + (area.rect.bottom + 1000) * (sensorRect.height() - 1) / 2000);
        return new MeteringRectangle(rect, area.weight);
    }

    /**
     * Decodes a JPEG, sampled down by a power of two while it stays at least reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Builds an NV21 frame from the copied Y, U and V planes, honouring their row and pixel strides.
     */
    public static byte[] convertFromCamera2(Camera2Image image) {
        int width = image.width;
        int height = image.height;
        byte[] nv21 = new byte[width * height * 3 / 2];
        byte[] y = image.planes[0];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[row * width + col] = y[row * image.rowStrides[0] + col * image.pixelStrides[0]];
            }
        }
        int uv = width * height;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                nv21[uv++] = image.planes[2][row * image.rowStrides[2] + col * image.pixelStrides[2]];
                nv21[uv++] = image.planes[1][row * image.rowStrides[1] + col * image.pixelStrides[1]];
            }
        }
        return nv21;
    }

    /**
     * NV21 to an ARGB_8888 bitmap (BT.601 video range).
     */
    public static Bitmap nv21toBitmap(byte[] nv21, int width, int height) {
        int frameSize = width * height;
        int[] colors = new int[frameSize];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = Math.max(0, (nv21[row * width + col] & 0xff) - 16);
                int uvIndex = frameSize + (row / 2) * width + (col & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;
                int r = (1192 * y + 1634 * v) >> 10;
                int g = (1192 * y - 833 * v - 400 * u) >> 10;
                int b = (1192 * y + 2066 * u) >> 10;
                colors[row * width + col] = 0xff000000 | (clampColor(r) << 16) | (clampColor(g) << 8) | clampColor(b);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Exposure time in nanoseconds as a shutter speed: "1/100" below a second, else "2.5s".
     */
    public static String getExposureTimeString(long exposureTime) {
        if (exposureTime >= 1000000000L) {
            return String.format(Locale.US, "%.1fs", exposureTime / 1e9);
        }
        return "1/" + Math.round(1e9 / exposureTime);
    }

    /**
     * The WP7 phone, whose camera 2 is a night-vision camera that wants manual exposure.
     */
    public static boolean isWP7Device() {
        return "WP7".equalsIgnoreCase(Build.MODEL);
    }

    /**
     * Rotates an NV21 frame clockwise; the result is imageHeight wide.
     */
    public static byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int i = 0;
        for (int x = 0; x < imageWidth; x++) {
            for (int y = imageHeight - 1; y >= 0; y--) {
                yuv[i++] = data[y * imageWidth + x];
            }
        }
        int frameSize = imageWidth * imageHeight;
        for (int x = 0; x < imageWidth; x += 2) {
            for (int y = imageHeight / 2 - 1; y >= 0; y--) {
                yuv[i++] = data[frameSize + y * imageWidth + x];
                yuv[i++] = data[frameSize + y * imageWidth + x + 1];
            }
        }
        return yuv;
    }

    public static byte[] rotateYUV420Degree180(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int frameSize = imageWidth * imageHeight;
        for (int i = 0; i < frameSize; i++) {
            yuv[i] = data[frameSize - 1 - i];
        }
        for (int i = frameSize; i < yuv.length; i += 2) {
            yuv[i] = data[yuv.length - (i - frameSize) - 2];
            yuv[i + 1] = data[yuv.length - (i - frameSize) - 1];
        }
        return yuv;
    }

    /**
     * Rotates an NV21 frame counter-clockwise; the result is imageHeight wide.
     */
    public static byte[] rotateYUV420Degree270(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int i = 0;
        for (int x = imageWidth - 1; x >= 0; x--) {
            for (int y = 0; y < imageHeight; y++) {
                yuv[i++] = data[y * imageWidth + x];
            }
        }
        int frameSize = imageWidth * imageHeight;
        for (int x = imageWidth - 2; x >= 0; x -= 2) {
            for (int y = 0; y < imageHeight / 2; y++) {
                yuv[i++] = data[frameSize + y * imageWidth + x];
                yuv[i++] = data[frameSize + y * imageWidth + x + 1];
            }
        }
        return yuv;
    }

    /**
     * Scales an NV21 frame to newWidth x newHeight by nearest neighbour, always into a new array.
     */
    public static byte[] resizeYuv(byte[] data, int width, int height, int newWidth, int newHeight) {
        // The same size samples every pixel in place, so a copy gives the same frame.
        if (newWidth == width && newHeight == height) return Arrays.copyOf(data, newWidth * newHeight * 3 / 2);
        byte[] yuv = new byte[newWidth * newHeight * 3 / 2];
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                yuv[y * newWidth + x] = data[(y * height / newHeight) * width + x * width / newWidth];
            }
        }
        int frameSize = width * height;
        int newFrameSize = newWidth * newHeight;
        for (int y = 0; y < newHeight / 2; y++) {
            for (int x = 0; x < newWidth / 2; x++) {
                int src = frameSize + (y * height / newHeight) * width + (x * width / newWidth) * 2;
                yuv[newFrameSize + y * newWidth + x * 2] = data[src];
                yuv[newFrameSize + y * newWidth + x * 2 + 1] = data[src + 1];
            }
        }
        return yuv;
    }
}
