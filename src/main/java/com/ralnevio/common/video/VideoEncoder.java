package com.ralnevio.common.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.ralnevio.common.utils.RegulaLog;

import java.nio.ByteBuffer;

public class VideoEncoder extends Encoder {
    /**
     * Video codec MIME type
     */
    private static final String VCODEC_MIME = "video/avc";
    // I-frame Interval
    private static final int IFRAME_INTERVAL = 5;

    /**
     * Constants
     */
    private static final long ONE_SEC = 1000000L;
    /**
     * 10 ms; every dequeue call waits at most this long.
     */
    private static final int TIMEOUT_US = 10_000;                           // Timeout for MediaCodec dequeue*Buffer() methods

    /**
     * Bit rate
     */
    private static final int BIT_RATE = 3600000;      // 3600 Kbps

    /**
     * Frames per second
     */
    private static final int FRAME_RATE = 30;         // 30 fps

    /**
     * Required to check if encoder is active or inactive.
     */
    private boolean isStarted = false;

    /**
     * Media muxer.
     */
    private boolean isMuxerStarted = false;
    private MediaMuxer mediaMuxer;

    /**
     * The muxer starts when the first track is added; a later format change adds a track but does
     * not start it again.
     */
    private int trackCount = 0;

    /**
     * Encoder status/state
     */
    private int encodedFrameCount;                        // encoded frame counter

    /**
     * Video codec
     */
    private MediaCodec videoCodec;
    private MediaCodecInfo mediaCodecInfo;

    /***
     * Buffer info for video MediaCodec buffers
     */
    private MediaCodec.BufferInfo bufferInfo;

    /**
     * Video track index.
     */
    private int videoTrackIndex;

    private boolean isPhoneHorizontal = false;

    private long totalPresentationTime = 0;

    /**
     * Constructor.
     *
     * @param context         context
     * @param isFixedVideoSize is fixed video size
     * @param videoPath       path for video
     */
    public VideoEncoder(Context context, boolean isFixedVideoSize, String videoPath) {
        super(context, isFixedVideoSize, videoPath);

        // Null when no encoder lists video/avc. onStart then uses createEncoderByType, and
        // getColorFormat returns YUV420SemiPlanar.
        mediaCodecInfo = selectCodec(VCODEC_MIME);
        colorFormat = getColorFormat(mediaCodecInfo);
    }

    public void setPhoneHorizontal(boolean isPhoneHorizontal) {
        this.isPhoneHorizontal = isPhoneHorizontal;
    }

    @Override
    protected void onStart() {
        isStarted = true;
        addedFrameCount = 0;
        encodedFrameCount = 0;
        totalPresentationTime = 0;
        isMuxerStarted = false;

        // Failures are logged, not thrown; they release the codec and leave the encoder stopped.
        try {
            bufferInfo = new MediaCodec.BufferInfo();

            // Get instance of video codec
            videoCodec = mediaCodecInfo != null ? MediaCodec.createByCodecName(mediaCodecInfo.getName()) : MediaCodec.createEncoderByType(VCODEC_MIME);

            // Set output format
            MediaFormat videoMediaFormat;

            // should swap height/width
            if (isPhoneHorizontal) {
                videoMediaFormat = MediaFormat.createVideoFormat(VCODEC_MIME, getVideoHeight(), getVideoWidth());
            } else {
                videoMediaFormat = MediaFormat.createVideoFormat(VCODEC_MIME, getVideoWidth(), getVideoHeight());
            }

            videoMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            videoMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            videoMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

            videoMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

            videoCodec.configure(videoMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            videoCodec.start();

            // Created after the codec starts, but started only in encodeVideo once the output
            // format is known.
            mediaMuxer = new MediaMuxer(getOutputFilePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            isStarted = false;
            if (videoCodec != null) videoCodec.release();
            videoCodec = null;
            RegulaLog.e(new RuntimeException("MediaMuxer creation failed", e));
        }
    }

    @Override
    protected void onStop() {
        if (!isStarted) {
            return;
        }

        try {
            // Drain the encoder
            encodeVideo();

            if (addedFrameCount > 0) {
                RegulaLog.d(String.format("Total frame count = %s", addedFrameCount));
            } else {
                RegulaLog.d("Not added any frame");
            }

            // Release video codec
            if (videoCodec != null) {
                videoCodec.stop();
                videoCodec.release();
                videoCodec = null;
                RegulaLog.d("Release video codec");
            }

            // Release mediamuxer
            if (mediaMuxer != null) {
                // MediaMuxer.stop throws if start was never called, so it is stopped only once started.
                if (isMuxerStarted) mediaMuxer.stop();
                mediaMuxer.release();
                mediaMuxer = null;
                RegulaLog.d("Release media muxer");
            }

            isStarted = false;
            trackCount = 0;
        } catch (Exception e) {
            RegulaLog.e(e);
        }
    }

    @Override
    protected void onAddFrame(VideoFrame frame) throws OutOfMemoryError {
        if (!isStarted) {
            RegulaLog.d("already finished. can't add Frame");
            return;
        }
        if (frame == null) {
            RegulaLog.d("frame is null");
            return;
        }

        // Waits up to 10 ms for a free input buffer; if none frees up, the frame is not queued.
        int videoInputBufferIndex = videoCodec.dequeueInputBuffer(TIMEOUT_US);

        if (videoInputBufferIndex >= 0) {
            byte[] videoInputBufferArray = frame.getVideoData();

            if (videoInputBufferArray == null) {
                return;
            }
            ByteBuffer videoInputBuffer = null;
            try {
                videoInputBuffer = getInputBuffer(videoInputBufferIndex);
            } catch (IllegalStateException e) {
                RegulaLog.e(e);
            }
            if (videoInputBuffer != null) {
                videoInputBuffer.clear();
                videoInputBuffer.put(videoInputBufferArray);
                // The timestamp is the running sum of per-frame steps, not the frame's own time.
                // It is advanced after queueing, so the first frame is at 0.
                videoCodec.queueInputBuffer(videoInputBufferIndex, 0, videoInputBufferArray.length, totalPresentationTime, 0);
                totalPresentationTime += getPresentationCurrentFrame(frame.getPresentationTime());
                // Counted only once queued, so the wait below expects an output for it.
                addedFrameCount++;
            }
        }

        // Blocks this thread, polling in 10 ms steps, until one output buffer per counted frame
        // has come back. Format-change and try-again results do not advance encodedFrameCount.
        while (addedFrameCount > encodedFrameCount) {
            encodeVideo();
        }
    }

    /**
     * Encode video
     */
    private void encodeVideo() {
        int encoderStatus = videoCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
        RegulaLog.d("Video encoderStatus = " + encoderStatus + ", presentationTimeUs = " + bufferInfo.presentationTimeUs);

        if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // should happen before receiving buffers, and should only happen once
            MediaFormat videoFormat = videoCodec.getOutputFormat();
            RegulaLog.d(String.format("output format changed. video format: %s", videoFormat.toString()));

            // The track must be added and the muxer started before any sample is written. Output
            // arriving before that is released without being written.
            videoTrackIndex = mediaMuxer.addTrack(videoFormat);
            trackCount++;
            if (trackCount == 1) {
                RegulaLog.d("started media muxer.");
                mediaMuxer.start();
                isMuxerStarted = true;
            }
        } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            RegulaLog.d("no output from video encoder available");
        } else {
            ByteBuffer encoderOutputBuffer = getOutputBuffer(encoderStatus);
            if (encoderOutputBuffer != null) {
                // Limits the buffer to the valid payload that bufferInfo describes.
                encoderOutputBuffer.position(bufferInfo.offset);
                encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                if (isMuxerStarted) {
                    mediaMuxer.writeSampleData(videoTrackIndex, encoderOutputBuffer, bufferInfo);
                }
                // The output buffer goes back to the codec whether or not it was written.
                videoCodec.releaseOutputBuffer(encoderStatus, false);
                encodedFrameCount++;
            }
            RegulaLog.d("encoderOutputBuffer " + encoderStatus + " was null");
        }
    }

