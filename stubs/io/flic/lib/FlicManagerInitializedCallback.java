/*
 * Stand-in for the Flic SDK (io.flic.lib), which no registry serves here. Called with the manager
 * once it is ready.
 */
package io.flic.lib;

public interface FlicManagerInitializedCallback {
    void onInitialized(FlicManager manager);
}
