package com.alletec.frotasoft.models;

/**
 * Only the token comes from the caller. The permission starts as an empty string until
 * setPermission is called.
 */
public class ReportJob {

    private String token;
    private String permission;

    public ReportJob(String token) {
        this.setToken(token);
        this.setPermission("");
        this.setNote("");
        this.setTotal("");
    }

    public String getPermission() {
        return permission;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setNote(String note) {
    }

    public void setTotal(String total) {
    }
}
