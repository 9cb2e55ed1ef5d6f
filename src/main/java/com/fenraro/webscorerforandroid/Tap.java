/*
 * Models one timing tap, a single recorded event in a race. It holds a sequence number, raw and
 * bib times, a lap, status flag bits, the matched racer and chip-read details such as RFID tag,
 * reader, antenna, signal, location, client and battery. Constructors that take a Race draw the
 * next sequence number from it and copy its id. save() writes through the application database,
 * updating when id is non-zero and inserting otherwise, and does nothing for temporary taps. The
 * racer is kept both as an object and as racerId; setRacer keeps the two in step, and inflate
 * rebuilds the object from the id.
 */
package com.fenraro.webscorerforandroid;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fenraro.webscorerforandroid.PhotoCellTimer.PhotoCellChannel;

public class Tap implements Parcelable {

    /**
     * Database row id; 0 makes save() insert instead of update.
     */
    private long id;
    private long raceId;
    private long racerId;
    private int sequenceNumber;
    private long tapTime;
    /**
     * The Race constructors set this to the event time, or, when the event time is 0, to the
     * current clock minus the race start time.
     */
    private long bibTime;
    private int lapNumber;
    /**
     * Bit set of the TAP_* masks below, read and changed through the is/set helpers.
     */
    private long flags;
    private String rfidTag;
    private String editBuffer;
    /**
     * Every non-parcel constructor defaults this to Finish, and setChannel turns null into Finish;
     * writeToParcel calls toInteger on it.
     */
    private PhotoCellTimer.PhotoCellChannel channel;

    /**
     * Each mask is a distinct bit in flags. TAP_INVALID_BIB is read inverted: isBibValid is true
     * while that bit is clear.
     */
    public static final int TAP_UNKNOWN = 0x01;
    public static final int TAP_INCOMPLETE_BIB = 0x02;
    public static final int TAP_INVALID_BIB = 0x04;
    public static final int TAP_SYNCHED = 0x08;
    public static final int TAP_CANCELLED = 0x10;
    public static final int TAP_AUTOMATIC = 0x20;
    public static final int TAP_UNVALIDATED = 0x40;

    private String reader;
    private int antennaId;
    private float signalStrength;
    private double latitude;
    private double longitude;
    private String client;
    private float battery;

    /**
     * The race and racer objects are not parcelled, only raceId and racerId, so a tap rebuilt from
     * a Parcel has both null until setRace and inflate are called.
     */
    private Race race;

    private Racer racer;

    private boolean temporary;

    /**
     * Copies every field except id, editBuffer and temporary into a new non-temporary tap, so
     * saving the copy inserts a new row. Race and racer are shared references. setRacer runs after
     * racerId is copied and overwrites it, so a source with a racerId but no resolved racer gives
     * a copy with racerId 0.
     */
    public static Tap clone(Tap tap) {
        Tap clone = new Tap(false);

        clone.setSequenceNumber(tap.getSequenceNumber());
        clone.setRace(tap.getRace());
        clone.setRaceId(tap.getRaceId());
        clone.setRacerId(tap.getRacerId());

        clone.setTapTime(tap.getTapTime());
        clone.setBibTime(tap.getBibTime());
        clone.setLapNumber(tap.getLapNumber());
        clone.setFlags(tap.getFlags());

        clone.setRacer(tap.getRacer());

        clone.setRfidTag(tap.getRfidTag());
        clone.setChannel(tap.getChannel());
        clone.setReader(tap.getReader());
        clone.setSignalStrength(tap.getSignalStrength());
        clone.setAntennaId(tap.getAntennaId());
        clone.setLatitude(tap.getLatitude());
        clone.setLongitude(tap.getLongitude());
        clone.setClient(tap.getClient());
        clone.setBattery(tap.getBattery());

        return(clone);
    }

    /**
     * Lap 1 by default; race is dereferenced immediately, so it cannot be null.
     */
    public Tap(Race race, long eventTime) {

        this(race.nextSequence(), race, eventTime, 1);
    }

    /**
     * Only the sequence number is set; the times, lap and racerId stay 0 and race stays null.
     */
    public Tap(int sequenceNumber) {

        id = 0;
        raceId = 0;
        this.sequenceNumber = sequenceNumber;
        race = null;
        channel = PhotoCellChannel.Finish;
    }

    /**
     * Used by clone() to get a bare tap whose other fields are filled in afterwards.
     */
    public Tap(boolean temp) {
        id = 0;
        raceId = 0;
        sequenceNumber = 0;
        race = null;
        channel = PhotoCellChannel.Finish;

        temporary = temp;
    }

