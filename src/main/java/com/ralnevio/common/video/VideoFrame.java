/*
 * Holds one camera frame, read as NV21 bytes, along with its timestamp, size, orientation code,
 * lens facing and target encoder color format, and turns it into encoder input on demand.
 * getVideoData first rotates the bytes according to the orientation code and lens facing, then
 * repacks them into the layout that colorFormat names. The constructor and setters store values as
 * given, so callers set every field before calling getVideoData.
 */
package com.ralnevio.common.video;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo.CodecCapabilities;

import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.Yuv420Util;

public class VideoFrame {
    private long presentationTime;
    private byte[] data;
    private int width, height;

    private int orientation;
    private boolean isFrontCamera;

    /**
     * Compared against MediaCodecInfo.CodecCapabilities constants in getVideoData, and has no
     * getter.
     */
    private int colorFormat;

    public VideoFrame() {
    }

    public VideoFrame(byte[] data, long presentationTime, int orientation, boolean isFrontCamera,
                      int width, int height, int colorFormat) {
        this.data = data;
        this.presentationTime = presentationTime;
        this.orientation = orientation;
        this.isFrontCamera = isFrontCamera;
        this.width = width;
        this.height = height;
        this.colorFormat = colorFormat;
    }

    public long getPresentationTime() {
        return presentationTime;
    }

    /**
     * A null timestamp is stored as 0 instead of failing on unboxing.
     */
    public void setPresentationTime(Long presentationTime) {
        this.presentationTime = presentationTime != null ? presentationTime : 0;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    public void setFrontCamera(boolean frontCamera) {
        isFrontCamera = frontCamera;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setColorFormat(int colorFormat) {
        this.colorFormat = colorFormat;
    }

    /**
     * Returns a new array for the YUV420 semi-planar, planar, packed planar and flexible color
     * formats, and otherwise the rotated or original input array itself.
     */
    public byte[] getVideoData() {
        // Orientation codes other than 0, 1 and 2 leave the frame unrotated.
        byte[] videoData = data;

        switch (orientation) {
            case 0:
                // Code 0 rotates front-camera frames 270 degrees and back-camera frames 90
                // degrees.
                if (isFrontCamera)
                    videoData = CameraUtil.rotateYUV420Degree270(data, getWidth(), getHeight());
                else
                    videoData = CameraUtil.rotateYUV420Degree90(data, getWidth(), getHeight());
                break;
            case 1:
                videoData = CameraUtil.rotateYUV420Degree180(data, getWidth(), getHeight());
                break;
            case 2:
                videoData = data;
                break;
        }

        // NV21 uses 12 bits per pixel, so a 640x480 frame gets 640*480*12/8 = 460800 bytes.
        byte[] outData = new byte[width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];

        // Flexible YUV420 is given in the semi-planar layout that encoders take for it; packed
        // planar has the I420 layout of planar.
        if (colorFormat == CodecCapabilities.COLOR_FormatYUV420SemiPlanar || colorFormat == CodecCapabilities.COLOR_FormatYUV420Flexible) {
            Yuv420Util.Nv21ToYuv420SP(videoData, outData, width, height);
        } else if (colorFormat == CodecCapabilities.COLOR_FormatYUV420Planar || colorFormat == CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
            Yuv420Util.Nv21ToI420(videoData, outData, width, height);
        } else {
            // Any other color format returns the rotated bytes without conversion, and the newly
            // allocated outData is dropped.
            outData = videoData;
        }

        return outData;
    }

}
