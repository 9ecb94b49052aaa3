/*
 * Asks the fleet web service for vehicles ordered by proximity to a coordinate, then merges each
 * returned id with the static details in the vehicle list given to the constructor. onPreExecute
 * shows a spinner kept in a static field, and doInBackground POSTs the query and parses the reply
 * with parseLocations. onPostExecute closes the spinner and passes the list to onVehiclesFiltered
 * on tablets or onVehiclesUpdated otherwise. The list starts with a locate-all entry followed by
 * one Vehicle per server entry, and it is null after a caught I/O or JSON error or a non-200
 * status.
 */
package com.alletec.frotasoft.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.alletec.frotasoft.R;
import com.alletec.frotasoft.callbacks.VehicleCallback;
import com.alletec.frotasoft.models.Vehicle;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyLocationsTask extends AsyncTask<String, Void, ArrayList<Vehicle>> {

    /**
     * Static and package-visible, so all instances share one dialog; onPreExecute dismisses the
     * previous one before replacing it.
     */
    static ProgressDialog progress;
    /**
     * Must be assigned before execute, because onPostExecute calls it without a null check.
     */
    public VehicleCallback callback = null;
    private SharedPreferences preferences;
    private Context context;
    /**
     * Static vehicle details from the caller, matched by id against the reply in parseLocations.
     * That method calls get(0), so the list needs at least one entry.
     */
    private ArrayList<Vehicle> locations;
    /**
     * Base endpoint; each request passes it through ServiceUrl.apply rather than using it as is.
     */
    private String url = "https://api.fleet.example/Services/FleetAPI.svc/GetLocationByProximity";

    /**
     * Async task to get the latest vehicle locations
     * from the web service
     *
     * @param context  The context
     * @param vehicles The latest vehicle info
     */
    public NearbyLocationsTask(Context context, ArrayList<Vehicle> vehicles) {
        this.context = context;
        this.locations = vehicles;
    }

    /**
     * Expects params as token, latitude, longitude, order key and limit. params[1] and params[2]
     * must parse as doubles and params[4] as an int, because they are sent as JSON numbers.
     * Example: latitude "-23.5", longitude "-46.6" and limit "10" send lat -23.5, lng -46.6 and
     * limit 10. Caught exceptions are printed and leave positions null.
     */
    @Override
    protected ArrayList<Vehicle> doInBackground(String... params) {

        ArrayList<Vehicle> positions = null;

        URL url_request = null;
        HttpURLConnection connection = null;

        try {

            url_request = new URL(ServiceUrl.apply(this.url));

            connection = (HttpURLConnection) url_request.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            // Connect timeout of 1 second; no read timeout is set.
            connection.setConnectTimeout(1000);

            DataOutputStream data_out = new DataOutputStream(connection.getOutputStream());

            JSONObject json = new JSONObject();
            json.put("token", params[0]);
            json.put("lat", Double.parseDouble(params[1]));
            json.put("lng", Double.parseDouble(params[2]));
            json.put("orderBy", params[3]);
            json.put("limit", Integer.parseInt(params[4]));

            data_out.writeBytes(json.toString());
            data_out.flush();
            data_out.close();

            // Any status other than 200 skips the read, so data stays null and parseLocations
            // returns null.
            int responseCode = connection.getResponseCode();

            String data = null;

            if (responseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "utf-8"));
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
                reader.close();
                data = builder.toString();
            }
            positions = parseLocations(data);

        } catch (final MalformedURLException ex) {
            ex.printStackTrace();
        } catch (final ProtocolException ex) {
            ex.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return positions;
    }

    /**
     * Runs on the UI thread: loads the default SharedPreferences into the field, then shows a
     * non-cancelable, indeterminate spinner.
     */
    @Override
    protected void onPreExecute() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = preferences.edit();

        // Closes a dialog left by an earlier run so that only one spinner is displayed.
        if (progress != null)
            progress.dismiss();

        progress = new ProgressDialog(context);
        progress.setMessage(this.context.getString(R.string.dialog_loading_locations));
        progress.setTitle(this.context.getString(R.string.dialog_wait_please));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        progress.show();
    }

    /**
     * The isTablet bool resource decides which callback method receives the list; either one
     * receives null when the fetch failed.
     */
    @Override
    protected void onPostExecute(ArrayList<Vehicle> result) {

        super.onPostExecute(result);

        // Close the progress dialog
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            callback.onVehiclesFiltered(result);
        } else {
            callback.onVehiclesUpdated(result);
        }
    }

    /**
     * Parses the result of the web service to get the latest vehicle locations data
     *
     * @param json the json string from web service
     * @return A list of {@link com.alletec.frotasoft.models.Vehicle} configured with the data from json
     * @throws JSONException
     */
    private ArrayList<Vehicle> parseLocations(String json) throws JSONException {

        // Stays null when json is null, which is how a non-200 reply reaches the callback as null.
        ArrayList<Vehicle> result = null;

        if (json != null) {

            result = new ArrayList<Vehicle>();

            // The reply must be an object whose d is an array; a missing d makes getString throw
            // JSONException, which doInBackground catches.
            JSONObject data = new JSONObject(json);

            String data_string = data.getString("d");

            if (data_string != null) {

                JSONArray values = data.getJSONArray("d");

                Vehicle selectAll;

                final boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);

                // Both branches prepend the same entry, a new Vehicle whose driver is the
                // locate-all label, so the list starts with it whenever d parses. The get(0) call
                // still requires locations to be non-empty.
                if (!isTablet) {
                    selectAll = locations.get(0);
                    selectAll = new Vehicle();
                    selectAll.setDriver(context.getResources().getString(R.string.string_locate_all));
                    result.add(selectAll);
                } else {

                    selectAll = locations.get(0);
                    selectAll = new Vehicle();
                    selectAll.setDriver(context.getResources().getString(R.string.string_locate_all));
                    result.add(selectAll);
                }

                Vehicle static_vehicle_info;

                for (int i = 0; i < values.length(); i++) {

                    JSONObject vehicle_info = values.getJSONObject(i);

                    Vehicle v = new Vehicle();

                    // getString throws when equipmentId is missing, which ends the whole parse.
                    String vId = vehicle_info.getString("equipmentId");

                    // Phone matching starts at index 1, so the first entry of locations is never
                    // matched; the tablet branch scans from 0. Ids compare ignoring case, so
                    // "ab12" matches a stored "AB12", and break keeps the first match. A server
                    // entry with no match is still added as a Vehicle with no fields set.
                    if (!isTablet) {
                        for (int y = 1; y < locations.size(); y++) {

                            static_vehicle_info = locations.get(y);
                            if (static_vehicle_info.getVehicleId().equalsIgnoreCase(vId)) {

                                v.setVehicleId(static_vehicle_info.getVehicleId());

                                v.setDriver(static_vehicle_info.getDriver());
                                v.setImageUrl(static_vehicle_info.getImageUrl());
                                v.setBrand(static_vehicle_info.getBrand());
                                v.setPlate(static_vehicle_info.getPlate());

                                if (vehicle_info.has("fromPoint")) {
                                    JSONObject fromPoint = vehicle_info.getJSONObject("fromPoint");
                                    if (fromPoint.has("lat")) {
                                        v.setLatitude(fromPoint.getDouble("lat"));
                                    }
                                    if (fromPoint.has("lng")) {
                                        v.setLongitude(fromPoint.getDouble("lng"));
                                    }

                                    // Takes lat and lng as set above, so a fromPoint missing either
                                    // one keeps the vehicle and the rest of the parse.
                                    v.refreshPosition(v.getLatitude(), v.getLongitude());
                                }

                                // distanceKm is stored as a string through setGpsDate, and
                                // duration as a string through setTimestamp.
                                if (vehicle_info.has("distanceKm")) {
                                    v.setGpsDate(vehicle_info.getString("distanceKm"));
                                }

                                if (vehicle_info.has("duration")) {
                                    v.setTimestamp(vehicle_info.getString("duration"));
                                }
                                break;
                            }
                        }
                    } else {
                        // Copies the same fields as the phone branch, but checks every entry of
                        // locations.
                        for (int y = 0; y < locations.size(); y++) {

                            static_vehicle_info = locations.get(y);
                            if (static_vehicle_info.getVehicleId().equalsIgnoreCase(vId)) {

                                v.setVehicleId(static_vehicle_info.getVehicleId());

                                v.setDriver(static_vehicle_info.getDriver());
                                v.setImageUrl(static_vehicle_info.getImageUrl());
                                v.setBrand(static_vehicle_info.getBrand());
                                v.setPlate(static_vehicle_info.getPlate());

                                if (vehicle_info.has("fromPoint")) {
                                    JSONObject fromPoint = vehicle_info.getJSONObject("fromPoint");
                                    if (fromPoint.has("lat")) {
                                        v.setLatitude(fromPoint.getDouble("lat"));
                                    }
                                    if (fromPoint.has("lng")) {
                                        v.setLongitude(fromPoint.getDouble("lng"));
                                    }

                                    v.refreshPosition(v.getLatitude(), v.getLongitude());
                                }

                                if (vehicle_info.has("distanceKm")) {
                                    v.setGpsDate(vehicle_info.getString("distanceKm"));
                                }

                                if (vehicle_info.has("duration")) {
                                    v.setTimestamp(vehicle_info.getString("duration"));
                                }
                                break;
                            }
                        }
                    }
                    // Added whether or not a stored vehicle matched, so the list holds one entry
                    // per server element plus the leading locate-all entry.
                    result.add(v);
                }
            }
        }
        return result;
    }
}
