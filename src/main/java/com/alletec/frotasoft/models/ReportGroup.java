/*
 * Holds a name, a code and a list of key-value entries. The constructor leaves both strings empty
 * and the list null, and setItems stores the given list reference itself.
 */
package com.alletec.frotasoft.models;

import java.util.List;

public class ReportGroup {

    private String name;
    private String code;
    private List<ReportEntry> items;

    public ReportGroup() {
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
