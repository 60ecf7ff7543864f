/*
 * Holds the result of a request as a command code plus response and JSON byte arrays, and copies
 * these values to and from a core RequestResponse object by reflection. getRequestResponse builds
 * a new core object and fills its same-named fields from this one, and setRequestResponse pulls
 * them back in the other direction.
 */
package com.ralnevio.common.http;

import androidx.annotation.Keep;

import com.ralnevio.common.utils.RegulaLog;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

/**
 * Values move to and from com.ralnevio.core.RequestResponse by matching public field names through
 * reflection, so renaming a field here silently stops it being copied.
 */
public class RequestResponseData implements Serializable {
    @Keep
    public int command;
    @Keep
    public byte[] buffer = new byte[0];
    @Keep
    public byte[] json = new byte[0];

    public RequestResponseData() {
        // Starts at 1 so an instance returned without being filled in still reports the request as
        // not executed.
        command = 1;
    }

    public String getJson() {
        return new String(json, StandardCharsets.UTF_8);
    }

    public Object getRequestResponse() {
        // getNativeClass throws rather than returning null, so a missing core class fails here.
        Class<?> nativeRequestResponse = getNativeClass("com.ralnevio.core.RequestResponse");
        Object requestResponse = null;

        try {
            requestResponse = nativeRequestResponse.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            RegulaLog.d(e);
        }

        // If the core object could not be created, the error is logged and null is returned.
        if (requestResponse != null) {
            for (Field field : this.getClass().getFields()) {
                // Only public fields are listed, and final ones are skipped; a name the core class
                // lacks is logged and left uncopied.
                if (!Modifier.isFinal(field.getModifiers()) && !Modifier.isPrivate(field.getModifiers())) {
                    try {
                        nativeRequestResponse.getField(field.getName()).set(requestResponse, field.get(this));
                    } catch (IllegalAccessException | NoSuchFieldException e) {
                        RegulaLog.d(e);
                    }
                }
            }
        }

        return requestResponse;
    }

    protected Class<?> getNativeClass(String classUrl) {
        try {
            return Class.forName(classUrl);
        } catch (ClassNotFoundException exception) {
            throw new NullPointerException("Core API is absent. You should include Core API to your project.");
        }
    }

    public void setRequestResponse(Object requestResponse) {
        for (Field field : requestResponse.getClass().getFields()) {
            // Final and static fields of the core object are skipped, so only its per-instance
            // values are copied back.
            if (!Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
                try {
                    this.getClass().getField(field.getName()).set(this, field.get(requestResponse));
                } catch (IllegalAccessException | NoSuchFieldException e) {
                    RegulaLog.d(e);
                }
            }
        }
    }
}
