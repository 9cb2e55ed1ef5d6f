/*
 * Stand-in for the Flic SDK (io.flic.lib, first-generation buttons), which no registry serves
 * here. The library throws it when the Flic app is missing; the stand-in needs no Flic app and
 * never throws it.
 */
package io.flic.lib;

public class FlicAppNotInstalledException extends RuntimeException {
    public FlicAppNotInstalledException(String message) {
        super(message);
    }
}
