/*
 * Stores an optional localization callback behind a weak reference and resolves Android string
 * resources, letting a callback replace a string by its resource entry name.
 */
package com.ralnevio.common;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Base SDK class contains localization methods.
 */

public abstract class BaseRegulaSDK {

    /**
     * Weak, so the SDK does not keep the callback alive; callers may find it cleared.
     */
    protected WeakReference<LocalizationCallbacks> localizationCallback;

    public void setLocalizationCallback(@NonNull LocalizationCallbacks callback) {
        // A null callback is ignored, keeping any previous one.
        if (callback == null) return;
        this.localizationCallback = new WeakReference<>(callback);
    }

    @Nullable
    public WeakReference<LocalizationCallbacks> getLocalizationCallback() {
        return localizationCallback;
    }

    /**
     * Consults the callback passed in, not the stored field.
     */
    public String getRegString(@NonNull Context context, @Nullable LocalizationCallbacks localizationCallback, int id) {
        String originalString = context.getString(id);

        if (localizationCallback != null) {
            final String resEntry = context.getResources().getResourceEntryName(id);
            String returned = localizationCallback.onLocalize(resEntry);

            // A null reply falls back to the resource text.
            if (returned != null) return returned;
        }

        return originalString;
    }
}
