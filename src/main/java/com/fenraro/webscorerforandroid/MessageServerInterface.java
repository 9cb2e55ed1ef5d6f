/*
 * Contract for a server side started with a TapReceiveFunction listener that sends race start,
 * wave starts and end to clients and lists them.
 */
package com.fenraro.webscorerforandroid;

import java.util.ArrayList;
import java.util.Enumeration;

public interface MessageServerInterface {
    void setRace(Race race);
    void start(TapReceiveFunction listener);
    void stop();
    void sendStart(long timestamp);
    void sendStartWaves(ArrayList<Wave> waves, long timestamp);
    void sendEnd(int nStatus);
    Enumeration<String> getClients();
    void registerRace();
}
