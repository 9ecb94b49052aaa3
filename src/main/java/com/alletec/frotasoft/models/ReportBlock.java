/*
 * Holds a code, a name and a list of key-value entries. The constructor sets both strings to empty
 * and the list to null, so callers must null-check getItems before iterating.
 */
package com.alletec.frotasoft.models;

import java.util.ArrayList;

public class ReportBlock {

    private String code;
    private String name;
    private ArrayList<ReportEntry> items;

    public ReportBlock() {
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

    public ArrayList<ReportEntry> getItems() {
        return items;
    }

    public void setItems(ArrayList<ReportEntry> items) {
        this.items = items;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
