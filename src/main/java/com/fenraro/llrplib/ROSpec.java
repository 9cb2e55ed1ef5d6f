/*
 * Holds one reader operation spec: an id, a priority, an enabled state, and the boundary,
 * antenna-inventory and report parts it owns. The constructor builds default parts, so the getters
 * return non-null parts unless a setter replaces them with null. The RF mode setter reaches
 * through the inventory part down to its command.
 */
package com.fenraro.llrplib;

/**
 * Description of an activity for which the reader shall perform inventory and reporting tasks.
 */

public class ROSpec {
    private int id;
    private byte priority = 0;
    private ROSpecState state = ROSpecState.Disabled;
    private ROBoundarySpec boundarySpec;
    private AISpec aiSpec;
    private ROReportSpec reportSpec;

    public ROSpec(int id, boolean reportsOnDemand) {
        this.id = id;
        this.boundarySpec = new ROBoundarySpec();
        this.aiSpec = new AISpec();
        // With on-demand reports the trigger is None, so tag data comes only when requested.
        // Otherwise a report is due after N tags or at the end of the spec. Either way, each tag
        // report carries antenna id, peak RSSI, both timestamps and seen count.
        this.reportSpec = new ROReportSpec(TagReportContentSelector.EnableAntennaIdTimeStampsPeakRSSIAndCount,
                reportsOnDemand ? ROReportSpec.ReportTrigger.None : ROReportSpec.ReportTrigger.AfterNTagOrEndOfROSpec);
    }

    public void setRFControlModeIndex(short modeIndex) {
        C1G2InventoryCommand command = this.aiSpec.getInventoryParameterSpec().getAntennaConfiguration().getInventoryCommand();
        command.getRfControl().setModeIndex(modeIndex);
        // The use flag is set together with the index, so the chosen mode takes part in the
        // command.
        command.setUseRfControl(true);
     }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public ROSpecState getState() {
        return state;
    }

    public void setState(ROSpecState state) {
        this.state = state;
    }

    public ROBoundarySpec getBoundarySpec() {
        return boundarySpec;
    }

    public void setBoundarySpec(ROBoundarySpec boundarySpec) {
        this.boundarySpec = boundarySpec;
    }

    public AISpec getAiSpec() {
        return aiSpec;
    }

    public void setAiSpec(AISpec aiSpec) {
        this.aiSpec = aiSpec;
    }

    public ROReportSpec getReportSpec() {
        return reportSpec;
    }

    public void setReportSpec(ROReportSpec reportSpec) {
        this.reportSpec = reportSpec;
    }


    public enum ROSpecState {
        Disabled,
        Inactive,
        Active,
    }

}
