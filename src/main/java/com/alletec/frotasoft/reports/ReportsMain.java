/*
 * Shows the vehicle groups of the current user and lets one be chosen before moving to
 * ReportsSelectViature. onCreate runs EquipmentLoadTask with the user token and waits for its
 * result with get(), then keeps the parsed groups and vehicles in fields. A group click, or the
 * select-all button with the id "all", stores the chosen group id and the full vehicle list in
 * FleetApp and starts ReportsSelectViature.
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
import com.alletec.frotasoft.adapter.ListItemAdapter;
import com.alletec.frotasoft.models.ReportBlock;
import com.alletec.frotasoft.models.ReportEntry;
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

public class ReportsMain extends Activity {

	/**
	 * Groups and vehicles from the single entry of the task's result map; both stay null when the
	 * load fails, since onCreate then returns before setting them.
	 */
	private ArrayList<ReportEntry> groups;
	private ArrayList<ReportBlock> vehicles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports_main);

		String token = FleetApp.getUserEmail();
		EquipmentLoadTask task = new EquipmentLoadTask(ReportsMain.this);

		try {
			// get() waits on the calling thread until doInBackground finishes, so the lists below
			// are complete when used. A null result means the request or the parse failed, and the
			// screen is left with no list and no button handlers.
			HashMap<ArrayList<ReportEntry>, ArrayList<ReportBlock>> results = task.execute(token).get();
			if (results == null) return;

			// the result map holds a single entry: groups -> vehicles
			for (Map.Entry<ArrayList<ReportEntry>, ArrayList<ReportBlock>> grs : results.entrySet()) {
				groups = grs.getKey();
				vehicles = grs.getValue();
			}

			ListView listView = (ListView) findViewById(R.id.listViewReportsMain);
			final ListItemAdapter adapter = new ListItemAdapter(ReportsMain.this, groups);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ReportEntry group = (ReportEntry) adapter.getItem(position);
					Intent intent = new Intent(ReportsMain.this, ReportsSelectViature.class);
					// The group id (the "id" from the JSON) and the unfiltered vehicle list go
					// through FleetApp, not the Intent, and both are set before startActivity.
					FleetApp.setGroupEquipmentId(group.getValue());
					FleetApp.setEquipments(vehicles);
					startActivity(intent);
				}
			});

			Button button = (Button) findViewById(R.id.buttonReportsMainSelectAll);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ReportsMain.this, ReportsSelectViature.class);
					// The literal "all" takes the place of a group id; the vehicle list is passed
					// unfiltered in both cases.
					FleetApp.setGroupEquipmentId("all");
					FleetApp.setEquipments(vehicles);
					startActivity(intent);
				}
			});

		}catch (InterruptedException ex){
			ex.printStackTrace();
		}catch (ExecutionException ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fetches groups and vehicles in the background and returns them as one map entry, group list
	 * to vehicle list, or null on any failure.
	 */
	private class EquipmentLoadTask extends
			AsyncTask<String, Void, HashMap<ArrayList<ReportEntry>, ArrayList<ReportBlock>>> {

		private ProgressDialog progressDialog;
		private String url = "https://portal.fleet-service.example/Services/FleetAPI.svc/GetEquipmentsWithGroups";
		private Context context;

		public EquipmentLoadTask(Context ctx) {
			context = ctx;
		}

		/**
		 * Posts {"token": params[0]} as UTF-8 JSON and parses only the first line of the response.
		 * Any exception, including a JSONException from the parser, is printed and becomes a null
		 * result.
		 */
		@Override
		protected HashMap<ArrayList<ReportEntry>, ArrayList<ReportBlock>> doInBackground(String... params) {
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(ServiceUrl.apply(url));

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("token", params[0]);
				} catch (Exception ex) {
				}

				String postString = jsonObject.toString();
				StringEntity postStringEntity = new StringEntity(postString, "UTF8");
				post.setEntity(postStringEntity);
				post.setHeader("Content-type", "application/json");

				HttpResponse response = client.execute(post);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

				String responseString = bufferedReader.readLine();
				bufferedReader.close();
				client.getConnectionManager().shutdown();

				return parseEquipmentResponse(responseString);

			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}

		/**
		 * Shows a spinner that cannot be cancelled on the UI thread before the request starts;
		 * onPostExecute dismisses it whether or not the load worked.
		 */
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context
					.getString(R.string.dialog_loading_viatures_groups));
			progressDialog.setTitle(context.getString(R.string.dialog_wait_please));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(HashMap<ArrayList<ReportEntry>, ArrayList<ReportBlock>> result) {
			progressDialog.dismiss();
		}

		/**
		 * Reads the "d" object: "groups" yields ReportEntry items with "id" as value and "name" as
		 * key, and "dependents" yields ReportBlock vehicles with "id" as name and "name" as code.
		 * A vehicle's group ids become bare ReportEntry values without keys, unlike
		 * OutOfAreaReport, which links areas to the parsed group entries. Each array is optional
		 * and gives an empty list when absent, but a missing "d" throws.
		 */
		private HashMap<ArrayList<ReportEntry>, ArrayList<ReportBlock>> parseEquipmentResponse(String jsonResponse) throws JSONException {

			JSONObject root = new JSONObject(jsonResponse);

			ArrayList<ReportEntry> groups = new ArrayList<>();
			ArrayList<ReportBlock> blocks = new ArrayList<>();

			if (root.getString("d") != null) {
				JSONObject data = root.getJSONObject("d");
				if (data.has("groups")) {
					JSONArray array = data.getJSONArray("groups");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonGroup = array.getJSONObject(i);
						ReportEntry group = new ReportEntry();
						if (jsonGroup.has("id"))
							group.setValue(jsonGroup.getString("id"));
						if (jsonGroup.has("name"))
							group.setKey(jsonGroup.getString("name"));
						groups.add(group);
					}
				}

				if (data.has("dependents")) {
					JSONArray array = data.getJSONArray("dependents");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonVehicle = array.getJSONObject(i);
						ReportBlock vehicle = new ReportBlock();
						if (jsonVehicle.has("id"))
							vehicle.setName(jsonVehicle.getString("id"));
						if (jsonVehicle.has("name"))
							vehicle.setCode(jsonVehicle.getString("name"));
						if (jsonVehicle.has("groups")) {
							JSONArray jsonGroups = jsonVehicle.getJSONArray("groups");
							ArrayList<ReportEntry> grps = new ArrayList<>();
							for (int j = 0; j < jsonGroups.length(); j++) {
								ReportEntry e = new ReportEntry();
								e.setValue(jsonGroups.getString(j));
								grps.add(e);
							}
							vehicle.setItems(grps);
						}
						blocks.add(vehicle);
					}
				}
			}


			// The map only carries the pair; onCreate reads it through entrySet, so the
			// content-based hash of the list key is never used for a lookup.
			HashMap<ArrayList<ReportEntry>, ArrayList<ReportBlock>> results =
					new HashMap<>();
			results.put(groups, blocks);

			return results;
		}
	}

}
