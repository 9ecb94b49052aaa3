/*
 * Posts a token as JSON to a remote service on a background thread, reads the body only when the
 * status is 200, and turns the "d" array of the reply into ReportEntry objects. The list, or null,
 * goes to the listener on the UI thread. onPreExecute can show a spinner dialog, which
 * onPostExecute dismisses just before it calls listener.onEntries. A malformed URL or a protocol,
 * JSON or I/O failure gives a null result rather than an exception.
 */
package com.alletec.frotasoft.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.alletec.frotasoft.R;
import com.alletec.frotasoft.callbacks.EntryListCallback;
import com.alletec.frotasoft.models.ReportEntry;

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

public class EquipmentGroupsTask extends AsyncTask<String, Void, ArrayList<ReportEntry>> {

    /**
     * Static, so one dialog reference is shared by every instance of this task, and a new task
     * replaces the reference held by an earlier one.
     */
    static ProgressDialog progressDialog;
    private Context context;
    private boolean showProgress;
    /**
     * Must be assigned before execute, because onPostExecute calls it without a null check.
     */
    public EntryListCallback listener = null;
    private String url = "https://digital.frotasoft.com/Services/FrotasoftAPI.svc/GetTrackableEquipmentsGroups";

    public EquipmentGroupsTask(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
    }

    @Override
    protected ArrayList<ReportEntry> doInBackground(String... params) {

        ArrayList<ReportEntry> groups = null;
        HttpURLConnection connection = null;

        try {

            URL url = new URL(ServiceUrl.apply(this.url));
            connection = (HttpURLConnection) url.openConnection();

            //configure the connection
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Redirects are not followed, so a 3xx reply counts as non-200 and ends in a null
            // result.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            // Only the connect phase is bounded, at 1000 ms; reads have no timeout set here.
            connection.setConnectTimeout(1000);

            //send parameters to FrotaSoft API
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            JSONObject json = new JSONObject();
            // Request body is {"token": params[0]}.
            json.put("token", params[0]);
            // writeBytes keeps only the low eight bits of each char, so the body matches the token
            // exactly only for characters up to U+00FF.
            wr.writeBytes(json.toString());
            wr.flush();
            wr.close();

            //read the response
            StringBuilder sb = new StringBuilder();
            String http_response = null;
            // Reading the status code completes the request; any other status leaves http_response
            // null.
            int HttpResult = connection.getResponseCode();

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

            //recovery the groups
            groups = parseGroups(http_response);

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
            if(connection != null) {
                connection.disconnect();
            }
        }

        return groups;
    }

    @Override
    protected void onPreExecute() {
        if(showProgress) {
            // Closes a dialog left open by an earlier task before the shared reference is
            // replaced.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.dialog_loading_groups));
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
    protected void onPostExecute(ArrayList<ReportEntry> result) {
        super.onPostExecute(result);

        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismissal is skipped when the task has no context.
            if(context!=null) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        // The listener gets null on failure or a non-200 reply, and an empty list when "d" is
        // empty.
        listener.onEntries(result);
    }


    /**
     * Expects {"d":[{"id":...,"name":...}]}; a missing or non-array "d" throws JSONException,
     * which doInBackground turns into null. Example: {"d":[{"id":"7","name":"Trucks"}]} gives one
     * entry with key "Trucks" and value "7".
     */
    private ArrayList<ReportEntry> parseGroups (String response) throws JSONException {

        if (response!= null) {

            ArrayList<ReportEntry> EquipGroups = new ArrayList<>();

            JSONObject json = new JSONObject(response);

            JSONArray jsonArray = json.getJSONArray("d");

            /** Build the entries only when the array has elements */
            if (json.getString("d") != null && jsonArray.length() > 0) {

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject group_json = jsonArray.getJSONObject(i);

                    ReportEntry group = new ReportEntry();

                    // The id goes to the value and the name to the key; a missing field leaves
                    // that property unset.
                    if (group_json.has("id")) {
                        group.setValue(group_json.getString("id"));
                    }

                    if (group_json.has("name")) {
                        group.setKey(group_json.getString("name"));
                    }

                    EquipGroups.add(group);
                }
                return EquipGroups;

             }
            else if (jsonArray.length() < 1) {
                return EquipGroups;
            }
        }
        return null;
    }
}
