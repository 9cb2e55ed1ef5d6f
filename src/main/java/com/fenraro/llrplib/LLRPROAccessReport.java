/*
 * Decodes a reader report from a DataBuffer into a list of TagData records, one for each
 * TagReportData parameter in the message body. The constructor walks the parameters that follow
 * the header, decodes each report's EPC first, then reads TV and TLV parameters into the record
 * until that report's end. Every record from one message shares a single wall-clock timestamp
 * taken at construction. Callers read results through getTags or getTagAtIndex after construction.
 */
package com.fenraro.llrplib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class LLRPROAccessReport extends LLRPResponse {
    public static final int MSG_TYPE = 61;
    public static final int LLRP_TagReportData_Type = 240;
    public static final int LLRP_EPCData_Type = 241;
    public static final int LLRP_EPC96_Type = 13;
    /**
     * 12 bytes hold 96 bits, the fixed EPC size of the TV-encoded EPC96 parameter.
     */
    public static final int LLRP_EPC96_Data_Length = 12;
    /**
     * Filled only by the constructor, in the order reports appear in the message.
     */
    private final ArrayList<TagData> tags = new ArrayList<>();

    public LLRPROAccessReport(DataBuffer buffer) {
        super(buffer);
        // Status is set to success even when the message carries no tags.
        status = LLRP_Success;
        long currentTime = System.currentTimeMillis();

        // A message with no body beyond the header leaves the tag list empty.
        if (getMsgLength() <= HEADER_LENGTH) {
            return;
        }

        // Compares bytes consumed since startPosition against the message length, so parsing stops
        // at this message's end.
        while (((buffer.position() - startPosition)) < getMsgLength()) {
            int tagDataType = decodeParamType(buffer);
            // Any parameter other than TagReportData ends parsing; jumping to the message end
            // leaves the buffer just past this message.
            if (tagDataType != LLRP_TagReportData_Type) {
                buffer.position(startPosition + getMsgLength());
                break;
            }

            TagData tag = new TagData();
            tag.setTimeStamp(currentTime);

            short reportLen = buffer.getShort();
            // The type and length fields are already consumed, so subtracting the header length
            // gives the end of this report, e.g. position p with reportLen 30 ends at p + 30 -
            // PARAM_HEADER_LENGTH.
            int endPosition = buffer.position() + reportLen - PARAM_HEADER_LENGTH;

            // The EPC parameter must come first in each report, ahead of the optional parameters
            // read below.
            decodeEPCParameter(buffer, tag);

            while (buffer.position() < endPosition) {
                int paramType = buffer.getUnsignedByte();
                // High bit set marks a TV parameter, whose type is the low seven bits.
                if ((paramType & 0x80) == 0x80) {
                    // TV-encoded parameter: fixed size value, no length field
                    paramType &= 0x007F;
                    // Known types are stored or skipped by their fixed width; an unrecognized TV
                    // type has no length field, so the rest of the report is skipped.
                    switch (paramType) {
                        case 1:
                            tag.setAntennaId(buffer.getShort());
                            break;
                        case 2:
                            tag.setFirstSeenTimeStamp(buffer.getLong());
                            break;
                        case 4:
                            tag.setLastSeenTimeStamp(buffer.getLong());
                            break;
                        case 3:
                        case 5:
                            buffer.movePosition(8);
                            break;
                        case 6:
                            tag.setPeakRSSI(buffer.get());
                            break;
                        case 7:
                        case 10:
                        case 11:
                        case 14:
                        case 15:
                        case 17:
                        case 19:
                        case 20:
                            buffer.movePosition(2);
                            break;
                        case 8:
                            tag.setTagSeenCount(buffer.getShort());
                            break;
                        case 9:
                        case 16:
                            buffer.movePosition(4);
                            break;
                        case 12:
                            short pcWord = buffer.getShort();
                            if (tag.isEpc96()) {
                                // The top five bits of the PC word give the EPC length in 16-bit
                                // words, e.g. 0x2000 gives 4 words, so 8 bytes, while 0x3000 gives
                                // 12 bytes.
                                int pcLen = ((pcWord & 0xF800) >> 11) * 2;

                                // Only shortens an EPC96 value, and only to a length from 2 to 10
                                // bytes; zero or full length leaves it unchanged.
                                if (pcLen > 0 && pcLen < LLRP_EPC96_Data_Length) {
                                    tag.truncateTag(pcLen);
                                }
                            }
                            break;
                        case 18:
                            // Skips two 2-byte fields, 4 bytes in all.
                            buffer.movePosition(2);
                            buffer.movePosition(2);
                            break;

                        default:
                            // Moving to endPosition lets the outer loop continue with the next
                            // report.
                            buffer.position(endPosition);
                            Log.d("LLRPROAccessReport", String.format("Unknown param type:%d (%x)", paramType, paramType));
                            break;
                    }
                } else {
                    // A TLV type is 10 bits: the low two bits of the first byte and all of the
                    // next, e.g. bytes 0x01 0x5E give 350.
                    int subParamType = (paramType & 0x03) << 8 | buffer.getUnsignedByte();
                    short paramLen = buffer.getShort();
                    // A length shorter than the header would move the position backwards, so the
                    // report is abandoned instead.
                    if (paramLen < PARAM_HEADER_LENGTH) {
                        buffer.position(endPosition);
                        Log.d("LLRPROAccessReport", String.format("Invalid param length:%d", paramLen));
                        break;
                    }
                    if (subParamType == 350) {
                        tag.c1G2WriteOpSpecResult = new C1G2WriteOpSpecResult(buffer);
                        Log.d("LLRPROAccessReport", String.format("Write result:%d, opid %d, words %d",
                                tag.c1G2WriteOpSpecResult.getResult(),
                                tag.c1G2WriteOpSpecResult.getOpSpecId(),
                                tag.c1G2WriteOpSpecResult.getWordCount()
                                ));
                    } else
                        buffer.movePosition(paramLen - PARAM_HEADER_LENGTH);
                }
            }

            // Added even when no EPC parameter was recognized, in which case its tag bytes stay
            // null.
            tags.add(tag);
        }
    }

    /**
     * Reads either a TLV EPCData with a bit-length field or a TV EPC96 of 12 bytes; for any other
     * type only the type bytes are consumed and the tag stays null.
     */
    private void decodeEPCParameter(DataBuffer buffer, TagData tag) {
        int paramType = buffer.getUnsignedByte();
        if ((paramType & 0x80) == 0) {
            paramType = (paramType & 0x03) << 8 | buffer.getUnsignedByte();
            if (paramType == LLRP_EPCData_Type) {
                buffer.getShort();
                // Converts the bit count to bytes, e.g. 96 bits gives 12 and 100 bits rounds down
                // to 12.
                int epcLength = (buffer.getShort() & 0xFFFF) / 8;
                // Clamps to the bytes left in the buffer so the read cannot run past its limit.
                int available = buffer.limit() - buffer.position();
                if (epcLength > available)
                    epcLength = Math.max(available, 0);
                tag.tag = new byte[epcLength];
                buffer.get(tag.tag);
            }
        } else {
            paramType &= 0x7F;
            if (paramType == LLRP_EPC96_Type) {
                tag.setEpc96(true);
                tag.tag = new byte[LLRP_EPC96_Data_Length];
                buffer.get(tag.tag);
            }
        }
    }

    /**
     * Returns the internal list itself, so changes by the caller alter this report.
     */
    public ArrayList<TagData> getTags() {
        return tags;
    }

    /**
     * Any index outside the list returns null rather than throwing.
     */
    public TagData getTagAtIndex(int index) {
        if (index >= 0 && index < tags.size())
            return tags.get(index);
        return null;
    }

    public static class TagData {
        private byte[] tag;
        private long firstSeenTimeStamp;
        private long lastSeenTimeStamp;
        private long bestSeenTimeStamp;
        private int tagSeenCount;
        private int antennaId;
        private int peakRSSI;
        /**
         * Not set during parsing; left null until setHexTag is called, like readerAddress.
         */
        private String hexTag;
        private long timeStamp;
        private String readerAddress;
        private boolean epc96;
        /**
         * Set only when a report contains parameter type 350, otherwise null.
         */
        private C1G2WriteOpSpecResult c1G2WriteOpSpecResult;

        public byte[] getTag() {
            return tag;
        }

        public String getHexTag() {
            return hexTag;
        }

        public void setHexTag(String tag) {
            this.hexTag = tag;
        }

        public long getFirstSeenTimeStamp() {
            return firstSeenTimeStamp;
        }

        public void setFirstSeenTimeStamp(long firstSeenTimeStamp) {
            this.firstSeenTimeStamp = firstSeenTimeStamp;
        }

        /**
         * Divides the stored value by 1000, e.g. 1500000 becomes 1500.
         */
        public long getFirstSeenTimeStampMs() {
            return firstSeenTimeStamp / 1000;
        }

        public long getLastSeenTimeStamp() {
            return lastSeenTimeStamp;
        }

        public long getLastSeenTimeStampMs() {
            return lastSeenTimeStamp / 1000;
        }

        public void setLastSeenTimeStamp(long lastSeenTimeStamp) {
            this.lastSeenTimeStamp = lastSeenTimeStamp;
        }

        public int getTagSeenCount() {
            return tagSeenCount;
        }

        public void setTagSeenCount(int tagSeenCount) {
            this.tagSeenCount = tagSeenCount;
        }

        public int getAntennaId() {
            return antennaId;
        }

        public void setAntennaId(int antennaId) {
            this.antennaId = antennaId;
        }

        public long getBestSeenTimeStamp() {
            return bestSeenTimeStamp;
        }

        public void setBestSeenTimeStamp(long bestSeenTimeStamp) {
            this.bestSeenTimeStamp = bestSeenTimeStamp;
        }

        public long getBestSeenTimeStampMs() {
            return bestSeenTimeStamp / 1000;
        }

        public int getPeakRSSI() {
            return peakRSSI;
        }

        public void setPeakRSSI(int peakRSSI) {
            this.peakRSSI = peakRSSI;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public boolean isEpc96() {
            return epc96;
        }

        public void setEpc96(boolean epc96) {
            this.epc96 = epc96;
        }

        public String getReaderAddress() {
            return readerAddress;
        }

        public void setReaderAddress(String readerAddress) {
            this.readerAddress = readerAddress;
        }

        public C1G2WriteOpSpecResult getWriteOpSpecResult() {
            return c1G2WriteOpSpecResult;
        }

        /**
         * Only shortens the tag; a length at or above the current size leaves it as is, and the
         * tag bytes must not be null.
         */
        public void truncateTag(int length) {
            if (length < tag.length)
                tag = Arrays.copyOf(tag, length);
        }
    }
}
