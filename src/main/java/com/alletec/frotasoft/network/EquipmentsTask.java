/*
 * Fetches a token's trackable equipment with the same POST, status-200 and parse flow as the
 * groups task. Parsing also replaces the equipment rows in the local database with the received
 * ones. It puts a placeholder "locate all" entry at the front of the returned list. The list, or
 * null on any failure or a non-200 reply, is handed to listener.onVehicles on the UI thread, and
 * debug logging is gated by FeatureFlags.enabled.
 */
package com.alletec.frotasoft.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alletec.frotasoft.DatabaseManager;
import com.alletec.frotasoft.FeatureFlags;
import com.alletec.frotasoft.R;
import com.alletec.frotasoft.callbacks.EntryListCallback;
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentsTask extends AsyncTask<String, Void, ArrayList<Vehicle>> {

    /**
     * Static and shared by every instance; onPreExecute overwrites it whenever progress is shown.
     */
    static ProgressDialog progressDialog;
    /**
     * Filled in parseEquipments from the DatabaseManager singleton, not in the constructor.
     */
    private DatabaseManager database;
    private Context context;
    private boolean showProgress;
    /**
     * Must be assigned before execute, because onPostExecute calls onVehicles without a null
     * check.
     */
    public EntryListCallback listener = null;
    private String url = "https://digital.frotasoft.com/Services/FrotasoftAPI.svc/GetTrackableEquipments";

    public EquipmentsTask(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
    }

    @Override
    protected ArrayList<Vehicle> doInBackground(String... params) {

        ArrayList<Vehicle> equipments = null;
        HttpURLConnection connection = null;

        try {

            URL url = new URL(ServiceUrl.apply(this.url));
            connection = (HttpURLConnection) url.openConnection();

            //configure the connection
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Redirects are not followed, so a 3xx reply is treated like any other non-200 status
            // and gives a null result.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            // Only the connect phase is bounded, at ten seconds.
            connection.setConnectTimeout(10000);

            //send parameters to FrotaSoft API
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            JSONObject json = new JSONObject();
            json.put("token", params[0]);
            // Only the key names are logged, not the token value.
            if (FeatureFlags.enabled) Log.i("EQUIP", "JSON: " + json.names());
            wr.writeBytes(json.toString());
            wr.flush();
            wr.close();

            //read the response
            StringBuilder sb = new StringBuilder();
            String http_response = null;
            // Reading the status code completes the request; a non-200 status leaves http_response
            // null, and parseEquipments then returns null.
            int HttpResult = connection.getResponseCode();
            if (FeatureFlags.enabled) Log.i("EQUIP", "HTTP RESPONSE CODE: " + HttpResult);

            //get the value if returned http response code is 200
            if (HttpResult == HttpURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));

                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                http_response = sb.toString();
            }

            // Logs null when the status was not 200.
            if (FeatureFlags.enabled) Log.i("EQUIP", "RESPONSE EQUIP: " + http_response);

            //recovery the entries
            equipments = parseEquipments(http_response);

        } catch (MalformedURLException ex) {
           ex.printStackTrace();
            return null;
        } catch (ProtocolException ex) {
            ex.printStackTrace();
            return null;
        } catch (JSONException ex) {
           ex.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and after every catch block's early return.
            if(connection != null) {
                connection.disconnect();
            }
        }
        return equipments;
    }

    @Override
    protected void onPreExecute() {
        if(showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.dialog_loading_equipments));
            progressDialog.setTitle(context.getString(R.string.dialog_wait_please));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            if (progressDialog != null && showProgress) {
                progressDialog.show();
            }
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Vehicle> result) {

        super.onPostExecute(result);

        if (progressDialog != null && progressDialog.isShowing()) {
            if(context!=null) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            }
        listener.onVehicles(result);
    }

    /**
     * Expects {"d":[...]} where each element carries id, name, imageUrl, brand, model, gsm,
     * lockSMS, unlockSMS, locked, lockEnabled and lockByGPRSEnabled; any missing one throws
     * JSONException, so doInBackground returns null. Only iridium and groups are optional. A null
     * response or an empty array returns null, and the database is left untouched in both cases.
     */
    private ArrayList<Vehicle> parseEquipments (String response) throws JSONException {

        if (response!= null) {

            ArrayList<Vehicle> equipments = new ArrayList<>();

            JSONObject json = new JSONObject(response);

            JSONArray jsonArray = json.getJSONArray("d");

            /** Build the entries only when the array has elements */
            if (json.getString("d") != null && jsonArray.length() > 0) {

                if (FeatureFlags.enabled) Log.i("EQUIP", "EQUIP MANAGER ARRAY: " + jsonArray);

                /* Adding the "locate all" entry first */
                if(!context.getResources().getBoolean(R.bool.isTablet)){
                    ///SMARTPHONE
                    Vehicle selectAll = new Vehicle();
                        selectAll.setDriver(context.getResources().getString(R.string.string_locate_all));
                        equipments.add(selectAll);
                } else {
                    ///TABLET
                    Vehicle selectAll = new Vehicle();
                        selectAll.setDriver(context.getResources().getString(R.string.string_locate_all));
                        equipments.add(selectAll);
                }

                /* Replace the equipments saved in the database with the received ones */
                DatabaseManager.initializeInstance(context);
                database = DatabaseManager.getInstance();
                if (!database.opened) {
                    database.openDatabase();
                }
                // Old rows are deleted before the loop, so if any element throws, the table stays
                // empty because insertEquipments is never reached.
                database.deleteEquipments();
                ArrayList<HashMap<String, String>> equip_groups = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {

                    HashMap<String, String> equip_map = new HashMap<>();
                    JSONObject equip_json = jsonArray.getJSONObject(i);

                    Vehicle equipment = new Vehicle();
                    equipment.setVehicleId(equip_json.getString("id"));
                    equipment.setDriver(equip_json.getString("name"));
                    // The Vehicle fields are reused: plate holds model,
                    // serial holds gsm, notes holds lockSMS and fleet holds unlockSMS. Readers
                    // must use the same mapping.
                    equipment.setImageUrl(equip_json.getString("imageUrl"));
                    equipment.setBrand(equip_json.getString("brand"));
                    equipment.setPlate(equip_json.getString("model"));
                    equipment.setSerial(equip_json.getString("gsm"));
                    equipment.setNotes(equip_json.getString("lockSMS"));
                    equipment.setFleet(equip_json.getString("unlockSMS"));
                    // valid holds lockByGPRSEnabled, and blocked holds iridium.
                    equipment.setLocked(equip_json.getBoolean("locked"));
                    equipment.setLockEnabled(equip_json.getBoolean("lockEnabled"));
                    equipment.setValid(equip_json.getBoolean("lockByGPRSEnabled"));

                    // Without iridium, blocked keeps the default value set by Vehicle.
                    if(equip_json.has("iridium")) {
                        equipment.setBlocked(equip_json.getBoolean("iridium"));
                    }

                    // The map holds only strings, so each boolean is stored as "true" or "false".
                    final String locked, lock_enabled, lock_by_gprs;

                    if (equip_json.getBoolean("locked")) {
                        locked = "true";
                    } else
                        locked = "false";

                    if (equip_json.getBoolean("lockEnabled")) {
                        lock_enabled = "true";
                    } else
                        lock_enabled = "false";

                    final String iridium;
                    // iridium is set to "" when the key is absent, but the map only gets that key
                    // when it is present.
                    if(equip_json.has("iridium")){
                        if (equip_json.getBoolean("iridium")){
                            iridium = "true";
                        } else
                            iridium = "false";
                    } else
                        iridium = "";

                    if (equip_json.getBoolean("lockByGPRSEnabled")) {
                        lock_by_gprs = "true";
                    } else
                        lock_by_gprs = "false";


                    // Each group id is copied as a string into the tags; without "groups" the tags
                    // stay unset.
                    if (equip_json.has("groups")) {

                        JSONArray group_json = equip_json.getJSONArray("groups");
                        ArrayList<String> group_array = new ArrayList<>();
                        for(int t = 0; t < group_json.length(); t++){
                            group_array.add(group_json.getString(t));
                        }
                        equipment.setTags(group_array);
                    }

                    // These lowercase keys, including "lockedenabled", are the names
                    // insertEquipments receives; renaming one changes what gets stored.
                    equip_map.put("equipname", equip_json.getString("name"));
                    equip_map.put("equipid", equip_json.getString("id"));
                    equip_map.put("brand", equip_json.getString("brand"));
                    equip_map.put("imageurl", equip_json.getString("imageUrl"));
                    equip_map.put("model", equip_json.getString("model"));
                    equip_map.put("gsm", equip_json.getString("gsm"));
                    equip_map.put("locksms", equip_json.getString("lockSMS"));
                    equip_map.put("unlocksms", equip_json.getString("unlockSMS"));
                    equip_map.put("locked", locked);
                    equip_map.put("lockedenabled", lock_enabled);
                    equip_map.put("lockbygprsenabled", lock_by_gprs);
                    if(equip_json.has("iridium")){
                        equip_map.put("iridium", iridium);}
                    equip_groups.add(equip_map);

                    equipments.add(equipment);
                }

                // All rows are written in one call, after every element has parsed without error.
                database.insertEquipments(equip_groups);

                return equipments;

            }
        }
        // Reached when the response is null or "d" is empty; unlike the groups task, an empty
        // array gives null here and not an empty list.
        return null;
    }
}
