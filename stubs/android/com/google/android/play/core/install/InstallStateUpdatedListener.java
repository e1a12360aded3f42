// Stand-in for the app store's update library (not served by a registry): only what MainActivity uses.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
