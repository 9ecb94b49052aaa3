/*
 * Groups key-value report entries under a code and a name. A new summary starts with empty strings
 * and a null item list, so getItems can return null until setItems is called with a list.
 */
package com.alletec.frotasoft.models;

import java.util.List;

public class ReportSummary {

    private String code;
    private String name;
    private List<ReportEntry> items;

    public ReportSummary() {
        this.setCode("");
        this.setName("");
        this.setItems(null);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public List<ReportEntry> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public void setItems(List<ReportEntry> items) {
        this.items = items;
    }
}
