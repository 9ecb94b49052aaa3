/*
 * Fetches the latest position of one piece of equipment from the fleet service and hands it to a
 * VehicleCallback on the UI thread. The constructor stores the context and the known vehicle list,
 * and execute is called with a token, a numeric last ID and an equipment id. doInBackground posts
 * these as JSON, reads the body on a 200 reply and passes it to parseEquipment. parseEquipment
 * copies the matching known vehicle's details and overlays the returned position data.
 * onPostExecute then delivers the list of one Vehicle, or null on any failure, to listener.
 */
package com.alletec.frotasoft.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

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

import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentPositionTask extends AsyncTask<String, Void, ArrayList<Vehicle>> {

    /**
     * Called in onPostExecute without a null check, so it must be set before the task completes.
     */
    public VehicleCallback listener = null;
    /**
     * Static, so one dialog reference is shared by every instance of this class; code here only
     * dismisses it and never creates one.
     */
    static ProgressDialog progressDialog;
    private Context context;
    /**
     * Known vehicles whose id, driver, image, brand and plate are copied onto the parsed result
     * when their id matches the reply's equipmentId, ignoring case.
     */
    private ArrayList<Vehicle> equipments;
    private String url="https://fleet.example/Services/FleetAPI.svc/GetEquipmentPosition";

    public EquipmentPositionTask(Context _context, ArrayList<Vehicle> _vehicles){
        context = _context;
        equipments = _vehicles;
    }

    /**
     * Expects strings[0] as the token, strings[1] as a decimal integer for fromLastID and
     * strings[2] as the equipment id. Returns the parsed list, or null when the reply is not 200,
     * when "d" reads as null, or when one of the caught exceptions occurs.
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

            // Redirects are not followed, so a 3xx reply fails the 200 check below and yields a
            // null result.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            connection.setConnectTimeout(1000); //set timeout to 1 second

            // Request properties are all set before this call because opening the output stream
            // connects, and headers cannot change after that.
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            JSONObject json=new JSONObject();
            json.put("token",strings[0]);
            // Integer.valueOf throws NumberFormatException for a non-numeric value, and no catch
            // block below handles it, so it propagates out of doInBackground.
            json.put("fromLastID",Integer.valueOf(strings[1]));
            json.put("equipmentId",strings[2]);

            // writeBytes sends only the low eight bits of each char.
            wr.writeBytes(json.toString());

            wr.flush ();
            wr.close ();

            // getResponseCode completes the exchange; any status other than 200 leaves response
            // null, which parseEquipment turns into a null result.
            int responseCode=connection.getResponseCode();
            if (responseCode == 200) {
                BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
                String line;
                while ((line=reader.readLine()) != null) {
                    // Lines are rejoined with a newline, which the JSON parser treats as
                    // whitespace.
                    builder.append(line+"\n");
                }
                reader.close();
                response = builder.toString();
            }
            else{
                response=null;
            }
            list=parseEquipment(response);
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

            // Runs on every path, including the return above and after a caught exception.
            if (connection != null) {

                connection.disconnect();
            }
        }
        // Reached only after a caught exception, so the listener then receives null.
        return null;
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Runs on the UI thread with doInBackground's value; both branches of the tablet check pass it
     * to onVehiclesLoaded.
     */
    @Override
    protected void onPostExecute(ArrayList<Vehicle> result) {
        super.onPostExecute(result);
        // dismiss the dialog if it is showing, then pass the result to the listener
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (context.getResources().getBoolean(R.bool.isTablet)) {
            listener.onVehiclesLoaded(result);
        }
        else {
            listener.onVehiclesLoaded(result);
        }
    }

    /**
     * Returns null when jsonString is null or "d" reads as the text null; otherwise returns
     * exactly one Vehicle, which keeps default values if no known vehicle matches. Example: "d"
     * holding {"equipmentId":"abc","speed":40} with a known vehicle "ABC" gives one entry with
     * that vehicle's details and speed 40.
     */
    private ArrayList<Vehicle> parseEquipment(String jsonString) throws JSONException {
        ArrayList<Vehicle> list=null;
        Vehicle passed;
        if(jsonString!=null) {
            JSONObject json = new JSONObject(jsonString);
            // A missing "d" makes getString throw JSONException, which doInBackground catches; a
            // JSON null value reads back as the text null.
            if(!json.getString("d").equals("null")){
                boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
                // The value of "d" is taken as text and parsed again, so it can arrive as an
                // embedded JSON string or as an object.
                JSONObject object=new JSONObject(json.getString("d"));
                Vehicle equipment = new Vehicle();
                String id = object.getString("equipmentId");
                if (!isTablet) {
                    // The phone branch starts at index 1, so the vehicle at index 0 is never
                    // matched; the break keeps only the first match.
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
                                if (pos.has("lat")) {
                                    equipment.setLatitude(pos.getDouble("lat"));
                                }
                                if (pos.has("lng")) {
                                    equipment.setLongitude(pos.getDouble("lng"));
                                }
                            }
                            // Reply keys land in setters with other names: place in color, time in
                            // model, ignition in heading, date in make, id in satellites. A
                            // non-numeric ignition, speed or id throws JSONException and the task
                            // returns null.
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
                            if (object.has("id")) {
                                equipment.setSatellites(object.getInt("id"));
                            }
                            break;
                        }
                    }
                } else {
                    // The tablet branch scans from index 0; the copying steps match the phone
                    // branch.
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
                                if (pos.has("lat")) {
                                    equipment.setLatitude(pos.getDouble("lat"));
                                }
                                if (pos.has("lng")) {
                                    equipment.setLongitude(pos.getDouble("lng"));
                                }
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
                            if (object.has("id")) {
                                equipment.setSatellites(object.getInt("id"));
                            }
                            break;
                        }
                    }
                }
                // Built even when nothing matched, so the list then holds one Vehicle with only
                // default values.
                list = new ArrayList<Vehicle>();
                list.add(equipment);
            }
        }
        return list;
    }
}
