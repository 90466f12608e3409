package com.judemanutd.autostarter;

import android.content.Context;

/**
 * Stand-in for the auto-start library, which opens a phone maker's own auto-start settings screen.
 * No registry reached here serves it, and this host has no such screen: it reports that none is
 * available and opens nothing. Written from HomeFragment's calls alone.
 */
public final class AutoStartPermissionHelper {
    private static final AutoStartPermissionHelper INSTANCE = new AutoStartPermissionHelper();

    private AutoStartPermissionHelper() {
    }

    public static AutoStartPermissionHelper getInstance() {
        return INSTANCE;
    }

    /** No phone maker's auto-start screen exists on this host. */
    public boolean isAutoStartPermissionAvailable(Context context) {
        // Fixed false on every device, unlike the library, which answers true where a supported
        // maker's screen exists.
        return false;
    }

    /** Would open the maker's screen; with none here it opens nothing and reports so. */
    public boolean getAutoStartPermission(Context context) {
        return false;
    }
}
