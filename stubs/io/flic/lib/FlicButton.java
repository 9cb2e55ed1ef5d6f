/*
 * Stand-in for the Flic SDK's button (io.flic.lib), which no registry serves here. Knows its id and
 * the broadcast flags it was registered for (e.g. 17 = up/down and removed).
 */
package io.flic.lib;

public final class FlicButton {
    private final String buttonId;
    private int broadcastFlags;

    FlicButton(String buttonId) {
        this.buttonId = buttonId;
    }

    public String getButtonId() {
        return buttonId;
    }

    public void registerListenForBroadcast(int flags) {
        // Kept only; the library registers them with Flic's app.
        broadcastFlags = flags;
    }

    public int getBroadcastFlags() {
        return broadcastFlags;
    }
}
