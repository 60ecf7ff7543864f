/*
 * Converts a pinch scale factor into an index in the camera's zoom ratio list, where ratios are in
 * hundredths (100 means 1x). The current ratio is multiplied by the scale, clamped to the first or
 * last index, and otherwise searched for from the current index. For example, with ratios
 * [100,150,200,300], index 1 and scale 1.5, the target is 2.25. Searching upward, 300 is the first
 * ratio at or above it, giving index 3.
 */
package com.ralnevio.common.utils;

import com.ralnevio.common.RegCameraFragment;

import java.util.List;

public class CameraZoomUtil {

    /**
     * Starts from the fragment's current zoom index, so the scale is relative to the zoom now in
     * use.
     */
    public static int getZoomLevelByScaleFactor(RegCameraFragment cameraFragment, float scale_factor) {
        return getZoomLevelByScaleFactor(cameraFragment, scale_factor, cameraFragment.getZoom());
    }

    public static int getZoomFactor(RegCameraFragment cameraFragment, float zoom_factor) {
        // Starts from index 0, so the factor is measured against the first ratio rather than the
        // current zoom.
        return getZoomLevelByScaleFactor(cameraFragment, zoom_factor, 0);
    }

    private static int getZoomLevelByScaleFactor(RegCameraFragment cameraFragment, float scale_factor, int zoom_factor) {
        RegulaLog.d("getScaledZoomFactor() " + scale_factor);
        int new_zoom_factor = 0;
        // A null fragment, or a camera without zoom, gives index 0.
        if (cameraFragment == null || cameraFragment.isZoomSupported() == false)
            return new_zoom_factor;
        List<Integer> zoom_ratios = cameraFragment.getZoomRatios();
        int max_zoom_factor = cameraFragment.getMaxZoom();
        // zoom_factor is used as a list index, so it must lie between 0 and the last index.
        float zoom_ratio = (float) cameraFragment.getZoomRatios().get(zoom_factor) / 100.0f;
        // get the actual zoom factor in use, as a scale factor
        zoom_ratio *= scale_factor;
        new_zoom_factor = zoom_factor;
        if (zoom_ratio <= 1.0f) {
            new_zoom_factor = 0;
        } else if (zoom_ratio >= (float) zoom_ratios.get(max_zoom_factor) / 100.0f) {
            new_zoom_factor = max_zoom_factor;
        } else {
            // find the closest zoom level
            if (scale_factor > 1.0f) {
                // zooming in
                for (int i = zoom_factor; i < zoom_ratios.size(); i++) {
                    if ((float) zoom_ratios.get(i) / 100.0f >= zoom_ratio) {
                        RegulaLog.d("zoom int, found new zoom by comparing " + zoom_ratios.get(i) / 100.0f + " >= " + zoom_ratio);
                        new_zoom_factor = i;
                        break;
                    }
                }
            } else {
                // zooming out
                for (int i = zoom_factor; i >= 0; i--) {
                    if ((float) zoom_ratios.get(i) / 100.0f <= zoom_ratio) {
                        RegulaLog.d("zoom out, found new zoom by comparing " + zoom_ratios.get(i) / 100.0f + " <= " + zoom_ratio);
                        new_zoom_factor = i;
                        break;
                    }
                }
            }
        }
        RegulaLog.d("zoom_ratio is now " + zoom_ratio);
        RegulaLog.d("    old zoom_factor " + zoom_factor + " ratio " + (float) zoom_ratios.get(zoom_factor) / 100.0f);
        RegulaLog.d("    chosen new zoom_factor " + new_zoom_factor + " ratio " + (float) zoom_ratios.get(new_zoom_factor) / 100.0f);
        return new_zoom_factor;
    }
}
