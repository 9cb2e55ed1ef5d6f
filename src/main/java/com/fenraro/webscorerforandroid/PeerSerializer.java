/*
 * Converts a Race, with its distances, categories, waves, racers, laps, penalties and taps, to and
 * from a versioned binary message for exchange between peers. It also builds and reads small merge
 * request, status and partial-result messages. serializeRace writes a main header and then one
 * record per racer into one buffer. At the same time it fills separate numbered extension
 * sections, patches each section's length and appends them in ascending order. deserializeRace
 * walks that section chain by the stored lengths, decodes the headers in a fixed order through the
 * decodeV helpers, and then reads racers and taps from all sections in lock step inside one
 * database transaction. Instance fields carry counts, flags and the matched previous race from the
 * header decoders to the main loop, so each call overwrites the state left by the one before.
 */
package com.fenraro.webscorerforandroid;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.fenraro.llrplib.DataBuffer;

import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

public class PeerSerializer 
{
    /**
     * Written into every full race message. deserializeRace rejects anything below 7 and reads the
     * later sections (8, 9, 10, 11, 13, 15, 16, 17) only when the sender's version reaches them.
     */
    public static final int PROTOCOL_VERSION = 17;
    /**
     * Request codes written at offset 12 of the short merge messages;
     * deserializePartialRequestHeader hands the code back as requestCode.
     */
    public static final int MERGE_REQUEST = 1;
    public static final int MERGE_RESPONSE = 2;
    public static final int MERGE_STATUS = 3;

    /**
     * Set by decodeV1Header from the header's results flag; tells the racer loop and the tap loop
     * whether result fields and tap records follow.
     */
    private boolean results;
    /**
     * Last exception caught by deserializeRace; getError reports its message, and it stays until a
     * later failure replaces it.
     */
    private Exception ex;
    /**
     * Refreshed by serializeRace, deserializeRace and serializePartialResults; used for the
     * account name and the pro status.
     */
    private FenraroApplication theApp;
    /**
     * Copied from the race in serializeRace before buildV5data runs, because buildV5data reads it
     * to decide whether to fill the recorded-lap bit vector; it also switches lap times to tap
     * offsets.
     */
    private boolean splitTimes;
    /**
     * Computed with the same rule on both sides (manual start, or split time with mass start). In
     * split-time races it decides whether a lap value is the tap time itself or an offset from the
     * racer's start, so sender and reader must agree.
     */
    private boolean manualStart;
    /**
     * Set from the race in serializeRace and from the v6 section in decodeV6Header; when true each
     * racer is cast to RelayTeam and its member records follow it.
     */
    private boolean relay;

    /**
     * Empty string when no exception has been recorded.
     */
    public String getError() {
        return ex != null ? ex.getLocalizedMessage() : "";
    }

