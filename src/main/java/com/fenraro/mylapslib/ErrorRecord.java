/*
 * Parses an error reply after the common header, keeping its numeric code and text message.
 */
package com.fenraro.mylapslib;

import android.util.Log;

import com.fenraro.llrplib.DataBuffer;

public class ErrorRecord extends P3Header {

    public String message = "";
    public short code;


    /**
     * Reads id, length, value triples until the buffer ends or a final EOR is met. The length
     * takes four bytes with the long-field flag, else one, and unknown fields are skipped by it. A
     * read failure is only logged, keeping what was parsed and the defaults of empty message and
     * code 0.
     */
    public ErrorRecord(DataBuffer buffer) {
        super (buffer);
        try {
            while (buffer.hasRemaining()) {
                byte field = buffer.get();
                if (field == EOR && buffer.position() >= buffer.limit())
                    break;

                int fieldLength;
                if (hasLongFields())
                    fieldLength = buffer.getInt();
                else
                    fieldLength = buffer.get();

                if (field == 1)  // code
                    code = buffer.getShort();
                else if (field == 2)  // Message
                    message = buffer.getString(fieldLength);
                else if (field == REQUEST_ID)
                    buffer.getLong();
                else {
                    Log.d("ER", String.format("Unknown field %X", field));
                    buffer.movePosition(fieldLength);
                }
            }
        } catch (Exception e) {
            Log.d("ER", e.toString());
        }
    }
}
