/*
 * Fetches one equipment's trips for a day from the fleet web service in the background and hands
 * them to a ReportItemsCallback on the UI thread. onPreExecute replaces any showing loading dialog
 * with a new one kept in the shared static progress field. doInBackground POSTs a JSON body, reads
 * the reply, and parseRoutes turns it into ReportItem objects. onPostExecute dismisses the dialog
 * and passes the list to callback, or null when any exception was thrown, so callback must be
 * assigned before the task completes.
 */
package com.alletec.frotasoft.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.alletec.frotasoft.OrientationLockProgressDialog;
import com.alletec.frotasoft.R;
import com.alletec.frotasoft.callbacks.ReportItemsCallback;
import com.alletec.frotasoft.models.GeoPoint;
import com.alletec.frotasoft.models.ReportItem;
import com.alletec.frotasoft.models.ReportRecord;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentRouteTask extends AsyncTask<String, Void, ArrayList<ReportItem>> {

    /**
     * Static, so every instance of this task shares one dialog reference; a new run dismisses a
     * dialog still showing from an earlier run before creating its own.
     */
    public static OrientationLockProgressDialog progress;
    /**
     * Must be set by the caller before execute, because onPostExecute calls it without a null
     * check.
     */
    public ReportItemsCallback callback = null;
    private Context context;
    /**
     * Base endpoint; each request passes it through ServiceUrl.apply rather than using it as is.
     */
    private String url = "https://api.fleet.example/Services/FleetAPI.svc/GetEquipmentRoute";

    /**
     * Async task to get the trips of an equipment's route
     * from the web service
     *
     * @param context  The context
     */
    public EquipmentRouteTask(Context context) {
        this.context = context;
    }

    /**
     * Runs off the UI thread and expects params in the order equipment id, token, day, so
     * params[1] goes to token and params[2] to day. Any exception, from connecting through JSON
     * parsing, is printed and becomes a null result that onPostExecute forwards to the callback.
     */
    @Override
    protected ArrayList<ReportItem> doInBackground(String... params) {

        URL url_request = null;
        HttpURLConnection connection = null;

        try {

            url_request = new URL(ServiceUrl.apply(this.url));

            connection = (HttpURLConnection) url_request.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Redirects are not followed, so a redirect reply has a non-200 status and leaves data
            // null.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            // Only the connect timeout is set, at 3 seconds; reading the response has no timeout
            // here.
            connection.setConnectTimeout(3000);

            // getOutputStream connects implicitly; the body has to be written and the stream
            // closed before getResponseCode, which waits for the server's reply.
            DataOutputStream data_out = new DataOutputStream(connection.getOutputStream());

            JSONObject json = new JSONObject();
            json.put("equipmentId", params[0]);
            json.put("day", params[2]);
            json.put("token", params[1]);

            data_out.writeBytes(json.toString());
            data_out.flush();
            data_out.close();

            String data = null;

            // Only a 200 status leads to the body being read; any other status leaves data null
            // for parseRoutes.
            int status = connection.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "utf-8"));
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with newlines, which does not change how the JSON parses.
                    builder.append(line + "\n");
                }
                reader.close();
                data = builder.toString();
            }
            connection.disconnect();
            return parseRoutes(data);

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on the UI thread before doInBackground. The spinner is indeterminate and
     * non-cancelable, so the user cannot close it; only onPostExecute or the next run's
     * onPreExecute dismisses it.
     */
    @Override
    protected void onPreExecute() {

        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }

        progress = new OrientationLockProgressDialog(context);

        progress.setMessage(context.getResources().getString(R.string.alert_loading_routes));
        progress.setTitle(context.getResources().getString(R.string.title_activity_routes));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        progress.show();
    }

    /**
     * Runs on the UI thread with the result of doInBackground. Because progress is static, this
     * dismisses whichever dialog is current, which may belong to a later run of this task.
     */
    @Override
    protected void onPostExecute(ArrayList<ReportItem> result) {

        super.onPostExecute(result);

        // Close the progress dialog
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
        callback.onReportItems(result);
    }

    /**
     * Expects the reply shaped as {"d":{"trips":[...]}}; if d or trips is absent the list comes
     * back empty, not null. Each key is copied only when present, and keys go to these ReportItem
     * setters: startPlace to setEndTime, endDate to setDriver, endPlace to setModel, idleTime to
     * setNote, stoppedTime to setTitle, drivingTime to setLocation, startPoint to header and
     * endPoint to footer. Example: {"d":{"trips":[{"startDate":"08:00","km":12.5}]}} yields one
     * ReportItem with start time "08:00" and distance 12.5, and every other field left unset.
     */
    private ArrayList<ReportItem> parseRoutes(String json) throws JSONException {

        ArrayList<ReportItem> trips = new ArrayList<ReportItem>();

        // Text that is not a JSON object throws JSONException, which doInBackground turns into a
        // null result.
        JSONObject jsonObject = new JSONObject(json);

        if (jsonObject.has("d")) {
            JSONObject objectD = jsonObject.getJSONObject("d");

            if (objectD.has("trips")) {
                JSONArray array_trips = objectD.getJSONArray("trips");

                JSONObject obj;

                for (int i = 0; i < array_trips.length(); i++) {
                    obj = array_trips.getJSONObject(i);

                    ReportItem trip = new ReportItem();

                    if (obj.has("startDate")) {
                        trip.setStartTime(obj.getString("startDate"));
                    }
                    if (obj.has("startPlace")) {
                        trip.setEndTime(obj.getString("startPlace"));
                    }

                    // A point holding only one of lat or lng still becomes a GeoPoint; the missing
                    // coordinate keeps GeoPoint's default.
                    if (obj.has("startPoint")) {
                        JSONObject point = obj.getJSONObject("startPoint");
                        GeoPoint geoPoint = new GeoPoint();

                        if (point.has("lat")) {
                            geoPoint.setLatitude(point.getDouble("lat"));
                        }
                        if (point.has("lng")) {
                            geoPoint.setLongitude(point.getDouble("lng"));
                        }
                        trip.setHeader(geoPoint);
                    }

                    if (obj.has("endDate")) {
                        trip.setDriver(obj.getString("endDate"));
                    }
                    if (obj.has("endPlace")) {
                        trip.setModel(obj.getString("endPlace"));
                    }

                    if (obj.has("endPoint")) {
                        JSONObject point = obj.getJSONObject("endPoint");
                        GeoPoint geoPoint = new GeoPoint();

                        if (point.has("lat")) {
                            geoPoint.setLatitude(point.getDouble("lat"));
                        }
                        if (point.has("lng")) {
                            geoPoint.setLongitude(point.getDouble("lng"));
                        }
                        trip.setFooter(geoPoint);
                    }

                    if (obj.has("duration")) {
                        trip.setDuration(obj.getString("duration"));
                    }
                    if (obj.has("idleTime")) {
                        trip.setNote(obj.getString("idleTime"));
                    }

                    if (obj.has("stoppedTime")) {
                        trip.setTitle(obj.getString("stoppedTime"));
                    }

                    if (obj.has("km")) {
                        trip.setDistance(obj.getDouble("km"));
                    }
                    if (obj.has("drivingTime")) {
                        trip.setLocation(obj.getString("drivingTime"));
                    }

                    // Each element of points becomes a ReportRecord: time, ignition, speed, place,
                    // idleTime, stoppedTime and position go to description, total, count, title,
                    // label, note and category. An empty points array gives the trip an empty
                    // event list, while a missing one leaves events unset.
                    if (obj.has("points")) {
                        JSONArray arrayPoits = obj.getJSONArray("points");
                        JSONObject inner_obj;

                        ArrayList<ReportRecord> records = new ArrayList<ReportRecord>();

                        for (int y = 0; y < arrayPoits.length(); y++) {
                            inner_obj = arrayPoits.getJSONObject(y);

                            ReportRecord record = new ReportRecord();

                            if (inner_obj.has("time")) {
                                record.setDescription(inner_obj.getString("time"));
                            }

                            if (inner_obj.has("ignition")) {
                                // getInt throws when ignition is not numeric, which aborts the
                                // whole parse and makes the task's result null.
                                record.setTotal(inner_obj.getInt("ignition"));
                            }

                            if (inner_obj.has("speed")) {
                                record.setCount(inner_obj.getInt("speed"));
                            }
                            if (inner_obj.has("place")) {
                                record.setTitle(inner_obj.getString("place"));
                            }
                            if (inner_obj.has("idleTime")) {
                                record.setLabel(inner_obj.getString("idleTime"));
                            }
                            if (inner_obj.has("stoppedTime")) {
                                record.setNote(inner_obj.getString("stoppedTime"));
                            }
                            if (inner_obj.has("position")) {
                                JSONObject pos = inner_obj.getJSONObject("position");

                                GeoPoint geoPoint = new GeoPoint();

                                if (pos.has("lat")) {
                                    geoPoint.setLatitude(pos.getDouble("lat"));
                                }
                                if (pos.has("lng")) {
                                    geoPoint.setLongitude(pos.getDouble("lng"));
                                }
                                record.setCategory(geoPoint);
                            }
                            records.add(record);
                        }
                        trip.setEvents(records);
                    }
                    trips.add(trip);
                }
            }
        }
        return trips;
    }
}
