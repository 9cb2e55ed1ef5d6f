/*
 * Connects to one or more Feibot timing endpoints over the network and turns their tag reads into
 * detections for the race. The primary reader is built from an address list: it handles the first
 * address itself and keeps secondary readers for the list in readerList, sharing one tag cache and
 * one listener with them. Start, stop and status checks act on this reader's endpoint and, when
 * propagate is set, on every secondary too. Each read is checked against the shared cache inside
 * its lock and passed to the listener, and endpoint state changes go out as app-wide broadcasts.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenraro.feibotlib.FeibotEndPoint;

import java.util.ArrayList;
import java.util.HashMap;

class FeibotReader extends RFIDReader implements FeibotEndPoint.FeibotListener {
    private FeibotEndPoint endPoint;
    private String name;
    private String readerAddress;
    private int readerPort;
    private OnDetectedListener listener;
    private boolean primary;


    public FeibotReader(Race race) {
        super(race);
    }

    public FeibotReader(Race.IpAddress[] addr_list, Race race) {
        super(race);
        // Only the reader built from a list registers the screen on/off receiver in start and
        // stop.
        primary = true;
        if (addr_list != null && addr_list.length > 0) {
            initWithAddress(addr_list[0].address, addr_list[0].port);
            // initWithAddress has already pointed sharedTagCache at this reader's own cache, so
            // the secondaries receive the primary's cache; swapping these two calls would pass the
            // old value instead.
            createSecondaryReaders(type, addr_list, sharedTagCache, false);
        }
    }

    public FeibotReader(String addr, int port, Race race) {
        super(race);
        initWithAddress(addr, port);
    }

    public FeibotEndPoint getEndPoint() {
        return endPoint;
    }

    /**
     * Ignores the argument, so getName keeps returning the address set in initWithAddress.
     */
    @Override
    public void setName(String name) {
    }

    private void initWithAddress(String addr, int port) {
        sharedTagCache = tagCache;
        readerAddress = addr;
        readerPort = port;
        // A port of 0 means the default Feibot port.
        if (readerPort == 0) {
            readerPort = FeibotEndPoint.FEIBOT_PORT;
        }
        name = addr;

        String[] sa = addr.split("\\.");
        if (sa.length > 0) {
            id = sa[sa.length-1];
        }
        endPoint = new FeibotEndPoint();
        endPoint.setListener(this);
    }

    @Override
    public void setAddresses(Race.IpAddress[] addresses) {
        // Addresses can change only while stopped; the endpoint is not rebuilt, so the new address
        // and port take effect on the next start.
        boolean started = isStarted(true);
        if (started)
            return;

        if (addresses != null && addresses.length > 0) {
            readerAddress = addresses[0].address;
            readerPort = addresses[0].port;
            if (readerPort == 0) {
                readerPort = FeibotEndPoint.FEIBOT_PORT;
            }
            createSecondaryReaders(type, addresses, sharedTagCache, false);
            for (RFIDReader reader : readerList) {
                // Secondaries built from the new list get the current listener, since addListener
                // may have run before they existed.
                reader.addListener(listener, false);
            }
        }
    }

    @Override
    public void addListener(OnDetectedListener l, boolean propagate) {
        // Only one listener is kept; a new one replaces the old one here and in every secondary.
        listener = l;
        for (RFIDReader reader : readerList) {
            reader.addListener(l, propagate);
        }
    }

    @Override
    public void clearListeners() {
        listener = null;
        for (RFIDReader reader : readerList) {
            reader.clearListeners();
        }
    }


    @Override
    public void start(long delay_ms, boolean propagate) {
        // Runs the endpoint again unless it is already running with a live connection; delay_ms is
        // only forwarded to the secondaries.
        if (endPoint.getState() == FeibotEndPoint.EndpointState.Disconnected ||
                endPoint.getState() == FeibotEndPoint.EndpointState.Stopped ||
                !endPoint.isConnectionActive()) {
            if (primary) {
                registerScreenOnOffReceiver();
            }
            endPoint.run(readerAddress, readerPort);
        }
        if (propagate) {
            for (RFIDReader reader : readerList) {
                reader.start(delay_ms, propagate);
            }
        }
    }

    @Override
    public void stop(boolean propagate) {
        if (endPoint != null) {
            if (primary) {
                unregisterScreenOnOffReceiver();
            }
            try {
                endPoint.stop();
            } catch (Exception e) {
                Log.d("FBReader", String.format("stop:%s", e.getMessage()));
            }
            tagCache.clear();
        }
        if (propagate) {
            for (RFIDReader reader : readerList) {
                reader.stop(propagate);
            }
        }
    }

    @Override
    public void suspend() {
        stop(true);
    }

    @Override
    public void resume() {
        start(0, true);
    }

    @Override
    public boolean isStarted(boolean propagate) {
        // Only the Stopped state counts as not started, so a Disconnected endpoint that is
        // retrying still reports started.
        if (endPoint.getState() == FeibotEndPoint.EndpointState.Stopped)
            return false;
        if (propagate) {
            for (RFIDReader reader:readerList) {
                // The cast means readerList may hold only FeibotReader instances.
                FeibotReader fbr = (FeibotReader) reader;
                if (fbr.getEndPoint().getState() == FeibotEndPoint.EndpointState.Stopped) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isConnected(boolean propagate) {
        // Connected means Active; any other state, such as connecting, counts as not connected.
        if (endPoint.getState() != FeibotEndPoint.EndpointState.Active)
            return false;
        if (propagate) {
            for (RFIDReader reader:readerList) {
                FeibotReader fbr = (FeibotReader) reader;
                if (fbr.getEndPoint().getState() != FeibotEndPoint.EndpointState.Active) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isClient() {
        return true;
    }

    @Override
    public int getBatteryLevel() {
        if (endPoint != null) {
            return endPoint.getBatteryLevel();
        }
        return super.getBatteryLevel();
    }


    @Override
    public String getName() {
        return name;
    }



    @Override
    public ArrayList<String> unconnectedReaders()
    {
        // Lists the addresses whose endpoints are not Active, this reader's first; the capacity
        // leaves room for the primary plus every secondary.
        ArrayList<String> sa = new ArrayList<String>(readerList.size()+1);
        FeibotEndPoint.EndpointState state;

        state = endPoint.getState();
        if (state != FeibotEndPoint.EndpointState.Active) {
            sa.add(readerAddress);
        }
        for (RFIDReader reader:readerList) {
            FeibotReader fbr = (FeibotReader) reader;
            state = fbr.getEndPoint().getState();
            if (state != FeibotEndPoint.EndpointState.Active) {
                sa.add(fbr.readerAddress);
            }
        }
        return sa;
    }


    public HashMap<String, String> getManufacturers() {
        HashMap<String, String> h = new HashMap<String, String>();
        return h;
    }

    //
    // FeibotEndPoint.FeibotListener
    //
    public void tagDetected(FeibotEndPoint endpoint, FeibotEndPoint.TagData data) {
        // Reader clock time is converted to local time before any cache checks, so every reader
        // compares times on the same clock.
        long ts = endpoint.readerTimeToLocalTime(data.detectTime);

        String shortTag = tagToKey(data.hexTag);
        Racer racer;
        synchronized (sharedTagCache.getLock()) {
            // Shortest lap is in seconds and the cache works in milliseconds, e.g. 30 becomes
            // 30000; a read inside that window after an earlier read of the same key is dropped.
            if (!sharedTagCache._validate(shortTag, ts, (long) race.getShortestLap() * 1000L, false))
                return;

            racer = race.findRacerByTag(data.hexTag);
            if (!_isValidDetect(racer, shortTag, ts, sharedTagCache))
                return;

            // The read is stored only after both checks pass, and still inside the lock, so two
            // readers seeing the same tag at once cannot both report it.
            sharedTagCache._put(shortTag, ts);
        }
        try {
            // The listener is read into a local once, so a clearListeners call on another thread
            // cannot make it null between the check and the call.
            OnDetectedListener l = listener;
            if (l != null) {
                l.onTagDetected(this, data.hexTag, ts, racer, endpoint.getHostAddress(), 1, 0, data.batteryLevel);
            }
        } catch (Exception e) {
            Log.d("FBReader", e.toString());
        }
    }

    public void statusChanged(FeibotEndPoint endpoint, FeibotEndPoint.EndpointState state)
    {
        Log.d("FBReader", String.format("Endpoint state changed:%s", state.toString()));
        // The action is the RFIDReader class name, and status is "connected" only for Active, so
        // every other state, including connecting, is sent as "disconnected".
        Intent intent = new Intent(RFIDReader.class.getName());
        if (state != FeibotEndPoint.EndpointState.Active) {
            intent.putExtra("status", "disconnected");
        } else {
            intent.putExtra("status", "connected");
        }
        Context context = FenraroApplication.getInstance();
        context.sendBroadcast(intent);
    }
}
