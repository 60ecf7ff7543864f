package com.ralnevio.common;

/**
 * Gives the text for a string resource entry name, or null to keep the app string.
 */
public interface LocalizationCallbacks {
    String onLocalize(String resourceEntryName);
}