    /**
     * Builds the full race message. serializeResults adds live results (start and finish times,
     * laps, penalties and taps); templateOnly is only passed on as a header flag. As a side effect
     * it assigns a random peer id and a GUID when missing or unparsable, and saves the race.
     */
    public DataBuffer serializeRace(Race race, boolean serializeResults, boolean templateOnly)
    {
        theApp = FenraroApplication.getInstance();
        DataBuffer buf = new DataBuffer(4096);
        relay = race.relayRace();
        splitTimes = race.isSplitTime();
        // Must be set before the racer loop, which uses it to turn split-time laps into offsets.
        manualStart = race.isManualStart() || (splitTimes && race.isMassStart());
        // Patched at the very end with the total byte count, once every section is appended.
        buf.putInt(0);		// length of everything
        buf.putInt(PROTOCOL_VERSION);
        // Patched after the racer records with the offset at which the v2 section will begin; the
        // reader uses it to find the section chain, so it is not the size of a fixed header.
        buf.putInt(0);		// header length
        // The web race id is sent only with results or for a local start list; otherwise 0 is
        // sent, and the reader's oldRace lookup then falls back to the peer id.
        if ((!serializeResults && (!race.isLocal() || !race.isStartList())) )
            buf.putInt(0);
        else
            buf.putInt(race.getWsRaceId());
        // A peer id of 0 means none has been assigned yet. The generated id is persisted by the
        // save below, so later sends of the same race carry the same id.
        if (race.getPeerId() == 0)
            race.setPeerId(RaceUtils.getRandomId());
        buf.putInt(race.getPeerId());
        // Read back as the third field in decodeV1Header, where 0 together with a matching account
        // name keeps a plain import at type 0.
        buf.putInt(race.getType());
        // 1 marks a start list without results; decodeV1Header turns it into the Startlist object
        // type.
        buf.putInt( serializeResults ? 0 : 1 );
        buf.putInt( race.isTemplate() ? 1 : 0 );
        buf.putInt(1);
        buf.putInt( templateOnly ? 1 : 0 );
        buf.putInt( race.isPrivate() ? 1 : 0 );
        // Bit set of race options. decodeV1Header tests the same masks, except 0x10 and 0x20,
        // which it does not read back; the importer sets peerDownloaded directly.
        int options = 0;
        if (race.isRegistration())
            options |= 0x02;
        if (race.resultsDownloaded())
            options |= 0x10;
        if (race.peerDownloaded())
            options |= 0x20;
        if (race.chipTiming())
            options |= 0x80;
        if (race.bibIsChipId())
            options |= 0x100;
        if (race.useFinishPhotoCell())
            options |= 0x200;
        if (race.mixedRelayRace())
            options |= 0x400;
        if (race.useStartGate())
            options |= 0x800;
        if (race.chipIdHexEncoding())
            options |= 0x1000;
        if (race.customLapNames())
            options |= 0x2000;
        if (race.useScanner())
            options |= 0x4000;
        if (race.isBestDetect())
            options |= 0x10000;
        if (race.useFlicButton())
            options |= 0x20000;
        if (race.chipStart())
            options |= 0x40000;
        if (race.skippedLaps())
            options |= 0x80000;
        if (race.isUnknownTagBeep())
            options |= 0x400000;
        if (race.isAlphaNumBibs())
            options |= 0x1000000;
        if (race.isFlic2Button())
            options |= 0x2000000;
        if (race.isSelfTimed())
            options |= 0x4000000;
        if (race.isAnyOrder())
            options |= 0x20000000;
        buf.putInt(options);
        buf.putInt(race.checkInRequired() ? 1 : 0);
        // Account type code, 100 for pro and 10 otherwise; the reader skips it.
        buf.putInt( theApp.isPro() ? 100 : 10);
        // Sender account, which decodeV1Header compares case-insensitively with the receiving
        // account to choose the race type.
        buf.putString( theApp.getAccountName(), 255 );
        // Only the part of the name that fits this field is kept here. The v2 section carries the
        // characters from index 44 on, so the reader can rebuild longer names.
        buf.putString( race.getName(), 45);
        UUID uuid = null;
        // A missing GUID is created first, so the parse below normally succeeds.
        if (TextUtils.isEmpty(race.getGuid()))
            race.createGuid();

        // A GUID that UUID.fromString cannot parse is replaced by a fresh one and written back to
        // the race, so later sends stay consistent.
        try {
            uuid = UUID.fromString(race.getGuid());
        } catch (Exception e) {
            uuid = RaceUtils.newUUID();
            race.setGuid(uuid.toString());
        }
        // Persists any peer id or GUID assigned above before they go out, so later messages reuse
        // them.
        race.save(false);

        // The UUID goes out as two 64-bit halves, most significant first; decodeV1Header rebuilds
        // it with new UUID(hi, lo).
        long uuidHi = uuid.getMostSignificantBits();
        long uuidLo = uuid.getLeastSignificantBits();

        buf.putLong( uuidHi );
        buf.putLong( uuidLo );
        // Time zone sent in seconds (the stored value divided by 1000); the reader multiplies by
        // 1000.
        buf.putInt( race.getTimeZone() / 1000 );
        // Dates travel as double seconds since the RaceUtils reference date. RaceUtils yields
        // milliseconds, hence the division by 1000.0, and the reader multiplies by 1000 and adds
        // the reference date back.
        buf.putDouble( RaceUtils.timeIntervalSinceIOSReferenceDate(race.getRaceDate()) / 1000.0 );
        // Without results both slots are 0.0, which the reader treats as unset. A race still
        // running sends the current time in place of its finish time.
        if (serializeResults) {
            buf.putDouble( RaceUtils.timeIntervalSinceIOSReferenceDate(race.getStartTime()) / 1000.0 );
            buf.putDouble( race.completed() ? RaceUtils.timeIntervalSinceIOSReferenceDate(race.getFinishTime()) / 1000.0 :
                    RaceUtils.timeIntervalSinceIOSReferenceDate(System.currentTimeMillis()) / 1000.0 );
        }
        else {
            buf.putDouble(0.0);
            buf.putDouble(0.0);
        }

        // Start type travels as its string form in 51 bytes; a string the reader does not
        // recognise decodes as Mass.
        buf.putString( race.getStartType().toString(), 51 );
        buf.putInt( race.useStartList() ? 1 : 0 );
        buf.putInt( race.getTimingMode().toInteger() );
        buf.putInt( race.getSynchMode().toInteger() );
        buf.putInt( race.multiDistance() ? 1 : 0 );
        buf.putInt( race.multiCategory() ? 1 : 0 );
        buf.putInt( 0 );
        buf.putInt( race.useBibs() ? 1 : 0 );
        buf.putInt( race.useNames() ? 1 : 0 );
        buf.putInt( race.multiLap() ? 1 : 0 );
        // In a live, time-limited race the leader's lap replaces the lap count; the reader skips
        // this slot either way.
        if (serializeResults && !race.isCompleted() && race.timeLimited())
            buf.putInt(race.getLeaderLap());
        else
            buf.putInt( race.getLapCount() );
        buf.putInt( 0 );
        buf.putInt( race.getStartInterval() );
        buf.putInt( race.getRacersPerInterval() );
        buf.putInt( race.getLapCount() );
        // Inverted flag: 1 means the wave start is not manual. decodeV1Header stores it with
        // setIntervalWave.
        buf.putInt( race.isManualWaveStart() ? 0 : 1 );
        buf.putInt(1);
        buf.putInt(0);
        buf.putInt( race.liveRace() ? 1 : 0);
        buf.putInt( race.overallResults() ? 1 : 0);
        buf.putInt( race.categoryResults() ? 1 : 0);
        buf.putInt( race.pace() ? 1 : 0);
        buf.putInt(race.getPaceMetric().toInteger());
        buf.putInt( race.keepOrder() ? 1 : 0);
        // Posted time is sent only with results or for a non-local start list, and only when it is
        // set; otherwise 0.0 goes out, which the reader ignores.
        buf.putDouble( (serializeResults || (!race.isLocal() && race.isStartList())) && race.getPostedTime() != 0 ? RaceUtils.timeIntervalSinceIOSReferenceDate(race.getPostedTime()) / 1000.0 : 0.0 );
        buf.putString(race.getSport(), 51);
        buf.putString(race.getLocation(), 128);
        // The URL follows the same rule as the posted time.
        if (serializeResults || (!race.isLocal() && race.isStartList()))
            buf.putString(race.getUrl(), 256);
        else {
            // One zero byte plus 255 skipped bytes fill the same 256-byte slot that putString(url,
            // 256) uses, so every later offset stays fixed.
            buf.put((byte) 0);
            buf.movePosition(255);
        }
        // These three counts drive the reader's loops over distances, categories and racers, so
        // they must match the records written below.
        buf.putInt(race.getDistances().size());
        buf.putInt(race.getCategories().size());
        buf.putInt(race.getRacers().size());
        // Results flag. When set, each racer record carries result fields and the v2 and v6
        // sections carry tap records.
        buf.putInt(serializeResults ? 1 : 0);
        buf.putInt(race.getAccuracy());
        buf.putInt(race.timeLimited() ? 1 : 0);
        buf.putInt(race.getExcludeTopN());
        // Encoded as 1 for true and 2 for false; decodeV1Header treats only 1 as true.
        buf.putInt(race.excludedLaps() ? 1 : 2);
        buf.putInt(race.allRacersResults() ? 1 : 0);
        // Encoded as 2 for true and 1 for false; decodeV1Header treats 1 as false and any other
        // value as true.
        buf.putInt(race.recordRaceStart() ? 2 : 1);
        buf.putInt(race.teamScores() ? 1 : 0);
        buf.putInt(race.getOriginalTimingMode().toInteger());

        // serialize Distances
        for (Distance distance : race.getDistances()) {
            buf.putString(distance.getName(), 16);
            // During a live time-limited race the leader's lap, at least 1, is sent instead of the
            // lap count. In split-time races a leader lap above 1 becomes
            // race.previousRecordedLap(leaderLap + 1); for example, a leader on lap 3 is sent as
            // previousRecordedLap(4).
            if (serializeResults && !race.isCompleted() && race.timeLimited()) {
                int leaderLap = Math.max(1, distance.getLeaderLap());
                if (leaderLap > 1 && race.isSplitTime())
                    leaderLap = race.previousRecordedLap(leaderLap + 1);
                buf.putInt(leaderLap);

            }
            else
                buf.putInt(distance._getLapCount());
            buf.putFloat( (float) distance.getLength());
            buf.putInt( distance.getEventId() );
        }

        // serialize Categories
        for (Category category : race.getCategories()) {
            buf.putString( category.getName(), 16 );
        }

        // v3 holds open and close times, Lynx settings and third-gender labels. Each racer then
        // adds a 45-byte name, predicted time, id and start-recording flag, and each relay member
        // adds a 45-byte name and 16 bytes.
        DataBuffer v3buf = new DataBuffer(1024);
        v3buf.putInt(3);        // version;
        v3buf.putInt(0);        // length
        // Open and close times of zero or less go out as 0, which decodeV3Header treats as unset.
        v3buf.putDouble(race.getOpenTime() > 0 ? RaceUtils.timeIntervalSinceIOSReferenceDate(race.getOpenTime()) / 1000.0 : 0);
        v3buf.putDouble(race.getCloseTime() > 0 ? RaceUtils.timeIntervalSinceIOSReferenceDate(race.getCloseTime()) / 1000.0 : 0);
        // With no Lynx settings, empty values fill the same 16 + 4 + 4 bytes so the layout stays
        // fixed.
        Race.IpAddress addr = race.findLynxSettings();
        if (addr != null) {
            v3buf.putString(addr.lynxAddress, 16);
            v3buf.putInt(addr.lynxPort);
            v3buf.putInt(addr.lynxSyncType);
        }
        else {
            v3buf.putString("", 16);
            v3buf.putInt(0);
            v3buf.putInt(0);
        }
        v3buf.putString(race.getThirdGender(), 17);
        v3buf.putString(race.getThirdGenderShort(), 7);
        v3buf.movePosition(116);        // future use

        // The v4 header and its per-distance records are built now; the per-racer penalty pairs
        // are appended inside the racer loop, after the distance records, which is where the
        // reader expects them.
        DataBuffer v4buf = buildV4Data(race);

        // waveNamesBuf collects length-prefixed wave, distance and category names while
        // buildV5data writes the waves. It is appended right after lengthNamesBuf and counted in
        // v13's length.
        DataBuffer waveNamesBuf = new DataBuffer(256);
        DataBuffer v5buf = buildV5data(race, waveNamesBuf);

        // Each extension section starts with its number and a length slot at offset 4, patched
        // once its data is complete. The reserved bytes after them are skipped by the reader by
        // the same amounts.
        DataBuffer v7buf = new DataBuffer(1024);        // wave starts
        v7buf.putInt(7);
        v7buf.putInt(0);
        v7buf.movePosition(40); // future use

        DataBuffer v8buf = new DataBuffer(1024);        // info and email data
        v8buf.putInt(8);        // version
        v8buf.putInt(0);        // length
        v8buf.movePosition(40);

        DataBuffer v9buf = new DataBuffer(1024);        // RFID tags, extra info and lap data
        v9buf.putInt(9);        // version
        v9buf.putInt(0);        // length
        v9buf.movePosition(40);

        // In v10 the 20 bytes after the length start with the total first/last-name data length,
        // patched at offset 8, followed by 40 more reserved bytes; the reader skips 4 + 16 + 40.
        DataBuffer v10buf = new DataBuffer(1024);        // extended first/last name data
        v10buf.putInt(10);        // version
        v10buf.putInt(0);        // length
        v10buf.movePosition(20);       // leaving room for header

        v10buf.movePosition(40);    // future use

        DataBuffer v11buf = new DataBuffer(256);        // custom lap names
        v11buf.putInt(11);          // version
        v11buf.putInt(0);           // length
        v11buf.movePosition(40);    // future use

        // The v13 header holds six ints: number, total length, relay-member text-bib bytes, tap
        // text-bib bytes, distance/category name bytes and wave name bytes. Member text bibs and
        // then tap text bibs follow inside v13; the name bytes live in lengthNamesBuf and
        // waveNamesBuf, which are appended right after it.
        DataBuffer v13buf = new DataBuffer(256);
        DataBuffer lengthNamesBuf = new DataBuffer(256);
        v13buf.putInt(13);          // version
        v13buf.putInt(0);           // length
        v13buf.putInt(0);           // relay member text bib length
        v13buf.putInt(0);           // tap text bib length
        v13buf.putInt(0);           // distance and category name length
        v13buf.putInt(0);           // wave name length

        // v15 lists the client of each tap as length-prefixed strings after a 32-byte header.
        DataBuffer v15buf = new DataBuffer(512);        // clients who recorded laps
        v15buf.putInt(15);      // version
        v15buf.putInt(0);       // length
        v15buf.putInt(0);       // fast tap client length
        v15buf.movePosition(20);    // future use

        // Offset just past the 32-byte v15 header. If no tap has a client name, the section is cut
        // back to this point.
        int v15fastTapStart = v15buf.position();

        // v16 holds place/points pairs of 8 bytes each after a 12-byte header.
        DataBuffer v16buf = new DataBuffer(512);        // team scoring custom points
        v16buf.putInt(16);      // version
        v16buf.putInt(0);       // length
        v16buf.putInt(0);       // custom point length

        // v17 holds two 41-byte RFID tags per relay member after a 32-byte header.
        DataBuffer v17buf = new DataBuffer(512);        // RFID tags
        v17buf.putInt(17);      // version
        v17buf.putInt(0);       // length
        v17buf.putInt(0);       // RFID tag length
        v17buf.movePosition(20);  // future use

        // Running byte counts of variable-length data, written into the section headers once the
        // loops are done.
        int v10DataLength = 0;
        int v13DataLength = 0;
        int v13FastTapLength = 0;
        int v15FastTapLength = 0;
        boolean v15FastTapNames = false;
        int v16DataLength = 0;
        int v17RfidLength = 0;

        // serialize Racers
        int racerCount = 0;         // RacerIds are relative order
        // Each racer's fields go to the main buffer and to the sections at once. The reader
        // consumes all of them per racer in the same order, so adding a field to one section needs
        // the matching read in deserializeRace.
        for (Racer racer : race.getRacers()) {
            buf.putInt(racer.getWsRacerId());
            buf.putInt(racer.getUserId());
            buf.putInt(racerCount++);
            // The bib slot carries the numeric bib when bibs are used, and the racer's peer id
            // otherwise. Tap records follow the same rule, so the reader can match taps to racers.
            buf.putInt( race.useBibs() ? racer.getIntBib() : racer.getPeerId());
            buf.putInt(racer.getInterval());
            // indexOf returns -1 for a distance not in the list; the reader's range check then
            // leaves the racer without a distance.
            buf.putInt( race.getDistances().indexOf( racer.getDistance() ) );
            if (race.multiCategory())
                buf.putInt(race.getCategories().indexOf(racer.getCategory()));
            else
                buf.putInt( 0 );
            buf.putInt( racer.checkedIn() ? 1 : 0 );
            // Status code with precedence DNS, DNF, DSQ; for example, a racer flagged both DNS and
            // DSQ goes out as 1.
            buf.putInt( racer.DNS() ? 1 : racer.DNF() ? 2 : racer.DSQ() ? 3 : 0);
            buf.putInt( racer.getAge() );
            buf.putInt( racer.getGender().toInteger() );
            buf.putDouble( racer.getHandicap() );

            // racer name
            buf.putString( racer.getName(), 30);

            // team and team2 names
            buf.putUTF8String(racer.getTeam() != null ? racer.getTeam().getName() : null, 45);
            // Team names are UTF-8 in 45-byte slots; the reader drops the first team name when the
            // race is a relay.
            buf.putUTF8String(racer.getTeam2() != null ? racer.getTeam2().getName() : null, 45);

            // v8 per racer: two 261-byte info fields, a 260-byte email and 40 reserved bytes, 822
            // bytes in all.
            v8buf.putUTF8String(racer.getInfo1(), 261);
            v8buf.putUTF8String(racer.getInfo2(), 261);
            v8buf.putString(racer.getEmail(), 260);     // text only
            v8buf.movePosition(40);   // future use

            // v9 per racer: two 41-byte RFID tags and three 261-byte property values, followed
            // later by lap data when results are sent.
            v9buf.putString(racer.getRfidTag(), 41);
            v9buf.putString(racer.getRfidTag2(), 41);

            HashMap<String, RacerProperty> props = racer.getProperties();
            // Missing properties are written as empty 261-byte slots, so every racer's v9 record
            // keeps the same size; the reader stores only non-empty values.
            RacerProperty prop = props.get("Info3");
            if (prop != null)
                v9buf.putUTF8String(prop.getValue(), 261);
            else
                v9buf.putString(null, 261);
            prop = props.get("Info4");
            if (prop != null)
                v9buf.putUTF8String(prop.getValue(), 261);
            else
                v9buf.putString(null, 261);
            prop = props.get("Info5");
            if (prop != null)
                v9buf.putUTF8String(prop.getValue(), 261);
            else
                v9buf.putString(null, 261);

            // Appends a length-prefixed first/last name record, or a bare 0 when either name is
            // missing, and adds its byte count to v10's data length.
            v10DataLength += serializeFirstLastNames(racer, v10buf);
            // 26-byte wave name in the main record; the reader skips it and uses the 45-byte copy
            // in v7.
            buf.putString(racer.getWave() != null ? racer.getWave().getName() : null, 26);
            // Member count. For relays the member records follow right after it in the main
            // buffer.
            buf.putInt(relay ? ((RelayTeam)racer).getMembers().size() : 0);

            v3buf.putUTF8String(racer.getName(), 45);
            v3buf.putDouble(racer.getPredictedTime() / 1000.0);
            v3buf.putInt((int)racer.getId());
            // 2 when the race records this racer's start, else 1; the reader tests for at least 2.
            v3buf.putInt(race.recordRacerStart(racer) ? 2 : 1);

            // waveIndex is the position in race.getWaves() of the racer's wave, matched by id. It
            // stays 0 when there is no wave start or no match, and version 13+ readers use it
            // before the name.
            int waveIndex = 0;
            if (race.isWaveStart()) {
                Wave wave = racer.getWave();
                v7buf.putUTF8String(wave != null ? wave.getName() : null,45);
                if (wave != null) {
                    for (int i = 0; i < race.getWaves().size(); ++i)
                        if (race.getWaves().get(i).getId() == wave.getId()) {
                            waveIndex = i;
                            break;
                        }
                }
            }
            else
                v7buf.putString(null, 45);
            // v7 per racer: 45-byte wave name, birth date, wave index, 20-byte text bib, start
            // timing point and gate time.
            v7buf.putLong(racer.getDateOfBirth());
            v7buf.putInt(waveIndex);
            if (racer.getTextBib() != null)
                v7buf.putUTF8String(racer.getTextBib(),20);
            else
                v7buf.putString(null, 20);
            v7buf.putInt(racer.getStartTimingPoint());
            v7buf.putInt((int)racer.getGateTime());

            // For each member: bib, 30-byte name, leg and web id in the main buffer; a 45-byte
            // name and 16 zero-valued bytes in v3; a length-prefixed text bib in v13; two tags in
            // v17.
            if (relay) {
                RelayTeam rTeam = (RelayTeam) racer;
                for (int j = 0; j < rTeam.getMembers().size(); ++j) {
                    Racer teamRacer = rTeam.getMembers().get(j);
                    buf.putInt(teamRacer.getIntBib());
                    buf.putString(teamRacer.getName(), 30);
                    buf.putInt(teamRacer.getRelayLeg());
                    buf.putInt(teamRacer.getWsRacerId());

                    v3buf.putUTF8String(teamRacer.getName(), 45);
                    v3buf.putDouble(0);
                    v3buf.putInt(0);                    // racerIndex
                    v3buf.putInt(0);                    // recordStart

                    // putLengthString returns the bytes it wrote; their sum becomes v13's member
                    // text-bib length.
                    v13DataLength += v13buf.putLengthString(teamRacer.getTextBib());
                    v17buf.putString(teamRacer.getRfidTag(), 41);
                    v17buf.putString(teamRacer.getRfidTag2(), 41);
                    // Two 41-byte tags per member.
                    v17RfidLength += 82;
                }
            }

            // Result fields are finished, race time, absolute finish time, an unused int, laps
            // behind, absolute start time and current lap: 40 bytes, which template readers skip
            // in one step.
            if (serializeResults) {
                buf.putInt(racer.finished() ? 1 : 0);
                buf.putDouble(racer.getRaceTime() / 1000.0);
                // Racer finish and start times are offsets from the race start, so the race start
                // is added before converting to seconds since the reference date; an unfinished or
                // unstarted racer sends 0.0.
                buf.putDouble(racer.finished() ? RaceUtils.timeIntervalSinceIOSReferenceDate(race.getStartTime() + racer.getFinishTime() ) / 1000.0 : 0.0 );
                buf.putInt(0);
                buf.putInt( racer.getLapsBehind() );
                buf.putDouble( racer.started() ? RaceUtils.timeIntervalSinceIOSReferenceDate(race.getStartTime() + racer.getStartTime() ) / 1000.0 : 0.0);
                buf.putInt( racer.getCurrentLap() );

                // Only multi-lap races send laps. v9 gets the same count followed by 8 reserved
                // bytes, and the reader skips these 12 bytes before the lap flags.
                int lapCount = race.multiLap() ? racer.getLaps().size() : 0;
                buf.putInt( lapCount );
                v9buf.putInt(lapCount);
                v9buf.movePosition(8);

                // One entry is written for each lap number from 1 up to the number of laps the
                // racer holds. A lap number without a Lap gets time 0, flags 0 and timing point 0.
                // Times go to the main buffer and flags to v9 inside the loop; all timing points
                // go to v9 after the flags.
                if (lapCount > 0) {
                    ArrayList<Integer> timingPoints = new ArrayList<Integer>(lapCount);
                    for (int lapNum = 1; ; ++lapNum) {
                        Lap lap = racer.getLap(lapNum);
                        double lapTime; int lapFlags; int timingPoint=0;
                        if (lap != null) {
                            lapTime = lap.getTime() / 1000.0;
                            // In split-time races a recorded lap is sent as its tap time, made
                            // relative to the racer's start unless the race starts manually. For
                            // example, a start at 5000 ms and a tap at 65000 ms give 60.0 s; the
                            // reader reverses this.
                            if (splitTimes && lapTime > 0)
                                lapTime = (manualStart ? lap.getTapTime() : lap.getTapTime() - racer.getStartTime() ) / 1000.0;
                            lapFlags = (int) lap.getFlags();
                            timingPoint = lap.getTimingPoint();
                        }
                        else {
                            lapTime = 0;
                            lapFlags = 0;
                        }
                        buf.putDouble(lapTime);
                        v9buf.putInt(lapFlags);
                        timingPoints.add(timingPoint);

                        // The exit test sits at the end. With 3 laps, lapNum runs 1, 2 and 3 and
                        // three entries are written, matching lapCount.
                        if (lapNum >= racer.getLaps().size())
                            break;
                    }
                    for (int i = 0; i < timingPoints.size(); ++i)
                        v9buf.putInt( timingPoints.get(i));
                }

                // Per-racer penalties go into v4 as (number, value) pairs of 12 bytes: first the
                // racer's penalties in RacerPenaltyComparator order, then zero-valued pairs up to
                // getPenaltyCount. For example, a count of 3 with one penalty gives (1, v), (2,
                // 0), (3, 0).
                if (race.penalties()) {
                    ArrayList<RacerPenalty> sortablePenalties = new ArrayList<RacerPenalty>(racer.getPenalties());
                    Collections.sort(sortablePenalties, new RacerPenaltyComparator());
                    int k = 0;
                    for (; k < sortablePenalties.size() && k < racer.getPenaltyCount(); ++k) {
                        v4buf.putInt(k + 1);
                        v4buf.putDouble(sortablePenalties.get(k).getValue());
                    }
                    for (; k < racer.getPenaltyCount(); ++k) {
                        v4buf.putInt( k+1);
                        v4buf.putDouble(0);
                    }
                }
            }
        }

        // v2 holds the tap count, team scoring, result display and timing-hardware settings, then
        // per-distance and per-category records, then one record per tap when results are sent.
        DataBuffer v2buf = new DataBuffer(1024);
        v2buf.putInt(2);        // version
        v2buf.putInt(0);        // length

        // Must match the number of tap records appended at the end of v2, so it is 0 when results
        // are not sent.
        v2buf.putInt(serializeResults ? race.getTaps().size() : 0);
        TeamScoring teamScoring = race.getTeamScoring();
        if (race.teamScores()) {
            v2buf.putInt(teamScoring.getType());
            v2buf.putInt(teamScoring.getScoringMembers());
            v2buf.putInt(0);        // future use
            v2buf.putInt(teamScoring.getMinMembers());
            v2buf.putInt(teamScoring.getMaxDisplacers());
            v2buf.putInt(0);        // future use
        }
        else {
            v2buf.movePosition(24);       // 6 ints set to zero
        }
        v2buf.putInt(race.getResultsOrder().toInteger());
        v2buf.putInt(race.getWaveType().toInteger());
        v2buf.putInt(0);            // reserved data
        v2buf.putInt(race.namesInAnyOrder() ? 1 : 0);
        // Without team scoring the display-options slot gets 0x03; the reader reads it only when
        // team scores are on.
        if (race.teamScores())
            v2buf.putInt((int)teamScoring.getDisplayOptions());
        else
            v2buf.putInt(0x03);
        v2buf.putInt(race.getSynchMode().toInteger());
        // Inverted: 0 means faster DSQ, and decodeV2Header sets fasterDsq when it reads 0.
        v2buf.putInt( race.fasterDsq() ? 0 : 1);
        v2buf.putInt(race.genderResults() ? 1 : 0);
        v2buf.putInt(race.fasterNegative() ? 1 : 0);
        v2buf.putInt(1);
        // Age column choice: 1 for age, 2 for birth year, 0 for neither.
        v2buf.putInt(race.racerAge() ? 1 : race.racerBirthYear() ? 2 : 0);
        v2buf.putInt(race.racerGender() ? 1 : 0);
        if (race.teamScores()) {
            v2buf.putInt(teamScoring.getPointsForFirst());
            v2buf.putInt((int)teamScoring.getOptions());
        }
        else
            v2buf.movePosition(8);      // two ints set to zero
        v2buf.putInt(race.getLapMetric());
        v2buf.putInt( race.getChipTimingSystem().toInteger() );
        v2buf.putInt(race.getShortestLap());
        v2buf.putInt(race.getTagCount());
        v2buf.putInt( race.getPcType().toInteger());
        // Finish PhotoCell settings
        if (race.useExternalTimer())
            race.setPhotoCellInitialized(true);
        // Connection type 2 goes out as 3. decodeV2Header maps 3 back to 2, keeps 2, and turns any
        // other value, for example 0, into 1.
        int connectionType = race.getPcConnectionType();
        v2buf.putInt(connectionType == 2 ? 3 : connectionType);				// Finish photo cell connection type
        v2buf.putInt(race.getPcPort());                        // Finish photo cell network port
        v2buf.putString(race.getPcIpAddress(), 16);            // Finish photo cell IP address
        // RFID settings
        if (race.getReaderAddresses() != null && race.getReaderAddresses().length > 0) {
            // Only the first reader address is sent. With none, port 0 and an empty address keep
            // the slot sizes.
            v2buf.putInt(race.getReaderAddresses()[0].port);            // RFID reader port
            v2buf.putString(race.getReaderAddresses()[0].address, 16);  // RFID reader IP address
        }
        else {
            v2buf.putInt(0);            // RFID reader port
            v2buf.putString("", 16);  // RFID reader IP address
        }
        v2buf.putInt(race.getChipIdLength());               // RFID Chip ID length
        v2buf.putInt( race.getChipReadDelay() );
        v2buf.putInt( race.getTimingPoints() );
        v2buf.putInt(race.getAggregatePeriod());

        // The antenna count comes from the race for BNFC or when there is no reader address, and
        // from the first reader address otherwise; decodeV2Header copies it back into the first
        // address for non-BNFC systems.
        if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC || race.getReaderAddresses() == null || race.getReaderAddresses().length == 0)
            v2buf.putInt(race.getAntennaCount());
        else
            v2buf.putInt(race.getReaderAddresses()[0].antennaCount);

