/*
 * Serializes a report parameter (type 237) that holds a report trigger, a count N and a tag-report
 * content selector built from the given int.
 */
package com.fenraro.llrplib;

public class ROReportSpec {
    private static final int LLRP_ReportSpec_Type = 237;
    private ReportTrigger reportTrigger;
    private short N;
    private TagReportContentSelector tagReportContentSelector;

    /**
     * Uses the AfterNTagOrEndOfROSpec trigger by default.
     */
    public ROReportSpec(int contentSelector)
    {
        this(contentSelector, ReportTrigger.AfterNTagOrEndOfROSpec);
    }

    public ROReportSpec(int contentSelector, ReportTrigger reportTrigger)
    {
        this.reportTrigger = reportTrigger;
        // N is always 1 after construction, and only setN changes it.
        this.N = 1;
        tagReportContentSelector = new TagReportContentSelector(contentSelector);
    }

    public int serialize(DataBuffer output) {
        int position = output.position();
        LLRPHeader.encodeType(LLRP_ReportSpec_Type, output);
        output.movePosition(2);
        // The trigger is sent as its ordinal, so AfterNTagOrEndOfROSpec becomes byte 2.
        output.put((byte)reportTrigger.ordinal());
        output.putShort(N);
        tagReportContentSelector.serialize(output);
        int len = (output.position() - position);
        // The length spans the type, length, trigger byte, N and the nested content selector.
        LLRPHeader.setParamByteLength(position, len, output);
        return len;
    }

    public ReportTrigger getReportTrigger() {
        return reportTrigger;
    }

    public void setReportTrigger(ReportTrigger reportTrigger) {
        this.reportTrigger = reportTrigger;
    }

    public TagReportContentSelector getTagReportContentSelector() {
        return tagReportContentSelector;
    }

    public void setTagReportContentSelector(TagReportContentSelector tagReportContentSelector) {
        this.tagReportContentSelector = tagReportContentSelector;
    }

    public short getN() {
        return N;
    }

    public void setN(short n) {
        this.N = n;
    }

    /**
     * Order matters: each constant's position is the value written by serialize, so inserting or
     * reordering constants changes what is sent.
     */
    public enum ReportTrigger {
        None,
        AfterNTagOrEndOfAISpec,
        AfterNTagOrEndOfROSpec,
        AfterNSecondsOrEndOfAISpec,
        AfterNSecondsOrEndOfROSpec,
        AfterNmsOrEndOfAISpec,
        AfterNmsOrEndOfROSpec,
    }
}