    public Tap(Race race, long eventTime, int lapNumber) {
        this(race.nextSequence(), race, eventTime, lapNumber);
    }

    public Tap(int sequenceNumber, Race race, long eventTime, int lapNumber) {

        id = 0;
        this.raceId = race.getId();
        this.sequenceNumber = sequenceNumber;
        this.race = race;
        this.id = 0L;
        this.racerId = 0L;
        this.lapNumber = lapNumber;
        this.channel = PhotoCellChannel.Finish;
        this.setTapTime(eventTime);
        // Example: eventTime 0, race start 1000 and current time 61000 give bibTime 60000, while
        // tapTime stays 0.
        if (eventTime != 0)
            this.setBibTime(eventTime);
        else
            this.setBibTime(System.currentTimeMillis() - race.getStartTime());
    }

    public Tap(int sequenceNumber, Race race, long eventTime, int lapNumber, boolean temp) {

        this(sequenceNumber, race, eventTime, lapNumber);
        temporary = temp;
    }

    /**
     * A temporary tap is never written here.
     */
    public void save() {

        if (temporary)
            return;

        // Are we already in the database?
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();

        if (this.id != 0) {

            db.updateTap(this);
        } else {

            // Add to database
            db.insertTap(this);
        }
    }

    /**
     * Sets the field directly rather than through setRacer, so racerId keeps its stored value even
     * when findRacer finds no match.
     */
    public void inflate(Race race) {
        // Resolve the racer from the stored racer id
        racer = race.findRacer(racerId);
    }

    public void deflate() {
    }
    public Race getRace() {
        return(race);
    }

