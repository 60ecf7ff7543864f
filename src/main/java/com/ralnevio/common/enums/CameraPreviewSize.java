package com.ralnevio.common.enums;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Enum that is used to set up Camera preview image size.
 */
public class CameraPreviewSize {

    /**
     * In this option we find biggest preview size smaller or equal max that we possible work with (depends on getCameraLargePreview implementation)
     */
    public static final int BEST = 1;
    /**
     * In this option we find smallest preview size smaller or equal max that we possible work with (depends on getCameraLargePreview implementation)
     */
    public static final int WORST = 2;
    /**
     * If biggest is bigger than some predefined preview size we try to find predefine preview size.
     * Otherwise we return FIRST_BEST
     */
    public static final int FIXED_OR_FIRST_BEST = 3;
    /**
     * If smallest is bigger than some predefined preview size we try to find predefine preview size.
     * Otherwise we return FIRST_WORST
     */
    public static final int FIXED_OR_FIRST_WORST = 4;

    /**
     * Enum of available preview size
     */
    @IntDef({BEST, WORST, FIXED_OR_FIRST_BEST, FIXED_OR_FIRST_WORST})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PreviewSizes {
    }
}
