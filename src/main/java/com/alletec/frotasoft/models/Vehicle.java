/*
 * Models one tracked vehicle and serves as a map cluster item through the Google Maps Android
 * utility ClusterItem interface, whose getPosition, getTitle and getSnippet are implemented here.
 * Identity, description, telemetry and lock state live in plain fields that are set through
 * setters. The constructor gives every string an empty value, numbers zero, flags false and tags
 * null. The map position is a separate LatLng that has to be refreshed explicitly after the
 * coordinates change.
 */
package com.alletec.frotasoft.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Vehicle implements com.google.maps.android.clustering.ClusterItem {

    private String vehicleId;

    private String make;
    private String model;
    private String color;

    private String plate;
    private String driver;
    private String brand;
    private String event;
    private String imageUrl;

    private double latitude;
    private double longitude;
    /**
     * A whole number that getTitle prints directly in front of the unit text.
     */
    private int speed;

    private String timestamp;
    private int heading;

    private String fleet;
    private String address;
    private String serial;
    private String notes;

    /**
     * Declared as Boolean but written only through setters that take a primitive boolean, and the
     * constructor sets all four to false, so their getters never return null.
     */
    private Boolean valid;
    private Boolean locked;
    private Boolean lockEnabled;
    private Boolean blocked;
    /**
     * The GPS date and timestamp are stored as given; nothing in this class parses or compares
     * them.
     */
    private String gpsDate;
    private int satellites;
    /**
     * Null after construction; getTags hands back the stored list itself.
     */
    private ArrayList<String> tags;

    /**
     * Replaced only by refreshPosition. setLatitude and setLongitude never touch it, so
     * getPosition lags behind them until refreshPosition runs.
     */
    private LatLng position;

    public Vehicle() {
        this.setVehicleId("");
        this.setPlate("");
        this.setDriver("");
        this.setBrand("");
        this.setImageUrl("");
        this.setMake("");
        this.setModel("");
        this.setColor("");
        this.setLatitude(0.0);
        this.setLongitude(0.0);
        this.setSpeed(0);
        this.setHeading(0);
        this.setAddress("");
        this.setSerial("");
        this.setNotes("");
        this.setFleet("");
        this.setLocked(false);
        this.setLockEnabled(false);
        this.setEvent("");
        this.setBlocked(false);
        this.setGpsDate("");
        this.setTimestamp("");
        this.setValid(false);
        this.setSatellites(0);
        this.setTags(null);
        // Reads the coordinates that were just set to 0.0, so every new vehicle starts positioned
        // at (0, 0).
        this.position = new LatLng(this.getLatitude(), this.getLongitude());
    }

    public void setLatitude(double lat) {
        this.latitude = lat;
    }

    public String getBrand() {
        return brand;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Concatenates the speed, the literal unit text, the make and the model. For example, speed
     * 60, make "X" and model "Y" give "60Km/h - X Y".
     */
    @Override
    public String getTitle() {
        return speed + "Km/h - " +
                make + " "+ model;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLongitude(double lng) {
        this.longitude = lng;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getMake() {
        return make;
    }

    public String getColor() {
        return color;
    }

    public String getModel() {
        return model;
    }

    public Boolean getValid() {
        return valid;
    }

    public Boolean getLockEnabled() {
        return lockEnabled;
    }

    public String getNotes() {
        return notes;
    }

    public Boolean getLocked() {
        return locked;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPlate() {
        return plate;
    }

    public String getDriver() {
        return driver;
    }

    public int getSpeed() {
        return speed;
    }

    public String getEvent() {
        return event;
    }

    public String getFleet() {
        return fleet;
    }

    /**
     * The same make-and-model text as the tail of getTitle, without the speed. With the default
     * empty strings it is a single space.
     */
    @Override
    public String getSnippet() {
        return make + " " + model;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setLockEnabled(boolean lockEnabled) {
        this.lockEnabled = lockEnabled;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public int getSatellites() {
        return satellites;
    }

    /**
     * Returns the cached LatLng rather than one built from latitude and longitude, so it reflects
     * only the constructor or the last refreshPosition call.
     */
    @Override
    public LatLng getPosition() {
        return position;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public String getSerial() {
        return serial;
    }

    public int getHeading() {
        return heading;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Boolean getBlocked() {
        return blocked;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setFleet(String fleet) {
        this.fleet = fleet;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * Rebuilds position from the given latitude and longitude, leaving the two fields as they are.
     */
    public void refreshPosition(double lat, double lng) {
        this.position = new LatLng(
            lat,
            lng
        );
    }

    public String getGpsDate() {
        return gpsDate;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public void setGpsDate(String gpsDate) {
        this.gpsDate = gpsDate;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
