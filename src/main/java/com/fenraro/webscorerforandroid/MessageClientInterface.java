/*
 * Contract for a client bound to a race that starts on a device with a TapReceiveFunction
 * callback, sends single tags, statuses or tap batches, and reports connection state.
 */
package com.fenraro.webscorerforandroid;

import java.util.ArrayList;

public interface MessageClientInterface {
    void setRace(Race race);
    Object getDevice();
    void start(Object device, TapReceiveFunction cb);
    boolean sendTag(int bibNumber, String tagName, long time, int lap);
    boolean sendStatus(String status, int status1);
    boolean sendTags(ArrayList<Tap> taps);
    void stop(boolean unregister);
    boolean canDoBatch();
    boolean isConnected();
}