        v2buf.putInt(race.getScanCodeLength());
        v2buf.putInt(0);
        v2buf.putInt(race.getReaderTimeout());
        v2buf.putInt(race.getBnfcFlags());               // BNFC Settings
        // Name overflow: the characters from index 44 on, in a 12-byte slot. decodeV2Header
        // appends them to the name read from the main header.
        if (race.getName().length() > 44)
            v2buf.putString(race.getName().substring(44), 12);
        else
            v2buf.putString(null, 12);

        if (race.getReaderAddresses() == null || race.getReaderAddresses().length == 0)
            v2buf.putInt(0);            // antenna power
        else
            v2buf.putInt(race.getReaderAddresses()[0].antennaPower);

        // A missing scanner type is sent as External.
        if (race.getScannerType() != null)
            v2buf.putInt(race.getScannerType().toInteger());
        else
            v2buf.putInt(Race.ScannerType.External.toInteger());

        v2buf.putInt(race.getPcDeadTime());

        // Second bit set for email, sync and automation options; decodeV2Header tests the same
        // masks.
        int emailFlags = 0;
        if (race.isSendEmail()) emailFlags |= 0x02;
        if (race.syncStart())       emailFlags |= 0x04;
        if (race.isAgeYobOptional()) emailFlags |= 0x08;
        if (race.isHelperAutoMode()) emailFlags |= 0x20;
        if (race.isMasterAutoMode()) emailFlags |= 0x40;
        if (race.isIncludeResultsLink()) emailFlags |= 0x80;
        if (race.useLynx()) emailFlags |= 0x200;
        if (race.isMasterAcceptData()) emailFlags |= 0x400;
        if (race.customThirdGender()) emailFlags |= 0x800;

        v2buf.putInt(emailFlags);
        // Button key in the low 16 bits and modifier keys above them; the reader splits them with
        // & 0xffff and >> 16.
        v2buf.putInt(race.getButtonKey() | (race.getAltShiftCtrl() << 16));
        v2buf.putInt(race.getRole().toInteger());

        // Four-byte language slot, written as an empty string when unset.
        if (race.getLanguage() != null)
            v2buf.putString( race.getLanguage(), 4);
        else
            v2buf.putString("", 4);

        v2buf.movePosition(16);
        // The team combine type sits between two 16-byte reserved blocks, and the reader skips the
        // same amounts around it.
        v2buf.putInt( race.teamScores() ? teamScoring.getCombineType() : 0 );
        v2buf.movePosition(16);     // future use

        // Per distance in v2: a 26-byte UTF-8 name and a 16-byte excluded-lap bit vector, which is
        // only filled when excluded laps apply to a distance without a time limit. The
        // length-prefixed name also goes into lengthNamesBuf for v13.
        for ( Distance distance : race.getDistances()) {
            v2buf.putUTF8String(distance.getName(), 26);
            // excluded laps as a bit vector
            if (race.excludedLaps() && !distance.isTimeLimited()) {
                byte[] bitVector = new byte[16];
                distance.timedLapsBitVector(bitVector);
                v2buf.put(bitVector);
            }
            else
                v2buf.movePosition(16);
            lengthNamesBuf.putLengthString(distance.getName());
        }

        // Per category in v2: a 26-byte name, a reserved int and 16 reserved bytes. The
        // length-prefixed names follow the distance names in lengthNamesBuf, the order the reader
        // expects.
        for (Category category : race.getCategories()) {
            v2buf.putUTF8String(category.getName(), 26);
            v2buf.putInt(0);        // reserved
            v2buf.movePosition(16);     // future use
            lengthNamesBuf.putLengthString(category.getName());
        }

        // v6 holds the relay flag, a start type code and 256 reserved bytes, then 52 bytes per
        // tap.
        DataBuffer v6buf = new DataBuffer(1024);        // relay settings
        v6buf.putInt(6);        // version
        v6buf.putInt(0);        // length

        v6buf.putInt(race.relayRace() ? 1 : 0);
        // Start type code: 0 for mass or when no other type matches, 1 wave, 2 individual, 3
        // interval, 4 pursuit; the reader skips it.
        int startType = 0;
        if (!race.isMassStart()) {
            if (race.isWaveStart())
                startType = 1;
            else if (race.isIndividualStart())
                startType = 2;
            else if (race.isIntervalStart())
                startType = 3;
            else if (race.isPursuitStart())
                startType = 4;
        }

        v6buf.putInt(startType);
        v6buf.movePosition(256);        // future use

        // Lap names are written only when custom lap names are on; otherwise v11 holds just its
        // 48-byte header.
        if (race.customLapNames())
            serializeLapNames(race, v11buf);

        // Taps go out in race.getTaps() order, each as one record in v2, v6, v13 and v15. The
        // reader consumes all four per tap, so every record is written even when its values are
        // empty.
        if (serializeResults) {
            // send timing information
            for (Tap tap : race.getTaps()) {
                v2buf.putInt(tap.getSequenceNumber());
                v2buf.putDouble(RaceUtils.timeIntervalSinceIOSReferenceDate(race.getStartTime()+tap.getTapTime()) / 1000.0);
                // The tap's bib slot uses the same bib-or-peer-id rule as the racer records, and
                // is 0 when the tap has no racer.
                v2buf.putInt(tap.getRacer() != null ? (race.useBibs() ? tap.getRacer().getIntBib() : tap.getRacer().getPeerId()) : 0);
                v2buf.putInt(tap.getLapNumber());
                // Fifth field: the tap's own time offset in seconds. When positive, the reader
                // uses it in place of the absolute time converted back.
                v2buf.putDouble(tap.getTapTime() / 1000.0);

                v6buf.putInt(tap.getSequenceNumber());
                // v6 sends the bib time as an absolute time; decoding subtracts the race start
                // again.
                v6buf.putDouble(RaceUtils.timeIntervalSinceIOSReferenceDate(race.getStartTime() + tap.getBibTime()) / 1000.0);
                v6buf.putInt(tap.getChannel().toInteger());
                v6buf.putString(tap.getReader(), 16);
                v6buf.putInt(tap.getAntennaId());
                v6buf.putInt((int)tap.getSignalStrength());
                // RFID index: 0xff when the tap has no tag, which reads back as a negative byte so
                // no tag is restored; 1 when a multi-tag race's tap tag differs from the racer's
                // first tag; otherwise 0. Races without chip timing send 0.
                byte rfidIndex = 0;
                if (race.chipTiming()) {
                    if (tap.getRfidTag() == null)
                        rfidIndex = (byte)0xff;     // mark bib as unknown
                    else if (!race.bibIsChipId() && race.getTagCount() > 1) {
                        rfidIndex = 0;
                        Racer racer = tap.getRacer();
                        if (racer != null && racer.getRfidTag() != null &&
                                !racer.getRfidTag().equalsIgnoreCase(tap.getRfidTag()))
                            rfidIndex = 1;
                    }
                }
                v6buf.put(rfidIndex);
                v6buf.putInt((int)tap.getBattery());
                v6buf.movePosition(7);      // future use

                // The text bib of the tap's racer, or an empty length-prefixed entry, keeps v13's
                // tap entries aligned with the taps.
                v13FastTapLength += v13buf.putLengthString(tap.getRacer() != null ? tap.getRacer().getTextBib() : null);
                // Records whether any client name exists; if none does, the v15 data is dropped
                // below.
                if (!TextUtils.isEmpty(tap.getClient()))
                    v15FastTapNames = true;
                v15FastTapLength += v15buf.putLengthString(tap.getClient());
            }
        }

        // Custom team points as place/points pairs, in SparseIntArray key order.
        SparseIntArray customPoints = race.getTeamScoring().getCustomPoints();
        if (customPoints != null && customPoints.size() > 0)
            for (int i = 0; i < customPoints.size(); ++i) {
                int place = customPoints.keyAt(i);
                int points = customPoints.valueAt(i);
                v16buf.putInt(place);
                v16buf.putInt(points);
                v16DataLength += 4 + 4;
            }

