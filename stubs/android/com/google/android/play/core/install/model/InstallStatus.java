// Stand-in for the app store's update library (not served by a registry): only what MainActivity uses.
package com.google.android.play.core.install.model;

public class InstallStatus {
    public static final int UNKNOWN = 0;
    public static final int DOWNLOADED = 11;
}
