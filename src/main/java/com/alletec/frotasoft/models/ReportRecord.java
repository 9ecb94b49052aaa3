/*
 * Describes one event of a report item by a title, a description and a GeoPoint category. After
 * construction the title and description are empty strings and the category is null.
 */
package com.alletec.frotasoft.models;

public class ReportRecord {

    private String title;

    /**
     * Null after construction, so callers of getCategory must null-check it before reading the
     * point.
     */
    private GeoPoint category;
    private String description;

    public ReportRecord() {
        this.setNote("");
        this.setTotal(0);
        this.setTitle("");
        this.setCategory(null);
        this.setCount(0);
        this.setSummary("");
        this.setDescription("");
        this.setLabel("");
        this.setDuration(0);
    }

    public String getTitle() {
        return title;
    }

    public GeoPoint getCategory() {
        return category;
    }

    public void setNote(String note) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTotal(int total) {
    }

    /**
     * Stores whatever reference is passed in, including null.
     */
    public void setCategory(GeoPoint category) {
        this.category = category;
    }

    public void setLabel(String label) {
    }

    public void setCount(int count) {
    }

    public void setSummary(String summary) {
    }

    public void setDuration(long duration) {
    }
}
