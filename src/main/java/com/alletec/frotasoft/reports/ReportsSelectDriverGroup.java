/*
 * Fetches the signed-in user's driver groups and drivers, stores both through FleetApp, and lists
 * the groups for selection. onCreate starts DriverGroupsTask and waits on get(). The task posts
 * the user's email as a token, reads the reply and turns it into a single group-list/driver-list
 * pair in parseResponse. Only after that does onCreate fill the list and wire the buttons. The
 * chosen group id, or "all" from the select-all button, goes to ReportsSelectDriver through
 * FleetApp.setGroupDriverId rather than through the intent.
 */
package com.alletec.frotasoft.reports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.alletec.frotasoft.R;
import com.alletec.frotasoft.adapter.EntityRowAdapter;
import com.alletec.frotasoft.models.ReportEntry;
import com.alletec.frotasoft.models.ReportGroup;
import com.alletec.frotasoft.app.FleetApp;
import com.alletec.frotasoft.network.ServiceUrl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsSelectDriverGroup extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports_select_driver_group);
		
		// The user's email from FleetApp is what the request sends in its "token" field.
		String token = FleetApp.getUserEmail();
		AsyncTask<String, Void, HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>>> task = new DriverGroupsTask(this);
		try {
			// get() blocks until doInBackground returns. Any exception during the request or
			// parsing gives a null result, and the early return then leaves the list without an
			// adapter and both click handlers unset.
			HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>> groups = task.execute(token).get();
			if (groups == null) return;
			// parseResponse puts exactly one entry in the map, so this loop runs once. The group
			// entries go to setDriverGroups and the dependents go to setDrivers.
			for (Map.Entry<ArrayList<ReportEntry>, ArrayList<ReportGroup>> rs : groups.entrySet()) {
				FleetApp.setDriverGroups(rs.getKey());
				FleetApp.setDrivers(rs.getValue());
			}
			ListView lv = (ListView) findViewById(R.id.listViewSelectDriverGroup);
			// The list shows the entries just stored by setDriverGroups, one row per element of the
			// response's "groups" array.
			final EntityRowAdapter adapter = new EntityRowAdapter(this, FleetApp.getDriverGroups());
			lv.setAdapter(adapter);
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The adapter's items are the ReportEntry objects stored through
					// setDriverGroups, so the cast matches what parseResponse built.
					ReportEntry re = (ReportEntry)adapter.getItem(position);
					Intent intent = new Intent(ReportsSelectDriverGroup.this, ReportsSelectDriver.class);
					// The entry's value holds the group "id" from the response. It is stored
					// through setGroupDriverId before ReportsSelectDriver starts.
					FleetApp.setGroupDriverId(re.getValue());
					startActivity(intent);
				}
			});
			
			Button selectAllDrivers = (Button)findViewById(R.id.buttonReportsSelectDriverGroupSelectAll);
			selectAllDrivers.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ReportsSelectDriverGroup.this, ReportsSelectDriver.class);
					// The literal "all" is stored in place of a group id.
					FleetApp.setGroupDriverId("all");
					startActivity(intent);
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a spinner that cannot be cancelled from onPreExecute until onPostExecute. In the
	 * background it posts the token and returns parseResponse's one-entry map, or null after any
	 * exception.
	 */
	private class DriverGroupsTask extends AsyncTask<String, Void, HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>>> {
		/**
		 * Used both to build the progress dialog and to load its strings.
		 */
		private Context context;
	    private ProgressDialog progressDialog;
	    
		private String serviceUrl = "https://fleet.example/Services/FleetAPI.svc/GetDriversWithGroups";
		
		 public DriverGroupsTask(Context context) {
		        this.context = context;
		    }
			
		@Override
		protected HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>> doInBackground(String... params) {
			HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>> result = null;
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(ServiceUrl.apply(serviceUrl));
				JSONObject json = new JSONObject();
				// A failure to add the token is ignored, and the body is then posted without it.
				try {
					json.put("token", params[0]);
				} catch (Exception e) {}
				
				String jsondata = json.toString();
				// The body is the JSON object text, encoded as UTF-8 and marked as
				// application/json in the header.
				StringEntity se = new StringEntity(jsondata, "UTF8");
				httppost.setEntity(se);
				httppost.setHeader("Content-type", "application/json");

				HttpResponse response = httpClient.execute(httppost);

				BufferedReader rd = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent(), "UTF-8"));

				// Only the first line of the body is read, so the whole JSON reply must arrive on
				// one line. An empty body gives null, and a reply cut short fails to parse; either
				// way doInBackground returns null.
				String responseText = rd.readLine();
				rd.close();
				// Each call creates its own client, so its connection manager is shut down once
				// the reply has been read.
				httpClient.getConnectionManager().shutdown();
				result = parseResponse(responseText);				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
	    protected void onPreExecute() {
	        this.progressDialog = new ProgressDialog(context);
	        this.progressDialog.setMessage(context.getString(R.string.dialog_loading_drivers_groups));
	        this.progressDialog.setTitle(context.getString(R.string.dialog_wait_please));
	        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        this.progressDialog.setCancelable(false);
	        this.progressDialog.setIndeterminate(true);
	        this.progressDialog.show();
	    }
	    
	    @Override
	    protected void onPostExecute(HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>> result) {
	    	// Only the dialog is handled here; onCreate takes the result itself through get().
	    	this.progressDialog.dismiss();
	    }
	    
	    /**
	     * Returns a map whose one key is the group list and whose value is the driver list. For
	     * example,
	     * {"d":{"groups":[{"id":"7","name":"North"}],"dependents":[{"id":"12","name":"","groups":["7"]}]}}
	     * gives one ReportEntry with key "North" and value "7". It also gives one ReportGroup with
	     * name "12", code "NO NAME", and one item whose value is "7".
	     */
	    private HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>> parseResponse(String jsonResponse) throws JSONException {
			JSONObject jsonobject = new JSONObject(jsonResponse);
			ArrayList<ReportEntry> groupsList = new ArrayList<ReportEntry>();
			ArrayList<ReportGroup> driversList = new ArrayList<ReportGroup>();
			
			// getString throws JSONException when "d" is absent; that propagates out of
			// parseResponse, and doInBackground then returns null.
			if (jsonobject.getString("d") != null) {
				jsonobject = jsonobject.getJSONObject("d");
				
				// A missing "groups" or "dependents" key leaves that list empty instead of
				// failing.
				if (jsonobject.has("groups")) {
					JSONArray array = jsonobject.getJSONArray("groups");
					
					for (int i = 0; i < array.length(); i ++) {
						JSONObject object = array.getJSONObject(i);
						
						// Missing "id" or "name" fields leave the entry's value or key unset, but
						// the entry is still added.
						ReportEntry re = new ReportEntry();
						if (object.has("id")) {
							// The group id goes into the value and the name into the key; the item
							// click reads the id back with getValue.
							re.setValue(object.getString("id"));
						}
						
						if (object.has("name")) {
							String name = object.getString("name");
							re.setKey(name);
						}
						
						groupsList.add(re);
					}
				}
				
				if (jsonobject.has("dependents")) {
					JSONArray array = jsonobject.getJSONArray("dependents");
					
					for (int i = 0; i < array.length(); i ++) {
						JSONObject object = array.getJSONObject(i);
						
						ReportGroup rg = new ReportGroup();
						
						// ReportGroup fields are filled crosswise: the dependent's id is stored
						// with setName and its display name with setCode.
						if (object.has("id")) {
							String id = object.getString("id");
							rg.setName(id);
						}
						
						if (object.has("name")) {
							String name = object.getString("name");
							// An empty name becomes "NO NAME", while a missing "name" key leaves
							// the code unset.
							if (name.length() == 0) {
								name = "NO NAME";
							}
							rg.setCode(name);
						}
						
						// Each string in the dependent's own "groups" array becomes a ReportEntry
						// with only its value set. Without that key the items are never set.
						if (object.has("groups")) {
							JSONArray a2 = object.getJSONArray("groups");
							ArrayList<ReportEntry> entries = new ArrayList<ReportEntry>();
							for (int j = 0; j < a2.length(); j ++) {
								ReportEntry re = new ReportEntry();
								re.setValue(a2.getString(j));
								entries.add(re);
							}
							rg.setItems(entries);
						}
						driversList.add(rg);
					}
				}
			}
			
			// groups and dependents are returned together as a single key/value pair
			HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>> result = new HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>>();
			
			result.put(groupsList, driversList);
			
			return result;
		}
	}
}
