/*
 * Callback receiving a tap's tag id, racer, timestamp, antenna and reader.
 */
package com.fenraro.webscorerforandroid;

public interface TapReceiveFunction {
    public void tapReceived(String tagId, Racer racer, long timestamp, int antenna, String reader);
}
