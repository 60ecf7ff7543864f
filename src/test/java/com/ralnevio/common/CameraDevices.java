package com.ralnevio.common;

import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.FragmentActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** The device parts that Robolectric's camera shadows lack, and a plain host for the fragments. */
public class CameraDevices {
    /** Camera 0 looks back, camera 1 front, both mounted at 90 degrees, with torch, focus and zoom. */
    public static void addCamera1Devices() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            params.set("preview-size-values", "1920x1080,1280x720,640x360");
            params.set("picture-size-values", "3840x2160,1920x1080,640x480");
            params.set("focus-mode-values", "auto,continuous-picture");
            params.set("flash-mode-values", "off,torch");
            params.set("zoom-supported", "true");
            params.set("max-zoom", "4");
            params.set("zoom-ratios", "100,150,200,300,400");
            params.set("zoom", "0");
            params.set("horizontal-view-angle", "60");
            params.set("vertical-view-angle", "45");
            params.set("focal-length", "4.7");
            camera.setParameters(params);
            camera.release();
        }
    }

    /** An H.264 encoder taking NV12 (color format 21) that passes each frame through unchanged. */
    public static void addAvcEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setColorFormats(new int[]{21}).build()).build());
        ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(4_000_000, 4_000_000, (in, out) -> out.put(in)));
    }

    /** The display: hands the SurfaceView's callbacks a holder that has a Surface. */
    public static void showSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder display = new ShadowSurfaceView.FakeSurfaceHolder() {
            private final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(display);
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            callback.surfaceChanged(display, PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
        }
    }

    /** Camera1 whose still capture hands over a real JPEG of the picture size, as a device does. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
            if (shutter != null) shutter.onShutter();
            final Camera.Size size = camera.getParameters().getPictureSize();
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(jpeg(size.width, size.height), camera));
        }
    }

    public static byte[] jpeg(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A host activity as an app writes one. */
    public static class Host extends FragmentActivity implements CameraCallbacks {
        public final List<byte[]> frames = new ArrayList<>();
        public final List<Boolean> opened = new ArrayList<>();

        @Override
        public void onFrame(byte[] frame) {
            frames.add(frame);
        }

        @Override
        public void onCameraOpened(boolean isCameraOpened) {
            opened.add(isCameraOpened);
        }
    }
}
