/*
 * Bit flags pick which fields a tag report carries, and ready-made combinations cover common
 * choices. The chosen set is serialized as a six-byte parameter holding a 16-bit mask.
 */
package com.fenraro.llrplib;

/**
 * List of parameters to include in the report for each tag.
 */

public class TagReportContentSelector {
    public static final int EnableROSpecID = 0x8000;
    public static final int EnableSpecIndex = 0x4000;
    public static final int EnableInventoryParameterSpecID = 0x2000;
    public static final int EnableAntennaID = 0x1000;
    public static final int EnableChannelIndex = 0x0800;
    public static final int EnablePeakRSSI = 0x0400;
    public static final int EnableFirstSeenTimestamp = 0x0200;
    public static final int EnableLastSeenTimestamp = 0x0100;
    public static final int EnableTagSeenCount = 0x0080;
    public static final int EnableAccessSpecID = 0x0040;
    /**
     * The ten single flags use bits 15 down to 6, and their union is 0xffc0, so the low six bits
     * carry no flag.
     */
    public static final int EnableAll = 0xffc0;

    /**
     * Antenna id, peak RSSI, both timestamps and seen count: 0x1000|0x0400|0x0200|0x0100|0x0080 =
     * 0x1780.
     */
    public static final int EnableAntennaIdTimeStampsPeakRSSIAndCount = EnableAntennaID | EnablePeakRSSI | EnableFirstSeenTimestamp | EnableLastSeenTimestamp | EnableTagSeenCount;
    public static final int EnableTimeStampsPeakRSSIAndCount = EnablePeakRSSI | EnableFirstSeenTimestamp | EnableLastSeenTimestamp | EnableTagSeenCount;
    public static final int EnableTimeStampsAndCount = EnableLastSeenTimestamp | EnableFirstSeenTimestamp | EnableTagSeenCount;

    private static final int LLRP_TagReportContentSelector_Type = 238;
    private int contentSelector;

    public TagReportContentSelector(int contentSelector) {
        this.contentSelector = contentSelector;
    }

    public int serialize(DataBuffer buffer) {
        LLRPHeader.encodeType(LLRP_TagReportContentSelector_Type, buffer);
        buffer.putShort((short) 6); // Length
        // The mask clears the low six bits before the cast to 16 bits, so 0x1781 is written as
        // 0x1780 and any bits above 15 are dropped.
        buffer.putShort((short)(contentSelector & 0xffc0));
        return 6;
    }

    public int getContentSelector() {
        return contentSelector;
    }

    public void setContentSelector(int contentSelector) {
        this.contentSelector = contentSelector;
    }

}