        // The header length is patched only now, after the racer records, so it points to where v2
        // begins once the sections are appended.
        buf.putInt( 8, buf.position());
        // Each section's length slot gets its final size, including its header; the reader steps
        // from section to section by these values.
        v2buf.putInt(4, v2buf.position() );
        v3buf.putInt(4, v3buf.position() );
        v4buf.putInt(4, v4buf.position() );
        v6buf.putInt(4, v6buf.position() );
        v7buf.putInt(4, v7buf.position() );
        v8buf.putInt(4, v8buf.position() );
        v9buf.putInt(4, v9buf.position() );
        v10buf.putInt(4, v10buf.position() );
        v10buf.putInt(8, v10DataLength);
        v11buf.putInt(4, v11buf.position() );
        // v13's length also counts lengthNamesBuf and waveNamesBuf, because they are appended
        // right after it; the reader adds this length to reach v15.
        v13buf.putInt(4, v13buf.position() + lengthNamesBuf.position() + waveNamesBuf.position());
        v13buf.putInt(8, v13DataLength);
        // The reader finds the names 24 + member bytes + tap bytes into the section. For example,
        // 10 member bytes and 30 tap bytes put the distance and category names at offset 64.
        v13buf.putInt(12, v13FastTapLength);
        v13buf.putInt(16, lengthNamesBuf.position());
        v13buf.putInt(20, waveNamesBuf.position());
        // Without any client name, v15 is cut back to its 32-byte header and its fast-tap length
        // stays 0, so the reader reads no client entries.
        if (v15FastTapNames) {
            v15buf.putInt(4, v15buf.position());
            v15buf.putInt(8, v15FastTapLength);
        }
        else {
            v15buf.putInt(4, v15fastTapStart);
            v15buf.position(v15fastTapStart);
            v15FastTapLength = 0;
        }
        Log.d("serializeRace", String.format("v15 length %d, v15 fast-tap length %d", v15buf.position(), v15FastTapLength));

        v16buf.putInt(4, v16buf.position());
        v16buf.putInt(8, v16DataLength);
        v17buf.putInt(4, v17buf.position());
        v17buf.putInt(8, v17RfidLength);

        // Sections are appended in ascending order, with v13's two name buffers right after v13;
        // deserializeRace walks them in this order.
        buf.put(v2buf);
        buf.put(v3buf);
        buf.put(v4buf);
        buf.put(v5buf);
        buf.put(v6buf);
        buf.put(v7buf);
        buf.put(v8buf);
        buf.put(v9buf);
        buf.put(v10buf);
        buf.put(v11buf);
        buf.put(v13buf);
        buf.put(lengthNamesBuf);
        buf.put(waveNamesBuf);
        buf.put(v15buf);
        buf.put(v16buf);
        buf.put(v17buf);

        // The total length is written last, after all sections.
        buf.putInt(0, buf.position());      // length

