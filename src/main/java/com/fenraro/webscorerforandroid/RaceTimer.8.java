package com.fenraro.webscorerforandroid;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

public class RaceTimer implements WebRequest.WebRequestListener {
    private Race race;
    private final ArrayList<Tap> taps;
    private final HashMap<String,Integer> unassignedTags;
    private MessageServerInterface messageServer;
    private MessageClientInterface messageClient;
    private ClientUpdater clientUpdater;
    private Thread clientThread;
    private final SoundPoolPlayer spp;
    private Handler msgHandler;
    private boolean useSameTimeOption;
    private long lastStartGateSignal;

    private Timer timer;

    public final Object synchObject;
    public final Object racerListSynchObject;

    public static class ToastRunnable implements Runnable {
        private final String message;

        public ToastRunnable(String msg) {
            message = msg;
        }

        @Override
        public void run() {
            // run always shows the full-screen layout.
            showToast(message, true);
        }
        private void showToast(String msg, boolean fullScreen) {

            final Context context = FenraroApplication.getContext();

            @SuppressLint("InflateParams")
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.custom_toast,null);

            TextView toastText = layout.findViewById(R.id.tag);
            toastText.setText(msg);

            Toast toast = new Toast(context);
            if (fullScreen) {
                toast.setGravity(Gravity.FILL, 0, 0);
            }
            else {
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            }
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }
    }

    public void stopNfcReader() {
        FenraroApplication ap = FenraroApplication.getInstance();
        // The application instance is cleared so a later reader starts fresh.
        if (ap.getBluetoothNFC() != null) {
            ap.getBluetoothNFC().stop();
            ap.setBluetoothNFC(null);
        }
    }

    public void initMessageServer() {
        // Calling this again while a server exists does nothing.
        if (messageServer == null) {
            if (race.getSynchMode() == Race.SynchMode.Bluetooth) {
                messageServer = new BluetoothServer();
            }
            else {
                messageServer = new WebSocketServer();
            }
            messageServer.setRace(race);

            // The callback acts only while this device is the server, so a role change leaves late
            // messages unhandled.
            messageServer.start((chipId, racer, time, lapNumber, client) -> {
                if (race.getRole() != Race.DeviceRole.Server) return;
                if (chipId != null) {
                    tagDetected(chipId, time, racer, "BT.WS", 0, 0, 0, lapNumber, client);
                }
                else {
                    // without a chip id the time carries the racer's new status
                    if (Racer.statusToInt(racer.getStatus()) != (int) time) {
                        RaceEvent ev = new RaceEvent(10);
                        ev.setRacer(racer);
                        ev.setRacerStatus(Racer.statusFromInt((int) time));
                        addEvent(ev);
                    }
                }
            });
            if (race.isMasterAutoMode()) {
                startServerClient();
            }
        }
    }

    public void stopMessageServer() {
        if (clientUpdater != null) {
            clientUpdater.stop();
            clientUpdater = null;
        }
        if (messageServer != null) {
            messageServer.stop();
            messageServer = null;
            // The client may be the server itself (see startServerClient), so it is dropped
            // together with it.
            messageClient = null;
        }
    }

    public boolean isMessageServerRunning() {
        return messageServer != null;
    }

    public void initMessageClient(Object deviceOrAddr) {
        // An existing client is reused even if the device type differs. It is restarted only when
        // disconnected.
        if (messageClient == null) {
            if (deviceOrAddr instanceof BluetoothDevice) {
                messageClient = new BluetoothClient();
            } else {
                messageClient = new WebSocketClient();
            }
        }
        messageClient.setRace(race);
        if (!messageClient.isConnected()) {
            messageClient.start(
                deviceOrAddr,
                (chipId, racer, time, lapNumber, client) -> {
                    // Messages are handled only while this device is a client.
                    if (race.getRole() != Race.DeviceRole.Client) return;
                    if (chipId != null) {
                        tagDetected(chipId, time, racer, "BT.WS", 0, 0, 0, lapNumber, client);
                    }
                    else {
                        if (Racer.statusToInt(racer.getStatus()) != (int) time) {
                            RaceEvent ev = new RaceEvent(10);
                            ev.setRacer(racer);
                            ev.setRacerStatus(Racer.statusFromInt((int) time));
                            addEvent(ev);
                        }
                    }
                }
            );
        }
        if (clientUpdater == null) {
            clientUpdater = new ClientUpdater(race, race.isHelperAutoMode());
            clientThread = new Thread(clientUpdater);
            clientThread.setName("clientThread");
            // A daemon thread does not keep the process alive on its own.
            clientThread.setDaemon(true);
            clientThread.start();
        }
    }

    public void stopMessageClient() {
        if (clientUpdater != null) {
            clientUpdater.stop();
            clientUpdater = null;
        }
        if (messageClient != null) {
            messageClient.stop(true);
            messageClient = null;
        }
    }

    public void restartMessageClient() {
        if (clientUpdater != null && messageClient != null) {
            Log.d("RT",String.format("Restarting client updater %b", race.isHelperAutoMode()));
            clientUpdater.setAuto(race.isHelperAutoMode());
        }
    }

    public void restartMessageServer() {
        if (messageServer == null) return;
        // This only toggles auto mode when it disagrees with whether an updater is running. The
        // race is registered again after each change.
        if (race.isMasterAutoMode() && clientUpdater == null) {
            Log.d("RaceTimer", "Enable master auto-mode");
            startServerClient();
            messageServer.registerRace();
        } else if (!race.isMasterAutoMode() && clientUpdater != null) {
            Log.d("RaceTimer", "Disable master auto-mode");
            stopMessageClient();
            messageServer.registerRace();
        }
    }

    private void startServerClient() {
        // In master auto mode the server also acts as the client, and its updater always runs in
        // auto mode.
        messageClient = (MessageClientInterface) messageServer;
        if (clientUpdater == null) {
            clientUpdater = new ClientUpdater(race, true);
            clientThread = new Thread(clientUpdater);
            clientThread.setName("clientThread");
            clientThread.setDaemon(true);
            clientThread.start();
        }
    }

    public void sendRaceStart(long startTime) {
        if (messageServer != null) {
            messageServer.sendStart(startTime);
        }
    }

    public void sendStartWaves(ArrayList<Wave> wavesInfo, long startTime) {
        if (messageServer != null) {
            messageServer.sendStartWaves(wavesInfo, startTime);
        }
    }

    public boolean isMessageClientConnected() {
        return clientUpdater != null && messageClient != null && messageClient.isConnected();
    }

    public void sendToServer(boolean all) {
        if (clientUpdater != null) {
            clientUpdater.updateNow(all);
        }
    }

    public void tagDetected(
        String chipId,
        long time,
        Racer racer,
        String readerAddress,
        int antennaId,
        int peakSignal,
        int battery,
        int lapNumber,
        String client
    ) {
        if (chipId == null) return;
        // A missing racer, or a standalone race not chip timed by NFC or BRFID, is checked on the
        // spot by _onTagDetected. Every other detect becomes a tap whose validity is decided only
        // when its event is processed.
        if (racer == null || (race.getRole() == Race.DeviceRole.Standalone && (!race.chipTiming() || (!race.isNFCChipTiming() && race.getChipTimingSystem() != RFIDReader.ReaderType.BRFID)))) {
            _onTagDetected(false, chipId, time, racer, readerAddress, antennaId,
                    peakSignal, battery, client);
            return;
        }
        Tap tap = race.createTap(time, racer);
        tap.setRfidTag(chipId);
        tap.setReader(readerAddress);
        tap.setAntennaId(antennaId);
        tap.setSignalStrength(peakSignal);
        tap.setBattery(battery);
        tap.setClient(client);

        RaceEvent ev = new RaceEvent(2);
        ev.setContext(racer.getId());
        ev.setTap(tap);
        ev.setOptions(16384);
        // Detects from the master reader are marked with an extra option.
        if (RaceUtils.isMasterReader(readerAddress)) ev.addOption(134217728);
        // the detect is validated when the event is processed
        ev.setEventListener((event) -> {
            Tap tp = event.getTap();
            Racer rc = tp.getRacer();
            boolean valid = true;
            synchronized (synchObject) {  // don't allow concurrent access
                // On a networked device, detects for laps already recorded are ignored
                if (race.getRole() != Race.DeviceRole.Standalone && lapNumber >= 0 && lapNumber < rc.getCurrentLap()) {
                    valid = false;
                }
                if (valid) {
                    valid = rc.isValidLapTime(tp.getTapTime());
                }
            }

            boolean done;
            done = rc.done();

            // A rejected or finished detect is marked handled so the default handler skips it, and
            // its tap is removed and deleted. Only a racer who is not done gets the invalid-detect
            // handling.
            if (!valid || done) {
                Log.d("RT", String.format("Ignore tag %s detect", tp.getRfidTag()));
                event.setHandled(true);  // skip default handler
                asynchRemoveTap(tp, true);
                race.deleteTap(tp);
                if (!done) handleInvalidDetect(rc, tp.getTapTime(), tp.getRfidTag(), tp.getReader(), tp.getAntennaId(), (int) tp.getSignalStrength(), (int) tp.getBattery());
            }
            else {
                // The tap time is made relative to the race start. If the detect predates the
                // start, the current clock is used instead, and the result is floored at 100 ms.
                // Example: start 5050, tag 5000 gives -50, so the clock is used; if that gives 40,
                // the tap stores 100.
                long tapTime = tp.getTapTime() - race.getStartTime();
                if (tapTime <= 0) {
                    Log.d("RT", String.format("Negative tap time: %d, time %d, start time %d", tapTime, tp.getTapTime(), race.getStartTime()));
                    tapTime = System.currentTimeMillis() - race.getStartTime();
                }
                Log.d("RT",String.format("Tag %s detect is valid", tp.getRfidTag()));
                tp.setTapTime(Math.max(tapTime, 100));
                // The bib time starts equal to the chip time.
                tp.setBibTime(tp.getTapTime());
                spp.beep();
                // Toasts are posted to the main looper because views may only be shown from the
                // main thread.
                if (race.isChipDetectPopup() && race.getChipTimingSystem() != RFIDReader.ReaderType.BNFC) {
                    new Handler(Looper.getMainLooper()).post(
                        new ToastRunnable(
                            displayTag(tp.getRfidTag(), rc)
                        )
                    );
                }
            }
        });
        tap.save();
        addEvent(ev);
    }

    private void handleInvalidDetect(Racer rc, long tagTime, String rfidTag, String reader, int antennaId, int peakSignal, int battery) {
        // flag 0x40 is cleared once and reported as a chip time event
        if ((rc.getFlags() & 0x40L) != 0) {
            rc.setFlags(rc.getFlags() & ~0x40L);
            RaceEvent e = new RaceEvent(18);
            e.setRacer(rc);
            e.setTime(rc.getStartTime());
            e.setChipId(rfidTag);
            e.setReaderAddress(reader);
            e.setAntennaId(antennaId);
            e.setPeakSignal(peakSignal);
            e.setBattery(battery);
            addEvent(e);
        }
        // The reader forgets the tag while a wave-start racer has not started, or while the detect
        // falls within the chip read delay after the racer's start. A delay of 10 s means 10000
        // ms.
        if ((race.isWaveStart() && !rc.started()) || (tagTime - rc.getAbsoluteStartTime()) <= race.getChipReadDelay() * 1000L) {
            if (race.getRfidReader() != null) {
                race.getRfidReader().forgetTag(rfidTag);
            }
        }
    }

    private String displayTag(String rfidTag, Racer racer) {
        if (race.useBibs() && racer != null) {
            Object bib = racer.getBib();
            // A non-integer bib is shown as its string.
            if (bib instanceof Integer) {
                rfidTag = String.format(Locale.getDefault(), "%d", (Integer) bib);
            }
            else {
                rfidTag = (String) bib;
            }
        }
        else if (race.getChipIdLength() > 0 && race.getChipIdLength() < rfidTag.length()) {
            // The chip id is cut to its last getChipIdLength() characters when that is shorter.
            // With a length of 4, "E2003412" shows as "3412".
            rfidTag = rfidTag.substring(rfidTag.length() - race.getChipIdLength());
        }
        return rfidTag;
    }

    private void _onTagDetected(
        boolean skipValidation,
        String rfidTag,
        long tagTime,
        Racer racer,
        String reader,
        int antennaId,
        int peakSignal,
        int battery,
        String client
    ) {
        Racer tapRacer = racer;
        if (rfidTag == null) {
            return;
        }
        RaceEvent ev;
        // A racer marked DNS falls through to the unassigned path and is recorded without a racer.
        if (racer != null && !racer.DNS()) {
            if (!skipValidation) {
                boolean validTime = false;
                synchronized (synchObject) {  // don't allow concurrent access
                    validTime = racer.isValidLapTime(tagTime);
                }
                if (!validTime) {
                    handleInvalidDetect(racer, tagTime, rfidTag, reader, antennaId, peakSignal, battery);
                    return;
                }
            }

            if (racer.done()) {
                if (race.getRfidReader() != null) {
                    race.getRfidReader().forgetTag(rfidTag);
                }
                return;
            }

            if (!race.isSelfTimed()) {
                spp.beep();
            }
            if (race.isChipDetectPopup() && race.getChipTimingSystem() != RFIDReader.ReaderType.BNFC) {
                new Handler(Looper.getMainLooper()).post(
                    new ToastRunnable(
                        displayTag(rfidTag, racer)
                    )
                );
            }

            ev = new RaceEvent(2);
            ev.setContext(racer.getId());
        }
        else {
            // In a chip-timed race without chip start or individual start, an unassigned detect
            // within the read delay after the race start is dropped. The reader forgets the tag.
            if (race.chipTiming() && !race.chipStart()
                    && (tagTime - race.getStartTime()) <= (race.getChipReadDelay() * 1000L) && !race.isIndividualStart()) {
                if (race.getRfidReader() != null) {
                    race.getRfidReader().forgetTag(rfidTag);
                }
                return;
            }
            // the tap is recorded as unassigned
            tapRacer = null;
            // In a single-lap race a chip that already has a tap is ignored. The exception is an
            // individual or chip start race whose earlier tap is still lap 0, so the finish detect
            // after the start detect is kept.
            if (!race.multiLap()) {
                Tap tag = findTap(rfidTag, null, true);
                if (tag != null && ((!race.isIndividualStart() && !race.hasChipStart()) || tag.getLapNumber() > 0)) {
                    return;
                }
            }
            if (race.isUnknownTagBeep()) spp.playLongBeep();
            // With chip start, the popup shows only for a chip already seen as unassigned, so its
            // first (start) detect shows none.
            if (race.isChipDetectPopup() && race.getChipTimingSystem() != RFIDReader.ReaderType.BNFC && (!race.chipStart() || unassignedTags.get(rfidTag) != null)) {
                new Handler(Looper.getMainLooper()).post(
                    new ToastRunnable(
                        displayTag(rfidTag, null)
                    )
                );
            }
            ev = new RaceEvent(9);
        }

        long tapTime = tagTime - race.getStartTime();
        if (tapTime <= 0) {
            Log.d("RT", String.format("Negative tap time: %d, time %d, start time %d", tapTime, tagTime, race.getStartTime()));
            tapTime = System.currentTimeMillis() - race.getStartTime();
        }
        // The same 100 ms floor applies as for validated taps. The tap is created without a racer
        // when the chip is unassigned.
        Tap tap = race.createTapSynch(Math.max(tapTime, 100), tapRacer);
        tap.setRfidTag(rfidTag);
        tap.setReader(reader);
        tap.setAntennaId(antennaId);
        tap.setSignalStrength(peakSignal);
        tap.setBattery(battery);
        tap.setClient(client);

        if (tapRacer == null) {  // this is an unassigned chip
            setTapLapNumber(tap, rfidTag);
        }

        ev.setTap(tap);
        ev.setOptions(16384);
        if (RaceUtils.isMasterReader(reader)) ev.addOption(134217728);
        tap.save();
        addEvent(ev);

        if (race.useLynx() && race.getLynxConnector() != null) {
            // Lynx receives the elapsed time with the bib, or the chip id when the chip is
            // unassigned.
            race.getLynxConnector().sendElapsedTime(tapTime, tapRacer != null ? tapRacer.bibToString() : rfidTag);
        }
    }

    // The lap number of an unassigned chip follows from its previous detects
    private void setTapLapNumber(Tap tap, String rfidTag) {
        // Lap numbers are tracked per chip only for multi-lap, individual start or chip start
        // races. The map keeps the last lap given, so a chip seen at lap 2 is given lap 3 next
        // time outside split timing.
        if (race.multiLap() || race.isIndividualStart() || race.chipStart()) {
            Integer lap = unassignedTags.get(rfidTag);
            if (lap != null) {
                if (race.getTimingMode() == Race.TimingMode.SplitTime) {
                    tap.setLapNumber(race.recordStartOnly() ? 0 : race.nextRecordedLap(lap));
                }
                else {
                    tap.setLapNumber(lap + 1);
                }
            }
            else {
                if (race.getTimingMode() == Race.TimingMode.SplitTime) {
                    tap.setLapNumber(race.recordStartOnly() ? 0 : race.firstRecordedLap());
                }
                else {
                    // In individual or chip start races the first detect is the start, lap 0.
                    // Otherwise it counts as lap 1.
                    tap.setLapNumber(race.isIndividualStart() || race.chipStart() ? 0 : 1);
                }
            }
            unassignedTags.put(rfidTag, tap.getLapNumber());
        }
    }

    public void initPhotoCellTimer() {
        PhotoCellTimer.OnDetectedListener listener = new PhotoCellTimer.OnDetectedListener() {
            private final int UPDATE_RACER = 1;
            private final int UPDATE_AND_CREATE_TAP = 2;

            @Override
            public void onTimeDetected(PhotoCellTimer timer, long deviceTime, PhotoCellTimer.PhotoCellChannel channel, boolean useLocalClock, long clNS) {
                if (!useLocalClock) {
                    // The external clock delta is computed once, on the first device time after
                    // the race started, while it is still zero and local time is not used.
                    if (race.getExternalClockDelta() == 0 && !timer.useLocalTime() && race.isStarted()) {
                        race.calculateExternalClockDelta(clNS, deviceTime, true);
                    }
                    if (channel == PhotoCellTimer.PhotoCellChannel.Start) {
                        // Start-channel signals count only with a start gate, and never for mass
                        // or manual wave starts.
                        if (!race.useStartGate() || race.isMassStart() || race.isManualWaveStart()) {
                            return;
                        }
                        lastStartGateSignal = deviceTime;
                        if (race.isIntervalWaveStart()) {
                            startNextWave(deviceTime - race.getStartTime());
                            return;
                        } else if (race.isIntervalOrPursuit()) {
                            synchronized (racerListSynchObject) {  // don't allow concurrent access
                                long gateTime = -1;
                                boolean found = false;
                                Racer r;
                                // All racers sharing the first found racer's interval time are
                                // started or adjusted by one gate signal. The loop stops at the
                                // first racer with a different interval time.
                                while ((r = getNearestRacerToInterval(deviceTime - race.getStartTime())) != null) {
                                    int result = 0;
                                    if (gateTime == -1) {
                                        gateTime = r.getIntervalTime();
                                    } else if (gateTime != r.getIntervalTime()) {
                                        break;
                                    }
                                    if (!r.started()) {
                                        Log.d("timeDetected", String.format("Start racer '%s' time %d", r.getDisplayName(), deviceTime - race.getStartTime()));
                                        startRacer(r, deviceTime - race.getStartTime(), null);
                                        result = UPDATE_RACER;
                                    } else if (r.getStartTime() == gateTime) {
                                        Log.d("timeDetected", String.format("Update racer '%s' start time: %d", r.getDisplayName(), deviceTime - race.getStartTime()));
                                        r.setStartTime(deviceTime - race.getStartTime());
                                        if (r.getStartTime() == gateTime) {
                                            r.setStartTime(r.getStartTime() + 1);
                                        }
                                        r.setGateTime(r.getStartTime());
                                        r.save(false);
                                        result = UPDATE_RACER;
                                    }
                                    if (result >= UPDATE_RACER) {
                                        sendUpdate(0, r, 1, 0);
                                        if (result >= UPDATE_AND_CREATE_TAP) {
                                            Tap tp = race.createNonPersistedTap(r.getStartTime());
                                            tp.setRacer(r);
                                            tp.setLapNumber(0);
                                            tp.setChannel(channel);
                                            tp.save();
                                            asynchAddTap(tp, true);
                                        }
                                    }
                                    found = true;
                                }
                                // With no racer matched, the gate time goes to the last racer
                                // started on its interval time. Gate equal to start means it has
                                // not been set yet.
                                if (!found) {
                                    Racer lastStarted = getLastStartedRacer();
                                    if (lastStarted != null && lastStarted.getStartTime() == lastStarted.getIntervalTime()) {
                                        if (lastStarted.getGateTime() == lastStarted.getStartTime()) {  // only set the gate time once
                                            lastStarted.setGateTime(deviceTime - race.getStartTime());
                                            lastStartGateSignal = 0;
                                            lastStarted.save(false);
                                            Log.d("timeDetected", String.format("Set racer '%s' gate time %d", lastStarted.getDisplayName(), lastStarted.getGateTime()));
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    }
                    // Any other channel, or a start signal not handled above, becomes a plain tap
                    // event at the device time relative to the race start.
                    Tap tb = race.createNonPersistedTap(deviceTime - race.getStartTime());
                    tb.setChannel(channel);
                    tb.save();
                    RaceEvent ev = new RaceEvent(2);
                    ev.setTap(tb);
                    ev.setChannel(channel);
                    ev.setOptions(131072);
                    // This option is added only when useSameTimeOption is set.
                    if (useSameTimeOption) ev.addOption(256);
                    addEvent(ev);
                }
            }

            @Override
            public void onConnected(PhotoCellTimer timer) {
            }

            @Override
            public void onDisconnected(PhotoCellTimer timer) {
            }

            @Override
            public void onPermissionGranted(PhotoCellTimer timer, boolean granted) {
                if (granted) timer.start();
            }
        };

        if (race.getPcTimer() == null) {
            race.setPcTimer(new PhotoCellTimer(race, listener));
        }
        else {
            race.getPcTimer().addListener(listener, false);
        }
        // With no connection type set, the timer starts only once permission is granted.
        if (race.getPcConnectionType() != 0) {
            race.getPcTimer().start();
        }
    }

    public void stopPhotocell() {
        if (race.getPcTimer() != null) {
            race.getPcTimer().stop();
            race.setPcTimer(null);
        }
    }

    private void sendUpdate(long context, Racer racer, int tap) {
        sendResponse(4, context, racer != null ? racer.getId() : 0, tap, 0);
    }

    private void sendUpdate(long context, Racer racer, int tap, long flags) {
        sendResponse(4, context, racer != null ? racer.getId() : 0, tap, flags);
    }

    private void sendResponse(int rsp, long context, Racer racer, int tap) {
        sendResponse(rsp, context, racer != null ? racer.getId() : 0, tap, 0);
    }

    private void sendResponse(int rsp, long context, Racer racer, int tap, long flags) {
        sendResponse(rsp, context, racer != null ? racer.getId() : 0, tap, flags);
    }

    /**
     * Nothing is sent until a message handler is set. The other overloads always send.
     */
    public  void sendResponse(int rsp) {
        if (msgHandler != null) {
            sendResponse(rsp, 0, 0, 0, 0);
        }
    }

    private void sendResponse(int rsp, long context, long racerId, int tap, long flags) {
        Message msg = Message.obtain();
        msg.what = rsp;
        Bundle b = new Bundle();
        b.putLong("RacerId", racerId);
        b.putLong("Context", context);
        b.putInt("Tap", tap);
        b.putLong("Flags", flags);
        msg.setData(b);
        sendMessage(msg);
    }

    private void sendError(String err, long context) {
        Message msg = Message.obtain();
        msg.what = 4000;
        Bundle b = new Bundle();
        b.putString("ErrorMessage", err);
        // The context is sent under the RacerId key.
        b.putLong("RacerId", context);
        msg.setData(b);
        sendMessage(msg);
    }

    public ArrayList<Tap> getTapsToSync(int firstSequence, int lastSequence) {
        ArrayList<Tap> synchTaps = new ArrayList<>();
        Log.d("SYNCHTAPS",String.format("first %d, last %d",firstSequence,lastSequence));
        synchronized (synchObject) {  // don't allow concurrent access
            for (Tap tap : taps) {
                // A tap is skipped if it lies beyond lastSequence, is already synched or has an
                // incomplete bib. Taps below firstSequence are resent only if they are known and
                // have a valid bib.
                if (tap.getSequenceNumber() > lastSequence
                        || tap.isSynched()
                        || tap.isBibIncomplete()
                        || (tap.getSequenceNumber() < firstSequence && (tap.isUnknown() || !tap.isBibValid()))) {
                    continue;
                }
                synchTaps.add(tap);
            }
        }
        Log.d("SYNCHTAPS", String.format("found %d taps",synchTaps.size()));
        return synchTaps;
    }
    public boolean anyTapsToSync() {
        // The full range means every unsynched tap with a complete bib counts.
        return getTapsToSync(0, Integer.MAX_VALUE).size() > 0;
    }

    public int lastTapSequence() {
        // Example: a current sequence of 42 makes 41 the last tap sent.
        return race.currentSequence() - 1;
    }

}
