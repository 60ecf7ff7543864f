/*
 * Default camera constants: a 1920x1080 preview, 30 fps as both bounds, and zoom ratios from 1 to
 * 10.
 */
package com.ralnevio.common;

class CameraSettings {
    static final int DEFAULT_PREVIEW_WIDTH = 1920;
    static final int DEFAULT_PREVIEW_HEIGHT = 1080;
    static final int MIN_FPS = 30;
    static final int MAX_FPS = 30;
    static final float MIN_ZOOM_RATIO = 1;
    static final float MAX_ZOOM_RATIO = 10;
}
