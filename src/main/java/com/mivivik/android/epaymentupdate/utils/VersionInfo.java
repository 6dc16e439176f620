/*
 * Declares a single constant holding the version label, with no other state.
 */
package com.mivivik.android.epaymentupdate.utils;

public class VersionInfo {
	// application version information
    public static final String APP_VERSION = "V1.1.4";
}
