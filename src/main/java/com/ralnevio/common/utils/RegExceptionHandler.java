/*
 * Logs an uncaught throwable and its cause's stack trace, then hands it on to the default handler
 * captured at construction.
 */
package com.ralnevio.common.utils;

import androidx.annotation.NonNull;

public class RegExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler userUncaughtExceptionHandler;

    public RegExceptionHandler() {
        // Captured once, here; a default handler installed later is not reached through this
        // instance.
        this.userUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, Throwable throwable) {
        RegulaLog.e(throwable.toString());
        if (throwable.getCause() != null)
            for (StackTraceElement stackTrace: throwable.getCause().getStackTrace()) {
                RegulaLog.e(stackTrace.toString());
            }

        if (userUncaughtExceptionHandler != null) {
            userUncaughtExceptionHandler.uncaughtException(thread, throwable);
        }
    }

    public Thread.UncaughtExceptionHandler getUserUncaughtExceptionHandler() {
        return userUncaughtExceptionHandler;
    }
}
