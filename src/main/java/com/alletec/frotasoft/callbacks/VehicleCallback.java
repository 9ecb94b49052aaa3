/*
 * Three callbacks, each passing a vehicle list: one for a loaded list, one for a filtered list and
 * one for an updated list.
 */
package com.alletec.frotasoft.callbacks;

import com.alletec.frotasoft.models.Vehicle;

import java.util.ArrayList;

public interface VehicleCallback {
    void onVehiclesLoaded(ArrayList<Vehicle> vehicles);
    void onVehiclesFiltered(ArrayList<Vehicle> vehicles);
    void onVehiclesUpdated(ArrayList<Vehicle> vehicles);
}
