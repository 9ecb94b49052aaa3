/*
 * Holds process-wide state shared between screens: selected equipment, driver and group ids, and
 * lists of drivers, equipments, driver groups, area groups, poi groups, pois and areas. The
 * Application object stores itself in a static field in onCreate, and the static setters and
 * getters all go through that field, so every caller reads and writes one object. The fields are
 * also public, so direct field access and the accessors see the same values.
 */
package com.alletec.frotasoft.app;

import android.app.Application;

import com.alletec.frotasoft.models.ReportBlock;
import com.alletec.frotasoft.models.ReportEntry;
import com.alletec.frotasoft.models.ReportGroup;
import com.alletec.frotasoft.models.ReportSection;
import com.alletec.frotasoft.models.ReportSummary;

import java.util.ArrayList;

public class FleetApp extends Application {

    public String groupEquipmentId;
    public String equipmentId;
    private String userEmail;
    public String groupDriverId;
    public String driverId;

    public ArrayList<ReportGroup> drivers;
    public ArrayList<ReportBlock> equipments;
    public ArrayList<ReportEntry> driverGroups;
    public ArrayList<ReportEntry> areaGroups;
    public ArrayList<ReportEntry> poiGroups;
    public ArrayList<ReportSummary> pois;
    public ArrayList<ReportSection> areas;

    //region Singleton instance

    private static FleetApp instance;
    /**
     * The protected constructor leaves creation to the framework or getInstance.
     */
    protected FleetApp(){}
    /**
     * Builds an instance only if onCreate has not yet run; onCreate later overwrites the field, so
     * values set on such an early instance are lost.
     */
    public static synchronized FleetApp getInstance() {
        if(instance == null) {
            instance = new FleetApp();
        }
        return instance;
    }

    //endregion

    //region Setters
    public static void setDrivers(ArrayList<ReportGroup> drivers) {
        // Static setters use the field directly rather than getInstance, so any call before
        // onCreate or getInstance throws NullPointerException.
        instance.drivers = drivers;
    }
    public static void setEquipments(ArrayList<ReportBlock> equipments) {
        instance.equipments = equipments;
    }
    public static void setAreaGroups(ArrayList<ReportEntry> areaGroups){
        instance.areaGroups = areaGroups;
    }
    public static void setDriverGroups(ArrayList<ReportEntry> driverGroups) {
        instance.driverGroups = driverGroups;
    }
    public static void setPoiGroups(ArrayList<ReportEntry> poiGroups) {
        instance.poiGroups = poiGroups;
    }
    public static void setPois(ArrayList<ReportSummary> pois) {
        instance.pois = pois;
    }
    public static void setAreas(ArrayList<ReportSection> areas) {
        instance.areas = areas;
    }
    public static void setGroupEquipmentId(String groupEquipmentId) {
        instance.groupEquipmentId = groupEquipmentId;
    }
    public static void setDriverId(String driverId) {
        instance.driverId = driverId;
    }
    public static void setEquipmentId(String equipmentId) {
        instance.equipmentId = equipmentId;
    }
    public static void setGroupDriverId(String groupDriverId) {
        instance.groupDriverId = groupDriverId;
    }

    //endregion

    //region Getters
    public static ArrayList<ReportGroup> getDrivers() {
        // Getters hand back the stored list itself, not a copy, and return null for anything never
        // set.
        return instance.drivers;
    }
    public static ArrayList<ReportBlock> getEquipments() {
        return instance.equipments;
    }
    public static ArrayList<ReportEntry> getDriverGroups() {
        return instance.driverGroups;
    }
    public static ArrayList<ReportEntry> getAreaGroups() {
        return instance.areaGroups;
    }
    public static ArrayList<ReportEntry> getPoiGroups() {
        return instance.poiGroups;
    }
    public static ArrayList<ReportSection> getAreas() {
        return instance.areas;
    }
    public static ArrayList<ReportSummary> getPois() {
        return instance.pois;
    }
    public static String getGroupEquipmentId() {
        return instance.groupEquipmentId;
    }
    public static String getEquipmentId() {
        return instance.equipmentId;
    }
    public static String getUserEmail() {
        return instance.userEmail;
    }
    public static String getDriverId() {
        return instance.driverId;
    }
    public static String getGroupDriverId() {
        return instance.groupDriverId;
    }

    //endregion

    @Override
    public void onCreate() {
        super.onCreate();
        // Android calls onCreate once per process before any activity starts, so from here on the
        // static accessors work on this object.
        instance = this;

    }
}
