package com.ralnevio.common.enums;

/**
 * Keys related to "onCustomButtonPressed" action.
 * All of there keys are located in Bundle whether you tap on custom button.
 * You can get this values in your button listener.
 */
public class CommonKeys {
    /**
     * The key is used to get information about Camera id. Bundle class with this key contains integer value.
     * E.g. "cameraID" : "1"
     */
    public static final String CAMERA_ID = "cameraID";
    /**
     * The key is used to get information about whether permission was given. Bundle class with this key contains boolean value.
     * E.g. CommonKeys.IS_CAMERA_ALLOWED : true
     */
    public static final String IS_CAMERA_ALLOWED = "PermissionGranted";
    /**
     * The key is used to get information about whether any camera is available at user's device. Bundle class with this key contains boolean value
     * E.g. CommonKeys.IS_CAMERA_AVAILABLE : true
     */
    public static final String IS_CAMERA_AVAILABLE = "AnyCameraAvailable";

    /**
     * The key is used to get information for custom camera fragment.
     */
    public static final String CONFIGURATION = "configuration";

}
