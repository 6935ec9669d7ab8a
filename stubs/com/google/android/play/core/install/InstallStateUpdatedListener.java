// Stand-in for Play's in-app update service: told when an update install changes state.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
