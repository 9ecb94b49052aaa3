/*
 * Receives a vehicle list and a list of key-value report entries through two separate callbacks.
 */
package com.alletec.frotasoft.callbacks;

import com.alletec.frotasoft.models.ReportEntry;
import com.alletec.frotasoft.models.Vehicle;

import java.util.ArrayList;

public interface EntryListCallback {
    void onVehicles(ArrayList<Vehicle> vehicles);
    void onEntries(ArrayList<ReportEntry> reportEntries);
}