    /**
     * compute presentationTime
     */
    private static long getPresentationTimeUsec(int frameIndex) {
        return frameIndex * ONE_SEC / FRAME_RATE;
    }

    /**
     * Treats the value as a per-frame step in ms and returns microseconds, for example 40 ms gives
     * 40000. Zero is replaced by one frame at 30 fps: 1000000 / 30 = 33333.
     */
    private static long getPresentationCurrentFrame(long presentationTimeMS) {
        if (presentationTimeMS == 0) {
            return ONE_SEC / FRAME_RATE;
        }

        return presentationTimeMS * 1000;
    }
    
    /**
     * Get instance of the input buffer.
     *
     * @param inputBufferIndex the index of the buffer
     * @return {@link ByteBuffer}
     */
    private ByteBuffer getInputBuffer(int inputBufferIndex) {
        return videoCodec.getInputBuffer(inputBufferIndex);
    }

    /**
     * Return instance of the output buffer.
     *
     * @param outputBufferIndex the index of the buffer
     * @return {@link ByteBuffer}
     */
    private ByteBuffer getOutputBuffer(int outputBufferIndex) {
        return videoCodec.getOutputBuffer(outputBufferIndex);
    }

    /**
     * Returns the first codec capable of encoding the specified MIME type, or null if no match was found.
     * 
     * @param mimeType the type of the elementary stream (video or audio)
     * @return the codec info, or null
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        // Returns the first encoder listing the type in MediaCodecList order; the comparison
        // ignores case.
        int numCodecs = MediaCodecList.getCodecCount();

        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();

            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first supported YUV420 color format for selected codec.
     *
     * @param codecInfo information about codec
     * @return color format as integer
     */
    private int getColorFormat(MediaCodecInfo codecInfo) {
        // Picks the first listed format whose value lies between YUV420Planar and
        // YUV420PackedSemiPlanar. When none does, for example when only YUV420Flexible is listed,
        // it returns YUV420Flexible.
        if (codecInfo == null) {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }

        int matchedColorFormat = 0;
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(VCODEC_MIME);

        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];

            if (colorFormat >= MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar &&
                    colorFormat <= MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar &&
                    colorFormat >= matchedColorFormat) {
                matchedColorFormat = colorFormat;

                logColorFormatName(colorFormat);
                break;
            }
        }

        return matchedColorFormat != 0 ? matchedColorFormat : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
    }

    private void logColorFormatName(int format) {
        switch (format) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                RegulaLog.d("COLOR_FormatYUV420Planar");
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                RegulaLog.d("COLOR_FormatYUV420PackedPlanar");
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                RegulaLog.d("COLOR_FormatYUV420SemiPlanar");
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                RegulaLog.d("COLOR_FormatYUV420PackedSemiPlanar");
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                RegulaLog.d("COLOR_FormatYUV420Flexible");
                break;
            default:
                break;
        }
    }
}
