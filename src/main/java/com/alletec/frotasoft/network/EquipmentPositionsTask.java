/*
 * Fetches the current positions of all equipment for a token and returns them as a list headed by
 * a locate-all entry. onPreExecute replaces any earlier progress dialog and shows a new one if
 * requested. doInBackground posts the token, reads a 200 reply and hands it to parseEquipments,
 * which pairs each returned position with the known vehicle of the same id. onPostExecute
 * dismisses the dialog and routes the list, or null on failure, to onVehiclesFiltered on tablets
 * or onVehiclesUpdated otherwise. Request and reply details are logged only when
 * FeatureFlags.enabled is true.
 */
package com.alletec.frotasoft.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alletec.frotasoft.FeatureFlags;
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

public class EquipmentPositionsTask extends AsyncTask<String, Void, ArrayList<Vehicle>> {

    /**
     * Called in onPostExecute without a null check, so it must be set before the task completes.
     */
    public VehicleCallback listener = null;

    /**
     * Static, so all instances share one dialog: starting a task dismisses the previous task's
     * dialog, and whichever task finishes first dismisses the dialog held at that moment.
     */
    static ProgressDialog progressDialog;
    /**
     * When false, onPreExecute still builds a dialog but never shows it, so onPostExecute finds it
     * not showing and skips the dismiss.
     */
    private boolean showProgress;
    private Context context;
    /**
     * Must hold at least one entry, because parseEquipments reads index 0 before scanning.
     */
    private ArrayList<Vehicle> equipments;

    private String logTag="EQUIPPOSITIONS";

    private String url="https://fleet.example/Services/FleetAPI.svc/GetEquipmentsPosition";

    public EquipmentPositionsTask(Context _context, ArrayList<Vehicle> _vehicles, boolean _showProgress){
        context = _context;
        equipments = _vehicles;
        showProgress = _showProgress;

    }

