package com.alletec.frotasoft.models;

/**
 * Only the name comes from the caller. The code starts as an empty string until setReportCode is
 * called.
 */
public class ReportJob {

    private String reportName;
    private String reportCode;

    public ReportJob(String reportName) {
        this.setReportName(reportName);
        this.setReportCode("");
        this.setNote("");
        this.setTotal("");
    }

    public String getReportCode() {
        return reportCode;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public void setNote(String note) {
    }

    public void setTotal(String total) {
    }
}
