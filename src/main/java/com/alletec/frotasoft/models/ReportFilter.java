/*
 * Holds a driver, a plate and a start and end date as strings, used for filtering reports.
 */
package com.alletec.frotasoft.models;

public class ReportFilter {

    /**
     * No constructor sets these fields, so driver, plate and both dates stay null until their
     * setters run, unlike the other models, which default their strings to empty.
     */
    private String driver;
    private String plate;

    private String endDate;
    private String startDate;

    public String getStartDate() {
        return startDate;
    }

    public String getDriver() {
        return driver;
    }

    public String getPlate() {
        return plate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setValue(String value) {
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }
}
