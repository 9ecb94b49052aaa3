package com.alletec.frotasoft.app;

import android.app.Application;

import com.alletec.frotasoft.models.ReportBlock;
import com.alletec.frotasoft.models.ReportEntry;
import com.alletec.frotasoft.models.ReportGroup;
import com.alletec.frotasoft.models.ReportSection;
import com.alletec.frotasoft.models.ReportSummary;

import java.util.ArrayList;

/**
 * Holds session values and report lists in one process-wide instance. Nothing here saves them, so
 * they last only while the process does.
 */
public class FleetApp extends Application {

    public String accessToken;
    public String userName;
    private String userEmail;
    public String companyId;
    public String apiKey;

    public ArrayList<ReportGroup> vehicles;
    public ArrayList<ReportBlock> trips;
    public ArrayList<ReportEntry> places;
    public ArrayList<ReportEntry> stops;
    public ArrayList<ReportEntry> routes;
    public ArrayList<ReportSummary> expenses;
    public ArrayList<ReportSection> fuelLogs;

    //region Singleton instance

    private static FleetApp instance;
    protected FleetApp(){}
    /**
     * Before onCreate this builds a plain object that is not the running Application. onCreate
     * later replaces it, and anything stored in it is lost.
     */
    public static synchronized FleetApp getInstance() {
        if(instance == null) {
            instance = new FleetApp();
        }
        return instance;
    }

    //endregion

    //region Setters
    public static void setVehicles(ArrayList<ReportGroup> vehicles) {
        // The static setters and getters use instance directly, so calling them before onCreate or
        // getInstance throws NullPointerException.
        instance.vehicles = vehicles;
    }
    public static void setTrips(ArrayList<ReportBlock> trips) {
        instance.trips = trips;
    }
    public static void setStops(ArrayList<ReportEntry> stops){
        instance.stops = stops;
    }
    public static void setPlaces(ArrayList<ReportEntry> places) {
        instance.places = places;
    }
    public static void setRoutes(ArrayList<ReportEntry> routes) {
        instance.routes = routes;
    }
    public static void setExpenses(ArrayList<ReportSummary> expenses) {
        instance.expenses = expenses;
    }
    public static void setFuelLogs(ArrayList<ReportSection> fuelLogs) {
        instance.fuelLogs = fuelLogs;
    }
    public static void setAccessToken(String accessToken) {
        instance.accessToken = accessToken;
    }
    public static void setApiKey(String apiKey) {
        instance.apiKey = apiKey;
    }
    public static void setUserName(String username) {
        instance.userName = username;
    }
    public static void setCompanyId(String companyId) {
        instance.companyId = companyId;
    }

    //endregion

    //region Getters
    public static ArrayList<ReportGroup> getVehicles() {
        return instance.vehicles;
    }
    public static ArrayList<ReportBlock> getTrips() {
        return instance.trips;
    }
    public static ArrayList<ReportEntry> getPlaces() {
        return instance.places;
    }
    public static ArrayList<ReportEntry> getStops() {
        return instance.stops;
    }
    public static ArrayList<ReportEntry> getRoutes() {
        return instance.routes;
    }
    public static ArrayList<ReportSection> getFuelLogs() {
        return instance.fuelLogs;
    }
    public static ArrayList<ReportSummary> getExpenses() {
        return instance.expenses;
    }
    public static String getAccessToken() {
        return instance.accessToken;
    }
    public static String getUserName() {
        return instance.userName;
    }
    public static String getUserEmail() {
        // Nothing in this class assigns userEmail, so this returns null.
        return instance.userEmail;
    }
    public static String getApiKey() {
        return instance.apiKey;
    }
    public static String getCompanyId() {
        return instance.companyId;
    }

    //endregion

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes the Application created by the framework the shared instance used by every static
        // accessor.
        instance = this;

    }
}
