/*
 * A plain key-value pair of strings. Both start as empty strings, so an entry whose setters were
 * never called returns no null from its getters.
 */
package com.alletec.frotasoft.models;

public class ReportEntry  {
    
    private String value;
    private String key;

    public ReportEntry() {
        this.setValue("");
        this.setKey("");
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
