/*
 * Static logging helpers that write to the Android log when isEnableLog is true. They also always
 * write to an optional java.util.logging Logger set through setLogger. The tag is the caller's
 * class name and the message is prefixed with the caller's method name, both read from the stack.
 */
package com.ralnevio.common.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RegulaLog {
    public static void setLogger(Logger logger) {
        RegulaLog.logger = logger;
    }

    private static Logger logger;

    /**
     * Debug calls map to Level.INFO and error calls map to Level.SEVERE.
     */
    private static void dLogger(String tag, String msg) {
        logger(Level.INFO, tag, msg, null);
    }

    private static void dLogger(String tag, String msg, Exception e) {
        logger(Level.INFO, tag, msg, e);
    }

    private static void eLogger(String tag, String msg) {
        logger(Level.SEVERE, tag, msg, null);
    }

    private static void eLogger(String tag, String msg, Exception e) {
        logger(Level.SEVERE, tag, msg, e);
    }

    /**
     * With no logger set this does nothing; otherwise the text is formatted as "tag: msg".
     */
    private static void logger(Level level, String tag, String msg, Exception e) {
        if (logger != null) {
            String mess = tag + ": " + msg;

            if (e != null) {
                logger.log(level, mess, e);
                return;
            }

            logger.log(level, mess);
        }
    }

    /**
     * This flag only controls the Android log output; the Logger path ignores it.
     */
    public static boolean isEnableLog = false;

    public static void d(@NonNull String message, Exception e) {
        if (isEnableLog)
            Log.d(getTag(), getMessage(message), e);

        dLogger(getTag(), getMessage(message), e);
    }

    public static void d(@NonNull String message) {
        if (isEnableLog)
            Log.d(getTag(), getMessage(message));

        dLogger(getTag(), getMessage(message));
    }

    public static void d(@NonNull Exception e) {
        if (isEnableLog)
            Log.d(getTag(), getMessage(""), e);

        dLogger(getTag(), getMessage(""), e);
    }

    public static void e(@NonNull String message, Exception e) {
        if (isEnableLog)
            Log.e(getTag(), getMessage(message), e);

        eLogger(getTag(), getMessage(message), e);
    }

    public static void e(@NonNull Exception e) {
        if (isEnableLog)
            Log.e(getTag(), getMessage(""), e);

        eLogger(getTag(), getMessage(""), e);
    }

    public static void e(@NonNull String message) {
        // Unlike the other overloads, this one writes to the Android log even when isEnableLog is
        // false.
        Log.e(getTag(), getMessage(message));

        eLogger(getTag(), getMessage(message));
    }

    private static String getTag() {
        // Frame 0 is this method and frame 1 is the public d or e method, so frame 2 is its
        // caller. getTag and getMessage must therefore be called directly from those public
        // methods, or the wrong frame is read.
        return "[" + new Exception().getStackTrace()[2].getClassName() + "]";
    }

    private static String getMessage(@NonNull String message) {
        return "{" + new Exception().getStackTrace()[2].getMethodName() + "} " + message;
    }
}
