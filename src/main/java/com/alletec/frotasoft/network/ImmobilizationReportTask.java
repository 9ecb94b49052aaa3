/*
 * Requests an immobilization report as a JSON POST on the AsyncTask background thread and reports
 * one boolean to an ImmobilizationReportListener on the main thread. doInBackground combines ids
 * from FleetApp, the token from MainActivity and six caller strings for a date range, idle
 * filters, minimum stop time and email. Any 200 body goes to parseAnswer, which yields "yes" or an
 * empty string, and onPostExecute turns only "yes" into true. A missing argument, an exception or
 * a non-200 status all reach the listener as false.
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

public class ImmobilizationReportTask extends AsyncTask<String, Void, String> {

    /**
     * May be null, in which case no callback is made.
     */
    private ImmobilizationReportListener listener;
    private String immobilizationReportUrl = "https://digital.fleetservice.example/Services/FleetAPI.svc/GetRelatorioImobilizacoes";

    public ImmobilizationReportTask(ImmobilizationReportListener listener) {
        this.listener = listener;
    }

    private String parseAnswer(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            // The reply counts as success once it parses as JSON with a "d" key. A null body from
            // a non-200 status, or one lacking "d", throws and comes back as an empty string.
            if (jsonObject.getString("d") != null) {
                return "yes";
            } else {
                return "no";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            String groupEquipmentId = FleetApp.getGroupEquipmentId();
            String groupDriverId = FleetApp.getGroupDriverId();
            String equipmentId = FleetApp.getEquipmentId();
            String driverId = FleetApp.getDriverId();

            URL url;
            HttpURLConnection connection = null;
            BufferedReader reader;
            DataOutputStream os;
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            String response = null;

            // The URL used is whatever ServiceUrl.apply returns for this endpoint.
            url = new URL(ServiceUrl.apply(immobilizationReportUrl));
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Redirects are not followed, so a 3xx reply leaves response null and ends as false.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            connection.setConnectTimeout(3000);

            os = new DataOutputStream(connection.getOutputStream());

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("groupEquipmentId", groupEquipmentId);
            jsonParam.put("equipmentId", equipmentId);
            jsonParam.put("groupDriverId", groupDriverId);
            jsonParam.put("driverId", driverId);
            // Argument order is dayFrom, dayTo, timeMinStop, includeIdle, onlyIdle, email, so
            // strings[2] is timeMinStop even though it is put after the idle flags. Fewer than six
            // arguments throws here and the outer catch returns null.
            jsonParam.put("dayFrom", strings[0]);
            jsonParam.put("dayTo", strings[1]);
            jsonParam.put("includeIdle", strings[3]);
            jsonParam.put("onlyIdle", strings[4]);
            jsonParam.put("timeMinStop", strings[2]);
            jsonParam.put("email", strings[5]);
            jsonParam.put("token", MainActivity.getToken());

            os.write(jsonParam.toString().getBytes("utf-8"));
            os.flush();
            os.close();

            if (connection.getResponseCode() == 200) {
                // Let's read the response
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                while ((line = reader.readLine()) != null) {
                    // The added newlines are whitespace to the JSON parser.
                    stringBuilder.append(line + "\n");
                }
                reader.close();
                response = stringBuilder.toString();
            }
            connection.disconnect();

            return parseAnswer(response);

        } catch (Exception e) {
            // Every exception collapses to null, which the listener sees as false.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String parsedAnswer) {
        super.onPostExecute(parsedAnswer);
        // Calling equalsIgnoreCase on the literal accepts a null argument, so null, "" and any
        // other value give false without a separate null branch.
        if (listener!=null) listener.onResult("yes".equalsIgnoreCase(parsedAnswer));
    }


    public interface ImmobilizationReportListener {
        void onResult(boolean result);
    }
}
