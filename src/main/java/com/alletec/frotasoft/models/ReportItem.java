/*
 * Data holder for one report row, linked through its events list to ReportRecord entries that each
 * carry a title, a description and a GeoPoint category. Duration and the start and end times are
 * kept as strings exactly as set, so no parsing or time arithmetic happens here.
 */
package com.alletec.frotasoft.models;

import java.util.ArrayList;

/**
 * One report row with duration, driver, model, time range, location, distance and events. Strings
 * start empty and distance starts at 0.
 */
public class ReportItem {

    private String duration;

    private String driver;

    private String model;

    /**
     * Null after construction rather than an empty list. getEvents returns this same reference, so
     * callers must null-check it, and any edits they make to the list change this item.
     */
    private ArrayList<ReportRecord> events;

    /**
     * Both times are plain strings, so no ordering between start and end is checked or enforced.
     */
    private String startTime;
    private String endTime;

    private String location;

    /**
     * The only numeric field; it is stored and returned exactly as given, with no unit conversion.
     */
    private double distance;

    public ReportItem() {
        this.setDuration("");
        this.setDriver("");
        this.setModel("");
        this.setHeader(null);
        this.setNote("");
        this.setEvents(null);
        this.setStartTime("");
        this.setEndTime("");
        this.setFooter(null);
        this.setTitle("");
        this.setLocation("");
        this.setDistance(0);
    }

    public void setEvents(ArrayList<ReportRecord> events) {
        this.events = events;
    }

    public String getDuration() {
        return duration;
    }

    public String getDriver() {
        return driver;
    }

    public String getModel() {
        return model;
    }

    /**
     * Returned as a raw double; any rounding or formatting for display is left to the caller.
     */
    public double getDistance() {
        return distance;
    }

    public ArrayList<ReportRecord> getEvents() {
        return events;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setNote(String note) {
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setHeader(GeoPoint header) {
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setTitle(String title) {
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setFooter(GeoPoint footer) {
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getLocation() {
        return location;
    }
}
