/*
 * Posts a JSON request for a date-range report to a fixed service endpoint on a background thread,
 * then tells a ReportCallback whether the reply could be read. doInBackground combines the
 * equipment and driver IDs held by FleetApp with three caller arguments and the MainActivity
 * token. parseResult reduces the reply to a marker string, and onPostExecute maps that marker to a
 * boolean.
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

public class SummaryReportTask extends AsyncTask<String,Void,String> {

    private String reportUrl;

    public SummaryReportTask(ReportCallback callback){
        reportUrl = "https://api.fleetservice.example/Services/FleetAPI.svc/GetRelatorioResumoActividade";
        this.callback = callback;
    }

    /**
     * Called on the main thread once per run, with true only for the "yes" marker.
     */
    public interface ReportCallback {
        void onResult(boolean isSuccessful);
    }

    private ReportCallback callback;

    // "yes" when the response carries a "d" value, "" when it cannot be parsed
    private String parseResult(String result){
        JSONObject jObj;
        String d;

        // A missing "d" key or unparsable text makes getString or the constructor throw, and the
        // catch returns the empty marker.
        try
        {
            jObj = new JSONObject(result);
            d = jObj.getString("d");
            if(d != null)
            {
                return "yes";
            }
            else
                return "no";
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The argument order differs from the field order in the body: input[0] is email, input[1] is
     * dayFrom and input[2] is dayTo. Fewer than three arguments throw inside the try and give
     * null.
     */
    @Override
    protected String doInBackground(String... input)
    {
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
            String driverId =  FleetApp.getDriverId();

            builder = new StringBuilder();
            url = new URL(ServiceUrl.apply(reportUrl));
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            // The 3000 ms limit applies only to opening the connection.
            conn.setConnectTimeout(3000);
            dStream = new DataOutputStream(conn.getOutputStream());

            request = new JSONObject();
            request.put("groupEquipmentId", groupEquipmentId);
            request.put("equipmentId", equipmentId);
            request.put("groupDriverId", groupDriverId);
            request.put("driverId", driverId);
            request.put("dayFrom", input[1]);
            request.put("dayTo", input[2]);
            request.put("email", input[0]);
            request.put("token", MainActivity.getToken());

            dStream.write(request.toString().getBytes("utf-8"));
            dStream.flush();
            dStream.close();

            // getResponseCode completes the exchange after the body stream is closed. Redirects
            // are off, so a 3xx reply is not followed and counts as a failure.
            int respStatus = conn.getResponseCode();

            if (respStatus == HttpURLConnection.HTTP_OK)
            {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));

                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    builder.append(line + "\n");
                }
                reader.close();

                result = builder.toString();
            }else{
                result = null;
            }
            conn.disconnect();

            return parseResult(result);

        } catch (Exception ex) {

            // Any exception returns null, which onPostExecute maps to false.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        // A null result is checked first because calling equalsIgnoreCase on it would throw; both
        // branches still require a callback.
        if(result != null){
            if(callback != null)
                callback.onResult(result.equalsIgnoreCase("yes"));
        }else{
            if(callback != null)
                callback.onResult(false);
        }
    }
}