    /**
     * Only strings[0], the token, is used. Returns the parsed list, or null on a non-200 reply or
     * a caught exception; a 200 reply whose "d" is not a JSON array also gives null through the
     * JSONException catch.
     */
    @Override
    protected ArrayList<Vehicle> doInBackground(String... strings) {
        String response;
        HttpURLConnection connection=null;
        StringBuilder builder = new StringBuilder();

        ArrayList<Vehicle> list=null;

        try {
            URL urlObj = new URL(ServiceUrl.apply(url));
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // Redirects are not followed, so a 3xx reply counts as a failure and yields null.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000); //set timeout to 10 seconds

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            JSONObject json=new JSONObject();
            json.put("token",strings[0]);
            if(FeatureFlags.enabled) {
                // log the request with the token masked
                JSONObject masked = new JSONObject(json.toString());
                masked.put("token", "***");
                Log.i(logTag,"JSON: "+masked);
            }

            // writeBytes sends only the low eight bits of each char.
            wr.writeBytes(json.toString());

            wr.flush ();
            wr.close ();

            // getResponseCode completes the exchange; any status other than HTTP_OK leaves
            // response null.
            int responseCode=connection.getResponseCode();
            if(FeatureFlags.enabled) {
                Log.i(logTag,"HTTP RESPONSE CODE: "+responseCode);
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
                if(FeatureFlags.enabled) {
                    // Logs the reader object's string form, not the body text.
                    Log.i(logTag,"BUFFERED READER: "+reader);
                }

                String line;
                while ((line=reader.readLine()) != null) {
                    builder.append(line+"\n");
                }
                reader.close();
                response = builder.toString();
            }
            else{
                response=null;
            }
            if(FeatureFlags.enabled) {
                Log.i(logTag,"RESPONSE EQUIP: "+response);
                try {
                    // Counts bytes in the platform default encoding and logs 0 when there was no
                    // body; any exception here is printed and parsing still runs.
                    Log.i(logTag,"RESPONSE LENGTH: "+(response != null ? response.getBytes().length: 0));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // A null response makes parseEquipments return null without parsing.
            list=parseEquipments(response);
            return list;
        }catch(MalformedURLException e){
            e.printStackTrace();
        }catch(ProtocolException e){
            e.printStackTrace();
        }catch(JSONException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();

        } finally {

            // Closes the connection on every path, including the return above.
            if (connection != null) {

                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        try {
            // The earlier dialog is dismissed before the static field is overwritten, so it does
            // not stay on screen without a reference.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(context);

            progressDialog.setMessage(context.getString(R.string.dialog_loading_locations));

            progressDialog.setTitle(context.getString(R.string.dialog_wait_please));

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // setting non cancelable
            progressDialog.setCancelable(false);

            progressDialog.setIndeterminate(true);

            // showing the progressDialog
            if (progressDialog != null && showProgress) progressDialog.show();

        } catch (NullPointerException e) {
            // Any NullPointerException while building or showing the dialog is printed, and the
            // task runs on regardless.
            e.printStackTrace();
        }

    }

    /**
     * Runs on the UI thread. The isTablet resource decides the callback, and both callbacks get
     * the same list or null.
     */
    @Override
    protected void onPostExecute(ArrayList<Vehicle> result) {
        super.onPostExecute(result);
        // dismiss the dialog if it is showing, then pass the result to the listener
        if (progressDialog != null && progressDialog.isShowing() && context!=null) {
            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached; it is printed, and the result still goes to the listener.
                progressDialog.dismiss();
            }catch(IllegalArgumentException e){
                e.printStackTrace();
            }
        }

        if (context.getResources().getBoolean(R.bool.isTablet)) {
            listener.onVehiclesFiltered(result);
        }
        else {
            listener.onVehiclesUpdated(result);
        }
    }

    /**
     * Index 0 of the result is a Vehicle whose driver text is the locate-all string, followed by
     * one Vehicle per element of the "d" array in reply order. Example: three positions, one with
     * an equipmentId no known vehicle has, give four entries, and the unmatched one keeps default
     * values.
     */
    private ArrayList<Vehicle> parseEquipments(String jsonString) throws JSONException {
        ArrayList<Vehicle> list=null;
        JSONObject object;
        Vehicle passed;
        if(jsonString!=null) {
            list = new ArrayList<Vehicle>();
            JSONObject json = new JSONObject(jsonString);
            // A missing "d" makes getString throw JSONException, which doInBackground catches;
            // getJSONArray then requires the value to be a JSON array.
            if(json.getString("d")!=null) {
                JSONArray array=json.getJSONArray("d");
                boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
                // Both device types put the same locate-all entry first.
                if(!isTablet) {
                    passed = equipments.get(0);
                    Vehicle selectAll = new Vehicle();
                    selectAll.setDriver(context.getResources().getString(R.string.string_locate_all));
                    list.add(selectAll);
                }
                else {
                    passed = equipments.get(0);
                    Vehicle selectAll = new Vehicle();
                    selectAll.setDriver(context.getResources().getString(R.string.string_locate_all));
                    list.add(selectAll);
                }

                for (int i = 0; i < array.length(); i++) {
                    object = array.getJSONObject(i);
                    Vehicle equipment = new Vehicle();
                    String id = object.getString("equipmentId");
                    if(!isTablet) {
                        // On phones matching starts at index 1, so the known vehicle at index 0 is
                        // never paired; the break keeps only the first case-insensitive match.
                        for (int j = 1; j < equipments.size(); j++) {
                            passed = equipments.get(j);
                            if (passed.getVehicleId().equalsIgnoreCase(id)) {
                                equipment.setVehicleId(passed.getVehicleId());
                                equipment.setDriver(passed.getDriver());
                                equipment.setImageUrl(passed.getImageUrl());
                                equipment.setBrand(passed.getBrand());
                                equipment.setPlate(passed.getPlate());
                                if (object.has("position")) {
                                    JSONObject pos = object.getJSONObject("position");
                                    if(pos.has("lat")){
                                        equipment.setLatitude(pos.getDouble("lat"));
                                    }
                                    if(pos.has("lng")){
                                        equipment.setLongitude(pos.getDouble("lng"));
                                    }
                                    // Takes lat and lng as the two guarded setters above left them,
                                    // so a position missing either one keeps the vehicle and the
                                    // rest of the parse.
                                    equipment.refreshPosition(equipment.getLatitude(), equipment.getLongitude());
                                }
                                // Reply keys go into setters with other names: place into color,
                                // time into model, ignition into heading, date into make. A
                                // non-numeric ignition or speed throws JSONException, and the
                                // whole task returns null.
                                if (object.has("place")) {
                                    equipment.setColor(object.getString("place"));
                                }
                                if (object.has("time")) {
                                    equipment.setModel(object.getString("time"));
                                }
                                if (object.has("ignition")) {
                                    equipment.setHeading(object.getInt("ignition"));
                                }
                                if (object.has("speed")) {
                                    equipment.setSpeed(object.getInt("speed"));
                                }
                                if (object.has("date")) {
                                    equipment.setMake(object.getString("date"));
                                }
                                break;
                            }
                        }
                    }
                    else {
                        // Tablets scan from index 0; the copying matches the phone branch.
                        for (int j = 0; j < equipments.size(); j++) {
                            passed = equipments.get(j);
                            if (passed.getVehicleId().equalsIgnoreCase(id)) {
                                equipment.setVehicleId(passed.getVehicleId());
                                equipment.setDriver(passed.getDriver());
                                equipment.setImageUrl(passed.getImageUrl());
                                equipment.setBrand(passed.getBrand());
                                equipment.setPlate(passed.getPlate());
                                if (object.has("position")) {
                                    JSONObject pos = object.getJSONObject("position");
                                    if(pos.has("lat")){
                                        equipment.setLatitude(pos.getDouble("lat"));
                                    }
                                    if(pos.has("lng")){
                                        equipment.setLongitude(pos.getDouble("lng"));
                                    }
                                    // Same refresh as in the phone branch, using whatever lat and
                                    // lng were set.
                                    equipment.refreshPosition(equipment.getLatitude(), equipment.getLongitude());
                                }
                                if (object.has("place")) {
                                    equipment.setColor(object.getString("place"));
                                }
                                if (object.has("time")) {
                                    equipment.setModel(object.getString("time"));
                                }
                                if (object.has("ignition")) {
                                    equipment.setHeading(object.getInt("ignition"));
                                }
                                if (object.has("speed")) {
                                    equipment.setSpeed(object.getInt("speed"));
                                }
                                if (object.has("date")) {
                                    equipment.setMake(object.getString("date"));
                                }
                                break;
                            }
                        }
                    }
                    // Added whether or not a known vehicle matched, so the list size is the array
                    // length plus one.
                    list.add(equipment);
                }
                return list;
            }
        }
        // Reached when jsonString is null.
        return null;
    }
}
