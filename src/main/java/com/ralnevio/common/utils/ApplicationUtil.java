package com.ralnevio.common.utils;

import android.content.Context;

public class ApplicationUtil {
    /**
     * The running application, asked of the process's ActivityThread, or null outside an app.
     */
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            RegulaLog.e(e);
            return null;
        }
    }
}
