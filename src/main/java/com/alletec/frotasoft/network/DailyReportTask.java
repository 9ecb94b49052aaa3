/*
 * Sends one daily-report request as a JSON POST on the AsyncTask background thread and reports a
 * single boolean to a DailyReportListener on the main thread. doInBackground gathers group,
 * equipment and driver ids from FleetApp, the token from MainActivity and four caller strings,
 * posts them, and hands any 200 body to parseAnswer. parseAnswer turns that body into "yes" or an
 * empty string, and onPostExecute maps only "yes" to true. A missing argument, an exception or a
 * non-200 status all end as false.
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

public class DailyReportTask extends AsyncTask<String, Void, String> {

    /**
     * May be null, in which case onPostExecute skips the callback.
     */
    private DailyReportListener listener;
    private String dailyReportUrl = "https://digital.fleetservice.example/Services/FleetAPI.svc/GetRelatorioDiario";

    public DailyReportTask(DailyReportListener listener) {
        this.listener = listener;
    }

    private String parseAnswer(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            // Success means the body parsed as JSON and has a "d" key; the payload itself is not
            // inspected. A null body from a non-200 reply, or a body without "d", throws and
            // becomes an empty string in the catch below.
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

            // The endpoint passes through ServiceUrl.apply, so the request goes to the URL that
            // call returns rather than to the field value as written.
            url = new URL(ServiceUrl.apply(dailyReportUrl));
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Redirects are not followed, so a 3xx reply leaves response null and the listener
            // gets false.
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
            // Callers pass execute(email, day, isMapTypeEstrada, simple). Fewer than four
            // arguments throws ArrayIndexOutOfBoundsException, which the outer catch turns into
            // null and then false.
            jsonParam.put("day", strings[1]);
            jsonParam.put("isMapTypeEstrada", strings[2]);
            jsonParam.put("simple", strings[3]);
            jsonParam.put("email", strings[0]);
            jsonParam.put("token", MainActivity.getToken());

            os.write(jsonParam.toString().getBytes("utf-8"));
            os.flush();
            os.close();

            if (connection.getResponseCode() == 200) {
                // Let's read the response
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                while ((line = reader.readLine()) != null) {
                    // The newline added after each line is whitespace to the JSON parser.
                    stringBuilder.append(line + "\n");
                }
                reader.close();
                response = stringBuilder.toString();
            }
            connection.disconnect();

            return parseAnswer(response);

        } catch (Exception e) {
            // Any exception, whether I/O, JSON or indexing, becomes null, which onPostExecute
            // reports as false.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String parsedAnswer) {
        super.onPostExecute(parsedAnswer);
        // Example: "yes" gives true, while "" from a failed parse and null from an exception both
        // give false.
        if (parsedAnswer != null) {
            if (listener!=null) listener.onResult(parsedAnswer.equalsIgnoreCase("yes"));
        } else {
            if (listener!=null) listener.onResult(false);
        }
    }


    public interface DailyReportListener {
        void onResult(boolean result);
    }
}