    public void setRace(Race race) {
        this.race = race;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRaceId() {
        return raceId;
    }

    public void setRaceId(long raceId) {
        this.raceId = raceId;
    }

    public long getRacerId() {
        return racerId;
    }

    public void setRacerId(long racerId) {
        this.racerId = racerId;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getTapTime() {
        return tapTime;
    }

    public void setTapTime(long eventTime) {
        this.tapTime = eventTime;
    }

    public long getBibTime() {
        return bibTime;
    }

    public void setBibTime(long eventTime) {
        this.bibTime = eventTime;
    }

    public int getLapNumber() {
        return lapNumber;
    }

    public void setLapNumber(int lapNumber) {
        this.lapNumber = lapNumber;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public String getReader() {
        return reader;
    }

    public void setReader(String reader) {
        this.reader = reader;
    }

    public int getAntennaId() {
        return antennaId;
    }

    public void setAntennaId(int antennaId) {
        this.antennaId = antennaId;
    }

    public float getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(float signalStrength) {
        this.signalStrength = signalStrength;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public float getBattery() {
        return battery;
    }

    public void setBattery(float battery) {
        this.battery = battery;
    }

    public Racer getRacer() {
        return racer;
    }

    /**
     * Keeps racerId in step with the racer: its id, or 0 for null.
     */
    public void setRacer(Racer racer) {
        this.racer = racer;
        if (racer != null) {
            this.racerId = racer.getId();
        } else {
            this.racerId = 0;
        }
    }

    public PhotoCellTimer.PhotoCellChannel getChannel() {
        return channel;
    }

    public void setChannel(PhotoCellTimer.PhotoCellChannel channel) {
        this.channel = channel == null ? PhotoCellChannel.Finish : channel;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public boolean isUnknown() {
        return((flags & TAP_UNKNOWN) != 0);
    }

    /**
     * Clearing XORs the mask with all ones to get its complement, e.g. 0x01 becomes 0x...FE, so
     * only that bit is dropped; the other setters clear the same way.
     */
    public void setUnknown(boolean unknown) {
        if (unknown) {
            flags |= TAP_UNKNOWN;
        } else {
            flags &= (0xFFFFFFFFFFFFFFFFL ^ TAP_UNKNOWN);
        }
    }

    public boolean isBibIncomplete() {
        return((flags & TAP_INCOMPLETE_BIB) != 0);
    }

    public void setBibIncomplete(boolean incomplete) {
        if (incomplete) {
            flags |= TAP_INCOMPLETE_BIB;
        } else {
            flags &= (0xFFFFFFFFFFFFFFFFL ^ TAP_INCOMPLETE_BIB);
        }
    }

    /**
     * A new tap with flags 0 counts as valid.
     */
    public boolean isBibValid() {
        return((flags & TAP_INVALID_BIB) == 0);
    }

    public void setInvalidBib(boolean invalidBib) {
        if (invalidBib) {
            flags |= TAP_INVALID_BIB;
        } else {
            flags &= (0xFFFFFFFFFFFFFFFFL ^ TAP_INVALID_BIB);
        }
    }

    public boolean isSynched() {
        return((flags & TAP_SYNCHED) != 0);
    }

    public void setSyched(boolean syched) {
        if (syched) {
            flags |= TAP_SYNCHED;
        } else {
            flags &= (0xFFFFFFFFFFFFFFFFL ^ TAP_SYNCHED);
        }
    }

    public boolean isCancelled() {
        return ((flags & TAP_CANCELLED) != 0);
    }

    public void setCancelled(boolean cancelled) {
        if (cancelled) {
            flags |= TAP_CANCELLED;
        } else {
            flags &= (0xFFFFFFFFFFFFFFFFL ^ TAP_CANCELLED);
        }
    }


    public boolean isAutomatic() {
        return((flags & TAP_AUTOMATIC) != 0);
    }

    public void setAutomatic(boolean automatic) {
        if (automatic) {
            flags |= TAP_AUTOMATIC;
        } else {
            flags &= (0xFFFFFFFFFFFFFFFFL ^ TAP_AUTOMATIC);
        }
    }

    public boolean isUnvalidated() {
        return((flags & TAP_UNVALIDATED) != 0);
    }

    public void setUnvalidated(boolean unvalidated) {
        if (unvalidated) {
            flags |= TAP_UNVALIDATED;
        } else {
            flags &= (0xFFFFFFFFFFFFFFFFL ^ TAP_UNVALIDATED);
        }
    }

    public String getEditBuffer() {
        return editBuffer;
    }

    public void setEditBuffer(String editBuffer) {
        this.editBuffer = editBuffer;
    }

    public String getRfidTag() {
        return rfidTag;
    }

    public void setRfidTag(String rfidTag) {
        this.rfidTag = rfidTag;
    }

    /**
     * The race chooses the length: the chip id length under chip timing, otherwise the scan code
     * length. The result is the last tagLength characters of the tag. A null tag, a length of 0 or
     * less, or a length at least as long as the tag returns the tag unchanged. Example: tag ABCDEF
     * with length 4 gives CDEF.
     */
    public String getRfidChars(Race race) {
        int tagLength;
        if (race.chipTiming()) {
            tagLength = race.getChipIdLength();
        } else {
            tagLength = race.getScanCodeLength();
        }

        if (rfidTag == null || tagLength <= 0 || tagLength >= rfidTag.length()) {
            return(rfidTag);
        }

        return(rfidTag.substring(rfidTag.length() - tagLength));
    }

    /**
     * Reads fields in exactly the order and types that writeToParcel writes them, so a change to
     * one must be made in the other. A byte of 0 means not temporary.
     */
    protected Tap(Parcel in) {
        id = in.readLong();
        raceId = in.readLong();
        racerId = in.readLong();
        sequenceNumber = in.readInt();
        tapTime = in.readLong();
        bibTime = in.readLong();
        lapNumber = in.readInt();
        flags = in.readLong();
        temporary = in.readByte() != 0x00;
        rfidTag = in.readString();
        reader = in.readString();
        antennaId = in.readInt();
        signalStrength = in.readFloat();
        latitude = in.readDouble();
        longitude = in.readDouble();
        editBuffer = in.readString();
        // The channel travels as its toInteger code and is rebuilt with fromInteger.
        channel = PhotoCellTimer.PhotoCellChannel.fromInteger(in.readInt());
        client = in.readString();
        battery = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(raceId);
        dest.writeLong(racerId);
        dest.writeInt(sequenceNumber);
        dest.writeLong(tapTime);
        dest.writeLong(bibTime);
        dest.writeInt(lapNumber);
        // this.flags is the tap's status bits; the flags parameter holds the Parcelable write
        // flags and is not stored.
        dest.writeLong(this.flags);
        dest.writeByte((byte) (temporary ? 0x01 : 0x00));
        dest.writeString(rfidTag);
        dest.writeString(reader);
        dest.writeInt(antennaId);
        dest.writeFloat(signalStrength);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(editBuffer);
        dest.writeInt(channel.toInteger());
        dest.writeString(client);
        dest.writeFloat(battery);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Tap> CREATOR = new Parcelable.Creator<Tap>() {
        @Override
        public Tap createFromParcel(Parcel in) {
            Log.d("Tap", "Creating from parcel");
            return new Tap(in);
        }

        @Override
        public Tap[] newArray(int size) {
            return new Tap[size];
        }
    };
}
