/*
 * Builds the time request sent to the decoder and parses its reply, which carries the decoder
 * clock in microseconds and a decoder id.
 */
package com.fenraro.mylapslib;

import android.util.Log;

import com.fenraro.llrplib.DataBuffer;

public class GetTimeRecord extends P3Header {
    public long time;  // microseconds
    public int	decoder;

    public GetTimeRecord() {
        super();
        this.type = GET_TIME;
    }


    public GetTimeRecord(DataBuffer buffer) {
        super (buffer);
        try {
            while (buffer.hasRemaining()) {
                byte field = buffer.get();
                if (field == EOR && buffer.position() >= buffer.limit())
                    break;
                // Known fields are read at their fixed sizes, and only unknown ones are skipped by
                // this length, which is four bytes with the long-field flag, else one.
                int fieldLength = (hasLongFields()) ? buffer.getInt() : buffer.get();

                if (field == 1)  // Time
                    this.time = buffer.getLong();
                else if (field == DECODER_ID)  // Decoder
                    this.decoder = buffer.getInt();
                else if (field == REQUEST_ID)
                    buffer.getShort();
                else {
                    Log.d("GTR", String.format("Unknown field %x", field));
                    buffer.movePosition(fieldLength);
                }
            }
        } catch (Exception e) {
            Log.d("GTR", e.toString());
        }
    }

    @Override
    public void serialize (DataBuffer buffer) {
        super.serialize(buffer);
        buffer.put((byte)1);  // Time field, empty
        buffer.put((byte)0);
        buffer.put(EOR);
        // The limit must end at the record because the CRC is computed over bytes up to the limit.
        // The empty time field, with length 0, is all the request carries.
        buffer.limit(buffer.position());
    }

}
