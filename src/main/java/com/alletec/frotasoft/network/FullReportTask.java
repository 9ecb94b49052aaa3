/*
 * Posts a JSON report request to a fixed service endpoint on a background thread and tells the
 * caller whether the reply was usable. doInBackground combines the equipment and driver IDs read
 * from FleetApp with nine caller arguments and the MainActivity token, then sends the reply text
 * to parseResult. parseResult reduces the reply to a marker string, and onPostExecute turns that
 * marker into a boolean for the ReportCallback given to the constructor.
 */
package com.alletec.frotasoft.network;

import android.os.AsyncTask;

import com.alletec.frotasoft.MainActivity;
import com.alletec.frotasoft.app.FleetApp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FullReportTask extends AsyncTask<String,Void,String> {

    private String reportUrl;

    public FullReportTask(ReportCallback callback) {
        reportUrl = "https://api.fleetservice.example/Services/FleetAPI.svc/GetRelatorioResumoActividade";
        this.callback = callback;
    }

    /**
     * Receives true only when the background step produced the "yes" marker; exceptions, non-200
     * replies and unreadable bodies all arrive as false.
     */
    public interface ReportCallback {
        void onResult(boolean isSuccessful);
    }

    private ReportCallback callback;

    // "yes" when the response carries a "d" value, "" when it cannot be parsed
    private String parseResult(String result) {
        JSONObject jObj;
        String d;

        // getString throws when "d" is absent, and the constructor fails on a null reply from a
        // non-200 status; the catch turns either case into the empty marker.
        try {
            jObj = new JSONObject(result);
            d = jObj.getString("d");
            if (d != null) {
                return "yes";
            } else {
                return "no";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Expects at least nine arguments in this order: dayFrom, dayTo, groupAreaId, areaId,
     * groupReport, timeMin, onlyEntrys, showTimeOffArea, email. A shorter array throws inside the
     * try and yields null.
     */
    @Override
    protected String doInBackground(String... input) {

        DataOutputStream dStream;
        URL url;
        HttpURLConnection conn;
        BufferedReader reader;
        StringBuilder builder;
        JSONObject request;
        String result;

        try
        {
            String groupEquipmentId = FleetApp.getGroupEquipmentId();
            String groupDriverId = FleetApp.getGroupDriverId();
            String equipmentId = FleetApp.getEquipmentId();
            String driverId = FleetApp.getDriverId();

            builder = new StringBuilder();
            url = new URL(ServiceUrl.apply(reportUrl));
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below and ends as
            // a failed result.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            conn.setConnectTimeout(3000);
            dStream = new DataOutputStream(conn.getOutputStream());

            request = new JSONObject();

            request.put("groupEquipmentId", groupEquipmentId);
            request.put("equipmentId", equipmentId);
            request.put("groupDriverId", groupDriverId);
            request.put("driverId", driverId);
            request.put("dayFrom", input[0]);
            request.put("dayTo", input[1]);
            request.put("groupAreaId", input[2]);
            request.put("areaId", input[3]);
            request.put("groupReport", input[4]);
            request.put("timeMin", input[5]);
            request.put("onlyEntrys", input[6]);
            request.put("showTimeOffArea", input[7]);
            request.put("email", input[8]);
            request.put("token", MainActivity.getToken());

            // The body is encoded as UTF-8 to match the charset property; closing the stream
            // finishes the request before the status is read.
            dStream.write(request.toString().getBytes("utf-8"));
            dStream.flush();
            dStream.close();

            int respStatus = conn.getResponseCode();

            if (respStatus == HttpURLConnection.HTTP_OK)
            {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));

                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    // readLine strips line breaks, so they are added back; JSON parsing ignores
                    // this whitespace.
                    builder.append(line + "\n");
                }
                reader.close();

                result = builder.toString();
            } else {
                result = null;
            }
            conn.disconnect();
            return parseResult(result);
        } catch (Exception ex) {
            // Network, I/O and JSON-building failures all collapse to null, which onPostExecute
            // reports as false.
            return null;
        }
    }



    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (callback != null) {
            // Calling equalsIgnoreCase on the literal means a null or empty marker gives false
            // without a separate null check.
            callback.onResult("yes".equalsIgnoreCase(result));
        }

    }
}
