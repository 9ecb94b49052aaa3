/*
 * Builds the out-of-area report screen. onCreate starts AreasLoadTask, which posts the user token
 * to the areas service, stores the parsed groups and areas in FleetApp and then calls
 * populateGroups to fill the group list. Picking a group fills the area list with the areas linked
 * to it, and picking an area records its id; both choices live in the groupId and areaId fields.
 * The report button asks for an email through promptEmail, and a valid address leads to
 * requestReport, which reads the dates, time and check boxes and hands them to FullReportTask. Its
 * callback either offers to send to another address, looping back to promptEmail, or shows an
 * error.
 */
package com.alletec.frotasoft.reports;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.alletec.frotasoft.Home;
import com.alletec.frotasoft.R;
import com.alletec.frotasoft.adapter.EntityItemAdapter;
import com.alletec.frotasoft.adapter.SimpleItemAdapter;
import com.alletec.frotasoft.models.ReportEntry;
import com.alletec.frotasoft.models.ReportSection;
import com.alletec.frotasoft.network.FullReportTask;
import com.alletec.frotasoft.app.AppUtils;
import com.alletec.frotasoft.app.FleetApp;
import com.alletec.frotasoft.network.ServiceUrl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutOfAreaReport extends Activity {

	/**
	 * Selected group id, set by the group list click handler; empty until a group is picked, and
	 * replaced by "0" in requestReport while still empty.
	 */
	private String groupId = "";
	/**
	 * Selected area id, taken from ReportSection.getName of the clicked area; cleared to empty
	 * each time a different group is picked.
	 */
	private String areaId = "";
	
	/**
	 * Shows a progress dialog in the shared progressDialog field, then runs FullReportTask with
	 * nine strings in a fixed order: start date, end date, group id, area id, group flag, time,
	 * only-entries flag, time-out flag, email. The callback dismisses the dialog and branches on
	 * success. Empty ids are rewritten to "0" before the call, and that value stays in the fields
	 * for later requests. The email is stored through AppUtils.saveEmail, and promptEmail
	 * pre-fills its field from AppUtils.getSavedEmail.
	 */
	public void requestReport(String email){
		progressDialog =
	    		   ProgressDialog.show(this,
	    				   getResources().getString(R.string.string_loading_report), getResources().getString(R.string.string_please_wait), true);
		FullReportTask task = new FullReportTask(new FullReportTask.ReportCallback() {
										@Override
										public void onResult(boolean success) {
											// The check avoids dismissing a dialog that is no
											// longer on screen.
											if(progressDialog.isShowing())
												progressDialog.dismiss();
											if(success)
												confirmSendMore();
											else
												showReportError();
										}
									});
		
		// "0" means no filter (all groups / all areas)
		if(getGroupId().length() == 0)
			setGroupId("0");
		
		if(getAreaId().length() == 0)
			setAreaId("0");
		
		task.execute( new String[]{ getStartDate(), getEndDate(), getGroupId(), getAreaId(), getGroupReportFlag(), getTimeText(), getOnlyEntriesFlag(), getTimeOutFlag(), email });
		AppUtils.saveEmail(this, email);
	}
	
	/**
	 * Formats the end DatePicker as year-month-day with a two-digit month and day. DatePicker
	 * months start at 0, hence the +1: month index 0 and day 7 become "01" and "07", giving
	 * "<year>-01-07". String.format uses the device locale, which the lint suppression covers.
	 */
	@SuppressLint("DefaultLocale")
	private String getEndDate(){
		DatePicker picker = (DatePicker) findViewById(R.id.reportOutOfAreaEndDate);
		String day = picker.getDayOfMonth() < 10 ? String.format("0%d", picker.getDayOfMonth()) : String.format("%d", picker.getDayOfMonth());
		String month = picker.getMonth()+1 < 10 ? String.format("0%d", picker.getMonth()+1) : String.format("%d", picker.getMonth()+1);
		return String.format("%d-%s-%s", picker.getYear(), month, day);
	}
	
	/**
	 * Same format as getEndDate, read from the start date picker.
	 */
	@SuppressLint("DefaultLocale")
	private String getStartDate(){
		DatePicker picker = (DatePicker) findViewById(R.id.reportOutOfAreaStartDate);
		String day = picker.getDayOfMonth() < 10 ? String.format("0%d", picker.getDayOfMonth()) : String.format("%d", picker.getDayOfMonth());
		String month = picker.getMonth()+1 < 10 ? String.format("0%d", picker.getMonth()+1) : String.format("%d", picker.getMonth()+1);
		return String.format("%d-%s-%s", picker.getYear(), month, day);
	}
	
	/**
	 * Joins the hour, minute and second fields as h:m:s. A field longer than two characters is
	 * replaced by "00", while shorter ones pass through as typed, so hours "1", minutes "" and
	 * seconds "120" give "1::00". Any exception, such as a missing view, yields "00:00:00".
	 */
	private String getTimeText(){
		try{
			String hours = ((EditText) findViewById(R.id.editTextOutOfAreaHours)).getText().toString();
			String mins = ((EditText) findViewById(R.id.editTextOutOfAreaMinutes)).getText().toString();
			String seconds = ((EditText) findViewById(R.id.editTextOutOfAreaSeconds)).getText().toString();
			
			return String.format("%s:%s:%s", (hours.length() > 2) ? "00" : hours, (mins.length() > 2) ? "00" : mins, (seconds.length() > 2) ? "00" : seconds);
		}catch(Exception ex){
			ex.printStackTrace();
			return "00:00:00";
		}
	}
	
	/**
	 * Each flag getter sends its check box state as the literal string "TRUE" or "FALSE".
	 */
	private String getGroupReportFlag(){
		return ((CheckBox) findViewById(R.id.checkBoxOutOfAreaGroupReport)).isChecked() ? "TRUE" : "FALSE";
	}
	
	private String getOnlyEntriesFlag(){
		return ((CheckBox) findViewById(R.id.checkBoxOutOfAreaOnlyEntries)).isChecked() ? "TRUE" : "FALSE";
	}
	
	private String getTimeOutFlag(){
		return ((CheckBox) findViewById(R.id.checkBoxOutOfAreaTimeOut)).isChecked() ? "TRUE" : "FALSE";
	}
	
	/**
	 * Shown after a successful report. OK reopens promptEmail so the same filters can be sent to
	 * another address through requestReport; Cancel starts the Home activity. The dialog cannot be
	 * cancelled, so one of the two buttons must be pressed.
	 */
	private void confirmSendMore() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.string_send_to_more_emails)
               .setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
						promptEmail();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	dialog.cancel();
						startActivity(new Intent(OutOfAreaReport.this, Home.class));
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	/**
	 * Shown when FullReportTask reports failure; OK only closes it and leaves the form as it was
	 * for another try.
	 */
	private void showReportError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_in_reports)
               .setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	/**
	 * Shown when the address typed in promptEmail fails AppUtils.isValidEmail; no report is
	 * requested.
	 */
	private void showInvalidEmailError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_email_invalid)
               .setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	/**
	 * Dialog of the report request, shared between requestReport and its callback; AreasLoadTask
	 * keeps its own separate dialog.
	 */
	private android.app.ProgressDialog progressDialog;
	
	/**
	 * Asks for the destination email in a dialog whose text field is pre-filled from
	 * AppUtils.getSavedEmail. OK checks the address and either calls requestReport or shows the
	 * invalid-email alert; Cancel only closes the dialog. Reached both from the report button and
	 * from the OK of confirmSendMore.
	 */
	private void promptEmail(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setMessage(R.string.please_insert_email);
		final EditText input = new EditText(this);
		alert.setView(input);
		input.setText(AppUtils.getSavedEmail(this));
		
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				String email = input.getText().toString();
				if(AppUtils.isValidEmail(email))
					requestReport(email);
				else
					showInvalidEmailError();
			}
		});
		
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				dialog.dismiss();
			}
		});
		
		alert.show();
	}
	
	/**
	 * Wires the report button to promptEmail and starts loading groups and areas; the group list
	 * stays empty until AreasLoadTask finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_out_of_area_report);
		
		((Button) findViewById(R.id.buttonOutOfAreaGetReport)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						promptEmail();
					}
				});
		
		AreasLoadTask task = new AreasLoadTask(this);
		
		// The load runs in the background. onPostExecute dismisses the dialog, then populateGroups
		// reads the lists FleetApp was just given. If the load fails, FleetApp keeps whatever lists
		// it held before.
		task.execute();
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	/**
	 * Fills the group list from FleetApp and installs a handler that rebuilds the area list on
	 * each group click. Called from AreasLoadTask.onPostExecute, after the load has either stored
	 * new lists or left the old ones in place.
	 */
	public void populateGroups(){
		ListView listView = (ListView) findViewById(R.id.listviewGroupAreas);
		// No load has succeeded yet, so there is nothing to list.
		if(FleetApp.getAreaGroups() == null)
			return;
		final EntityItemAdapter groupsAdapter = new EntityItemAdapter(this, FleetApp.getAreaGroups());
		listView.setAdapter(groupsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				ReportEntry item = (ReportEntry) groupsAdapter.getItem(position);
				setGroupId(item.getValue());
				// An area picked under the previous group does not belong to this one.
				setAreaId("");
				
				ArrayList<ReportSection> areas = new ArrayList<>();
				
				if(getGroupId().equalsIgnoreCase("0"))
					areas = FleetApp.getAreas();
				else{
					// keep only the areas that belong to the selected group
					for(int i=0; i<FleetApp.getAreas().size(); i++)
					{
						ReportSection section = FleetApp.getAreas().get(i);
						// setItems is only called for areas whose JSON had at least one group, so
						// items can be null and such areas are skipped. Each item is the group
						// entry matched in parseAreasResponse, so its value is a group id: picking
						// group "12" keeps each area with an item whose value is "12". The break
						// stops an area from being added once per matching item.
						if(section.getItems() != null){
							for(int j=0; j<section.getItems().size(); j++){
								ReportEntry entry = section.getItems().get(j);
								if(entry.getValue().equalsIgnoreCase(getGroupId())){
									areas.add(section);
									break;
								}
							}
						}
					}
				}
				
				// A new adapter and click handler replace the previous area list each time a group
				// is picked.
				ListView listView = (ListView) findViewById(R.id.listviewAreas);
				final SimpleItemAdapter simpleItemAdapter = new SimpleItemAdapter(OutOfAreaReport.this, areas);
				listView.setAdapter(simpleItemAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ReportSection item = (ReportSection) simpleItemAdapter.getItem(position);
						// getName holds the area's "id" from the JSON, so this is the id later
						// sent as the area filter.
						setAreaId(item.getName());
					}
				});
			}
		});
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}
	
	
	/**
	 * Loads groups and areas from the service off the UI thread, showing its own spinner
	 * meanwhile, and on completion calls populateGroups of the enclosing activity. It returns no
	 * value; the results travel through FleetApp.
	 */
	private class AreasLoadTask extends AsyncTask<Void, Void, Void>{

		private ProgressDialog progressDialog;
		private String url = "https://portal.fleet-service.example/Services/FleetAPI.svc/GetAreasWithGroups";
		private Context context;
		
		public AreasLoadTask(Context ctx)
		{
			context = ctx;
		}	
		
		/**
		 * Posts {"token": user email} as UTF-8 JSON and reads only the first line of the response,
		 * which must hold the whole JSON document. Any failure in the request or in parsing is
		 * printed and swallowed, so onPostExecute still runs.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try{
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(ServiceUrl.apply(url));
					
				JSONObject jsonObject = new JSONObject();
				try{
					// If put fails, the body stays an empty JSON object and is still sent.
					jsonObject.put("token", FleetApp.getUserEmail());
				}catch(Exception ex){}
					
				String postString = jsonObject.toString();
				StringEntity postStringEntity = new StringEntity(postString, "UTF8");
				post.setEntity(postStringEntity);
				post.setHeader("Content-type", "application/json");
					
				HttpResponse response = client.execute(post);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					
				String responseString = bufferedReader.readLine();
				bufferedReader.close();
				// The client is created for each call, so its connections are shut down once the
				// line is read.
				client.getConnectionManager().shutdown();
				
				parseAreasResponse(responseString);
				
				}catch(Exception ex){
					ex.printStackTrace();
				}
			
			return null;
		}
		
		/**
		 * Runs on the UI thread before the background work and shows an indeterminate spinner that
		 * cannot be cancelled, so the form cannot be used while areas load.
		 */
		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.dialog_loading_areas));
			progressDialog.setTitle(context.getString(R.string.dialog_wait_please));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
	        progressDialog.show();
		}
		
		/**
		 * Runs on the UI thread after success or failure alike, so the list refresh always
		 * happens.
		 */
		@Override
        protected void onPostExecute(Void result) {
			if(progressDialog.isShowing())
	            progressDialog.dismiss();
			populateGroups();
		}
		
		/**
		 * Turns {"d": {"groups": [...], "dependents": [...]}} into FleetApp's lists. Groups map
		 * "id" to value and "name" to key; areas map "id" to name and "name" to code, and each
		 * area's "groups" ids are resolved to the parsed group entries. A missing "d", or a
		 * missing "dependents" next to "groups", throws JSONException and nothing is stored;
		 * without "groups" the method stores nothing either.
		 */
		private void parseAreasResponse(String jsonResponse) throws JSONException{
			
			JSONObject root = new JSONObject(jsonResponse);
			
			ArrayList<ReportEntry> groups = new ArrayList<>();
			ArrayList<ReportSection> areas = new ArrayList<>();
			
			if(root.getString("d") != null){
				JSONObject data = root.getJSONObject("d");
				if(data.has("groups")){
					JSONArray jsonGroups = data.getJSONArray("groups");
					JSONArray jsonAreas = data.getJSONArray("dependents");
					
					for(int i=0; i<jsonGroups.length(); i++){
						JSONObject group = jsonGroups.getJSONObject(i);
						ReportEntry entry = new ReportEntry();
						if(group.has("id"))
							entry.setValue(group.getString("id"));
						if(group.has("name"))
							entry.setKey(group.getString("name"));
						groups.add(entry);
					}
					// extra entry with id "0" that selects every group
					ReportEntry allgroups = new ReportEntry();
					allgroups.setValue("0");
					allgroups.setKey("Todos");
					groups.add(allgroups);
					
					for(int i=0; i<jsonAreas.length(); i++){
						JSONObject area = jsonAreas.getJSONObject(i);
						ReportSection section = new ReportSection();
						if(area.has("id"))
							section.setName(area.getString("id"));
						if(area.has("name"))
							section.setCode(area.getString("name"));
						if(area.has("groups")){
							JSONArray rawgroups = area.getJSONArray("groups");
							ArrayList<ReportEntry> gp = new ArrayList<>();
							for(int j=0; j<rawgroups.length(); j++){
								String groupId = rawgroups.getString(j);
								
								for(int k=0; k<groups.size(); k++){
									ReportEntry entry = groups.get(k);
									if(entry.getValue().equalsIgnoreCase(groupId))
									{
										gp.add(entry);
										break;
									}
								}
								
								// Called inside the loop, so an area whose groups array is empty
								// never reaches setItems.
								section.setItems(gp);
							}
						}
						areas.add(section);
					}
					
					// extra entry with id "0" that selects every area
					ReportSection allSection = new ReportSection();
					allSection.setName("0");
					allSection.setCode("Todos");
					areas.add(allSection);
					
					// Groups are stored through setAreaGroups and areas through setAreas.
					// populateGroups reads them back through the matching getters.
					FleetApp.setAreaGroups(groups);
					FleetApp.setAreas(areas);
				}
			}
		}
	}
}
