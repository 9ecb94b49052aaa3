/*
 * Groups key-value report entries under a code and a name. A new section has empty strings and a
 * null item list, and setItems keeps the caller's list reference, so later changes to that list
 * show here.
 */
package com.alletec.frotasoft.models;

import java.util.List;

public class ReportSection {

    private String name;
    private String code;
    private List<ReportEntry> items;

    public ReportSection() {
        this.setCode("");
        this.setName("");
        this.setItems(null);
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public List<ReportEntry> getItems() {
        return items;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setItems(List<ReportEntry> items) {
        this.items = items;
    }
}