        return buf;
    }

    /**
     * Builds v4: penalty settings (flag plus 24 bytes), handicap settings (flag plus 20 bytes),
     * the lap-penalty flag, the handicap auto mode, 248 reserved bytes, then 68 bytes per
     * distance. serializeRace appends the racer penalties and patches the length again.
     */
    private DataBuffer buildV4Data(Race race) {
        DataBuffer v4buf = new DataBuffer(1024);
        v4buf.putInt(4);            // version
        v4buf.putInt(0);            // length

        v4buf.putInt(race.penalties() ? 1 : 0);
        // The penalty block takes 24 bytes either way: four ints and a reserved double, or a
        // 24-byte skip.
        if (race.penalties()) {
            Penalty penalty = race.getPenalty();
            v4buf.putInt(penalty.valueOther() ? 1 : 0);
            v4buf.putInt(penalty.getType());
            v4buf.putInt(0);
            v4buf.putInt(penalty.adjustTime() ? 1 : 0);
            v4buf.putDouble(0);             // future use
        }
        else
            v4buf.movePosition(24);

        v4buf.putInt( race.handicaps() ? 1 : 0 );
        // The handicap block takes 20 bytes: a type and two doubles, or a 20-byte skip.
        if (race.handicaps()) {
            Handicap handicap = race.getHandicap();
            v4buf.putInt(handicap.getType());
            v4buf.putDouble(handicap.getaFactor());
            v4buf.putDouble(handicap.getbFactor());
        }
        else
            v4buf.movePosition(20);

        v4buf.putInt( race.penalties() && race.getPenalty().lapPenalty() ? 1 : 0);
        // -1 stands for no handicaps; the reader uses this slot only when handicaps are on.
        v4buf.putInt( race.handicaps() ? race.getHandicap().getAutoMode() : -1);

        v4buf.movePosition(248);    // future use

        // Per distance, 68 bytes: penalty count, penalty time, lap length (0 unless lap distances
        // are used), skipped-lap bit vector, option bits, skipped-start flag and 28 reserved
        // bytes.
        for (Distance distance : race.getDistances())
        {
            v4buf.putInt(distance._getPenaltyCount());
            v4buf.putDouble(distance.getPenaltyTime());
            v4buf.putFloat(race.useLapDistance() ? (float)distance.getLapLength() : 0);
            // skipped laps as a bit vector
            if (race.skippedLaps() && distance.skippedLapCount() > 0) {
                byte[] bitVector = new byte[16];
                distance.skippedLapsBitVector(bitVector);
                v4buf.put(bitVector);
            }
            else
                v4buf.movePosition(16);
            // Option bits: 1 time limited, 2 excluded laps, 4 record start; for example, a
            // time-limited distance that records its start gives 5.
            v4buf.putInt((distance.isTimeLimited() ? 1 : 0)
                    | (distance.hasExcludedLaps() ? 2 : 0)
                    | (distance.recordStart() ? 4 : 0));
            // Whether lap 0, the start, is skipped; the reader restores it with addSkippedLap(0).
            v4buf.putInt( distance.isSkippedLap(0) ? 1 : 0);
            v4buf.movePosition(28);
        }

        v4buf.putInt(4, v4buf.position() );     // length
        return v4buf;
    }

    /**
     * Builds v5: a 16-byte recorded-lap bit vector, the wave count, 256 reserved bytes, then 159
     * bytes per wave. The second parameter receives each wave's name, distance name and category
     * name as length-prefixed strings, in that order, which decodeV5WaveData reads back.
     */
    private DataBuffer buildV5data(Race race, DataBuffer v13buf) {
        DataBuffer v5buf = new DataBuffer(1024);
        v5buf.putInt(5);            // version
        v5buf.putInt(0);            // length

        byte[] recordedLaps = new byte[16];
        // Filled only for split-time races; otherwise the 16 bytes stay as allocated.
        if (splitTimes)
            race.recordedLapsBitVector(recordedLaps);
        v5buf.put(recordedLaps);

        // The wave count is 0 unless the race uses a wave start, so the reader creates no waves.
        v5buf.putInt(race.isWaveStart() ? race.getWaves().size() : 0);
        v5buf.movePosition(256);        // future use

        if (race.isWaveStart())
            for (Wave wave : race.getWaves()) {
                v5buf.putUTF8String(wave.getName(), 51);
                v13buf.putLengthString(wave.getName());
                v5buf.putInt(wave.isAutoCreated() ? 1 : 0);
                Distance distance = wave.getDistance();
                if (distance != null)
                    v5buf.putUTF8String(wave.getDistance().getName(), 26);
                else
                    v5buf.putString(null, 26);
                if (wave.getCategory() != null)
                    v5buf.putUTF8String(wave.getCategory().getName(), 26);
                else
                    v5buf.putString(null, 26);
                v5buf.putInt(wave.getInterval());
                // Wave start offsets are sent as absolute seconds; decodeV5WaveData subtracts the
                // race start again.
                v5buf.putDouble(RaceUtils.timeIntervalSinceIOSReferenceDate(race.getStartTime() + wave.getStartTime()) / 1000.0);
                v5buf.movePosition(40);     // future use

                // An absent distance or category still gets an empty entry, keeping three names
                // per wave.
                v13buf.putLengthString(wave.getDistance() != null ? wave.getDistance().getName() : null);
                v13buf.putLengthString(wave.getCategory() != null ? wave.getCategory().getName() : null);
            }

        v5buf.putInt(4, v5buf.position() );     // length
        return v5buf;
    }

    /**
     * Writes one v10 record per racer. When both FirstName and LastName properties exist, it
     * writes a 4-byte length that counts itself, followed by both strings; otherwise it writes a
     * bare 0. It returns the bytes written, 4 in the bare case.
     */
    private int serializeFirstLastNames(Racer racer, DataBuffer v10buf) {
        int extraLength = 4;

        HashMap<String, RacerProperty> props = racer.getProperties();
        RacerProperty firstNameProp = props.get("FirstName");
        RacerProperty lastNameProp = props.get("LastName");

        if (firstNameProp != null && lastNameProp != null) {
            int start = v10buf.position();
            // Reserves the length slot, which is filled once the strings are in.
            v10buf.movePosition(4);
            v10buf.putString(firstNameProp.getValue());
            v10buf.putString(lastNameProp.getValue());
            // For example, if the two strings take 12 bytes, the slot gets 16.
            v10buf.putInt(start, v10buf.position() - start);
            extraLength = v10buf.position() - start;
        }
        else
            v10buf.putInt(0);

        return extraLength;
    }

    /**
     * Writes one v11 entry per lap index, from 0 for an individual start or from 1 otherwise, up
     * to getLapCount(true) inclusive. An unnamed lap gets 0; a named one gets a length that counts
     * its own 4 bytes, followed by the name. decodeV11LapNames walks the same indexes.
     */
    private int serializeLapNames(Race race, DataBuffer v11buf) {
        boolean individualStart = race.isIndividualStart();
        int lapIndex = individualStart ? 0 : 1;
        // For example, 3 laps with a mass start write entries for indexes 1, 2 and 3; an
        // individual start adds index 0.
        int lapCount = 1 + race.getLapCount(true);
        int extraLength = 0;

        for ( ; lapIndex < lapCount; ++lapIndex) {
            LapName lapName = race.getLapNameForLap(lapIndex);
            if (lapName == null || TextUtils.isEmpty(lapName.getName())) {
                v11buf.putInt(0);
                extraLength += 4;
            }
            else {
                int start = v11buf.position();
                v11buf.movePosition(4);
                v11buf.putString(lapName.getName());
                v11buf.putInt(start, v11buf.position() - start);
                extraLength += v11buf.position() - start;
            }
        }

        return extraLength;
    }

    /**
     * The existing local race matching the imported one by web id or peer id. decodeV1Header looks
     * it up for results and templates, and getOldRace exposes it.
     */
    private Race oldRace;
    /**
     * Reference date in ms, fetched once per deserializeRace and used by decodeV1Header and
     * decodeV3Header to turn seconds back into absolute times.
     */
    private long iOsReferenceDate;
    /**
     * How the import will be used. Template and MergeStartlist imports drop status and results,
     * and Template imports also drop dates, location and URL.
     */
    private Race.UseAs usage;
    /**
     * Counts from the v1, v2 and v5 headers that size the decode loops.
     */
    private int nTaps;
    private int nDistances;
    private int nCategories;
    private int nRacers;
    private int nWaves;
    /**
     * Sender account name from the main header, compared with this device's account when choosing
     * the race type.
     */
    private String account;

    /**
     * Rebuilds a Race from a full message inside one database transaction. It returns null when
     * the header is rejected or any step throws; on failure the partial race is deleted and the
     * error kept for getError. On success the race is upgraded and saved, and the transaction is
     * marked successful.
     */
    public Race deserializeRace(DataBuffer buf, Race.UseAs usage) {
        int racerIndex = 0;
        Race race = null;
        theApp = FenraroApplication.getInstance();
        results = false;
        iOsReferenceDate = RaceUtils.iOSReferenceDate();
        this.usage = usage;
        oldRace = null;

        // Everything below, including creating the race, runs in one transaction, and every return
        // path ends it.
        DatabaseOpenHelper helper = FenraroApplication.getInstance().getDatabase();
        try {
            helper.beginTransaction();

            int fieldCount = buf.getInt();
            int version = buf.getInt();
            int headerLength = buf.getInt();
            // Rejects a message whose header offset is 512 or less, whose version is below 7, or
            // whose header offset lies beyond the total length.
            if (headerLength <= 512 || version < 7 || headerLength > fieldCount) {
                helper.endTransaction();
                return null;
            }

            // Sections are chained: each starts with its number and, at offset 4, its length. A
            // slice of that length is cut from the stream, and its first two ints are read before
            // the next section.
            int start = headerLength;
            DataBuffer v2buf = buf.createDataBuffer(start, buf.getInt(start + 4));
            v2buf.getInt();     // version
            // Advances by the section length, which includes the section's 8-byte start.
            start += v2buf.getInt();
            DataBuffer v3buf = buf.createDataBuffer(start, buf.getInt(start + 4));
            v3buf.getInt();
            start += v3buf.getInt();
            DataBuffer v4buf = buf.createDataBuffer(start, buf.getInt(start + 4));
            v4buf.getInt();
            start += v4buf.getInt();
            DataBuffer v5buf = buf.createDataBuffer(start, buf.getInt(start + 4));
            v5buf.getInt();
            start += v5buf.getInt();
            DataBuffer v6buf = buf.createDataBuffer(start, buf.getInt(start + 4));
            v6buf.getInt();
            start += v6buf.getInt();
            DataBuffer v7buf = buf.createDataBuffer(start, buf.getInt(start + 4));
            v7buf.getInt();
            // The v7 length is needed twice: to step to v8, and to find the per-racer data size
            // after its 48-byte header (8 bytes plus 40 reserved). For example, a length of 48
            // means no wave records.
            int v7length = v7buf.getInt();
            int v7datalen = v7length - 48;

            DataBuffer v8buf = null;
            DataBuffer v9buf = null;
            DataBuffer v10buf = null;
            DataBuffer v11buf = null;
            int v11datalen = 0;
            DataBuffer v13buf = null;
            DataBuffer v13dataBuf = null;
            int v13datalen = 0;
            int v13TapBibLength = 0;
            DataBuffer v13WaveNamesBuf = null;
            DataBuffer v15buf = null;
            int v15datalen = 0;
            int v15FastTapDataLength = 0;
            DataBuffer v16buf = null;
            int v16datalen = 0;
            DataBuffer v17buf = null;
            int v17datalen = 0;

            // Later sections are read only when the sender's version includes them; missing ones
            // stay null with data lengths of 0, which turns off the matching reads.
            if (version >= 8) {
                start += v7length;
                v8buf = buf.createDataBuffer(start, buf.getInt(start + 4));
                v8buf.getInt();
                start += v8buf.getInt();

                if (version >= 9) {
                    v9buf = buf.createDataBuffer(start, buf.getInt(start + 4));
                    v9buf.getInt();
                    start += v9buf.getInt();

                    if (version >= 10) {
                        v10buf = buf.createDataBuffer(start, buf.getInt(start + 4));
                        v10buf.getInt();
                        start += v10buf.getInt();

                        if (version >= 11) {
                            v11buf = buf.createDataBuffer(start, buf.getInt(start + 4));
                            v11buf.getInt();
                            // v11's total length is kept, and 48 is subtracted later, after the
                            // header is skipped, to leave just the lap-name bytes.
                            v11datalen = v11buf.getInt();
                            start += v11datalen;

                            if (version >= 13) {
                                v13buf = buf.createDataBuffer(start, buf.getInt(start + 4));
                                v13buf.getInt();
                                // Reads v13's total length and the four byte counts that locate
                                // the text bibs and the two name blocks.
                                int v13length = v13buf.getInt();

                                v13datalen = v13buf.getInt();
                                v13TapBibLength = v13buf.getInt();

                                int v13NamesLength = v13buf.getInt();
                                int v13WaveNamesLength = v13buf.getInt();

                                Log.d("deserializeRace", String.format("v13data position %d", v13buf.position()));

                                // The names start after the 24-byte header and both text-bib
                                // blocks. For example, a section at 5000 with 10 member bytes and
                                // 30 tap bytes gives 5064 for the distance and category names, and
                                // 5064 plus their length for the wave names.
                                v13dataBuf = buf.createDataBuffer(v13buf.position() + start + v13datalen + v13TapBibLength, v13NamesLength);
                                v13WaveNamesBuf = buf.createDataBuffer(v13buf.position() + start + v13datalen + v13TapBibLength + v13NamesLength, v13WaveNamesLength);

                                // v13's length covers the two name blocks, so this lands on v15.
                                start += v13length;

                                if (version >= 15) {
                                    v15buf = buf.createDataBuffer(start, buf.getInt(start + 4));
                                    v15buf.getInt();
                                    // The v15 length steps to v16; the fast-tap length says how
                                    // many client bytes follow the 32-byte header.
                                    v15datalen = v15buf.getInt();
                                    v15FastTapDataLength = v15buf.getInt();
                                    start += v15datalen;

                                    Log.d("deserializeRace", String.format("v15 length %d, v15 fast-tap length %d", v15datalen, v15FastTapDataLength));

                                    if (version >= 16) {
                                        v16buf = buf.createDataBuffer(start, buf.getInt(start + 4));
                                        v16buf.getInt();
                                        int v16length = v16buf.getInt();
                                        v16datalen = v16buf.getInt();
                                        start += v16length;

                                        Log.d("deserializeRace", String.format("v16 length %d, v16 points length %d", v16length, v16datalen));

                                        // v17 is the last section, so start is not advanced past
                                        // it.
                                        if (version >= 17) {
                                            v17buf = buf.createDataBuffer(start, buf.getInt(start + 4));
                                            v17buf.getInt();
                                            int v17len = v17buf.getInt();
                                            v17datalen = v17buf.getInt();

                                            Log.d("deserializeRace", String.format("v17 length %d, v17 rfid length %d", v17len, v17datalen));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Back to the main header; the racer records are read from the same stream after the
            // distance and category records.
            buf.position(12);       // skip the length, version and header length fields
            race = Race.createNewRace();

            // Set directly, because the sender's options bit for this flag is not decoded.
            race.setPeerDownloaded(true);
            // Header decode order matters: v1 sets the counts, the results flag, the type and
            // manualStart; v2 needs teamScores from v1; v16 needs the team scoring object; v5
            // needs the timing mode.
            decodeV1Header(race, buf);
            decodeV2Header(race, v2buf);
            decodeV16CustomPoints(race, v16buf, v16datalen);
            decodeV3Header(race, v3buf);
            decodeV4Header(race, v4buf);
            decodeV5Header(race, v5buf);
            decodeV6Header(race, v6buf);
            // Skips each section's reserved header bytes so the read positions reach the first
            // per-racer record. v8's 40 reserved bytes are skipped only when the version is above
            // 8.
            v7buf.movePosition(40);   // future use
            if (v8buf != null && version > 8)
                v8buf.movePosition(40);   // future use
            if (v9buf != null)
                v9buf.movePosition(40);   // future use
            if (v10buf != null) {
                // This data length is not needed here, because decodeFirstLastNames reads each
                // record's own length.
                v10buf.getInt();          // start of FirstName and LastName data
                v10buf.movePosition(16);
                v10buf.movePosition(40);   // future use
            }
            if (v11buf != null) {
                v11buf.movePosition(40); // future use
                // Leaves only the lap-name bytes: the section length minus its 48-byte header.
                v11datalen -= 48;
            }
            if (v15buf != null) {
                v15buf.movePosition(20); // future use
            }
            if (v17buf != null) {
                v17buf.movePosition(20); // future use
            }

            ArrayList<Distance> decodedDistances = new ArrayList<Distance>();
            ArrayList<Category> decodedCategories = new ArrayList<Category>();
            ArrayList<Wave> decodedWaves;

            // Distances are rebuilt in the order sent, so the racers' distance indexes match. The
            // name comes from v2, or from version 13 on from v13's length-prefixed list.
            for (int k=0; k < nDistances; ++k) {
                String distanceName = v2buf.getString(26);
                if (version >= 13)
                    distanceName = v13dataBuf.getLengthString(256);

                // Skips the 16-byte distance name in the main record.
                buf.movePosition(16);
                Distance distance = race.createDistance(distanceName);
                decodedDistances.add(distance);
                distance.setLapCount(buf.getInt());
                distance.setLength(buf.getFloat());
                distance.setEventId(buf.getInt());

                byte[] bitVector = new byte[16];
                v2buf.get(bitVector);
                // The bit vector is always consumed but applied only when excluded laps are on;
                // the skipped-lap vector below follows the same pattern.
                if (race.excludedLaps())
                    distance.setTimedLapsFromBitVector(bitVector);

                distance.setPenaltyCount(v4buf.getInt());
                distance.setPenaltyTime((int) v4buf.getDouble());
                distance.setLapLength(v4buf.getFloat());
                // Any distance with a lap length turns on lap distances for the whole race.
                if (distance.getLapLength() > 0)
                    race.setUseLapDistance(true);
                // A completed race imported as-is marks each of its distances completed.
                if (race.isRace() && (usage == Race.UseAs.AsIs && race.isCompleted()))
                    distance.setCompleted(true);
                byte[] skippedLapsBitVector = new byte[16];
                v4buf.get(skippedLapsBitVector);
                if (race.skippedLaps())
                    distance.setSkippedLapsFromBitVector(skippedLapsBitVector);
                int options = v4buf.getInt();
                distance.setTimeLimited((options & 1) != 0);
                distance.setExcludedLaps((options & 2) != 0);
                distance.setRecordStart((options & 4) != 0);
                // Skipped-start flag.
                if (v4buf.getInt() != 0)
                    distance.addSkippedLap(0);      // skipped start
                v4buf.movePosition(28);
            }
            // Categories follow the same pattern: the 16-byte main name is skipped, and v2
            // supplies a 26-byte name plus 20 reserved bytes.
            for (int m = 0; m < nCategories; ++m) {
                String categoryName = v2buf.getString(26);
                if (version >= 13)
                    categoryName = v13dataBuf.getLengthString(256);

                buf.movePosition(16);
                decodedCategories.add(race.createCategory(categoryName));
                v2buf.getInt();
                v2buf.movePosition(16);
            }
            // Waves are decoded after distances and categories because they are linked to them by
            // name lookups.
            decodedWaves = decodeV5WaveData(race, v5buf, v13WaveNamesBuf);
            decodeV11LapNames(race, v11buf, v11datalen);

            // Per racer, reads follow the order serializeRace wrote them in: main record with v3
            // names, v7, relay members (main, v3, v13, v17), v8, v9, v10, then results in main, v9
            // and v4.
            for ( ; racerIndex < nRacers; racerIndex++) {
                Racer racer = race.addRacer(true);
                racer.setWsRacerId(buf.getInt());
                racer.setUserId(buf.getInt());
                buf.getInt();         // numeric ID
                int peerId = buf.getInt(); // peerId
                // The bib slot holds a bib only when the race uses bibs; it is always kept as the
                // peer id, which the tap records use when bibs are off.
                racer.setBib( race.useBibs() ? peerId : 0 );
                racer.setPeerId( peerId);
                racer.setInterval(buf.getInt());
                int distanceIndex = buf.getInt();
                int categoryIndex = buf.getInt();

                // Out-of-range indexes, such as -1 for no distance, leave the racer unassigned.
                if (race.multiDistance() && distanceIndex >= 0 && distanceIndex < decodedDistances.size())
                    racer.addToDistance(decodedDistances.get(distanceIndex));
                if (race.multiCategory() && categoryIndex >= 0 && categoryIndex < decodedCategories.size())
                    racer.addToCategory(decodedCategories.get(categoryIndex));

                // When a source that is not a template is imported as a template or a start-list
                // merge, its check-in status is dropped.
                if ((usage == Race.UseAs.Template || usage == Race.UseAs.MergeStartlist) && !race.isTemplate())
                    buf.getInt();       // ignore checked in status
                else
                    racer.setCheckedIn(buf.getInt() != 0);

                // Status codes are 1 DNS, 2 DNF, 3 DSQ. Template and MergeStartlist imports always
                // drop DNF and DSQ, and keep DNS only when the source is a template.
                int racerFlags = buf.getInt();
                if (racerFlags == 1) {
                    if ((usage == Race.UseAs.Template || usage == Race.UseAs.MergeStartlist) && !race.isTemplate() )
                        ;
                    else
                        racer.setDNS(true);
                }
                else if ((usage == Race.UseAs.Template || usage == Race.UseAs.MergeStartlist) )
                    ;
                else if (racerFlags == 2)
                    racer.setDNF(true);
                else if (racerFlags == 3)
                    racer.setDSQ(true);

                racer.setAge(buf.getInt());
                racer.setGender( Racer.Gender.fromInteger(buf.getInt()));
                racer.setHandicap(buf.getDouble());
                // The name comes from v3's 45-byte UTF-8 copy; the 30-byte copy in the main record
                // is skipped.
                racer.setName( v3buf.getString(45));
                buf.movePosition(30);
                // Pro template and start-list imports add racer names to the name list, tagged 1
                // for relays.
                if (!TextUtils.isEmpty(racer.getName()) && FenraroApplication.getInstance().isPro() && (usage == Race.UseAs.Template || usage == Race.UseAs.MergeStartlist))
                    NameObject.addNewName(racer.getName(), relay ? 1 : 0);

                racer.setPredictedTime((long)(v3buf.getDouble() * 1000));
                // The sender's racer id is not used.
                v3buf.getInt();
                racer.setRecordStart(v3buf.getInt() >= 2);

                String teamOneName = buf.getString(45);
                String teamTwoName = buf.getString(45);

                // The first team is ignored for relays; the second team is always applied when
                // named.
                if (!relay && !TextUtils.isEmpty(teamOneName))
                    race.createTeam(teamOneName, Team.TeamType.Team).add(racer);
                if (!TextUtils.isEmpty(teamTwoName))
                    race.createTeam(teamTwoName, Team.TeamType.Team2).add(racer);

                // Skips the 26-byte wave name; the 45-byte one in v7 is used instead.
                buf.movePosition(26);

                // Version 13+ picks the wave by index from decodedWaves; older messages, or an
                // index beyond the list, look it up by name. If that still finds nothing, a wave
                // is created with the racer's start time, and with its interval for interval-wave
                // races.
                if (v7datalen > 0) {
                    // unreadable wave data leaves the remaining wave fields unset
                    try {
                        String waveName = v7buf.getString(45);
                        racer.setDateOfBirth(v7buf.getLong());
                        int waveIndex = v7buf.getInt();
                        if (race.isWaveStart() && !TextUtils.isEmpty(waveName))  {
                            Wave wave = null;
                            if (version >= 13 && waveIndex < decodedWaves.size())
                                wave = decodedWaves.get(waveIndex);
                            else
                                wave = race.findWave(waveName);
                            if (wave == null) {
                                wave = race.createWave(waveName);
                                if (race.isIntervalWaveStart())
                                    wave.setInterval(racer.getInterval());
                                wave.setStartTime(racer.getStartTime());
                            }
                            racer.addToWave(wave);
                        }

                        racer.setTextBib(v7buf.getString(20));
                        racer.setStartTimingPoint(v7buf.getInt());
                        racer.setGateTime(v7buf.getInt());
                    } catch (Exception ignored) {
                    }
                }

                // The member count is always read, to keep the stream aligned; members are decoded
                // only for relays.
                int relayTeamMemberCount = buf.getInt();
                if (relay) {
                    RelayTeam rTeam = (RelayTeam) racer;
                    rTeam.saveTeam();

                    for (int j = 0; j < relayTeamMemberCount; ++j) {
                        int bib = buf.getInt();
                        String name = v3buf.getString(45);
                        buf.movePosition(30);
                        int leg = buf.getInt();

                        Racer racerMember = rTeam.createMember(name, leg);
                        racerMember.setBib(bib);
                        // The team takes the bib of its leg-1 member when it has none; the text
                        // bib below follows the same rule.
                        if (rTeam.getIntBib() == 0 && leg == 1)
                            rTeam.setIntBib(bib);

                        racerMember.setWsRacerId(buf.getInt());
                        // Skips the predicted time and the two ints written as 0 for members.
                        v3buf.movePosition(16);

                        // Member text bibs are read only while v13's member byte count remains;
                        // each entry uses its length plus the 4-byte prefix.
                        if (v13datalen > 0) {
                            int length = v13buf.getInt();
                            if (length > 0) {
                                String textBib = v13buf.getCString(256);
                                if (!TextUtils.isEmpty(textBib)) {
                                    racerMember.setTextBib(textBib);
                                    if (leg == 1 && TextUtils.isEmpty(rTeam.getTextBib()))
                                        rTeam.setTextBib(textBib);
                                }
                            }
                            v13datalen -= length + 4;
                        }

                        // v17 tags are read the same way, 82 bytes per member.
                        if (v17datalen > 0) {
                            racerMember.setRfidTag(v17buf.getString(41));
                            racerMember.setRfidTag2(v17buf.getString(41));
                            v17datalen -= 82;
                        }
                    }
                }

                // Running out of v8 data is logged, and the racer keeps no info or email.
                if (v8buf != null)
                    try {
                        racer.setInfo1(v8buf.getString(261));
                        racer.setInfo2(v8buf.getString(261));
                        racer.setEmail(v8buf.getString(260));         // text only
                        v8buf.movePosition(40);   // future use
                    } catch (BufferUnderflowException ex) {
                        Log.d("deserializeRace", "v9:" + ex.getLocalizedMessage());
                    }
                // v9 tags and Info3 to Info5; only non-empty values become properties.
                if (v9buf != null) {
                    racer.setRfidTag(v9buf.getString(41));
                    racer.setRfidTag2(v9buf.getString(41));
                    HashMap<String, RacerProperty> props = new HashMap<String, RacerProperty>();

                    String prop = v9buf.getString(261);
                    if (!TextUtils.isEmpty(prop))
                        props.put("Info3", new RacerProperty(0, "Info3", prop));
                    prop = v9buf.getString(261);
                    if (!TextUtils.isEmpty(prop))
                        props.put("Info4", new RacerProperty(0, "Info4", prop));
                    prop = v9buf.getString(261);
                    if (!TextUtils.isEmpty(prop))
                        props.put("Info5", new RacerProperty(0, "Info5", prop));
                    if (!props.isEmpty())
                        racer._setProperties(props);
                }
                if (v10buf != null) {
                    decodeFirstLastNames(racer, v10buf);
                }

                // Result data exists only when the header's results flag was set.
                if (results) {
                    if (v9buf != null)
                        v9buf.movePosition(12);     // future use
                    // Template and start-list imports skip all result data by fixed sizes: 40
                    // bytes of result fields, 8 bytes per lap time, 4 bytes per lap flag in v9
                    // (doubled from version 14, which adds timing points) and 12 bytes per penalty
                    // pair in v4. For example, 5 laps skip 40 bytes of times and, from version 14,
                    // 40 bytes in v9.
                    if (usage == Race.UseAs.Template || usage == Race.UseAs.MergeStartlist) {
                        buf.movePosition(40);       // skip the result fields
                        int lapCount = buf.getInt();
                        buf.movePosition(lapCount * 64 / 8);
                        if (v9buf != null)
                            v9buf.movePosition(lapCount * 32 / 8 * (version >= 14 ? 2 : 1));
                        if (race.penalties())
                            v4buf.movePosition(racer.getPenaltyCount() * 12);
                    }
                    else {
                        racer.setFinished(buf.getInt() != 0);
                        racer.setRaceTime((long)(buf.getDouble() * 1000));
                        long finishTime = (long)(buf.getDouble() * 1000);
                        // Absolute times become offsets from the race start; 0 means unset and is
                        // left alone.
                        if (finishTime != 0)
                            racer.setFinishTime((finishTime + RaceUtils.iOSReferenceDate()) - race.getStartTime());
                        buf.getInt();     // unused
                        racer.setLapsBehind(buf.getInt());
                        long startTime = (long)(buf.getDouble() * 1000);
                        if (startTime != 0) {
                            racer.setStartTime((startTime + RaceUtils.iOSReferenceDate()) - race.getStartTime());
                            racer.setStarted(true);
                        }
                        racer.setCurrentLap(buf.getInt());
                        int lapCount = buf.getInt();
                        // Split-time lap values are tap offsets, while other modes send lap
                        // durations that are summed. For example, a start at 10000 ms with laps of
                        // 60.0 and 65.0 s gives tap times of 70000 and 135000 ms.
                        boolean splitTimeRace = race.getTimingMode() == Race.TimingMode.SplitTime;
                        long cumulativeTime = 0;

                        for (int lapIndex = 0; lapIndex < lapCount; ++lapIndex) {
                            long lapTime = (long)(buf.getDouble() * 1000);
                            long tapTime;
                            if (splitTimeRace == false) {
                                cumulativeTime += lapTime;
                                tapTime = racer.getStartTime()+cumulativeTime;
                            }
                            else
                                tapTime = manualStart ? lapTime : lapTime + racer.getStartTime();
                            // Flags come from v9 when it is present, and 0 otherwise.
                            int flags = v9buf != null ? v9buf.getInt() : 0;
                            racer.createNewLap(lapIndex+1, lapTime, tapTime, flags);
                        }

                        // Version 14+ puts one timing point per lap after the flags; reading stops
                        // early if v9 runs out.
                        if (version >= 14) {
                            int index = 0;
                            for (; index < lapCount; ++index) {
                                if (!v9buf.hasRemaining())
                                    break;
                                int timingPointId = v9buf.getInt();
                                Lap lap = racer.getLap(index+1);
                                if (lap != null)
                                    lap.setTimingPoint(timingPointId);
                            }
                        }

                        // Unfinished racers take the summed lap time as their current time; in
                        // split-time races that sum stays 0.
                        if (racer.finished())
                            racer.setCurrentTime(racer.getRaceTime());
                        else
                            racer.setCurrentTime(cumulativeTime);
                        // A finished single-lap racer gets one lap equal to its race time, so that
                        // it has a lap record.
                        if (lapCount == 0 && !race.multiLap() && racer.finished())
                            racer.createNewLap(1, racer.getRaceTime(), racer.getRaceTime()+racer.getStartTime());

                        // Penalty pairs come from v4 after the distance records: an int passed to
                        // addNewPenalty as the type, then a value. racer.getPenaltyCount() gives
                        // how many to read.
                        if (race.penalties()) {
                            for (int j = 0; j < racer.getPenaltyCount(); ++j) {
                                int penaltyType = v4buf.getInt();
                                double penaltyValue = v4buf.getDouble();
                                racer.addNewPenalty(penaltyType, penaltyValue);
                            }
                        }
                    }
                }
            }

            // Each tap is read as one v2 record together with its matching v13 text-bib, v15
            // client and v6 entries.
            if (results && nTaps > 0)
                for (int i = 0; i < nTaps; ++i) {
                    int sequenceNumber = v2buf.getInt();
                    // Absolute seconds become an offset from the race start; a positive fifth
                    // field overrides this value.
                    long tapTime = (long)(v2buf.getDouble() * 1000) + RaceUtils.iOSReferenceDate() - race.getStartTime();
                    int bib = v2buf.getInt();
                    int lapNumber = v2buf.getInt();

                    long bibTime = (long)(v2buf.getDouble() * 1000);
                    if (bibTime > 0)
                        tapTime = bibTime;

                    String textBib = null;
                    // The tap's text bib comes from v13 while tap text-bib bytes remain; each
                    // entry uses its length plus 4.
                    if (v13TapBibLength > 0) {
                        int length = v13buf.getInt();
                        if (length > 0)
                            textBib = v13buf.getCString(256);
                        v13TapBibLength -= length+4;
                    }

                    String client = null;
                    // The client name is read the same way from v15; a v15 section cut back to its
                    // header carries a fast-tap length of 0.
                    if (v15FastTapDataLength > 0) {
                        int length = v15buf.getInt();
                        if (length > 0)
                            client = v15buf.getCString(256);
                        v15FastTapDataLength -= length+4;
                    }

                    Racer racer = null;
                    // With bibs, the racer is looked up by text bib for alphanumeric bibs and by
                    // numeric bib otherwise; relays search by leg bib and set the found racer's
                    // bib. Without bibs the slot holds a peer id. No match leaves the tap without
                    // a racer.
                    if (bib > 0 || !TextUtils.isEmpty(textBib)) {
                        if (race.useBibs()) {
                            Object bibObject = race.isAlphaNumBibs() ? textBib : bib;
                            if (race.relayRace()) {
                                racer = race.findRacerByLegBib(bibObject);
                                if (racer != null)
                                    racer.setBib(bibObject);
                            }
                            else
                                racer = race.findRacerByBib(bibObject);
                        }
                        else if (bib > 0)
                            racer = race.findRacerByPeerId(bib);
                    }
                    Tap tap = race.createTapWithSequence(sequenceNumber, tapTime, racer);
                    tap.setLapNumber(lapNumber);
                    tap.setClient(TextUtils.isEmpty(client) ? null : client);

                    v6buf.getInt();
                    // v6 holds the bib time as absolute seconds; the leading sequence number is
                    // skipped.
                    tap.setBibTime((long)(v6buf.getDouble() * 1000) + RaceUtils.iOSReferenceDate() - race.getStartTime());
                    tap.setChannel( PhotoCellTimer.PhotoCellChannel.fromInteger( v6buf.getInt() ));
                    tap.setReader( v6buf.getString(16));
                    tap.setAntennaId(v6buf.getInt());
                    tap.setSignalStrength(v6buf.getInt());
                    // Tag index 0 or 1 restores the racer's first or second tag, or the bib string
                    // when the bib is the chip id; 0xff reads as -1 and sets no tag.
                    byte tagIndex = v6buf.get();
                    if (race.chipTiming() && tagIndex >= 0 && tagIndex <= 1 && racer != null) {
                        if (race.bibIsChipId())
                            tap.setRfidTag(racer.bibToString());
                        else if (tagIndex == 0)
                            tap.setRfidTag(racer.getRfidTag());
                        else
                            tap.setRfidTag(racer.getRfidTag2());
                    }

                    tap.setBattery(v6buf.getInt());
                    v6buf.movePosition(7);      // future use
                }

        } catch (Exception e) {
            // Any exception aborts the import: the partial race is deleted, the message kept for
            // getError, and null returned after the transaction ends without being marked
            // successful.
            ex = e;
            Log.d("deserializeRace", String.format("Exception:%s", e.getMessage() != null ? e.getMessage() : e.toString()));
            if (race != null)
                Race.deleteRace(race);
            race = null;
        }

        if (race != null) {
            // Only a fully decoded race is upgraded, flagged for external triggers, saved and
            // marked successful.
            race.upgradeToCurrent(false);
            race.setUseExternalTrigger(race.hasExternalTimeTrigger());
            race.save(true);

            helper.setTransactionSuccessful();
        }
        // Ends the transaction on both paths.
        helper.endTransaction();

        return race;
    }

    /**
     * Reads the main header, starting at offset 12, in the order serializeRace writes it. Besides
     * the race settings, it sets nDistances, nCategories, nRacers, results, account, oldRace,
     * manualStart and the race type, on which later steps depend.
     */
    private void decodeV1Header(Race race, DataBuffer buf) {
        int wsRaceId = buf.getInt();
        race.setPeerId(buf.getInt());
        // The third field, the type value serializeRace sends; 0 together with a matching account
        // gives a plain import type 0.
        int mac = buf.getInt();
        int protoType = buf.getInt();
        // 1 marks a start-list message without results.
        if (protoType == 1)
            race.setObjectType(RaceHeader.ObjectType.Startlist);
        buf.getInt();
        // Template and start-list merges ignore the completed flag.
        if (usage == Race.UseAs.Template || usage == Race.UseAs.MergeStartlist)
            buf.getInt();       // ignore completed flag
        else
            race.setCompleted( buf.getInt() !=  0 );
        buf.getInt();
        race.setPrivate( buf.getInt() != 0 );
        int raceSettings = buf.getInt();
        // Same option masks as serializeRace; 02 is an octal literal equal to 0x02.
        if ((raceSettings & 02) != 0)
            race.setObjectType(RaceHeader.ObjectType.Registration);
        race.setChipTiming( (raceSettings & 0x80) != 0 );
        race.setBibIsChipId((raceSettings & 0x100) != 0);
        race.setUseFinishPhotoCell((raceSettings & 0x200) != 0);
        race.setMixedRelayRace((raceSettings & 0x400) != 0);
        race.setUseStartGate((raceSettings & 0x800) != 0);
        race.setChipIdHexEncoding((raceSettings & 0x1000) != 0);
        race.setCustomLapNames((raceSettings & 0x2000) != 0);
        race.setUseScanner((raceSettings & 0x4000) != 0);
        race.setBestDetect((raceSettings & 0x10000) != 0);
        race.setUseFlicButton((raceSettings & 0x20000) != 0);
        race.setChipStart((raceSettings & 0x40000) != 0);
        race.setSkippedLaps((raceSettings & 0x80000) != 0);
        race.setUnknownTagBeep((raceSettings & 0x400000) != 0);
        race.setAlphaNumBibs((raceSettings & 0x1000000) != 0);
        race.setIsFlic2Button( (raceSettings & 0x2000000) != 0);
        race.setSelfTimed( (raceSettings & 0x4000000) != 0);
        race.setAnyOrder( (raceSettings & 0x20000000) != 0);
        buf.getInt();
        // Check-in required is not taken from the message: its slot is skipped and the flag
        // cleared.
        race.setCheckInRequired(false);
        buf.getInt();     // accountType
        account = buf.getString(255);

        // Initial type: 0 for template and merge imports, 0 for a plain import whose type field is
        // 0 and whose account matches this device's, and 1 otherwise. Non-template imports
        // recompute it below, once isLocal can be asked.
        int type = 0;
        if (usage == Race.UseAs.Template || usage == Race.UseAs.MergeStartlist || usage == Race.UseAs.MergeResults)
            ;
        else if (mac == 0 && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(theApp.getAccountName()) && account.equalsIgnoreCase(theApp.getAccountName()))
            ;
        else
            type = 1;
        race.setType(type);
        race.setName(buf.getString(45));

        long uuidHi = buf.getLong();
        long uuidLo = buf.getLong();
        UUID uuid = new UUID(uuidHi, uuidLo);
        race.setGuid(uuid.toString());

        // Seconds back to milliseconds.
        race.setTimeZone(buf.getInt() * 1000);
        double raceDate = buf.getDouble();
        // Template imports drop the race date, start time, finish time and posted time.
        if (usage != Race.UseAs.Template)
            race.setRaceDate(iOsReferenceDate + (long)(raceDate * 1000));
        double startTime = buf.getDouble();
        if (startTime > 0 && usage != Race.UseAs.Template)
            race.setStartTime(iOsReferenceDate + (long)(startTime * 1000));
        double finishTime = buf.getDouble();
        if (finishTime > 0 && usage != Race.UseAs.Template)
            race.setFinishTime(iOsReferenceDate + (long)(finishTime * 1000));

        Race.StartType startType = Race.StartType.fromString(buf.getString(51));
        race.setStartType( startType == null ? Race.StartType.Mass : startType);
        race.setUseStartList(buf.getInt() != 0);
        race.setTimingMode(Race.TimingMode.fromInteger(buf.getInt()));
        // A split-time template does not keep recording of the race start.
        if (usage == Race.UseAs.Template && race.getTimingMode() == Race.TimingMode.SplitTime)
            race.setRecordRaceStart(false);

        Race.SynchMode synchMode = Race.SynchMode.fromInteger(buf.getInt());
        race.setSynchMode(synchMode == null ? Race.SynchMode.None : synchMode);
        race.setMultiDistance(buf.getInt() != 0);
        race.setMultiCategory(buf.getInt() != 0);
        buf.getInt();
        race.setUseBibs(buf.getInt() != 0);
        race.setUseNames(buf.getInt() != 0);
        race.setMultiLap(buf.getInt() != 0);

        // Skips the leader-lap/lap-count slot and the zero that follows it.
        buf.getInt();     // leader lap or lap count
        buf.getInt();

        race.setStartInterval(buf.getInt());
        race.setRacersPerInterval(buf.getInt());
        buf.getInt();     // lap count
        // The inverted manual-wave flag from serializeRace: non-zero means interval wave.
        race.setIntervalWave(buf.getInt() != 0);
        buf.getInt();
        buf.getInt();
        buf.getInt();     // live race
        race.setOverallResults(buf.getInt() != 0);
        race.setCategoryResults(buf.getInt() != 0);
        race.setPace(buf.getInt() != 0);
        Race.PaceMetric paceMetric = Race.PaceMetric.fromInteger(buf.getInt());
        if (paceMetric != null)
            race.setPaceMetric(paceMetric);
        else
            race.setPaceMetric(Race.PaceMetric.Off);

        race.setKeepOrder(buf.getInt() != 0);
        double postedTime = buf.getDouble();
        if (postedTime > 0 && usage != Race.UseAs.Template)
            race.setPostedTime(iOsReferenceDate + (long)(postedTime * 1000));

        race.setSport(buf.getString(51));
        // Template imports skip the location and URL by their slot sizes.
        if (usage != Race.UseAs.Template) {
            race.setLocation(buf.getString(128));
            race.setUrl(buf.getString(256));
        }
        else {
            buf.movePosition(128);      // Location
            buf.movePosition(256);      // URL
        }

        // These counts drive the distance, category and racer loops in deserializeRace.
        nDistances = buf.getInt();
        nCategories = buf.getInt();
        nRacers = buf.getInt();
        results = buf.getInt() != 0;
        race.setAccuracy(buf.getInt());
        race.setTimeLimited(buf.getInt() != 0);
        race.setExcludeTopN(buf.getInt());
        // 1 means true for excluded laps, while the record-start slot below uses 1 for false.
        race.setExcludedLaps(buf.getInt() == 1 ? true : false);
        race.setAllRacersResults(buf.getInt() != 0);
        race.setRecordRaceStart(buf.getInt() == 1 ? false : true);
        race.setTeamScores(buf.getInt() != 0);
        race.setOriginalTimingMode(Race.TimingMode.fromInteger(buf.getInt()));

        // For non-template imports the type is recomputed: 1 for non-local races. Local races get
        // 0 only when the sender's account matches, except split-time races, which get 0 either
        // way.
        if (usage != Race.UseAs.Template) {
            type = 0;
            if (!race.isLocal())
                type = 1;
            else {
                if (!TextUtils.isEmpty(account) && theApp.getAccountName() != null && account.equalsIgnoreCase(theApp.getAccountName()))
                    ;
                else
                    type = 1;
                if (type == 1 && race.getTimingMode() == Race.TimingMode.SplitTime)
                    type = 0;
            }
            race.setType(type);
        }

        DatabaseOpenHelper helper = theApp.getDatabase();
        // With results, oldRace is found by web id when it is non-zero, else by peer id. Templates
        // are marked completed, become type 1 on non-pro devices when local, look up oldRace the
        // same way, and lose the web id unless the device is pro, the race local and the usage not
        // Template.
        if (results) {
            oldRace = wsRaceId != 0 ?
                    helper.getRaceByFenraroId(wsRaceId, 0) :
                    helper.getRaceByPeerId(race.getPeerId(), 0);
        }
        else if (race.isTemplate()) {
            race.setCompleted(true);

            if (theApp.isPro() == false && race.isLocal())
                race.setType(1);

            oldRace = wsRaceId != 0 ?
                    helper.getRaceByFenraroId(wsRaceId, 0) :
                    helper.getRaceByPeerId(race.getPeerId(), 0);
            if (!theApp.isPro() || !race.isLocal() || usage == Race.UseAs.Template)
                wsRaceId = 0;
        }
        race.setWsRaceId(wsRaceId);
        // Same rule serializeRace uses; the racer loop needs it to rebuild split-time lap tap
        // times.
        manualStart = race.isManualStart() || (race.getTimingMode() == Race.TimingMode.SplitTime && race.isMassStart());
    }

    /**
     * Reads the v2 header. Field positions must stay in step with serializeRace even when a block
     * is unused, which is why disabled blocks are skipped by their size.
     */
    private void decodeV2Header(Race race, DataBuffer buf) {
        // Tap count for the tap loop, 0 when no results were sent.
        nTaps = buf.getInt();
        TeamScoring teamScoring = null;
        if (race.teamScores()) {
            teamScoring = race.getTeamScoring();
            teamScoring.setType(buf.getInt());
            teamScoring.setScoringMembers(buf.getInt());
            buf.getInt();       // future use
            teamScoring.setMinMembers(buf.getInt());
            teamScoring.setMaxDisplacers(buf.getInt());
            buf.getInt();       // future use
        }
        else
            buf.movePosition(24);   // future use

        Race.ResultsOrder resultsOrder = Race.ResultsOrder.fromInteger(buf.getInt());
        race.setResultsOrder(resultsOrder == null ? Race.ResultsOrder.FastestTime : resultsOrder);
        Race.WaveType waveType = Race.WaveType.fromInteger(buf.getInt());
        race.setWaveType(waveType == null ? Race.WaveType.Undefined : waveType);
        buf.getInt();       // reserved
        int namesInAnyOrder = buf.getInt();
        race.setNamesInAnyOrder(namesInAnyOrder != 0);
        if (race.teamScores())
            teamScoring.setDisplayOptions(buf.getInt());
        else
            buf.movePosition(4);

        Race.SynchMode synchMode = Race.SynchMode.fromInteger(buf.getInt());
        race.setSynchMode(synchMode == null ? Race.SynchMode.None : synchMode);
        // 0 means faster DSQ, matching the inverted encoding in serializeRace.
        race.setFasterDsq(buf.getInt() == 0 ? true : false);
        race.setGenderResults(buf.getInt() != 0);
        race.setFasterNegative(buf.getInt() != 0);
        buf.getInt();
        int sortBy = buf.getInt();
        if (sortBy == 1)
            race.setRacerAge(true);
        else if (sortBy == 2)
            race.setRacerBirthYear(true);
        race.setRacerGender( buf.getInt() != 0);
        if (race.teamScores()) {
            teamScoring.setPointsForFirst(buf.getInt());
            teamScoring.setOptions(buf.getInt());
        }
        else
            buf.movePosition(8);
        race.setLapMetric(buf.getInt());

        // An unknown reader type leaves the current setting unchanged; Orbiter is mapped to LLRP.
        RFIDReader.ReaderType rfidSystem = RFIDReader.ReaderType.fromInteger(buf.getInt());
        if (rfidSystem != null) {
            if (rfidSystem == RFIDReader.ReaderType.Orbiter)
                rfidSystem = RFIDReader.ReaderType.LLRP;
            else if (rfidSystem == RFIDReader.ReaderType.RaceResult)
                rfidSystem = RFIDReader.ReaderType.RaceResult;
            race.setChipTimingSystem(rfidSystem);
        }
        // Single-lap races get a shortest lap of at least 10.
        race.setShortestLap(buf.getInt());
        if (!race.multiLap())
            race.setShortestLap(Math.max(race.getShortestLap(), 10));
        // The tag count is at least 1, even if 0 was sent.
        race.setTagCount( Math.max(buf.getInt(), 1));
        if (race.chipTiming())
            race.setChipTimingInitialized(true);

        PhotoCellTimer.PhotoCellType pcType = PhotoCellTimer.PhotoCellType.fromInteger( buf.getInt() );
        if (pcType != null) {
            race.setPcType(pcType);
            race.setPhotoCellInitialized(true);
        }

        // 3 maps back to 2, 2 stays 2, and any other value becomes 1.
        int connectionType = buf.getInt();
        if (connectionType == 3)
            connectionType = 2;
        else if (connectionType != 2)
            connectionType = 1;
        race.setPcConnectionType(connectionType);

        race.setPcPort(buf.getInt());
        String ipAddress = buf.getString(16);
        if (!TextUtils.isEmpty(ipAddress))
            race.setPcIpAddress(ipAddress);
        // A reader address is recreated only when the address string is non-empty.
        int llrpPort = buf.getInt();
        String llrpAddress = buf.getString(16);
        if (!TextUtils.isEmpty(llrpAddress)) {
            Race.IpAddress[] addresses = new Race.IpAddress[1];
            addresses[0] = new Race.IpAddress();
            addresses[0].address = llrpAddress;
            addresses[0].port = llrpPort;
            race.setReaderAddresses(addresses);
        }
        race.setChipIdLength(buf.getInt());
        // 0 means unset and is stored as -1; the scan code length below follows the same rule.
        if (race.getChipIdLength() == 0)
            race.setChipIdLength( -1 );
        race.setChipReadDelay( buf.getInt() );
        race.setTimingPoints( buf.getInt() );
        race.setAggregatePeriod(buf.getInt());
        race.setAntennaCount(buf.getInt());
        // BNFC needs at least one antenna; other systems copy the count into the first reader
        // address when one exists.
        if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC)
        {
            if (race.getAntennaCount() <= 0)
                race.setAntennaCount(1);
        }
        else if (race.getReaderAddresses() != null && race.getReaderAddresses().length > 0)
            race.getReaderAddresses()[0].antennaCount = race.getAntennaCount();

        race.setScanCodeLength(buf.getInt());
        if (race.getScanCodeLength() == 0)
            race.setScanCodeLength( -1 );
        buf.getInt();
        race.setReaderTimeout(buf.getInt());
        race.setBnfcFlags( buf.getInt());
        // Appended to the name from the main header, so decodeV1Header must run first.
        String reserved = buf.getString(12);        // race name beyond 44 characters
        if (reserved != null)
            race.setName( race.getName().concat( reserved ));
        int antennaPower = buf.getInt();
        if (race.getReaderAddresses() != null && race.getReaderAddresses().length > 0)
            race.getReaderAddresses()[0].antennaPower = antennaPower;
        race.setScannerType(Race.ScannerType.fromInteger(buf.getInt()));
        if (race.useScanner())
            race.setScannerTypeInitialized(true);
        race.setPcDeadTime(buf.getInt());
        int emailFlags = buf.getInt();
        race.setSendEmail((emailFlags & 0x02) != 0);
        race.setSyncStart((emailFlags & 0x04) != 0);
        race.setAgeYobOptional((emailFlags & 0x08) != 0);
        race.setHelperAutoMode((emailFlags & 0x20) != 0);
        race.setMasterAutoMode((emailFlags & 0x40) != 0);
        race.setIncludeResultsLink((emailFlags & 0x80) != 0);
        race.setUseLynx((emailFlags & 0x200) != 0);
        race.setMasterAcceptData((emailFlags & 0x400) != 0);
        race.setCustomThirdGender((emailFlags & 0x800) != 0);

        // Low 16 bits hold the button key, and the bits above it the modifier keys.
        int multiLapKey = buf.getInt();
        race.setButtonKey( 0xffff & multiLapKey );
        race.setAltShiftCtrl( multiLapKey >> 16 );
        Race.DeviceRole role = Race.DeviceRole.fromInteger(buf.getInt());
        // Template imports never keep the server role; it becomes client.
        if (usage == Race.UseAs.Template && role == Race.DeviceRole.Server)
            role = Race.DeviceRole.Client;
        race.setRole(role);
        String languageName = buf.getString(4);
        if (!TextUtils.isEmpty(languageName))
            race.setLanguage(languageName);
        buf.movePosition(16);
        if (race.teamScores())
            teamScoring.setCombineType(buf.getInt());
        else
            buf.movePosition(4);
        buf.movePosition(16);           // future use
    }

    /**
     * Reads 8-byte place/points pairs while at least 8 bytes of the stated data remain, stopping
     * on underflow. The team scoring's custom points are replaced only if at least one pair was
     * read. A null buffer comes with datalen 0, so the loop does not run.
     */
    private void decodeV16CustomPoints(Race race, DataBuffer buf, int datalen) {
        SparseIntArray customPoints = new SparseIntArray();

        while (datalen >= 8) {
            try {
                int place = buf.getInt();
                int points = buf.getInt();
                datalen -= 4+4;
                customPoints.put(place, points);
            }
            catch (BufferUnderflowException ex) {
                datalen=0;
            }
        }
        if (customPoints.size() > 0)
            race.getTeamScoring().setCustomPoints(customPoints);
    }

    /**
     * Reads the v3 header: open and close times (0 means unset), Lynx settings stored into the
     * first reader address, which is created if absent and then saved, and the third-gender
     * labels.
     */
    private void decodeV3Header(Race race, DataBuffer buf) {
        double openTime = buf.getDouble();
        if (openTime > 0)
            race.setOpenTime(iOsReferenceDate + (long)(openTime * 1000));
        double closeTime = buf.getDouble();
        if (closeTime > 0)
            race.setCloseTime(iOsReferenceDate + (long)(closeTime * 1000));
        String lynxAddress = buf.getString(16);
        if (!TextUtils.isEmpty(lynxAddress)) {
            if (race.getReaderAddresses() == null || race.getReaderAddresses().length == 0) {
                Race.IpAddress[] addresses = new Race.IpAddress[1];
                addresses[0] = new Race.IpAddress();
                race.setReaderAddresses(addresses);
            }

            Race.IpAddress addr = race.getReaderAddresses()[0];
            addr.lynxAddress = lynxAddress;
            addr.lynxPort = buf.getInt();
            addr.lynxSyncType = buf.getInt();
            race.saveAddresses();
        }
        else
            buf.movePosition( 8 );      // Skip SyncType and SyncPort
        race.setThirdGender( buf.getString(17) );
        race.setThirdGenderShort( buf.getString(7) );
        buf.movePosition(116);          // future use
    }

    /**
     * Reads the v4 header to mirror buildV4Data; disabled penalty and handicap blocks are skipped
     * by 24 and 20 bytes, and their later flags are read and dropped.
     */
    private void decodeV4Header(Race race, DataBuffer buf) {
        race.setPenalties(buf.getInt() != 0);
        if (race.penalties()) {
            Penalty penalty = race.getPenalty();

            penalty.setValueOther(buf.getInt() != 0);
            penalty.setType(buf.getInt());
            buf.getInt();
            penalty.setAdjustTime(buf.getInt() != 0);
            buf.getDouble();        // future use
        }
        else
            buf.movePosition(24);

        race.setHandicaps( buf.getInt() != 0);
        if (race.handicaps()) {
            Handicap handicap = race.getHandicap();

            handicap.setType(buf.getInt());
            handicap.setaFactor(buf.getDouble());
            handicap.setbFactor(buf.getDouble());
        }
        else
            buf.movePosition(20);

        if (race.penalties())
            race.getPenalty().setLapPenalty(buf.getInt() != 0);
        else
            buf.getInt();
        if (race.handicaps())
            race.getHandicap().setAutoMode(buf.getInt());
        else
            buf.getInt();
        buf.movePosition(248);  // future use
    }

    /**
     * Applies the recorded-lap bit vector only in split-time mode, and keeps the wave count for
     * decodeV5WaveData.
     */
    private void decodeV5Header(Race race, DataBuffer buf) {
        byte[] recordedLaps = new byte[16];
        buf.get(recordedLaps);
        if (race.getTimingMode() == Race.TimingMode.SplitTime)
            race.setRecordedLapsFromBitVector(recordedLaps);
        nWaves = buf.getInt();
        buf.movePosition(256);          // future use
    }

    /**
     * Creates one wave per v5 record. Names come from v13's wave name list when it is present,
     * else from the fixed slots. Distance and category links are made by name lookup, so these
     * must already exist. Start times are turned from absolute seconds into offsets from the race
     * start.
     */
    private ArrayList<Wave> decodeV5WaveData(Race race, DataBuffer buf, DataBuffer v13dataBuf) {
        ArrayList<Wave> decodedWaves = new ArrayList<Wave>();
        for (int waveIndex = 0; waveIndex < nWaves; ++waveIndex) {
            String waveName = buf.getString(51);
            if (v13dataBuf != null)
                waveName = v13dataBuf.getLengthString(256);
            // The auto-created flag is passed as 1 or 0.
            Wave wave = race.createWave(waveName, buf.getInt() != 0 ? 1 : 0);

            decodedWaves.add(wave);
            String distanceName = buf.getString(26);
            String categoryName = buf.getString(26);
            if (v13dataBuf != null) {
                distanceName = v13dataBuf.getLengthString(256);
                categoryName = v13dataBuf.getLengthString(256);
            }
            if (!TextUtils.isEmpty(distanceName)) {
                Distance distance = race.findDistance(distanceName);
                if (distance != null)
                    wave.setDistance(distance);
            }
            if (!TextUtils.isEmpty(categoryName)) {
                Category category = race.findCategory(categoryName);
                if (category != null)
                    wave.setCategory(category);
            }

            wave.setInterval(buf.getInt());
            wave.setStartTime((long)(buf.getDouble() * 1000)+ RaceUtils.iOSReferenceDate() - race.getStartTime() );
            buf.movePosition(40);       // future use
        }
        return decodedWaves;
    }

    /**
     * Reads the relay flag, which also sets the relay field used by the racer loop, and skips the
     * start type and the reserved bytes.
     */
    private void decodeV6Header(Race race, DataBuffer buf) {
        race.setRelayRace( buf.getInt() != 0);
        buf.getInt();      // start type
        buf.movePosition(256);      // future use
        relay = race.relayRace();
    }

    /**
     * Reads one v10 record: a length and, when it is positive, the first and last names as C
     * strings, each stored as a property when non-null. It returns dataLength + 4, which is 4 for
     * a bare 0.
     */
    int decodeFirstLastNames(Racer racer, DataBuffer v10buf) {
        int index = 0;
        int dataLength = v10buf.getInt();
        if (dataLength > 0) {
            HashMap<String, RacerProperty> props = new HashMap<String, RacerProperty>();

            String firstName = v10buf.getCString(256);
            if (firstName != null) {
                props.put("FirstName", new RacerProperty(0, "FirstName", firstName));
            }
            String lastName = v10buf.getCString(256);
            if (lastName != null) {
                props.put("LastName", new RacerProperty(0, "LastName", lastName));
            }

            if (props.size() > 0)
                racer._setProperties(props);
        }
        index += dataLength + 4;

        return index;
    }

    /**
     * Assigns lap names to indexes from 0 for an individual start, or from 1 otherwise, mirroring
     * serializeLapNames. Each entry's length counts its 4-byte prefix, so 4 or less means no name.
     * The remaining byte count drops by that length until fewer than 4 bytes remain or the buffer
     * underflows; a null buffer comes with length 0.
     */
    void decodeV11LapNames(Race race, DataBuffer v11buf, int v11datalen) {
        boolean individualStart = race.isIndividualStart();
        int lapIndex = individualStart ? 0 : 1;

        while (v11datalen >= 4) {
            try {
                int length = v11buf.getInt();
                if (length > 4) {
                    String lapNameStr = v11buf.getCString(256);
                    if (lapNameStr != null) {
                        race.setLapNameForLap(lapIndex, lapNameStr);
                    }
                }
                v11datalen -= length;
            }
            catch (BufferUnderflowException ex) {
                v11datalen = 0;
            }
            ++lapIndex;
        }
    }

    /**
     * Builds a 40-byte merge request for taps firstSequence to lastSequence, with both length
     * slots set to 40. For example, 5 to 9 gives a count of 5.
     */
    public DataBuffer buildMergeRequest(Race race, int firstSequence, int lastSequence) {
        DataBuffer buf = new DataBuffer(256);

        buf.putInt(0);      // length of everything
        buf.putInt(3);      // version
        buf.putInt(0);      // header length
        buf.putInt(MERGE_REQUEST);
        buf.putInt(firstSequence);     // tap sequence first
        buf.putInt(lastSequence);      // tap sequence last
        buf.putInt(lastSequence - firstSequence + 1);      // tap count
        buf.putInt(race.useStartList() ? 1 : 0);
        buf.movePosition(8);        // future use

        buf.putInt(0, buf.position());      // everything length
        buf.putInt(8, buf.position());      // header length
        return buf;
    }

    /**
     * Same 40-byte layout with the status code, two zero sequence slots, and the flags in the
     * count position.
     */
    public DataBuffer buildMergeStatusResponse(Race race, int flags) {
        DataBuffer buf = new DataBuffer(256);

        buf.putInt(0);      // length of everything
        buf.putInt(3);      // version
        buf.putInt(0);      // header length
        buf.putInt(MERGE_STATUS);
        buf.putInt(0);      // future use
        buf.putInt(0);      // future use
        buf.putInt(flags);
        buf.putInt(race.useStartList() ? 1 : 0);
        buf.movePosition(8);

        buf.putInt(0, buf.position());      // everything length
        buf.putInt(8, buf.position());      // header length
        return buf;
    }

    /**
     * Builds a merge response: the 40-byte header with the first and last tap sequence numbers (0
     * for an empty list) and the tap count, then 108 bytes per tap. Both length slots get the
     * total size.
     */
    public DataBuffer serializePartialResults(Race race, ArrayList<Tap> taps) {
        theApp = FenraroApplication.getInstance();
        DataBuffer buf = new DataBuffer(1024);
        Tap firstTap = null;
        Tap lastTap = null;
        if (taps.size() > 0) {
            firstTap = taps.get(0);
            lastTap = taps.get(taps.size()-1);
        }
        buf.putInt(0); // length of everything
        buf.putInt(3);      // version
        buf.putInt(0);      // header length
        buf.putInt(MERGE_RESPONSE);
        buf.putInt(firstTap != null ? firstTap.getSequenceNumber() : 0);
        buf.putInt(lastTap != null ? lastTap.getSequenceNumber() : 0);
        buf.putInt(taps.size());
        buf.putInt( race.useStartList() ? 1 : 0);
        buf.movePosition(8);         // future use

        for (Tap tap : taps) {
            Racer racer = tap.getRacer();

            // Bib, 20-byte text bib and name are empty or 0 when the tap has no racer.
            buf.putInt(racer != null ? racer.getIntBib() : 0);
            buf.putString(racer != null ? racer.getTextBib() : null, 20);
            buf.putInt(tap.isUnknown() ? 1 : 0);
            buf.putInt(!tap.isBibValid() ? 1 : 0);

            buf.putDouble(0);       // tapTime not used
            buf.putInt(tap.getSequenceNumber());
            // Bib time as absolute seconds; deserializePartialResults turns it back into an offset
            // from the race start.
            buf.putDouble(RaceUtils.timeIntervalSinceIOSReferenceDate(race.getStartTime() + tap.getBibTime()) / 1000.0);
            buf.putInt(tap.getLapNumber());
            buf.putInt(0);
            buf.putString(racer != null ? racer.getName() : null, 48);
        }

        buf.putInt(0, buf.position());      // everything length
        buf.putInt(8, buf.position());      // header length
        return buf;
    }

    /**
     * Reads the fixed merge header; a message shorter than 32 bytes leaves every field except
     * length at its default.
     */
    public PartialRequestHeader deserializePartialRequestHeader(DataBuffer buf) {
        PartialRequestHeader header = new PartialRequestHeader();

        header.length = buf.getInt();
        if (header.length >= 32) {
            header.version = buf.getInt();
            buf.getInt();   // header length
            header.requestCode = buf.getInt();
            header.firstSequence = buf.getInt();
            header.lastSequence = buf.getInt();
            header.count = buf.getInt();
            header.startList = buf.getInt() != 0;
        }

        return header;
    }

    /**
     * Reads a merge response. It skips the header length, code and sequence numbers (16 bytes) to
     * reach the count, and decodes only when the message is at least 40 bytes, the version 2 or
     * later and the count non-zero. Version 2 records lack the 20-byte text bib.
     */
    public ArrayList<PartialResult> deserializePartialResults(Race race, DataBuffer buf) {
        ArrayList<PartialResult> results = new ArrayList<PartialResult>();
        int fieldCount = buf.getInt();
        int version = buf.getInt();
        buf.movePosition(16);
        int partialCount = buf.getInt();
        if (fieldCount >= 40 && version >= 2 && partialCount != 0) {
            // Skips the start-list flag and the 8 reserved bytes, reaching the first record at
            // offset 40.
            buf.movePosition(12);
            // The race start in milliseconds from the reference date; subtracting it turns each
            // absolute time into an offset. For example, a start at 1000 s and a tap at 1060.5 s
            // give 60500 ms.
            long iOsReferenceDate = RaceUtils.timeIntervalSinceIOSReferenceDate(race.getStartTime());

            for (int i = 0; i < partialCount; ++i) {
                PartialResult partialResult = new PartialResult();
                partialResult.bib = buf.getInt();
                if (version >= 3)
                    partialResult.bibText = buf.getString(20);
                partialResult.setUnknown(buf.getInt() != 0);
                partialResult.setInvalidBib(buf.getInt() != 0);
                buf.getDouble();    // tapTime not used
                partialResult.sequenceNumber = buf.getInt();
                partialResult.tapTime = (long)(buf.getDouble() * 1000 - iOsReferenceDate);
                partialResult.lap = buf.getInt();
                buf.getInt();       // future use
                partialResult.name = buf.getString(48);
                results.add(partialResult);
            }
        }

        return results;
    }

    /**
     * Race matched during the last deserializeRace, or null; setOldRace can replace it.
     */
    public Race getOldRace() {
        return oldRace;
    }

    public void setOldRace(Race oldRace) {
        this.oldRace = oldRace;
    }
}
