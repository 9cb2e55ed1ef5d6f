/*
 * Connects as a client to one or more timing decoders through MyLapsEndPoint and turns their
 * passing records into tag detections for a listener. The instance built from an address list is
 * primary: it serves the first address itself and creates secondary readers in readerList from the
 * list, passing them its tag cache as the shared cache. Listener changes, start and stop fan out
 * from it to the secondaries. Endpoint callbacks arrive in tagDetected, which filters passings
 * under the shared cache lock before notifying the listener, and in statusChanged, which
 * broadcasts connected or disconnected.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.util.Log;

import com.fenraro.mylapslib.MyLapsEndPoint;
import com.fenraro.mylapslib.PassingRecord;

import java.util.ArrayList;
import java.util.HashMap;

public class MyLapsReader extends RFIDReader implements MyLapsEndPoint.MyLapsListener
{
    private MyLapsEndPoint endPoint;
    private String readerAddress;
    private int readerPort;
    private OnDetectedListener listener;
    private String name;
    private boolean primary;

    public MyLapsReader(Race race)
    {
        super(race);
    }

    /**
     * Only this constructor sets primary, which makes start and stop register and unregister the
     * screen on/off receiver.
     */
    public MyLapsReader(Race.IpAddress[] ipAddresses, Race race)
    {
        super(race);
        primary = true;
        if ((ipAddresses != null) && (ipAddresses.length > 0))
        {
            initWithAddress(ipAddresses[0].address, ipAddresses[0].port);
            createSecondaryReaders(type, ipAddresses, sharedTagCache, false);
        }
    }

    /**
     * Single-address reader of the kind used as a secondary.
     */
    public MyLapsReader(String address, int port, Race race)
    {
        super(race);
        initWithAddress(address, port);
    }

    public MyLapsEndPoint getEndPoint()
    {
        return endPoint;
    }

    public void setEndPoint(MyLapsEndPoint endPoint)
    {
        this.endPoint = endPoint;
    }

    @Override
    public void setName(String name)
    {

    }

    /**
     * Stores the listener and passes it to every secondary reader.
     */
    @Override
    public void addListener(OnDetectedListener listener, boolean uploadTags)
    {
        this.listener = listener;
        for (RFIDReader reader : readerList)
            reader.addListener(listener, uploadTags);
    }

    @Override
    public void clearListeners()
    {
        this.listener = null;
        for (RFIDReader reader : readerList)
            reader.clearListeners();
    }

    /**
     * Ignored while any reader is started. Otherwise it points this reader at the first address,
     * with port 0 becoming MYLAPS_PORT, rebuilds the secondaries and gives them the current
     * listener. The endpoint is reused, and the new address is used at the next start.
     */
    @Override
    public void setAddresses(Race.IpAddress[] ipAddresses)
    {
        if (isStarted(true))
            return;
        if ((ipAddresses != null) && (ipAddresses.length > 0))
        {
            readerAddress = ipAddresses[0].address;
            readerPort = ipAddresses[0].port;
            if (readerPort == 0)
                readerPort = MyLapsEndPoint.MYLAPS_PORT;
            createSecondaryReaders(type, ipAddresses, sharedTagCache, false);
            for (RFIDReader reader : readerList)
                reader.addListener(listener, false);
        }
    }

    private void initWithAddress(String address, int port)
    {
        // This reader's own cache becomes the shared one, which the primary hands to its
        // secondaries.
        sharedTagCache = tagCache;
        readerAddress = address;
        readerPort = port;
        // A port of 0 means the default MyLaps port, MyLapsEndPoint.MYLAPS_PORT.
        if (readerPort == 0)
            readerPort = MyLapsEndPoint.MYLAPS_PORT;
        name = readerAddress;
        String[] parts = readerAddress.split("\\.");
        if (parts.length > 0)
            id = parts[parts.length - 1];
        endPoint = new MyLapsEndPoint();
        endPoint.setListener(this);
    }

    @Override
    public void start(long startTime, boolean primary)
    {
        // The endpoint is started only when it is disconnected, stopped or has no active
        // connection, so repeated calls don't open a second connection. The primary field controls
        // the screen receiver, while the primary argument controls fan-out to the secondaries.
        if ((endPoint.getState() == MyLapsEndPoint.EndpointState.Disconnected) || (endPoint.getState() == MyLapsEndPoint.EndpointState.Stopped) || !endPoint.isConnectionActive())
        {
            if (this.primary)
                registerScreenOnOffReceiver();
            endPoint.run(readerAddress, readerPort, null);
        }
        if (primary)
            for (RFIDReader reader : readerList)
                reader.start(startTime, primary);
    }

    @Override
    public void stop(boolean primary)
    {
        if (endPoint != null)
        {
            if (this.primary)
                unregisterScreenOnOffReceiver();
            // Exceptions from endPoint.stop are only logged, so the cache is still cleared and the
            // secondaries are still stopped.
            try
            {
                endPoint.stop();
            } catch (Exception ex)
            {
                Log.d("MLReader", String.format("stop:%s", ex.getMessage()));
            }
            tagCache.clear();
        }
        if (primary)
            for (RFIDReader reader : readerList)
                reader.stop(primary);
    }

    @Override
    public void suspend()
    {
        stop(true);
    }

    @Override
    public void resume()
    {
        start(0L, true);
    }

    @Override
    public boolean isStarted(boolean checkAll)
    {
        // Stopped is the only state counted as not started. The loop casts each entry, so every
        // secondary must be a MyLapsReader.
        if (endPoint.getState() == MyLapsEndPoint.EndpointState.Stopped)
            return false;
        if (checkAll)
            for (RFIDReader mReader : readerList)
                if (((MyLapsReader) mReader).getEndPoint().getState() == MyLapsEndPoint.EndpointState.Stopped)
                    return false;
        return true;
    }

    @Override
    public boolean isConnected(boolean checkAll)
    {
        // Only the Active state counts as connected.
        if (endPoint.getState() != MyLapsEndPoint.EndpointState.Active)
            return false;
        if (checkAll)
            for (RFIDReader mReader : readerList)
                if (((MyLapsReader) mReader).getEndPoint().getState() != MyLapsEndPoint.EndpointState.Active)
                    return false;
        return true;
    }

    @Override
    public boolean isClient()
    {
        return true;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ArrayList<String> unconnectedReaders()
    {
        // Lists the addresses whose endpoints are not Active, this reader's address first; the
        // capacity allows for itself plus every secondary.
        ArrayList<String> readers = new ArrayList<>(readerList.size() + 1);
        if (endPoint.getState() != MyLapsEndPoint.EndpointState.Active)
            readers.add(readerAddress);
        for (RFIDReader mReader : readerList)
        {
            MyLapsReader myLapsReader = (MyLapsReader) mReader;
            if (myLapsReader.getEndPoint().getState() != MyLapsEndPoint.EndpointState.Active)
                readers.add(myLapsReader.readerAddress);
        }
        return readers;
    }

    @Override
    public HashMap<String, String> getManufacturers()
    {
        return new HashMap<>();
    }

///////////////////////////////////////

    @Override
    public void tagDetected(MyLapsEndPoint endPoint, PassingRecord.TagData data)
    {
        // detection time in local time
        long timeStamp = endPoint.readerTimeToLocalTime(data.firstSeenTimeStamp);
        String tagHex = data.hexTag;
        String tagId = tagToKey(tagHex);

        Racer racer;

        // The check and the insert happen under one lock on the shared cache, so two readers
        // seeing the same tag can't both pass before either records it. The shortest lap is in
        // seconds and is scaled to ms, so 30 becomes 30000.
        synchronized (sharedTagCache.getLock())
        {
            if (!sharedTagCache._validate(tagId, timeStamp, race.getShortestLap() * 1000L, false))
                return;
            racer = race.findRacerByTag(tagHex);
            if (!_isValidDetect(racer, tagId, timeStamp, sharedTagCache))
                return;
            sharedTagCache._put(tagId, timeStamp);
        }
        try
        {
            // Copied to a local so a concurrent clearListeners can't null it between the check and
            // the call.
            OnDetectedListener listener = this.listener;
            if (listener != null)
                listener.onTagDetected(this, tagHex, timeStamp, racer, data.readerAddress, data.antennaId, data.peakRSSI, data.lowBattery() ? 1 : 0);
        } catch (Exception ex)
        {
            Log.d("onTagReceived", ex.toString());
        }
    }

    @Override
    public void statusChanged(MyLapsEndPoint endPoint, MyLapsEndPoint.EndpointState state)
    {
        // The action is the RFIDReader class name, and every state other than Active is reported
        // as disconnected.
        Intent intent = new Intent(RFIDReader.class.getName());
        if (state != MyLapsEndPoint.EndpointState.Active)
            intent.putExtra("status", "disconnected");
        else
            intent.putExtra("status", "connected");
        FenraroApplication.getInstance().sendBroadcast(intent);
    }
}
