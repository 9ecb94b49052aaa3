/*
 * Logs in with a username and password, then turns the reply into a ReportJob carrying the auth
 * token, plus status, subject id and message fields for a ReportSendCallback. onPreExecute shows a
 * shared blocking progress dialog and prepares the preference editor. doInBackground posts the
 * credentials and passes any 200 body to parseResponse, and onPostExecute closes the dialog and
 * calls listener.onLoginResult. parseResponse also writes permissions, "agente" and refreshTime
 * into the default SharedPreferences. A failed request, a non-200 reply or an ERROR status reaches
 * the listener as a null ReportJob.
 */
package com.alletec.frotasoft.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alletec.frotasoft.FeatureFlags;
import com.alletec.frotasoft.R;
import com.alletec.frotasoft.callbacks.ReportSendCallback;
import com.alletec.frotasoft.models.ReportJob;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, ReportJob> {

    /**
     * Must be assigned before execute, since onPostExecute calls it without a null check.
     */
    public ReportSendCallback listener = null;

    private String loginUrl = "https://digital.fleetservice.example/Services/FleetAPI.svc/LoginV2";

    /**
     * status, subjectId and message are filled by parseResponse on the background thread and read
     * in onPostExecute; they stay null when the reply carries none of them.
     */
    private String status;
    private String subjectId;
    private String message;

    private Context context;

    /**
     * Both are created in onPreExecute, and parseResponse writes through ed before it re-creates
     * them, so the task has to be started with execute for onPreExecute to run first.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor ed;

    /**
     * Static, so one dialog is shared by all LoginTask instances; a new task dismisses a dialog
     * that is still showing before replacing it.
     */
    static ProgressDialog progressDialog;

    public LoginTask(Context context) {
        this.context = context;
    }

    @Override
    protected ReportJob doInBackground(String... strings) {
        URL url;
        HttpURLConnection connection = null;
        BufferedReader reader;
        DataOutputStream os;
        String line;
        StringBuilder stringBuilder = new StringBuilder();
        String response = null;

        try {
            url = new URL(ServiceUrl.apply(loginUrl));
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            // The connect timeout is ten seconds, longer than the three seconds used by the report
            // tasks.
            connection.setConnectTimeout(1000 * 10);

            os = new DataOutputStream(connection.getOutputStream());

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("username", strings[0]);
            jsonParam.put("password", strings[1]);
            jsonParam.put("appId", "YOUR_APP_ID");

            // FeatureFlags.enabled gates every Log call in this class.
            if (FeatureFlags.enabled) {
                // Log a copy of the request without the password
                JSONObject loggedParam = new JSONObject(jsonParam.toString());
                loggedParam.remove("password");
                Log.i("LOGIN", "JSON: " + loggedParam);
            }

            os.write(jsonParam.toString().getBytes("utf-8"));
            os.flush();
            os.close();

            if (connection.getResponseCode() == 200) {
                // Let's read the response
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                reader.close();
                response = stringBuilder.toString();
            }

            // A non-200 reply leaves response null, and parseResponse returns null for it without
            // parsing.
            return parseResponse(response);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (ProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block disconnects on every path, including the early returns from the
            // catches.
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    @Override
    protected void onPreExecute() {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        ed = sp.edit();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.dialog_loading));
        progressDialog.setTitle(context.getResources().getString(R.string.dialog_wait_please));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(ReportJob reportJob) {
        super.onPostExecute(reportJob);
        if (progressDialog != null) {
            // An IllegalArgumentException from dismiss is printed instead of thrown, so the
            // callback below still runs.
            if (progressDialog.isShowing() && context != null) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        // Clearing the static reference keeps a finished dialog from being dismissed again by the
        // next task.
        progressDialog = null;

        // When login fails, reportJob is null, but status, subjectId and message may still hold
        // the ERROR details.
        listener.onLoginResult(reportJob, status, subjectId, message);

    }


    private ReportJob parseResponse(String response) throws JSONException {

        if (FeatureFlags.enabled) Log.i("LOGIN", "RESPONSE LOGIN: " + response);

        ReportJob reportJob = null;
        if (response != null) {
            JSONObject jsonObject = new JSONObject(response);

            // The payload sits under "d" as a JSON string, hence the second parse. The literal
            // text "null" means there is no payload and leads to a null result.
            if (jsonObject.getString("d") != null && !jsonObject.getString("d").equals("null")) {
                JSONObject jsonObject2 = new JSONObject(jsonObject.getString("d"));

                // OK is matched case-insensitively here, but ERROR is matched case-sensitively
                // below. A reply without Status makes the ERROR check's getString throw
                // JSONException, which doInBackground turns into null.
                if (jsonObject2.has("Status") && jsonObject2.getString("Status").equalsIgnoreCase("OK")) {
                    status = jsonObject2.getString("Status");

                    JSONObject jsonMessage = new JSONObject(jsonObject2.getString("Message"));
                    String token = jsonMessage.getString("authToken");
                    reportJob = new ReportJob(token);

                    // Both permission preferences are cleared and committed first, so values from
                    // an earlier login do not survive a reply that lacks them.
                    ed.putString("permissions", "");
                    ed.putString("permissionsGPRS", "");
                    ed.commit();

                    if (jsonMessage.has("permissions")){
                        JSONArray hasPermissions = jsonMessage.getJSONArray("permissions");
                        if (FeatureFlags.enabled){
                            Log.i("LOGIN", "hasPERMISSIONS Response: " + hasPermissions);
                            Log.i("LOGIN", "hasPERMISSIONS LENGHT: " + hasPermissions.length());
                        }
                        if (hasPermissions.length()>0){
                            // Each entry is checked against both names. Example:
                            // ["lockBySMS","lockEquipments"] puts "lockBySMS" into the ReportJob
                            // permission and the "permissions" preference, and "lockEquipments"
                            // into the note and "permissionsGPRS". Other entries are ignored, and
                            // commit runs once per entry.
                            for (int i = 0; i < hasPermissions.length(); i ++){
                                if (hasPermissions.getString(i).equals("lockBySMS")){
                                    reportJob.setPermission(hasPermissions.getString(i));
                                    ed.putString("permissions", hasPermissions.getString(i));
                                    if (FeatureFlags.enabled) Log.i("LOGINV2", "LOCKBYSMS: " + hasPermissions.getString(i));
                                }
                                if (hasPermissions.getString(i).equals("lockEquipments")){
                                    reportJob.setNote(hasPermissions.getString(i));
                                    ed.putString("permissionsGPRS", hasPermissions.getString(i));
                                    if (FeatureFlags.enabled) Log.i("LOGINV2", "HASPERMISSIONS: " + hasPermissions.getString(i));
                                }
                                ed.commit();
                            }
                        } else {
                            // An empty array sets both ReportJob fields to empty strings; when the
                            // "permissions" key is absent they are not set here at all.
                            reportJob.setPermission("");
                            reportJob.setNote("");
                        }

                    }

                    if (jsonMessage.has("notifications")) {

                        JSONArray hasNotifications = jsonMessage.getJSONArray("notifications");
                        if (FeatureFlags.enabled)
                            Log.i("LOGIN", "Has NOTIFICATIONS Response: " + hasNotifications);

                        if (hasNotifications.length()>0){
                            // Only the first notification is read. Each "<br>" in its message
                            // becomes a newline, and its subjectId is kept as sent.
                            JSONObject jsonMess = new JSONObject(hasNotifications.getString(0));
                            if (FeatureFlags.enabled) Log.i("LOGIN", "Has NOTIFICATIONS Message: " + jsonMess);
                            if (jsonMess.has("message")) message = jsonMess.getString("message").replace("<br>", "\n");
                            if (jsonMess.has("subjectId")) subjectId = jsonMess.getString("subjectId");
                        }

                    }

                    // Initializing Shared Preferences
                    sp = PreferenceManager.getDefaultSharedPreferences(context);
                    // This fresh editor replaces the one from onPreExecute; the permission values
                    // were already committed through the old one.
                    ed = sp.edit();

                    if (jsonMessage.has("agente")) {
                        // "agente" is both stored on the ReportJob via setTotal and saved to
                        // preferences.
                        reportJob.setTotal(jsonMessage.getString("agente"));
                        ed.putString("agente", jsonMessage.getString("agente"));
                        ed.commit();
                    }

                    if (jsonMessage.has("refreshTime")) {
                        // getInt throws JSONException on a non-numeric value, and the whole login
                        // then yields null.
                        ed.putInt("refreshTime", jsonMessage.getInt("refreshTime"));
                        ed.commit();
                    }

                } else if (jsonObject2.getString("Status").equals("ERROR")){
                    // On ERROR, ErrorMessage and ErrorType fill message and subjectId, and
                    // reportJob stays null. A reply lacking either key throws, ending as null in
                    // doInBackground with status already set.
                    status = jsonObject2.getString("Status");
                    message = jsonObject2.getString("ErrorMessage");
                    subjectId = jsonObject2.getString("ErrorType");
                    if (FeatureFlags.enabled) Log.i("LOGIN", "ERROR TYPE: " + subjectId);
                    if (subjectId!=null) {
                        if (subjectId.equals("LICENCE_LOCKED")) {
                            subjectId = "LICENCE_LOCKED";
                        } else if (subjectId!=null) {
                            if (subjectId.equals("LOGIN_FAILED")) {
                                subjectId = "LOGIN_FAILED";
                            }
                        }
                    }


                }

            }

        }

        // Null unless Status was OK.
        return reportJob;
    }


}
