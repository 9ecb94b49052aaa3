/*
 * Lets the user pick a group and a dependent from lists fetched from a remote service, choose a
 * date range, and have a passage report sent to an email address. On creation a PoiLoadTask posts
 * the user's token and parses the JSON reply into group entries and dependent summaries, which it
 * stores in FleetApp. populateGroupList then binds the groups, and a group click filters which
 * dependents the second list shows. The chosen group id and dependent live in two fields that the
 * click handlers set and sendReport reads. The send button leads through an email prompt to
 * sendReport, and its result brings up either an error dialog or an offer to send again.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.alletec.frotasoft.Home;
import com.alletec.frotasoft.R;
import com.alletec.frotasoft.adapter.EntityListAdapter;
import com.alletec.frotasoft.adapter.NamedItemAdapter;
import com.alletec.frotasoft.models.ReportEntry;
import com.alletec.frotasoft.models.ReportSummary;
import com.alletec.frotasoft.network.PassageReportTask;
import com.alletec.frotasoft.app.AppUtils;
import com.alletec.frotasoft.app.FleetApp;
import com.alletec.frotasoft.network.ServiceUrl;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarcosReport extends Activity {

	/**
	 * Spinner shown while a report request runs; the task's listener dismisses it when the result
	 * arrives.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Empty until a group is clicked; sendReport turns empty into "0", the value parseResponse
	 * gives the all-groups entry.
	 */
	private String selectedGroupId = "";
	/**
	 * Holds getName of the clicked dependent summary, which parseResponse fills from the
	 * dependent's id; each group click resets it to empty.
	 */
	private String selectedDependent = "";

	/**
	 * Prefills the field with the saved address. OK sends only when AppUtils.isValidEmail accepts
	 * the text; otherwise the invalid-email dialog appears, and it does not reopen this prompt.
	 */
	private void showEmailDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.please_insert_email);
		final EditText edittext = new EditText(this);
		alertDialogBuilder.setView(edittext);
		edittext.setText(AppUtils.getSavedEmail(this));
		alertDialogBuilder.setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String value = edittext.getText().toString();
					Boolean ret = AppUtils.isValidEmail(value);
					if (ret == true) {
						sendReport(value);
					} else {
						showInvalidEmailDialog();
					}
				}
			});
		alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Builds a year-month-day string from the end picker, padding day and month to two digits.
	 * DatePicker months count from 0, hence the +1: month index 2 with day 5 gives "03" and "05".
	 */
	@SuppressLint("DefaultLocale")
	private String getEndDateString() {
		DatePicker  dp = (DatePicker)findViewById(R.id.marcosReportEndDate);
		String dayString = "";
		if (dp.getDayOfMonth() < 10) {
			dayString = String.format("0%d", dp.getDayOfMonth());
		} else {
			dayString = String.format("%d", dp.getDayOfMonth());
		}
		String monthString = "";
		if (dp.getMonth() + 1 < 10) {
			monthString = String.format("0%d", dp.getMonth()+1);
		} else {
			monthString = String.format("%d", dp.getMonth()+1);
		}
		String ret = String.format("%d-%s-%s", dp.getYear(), monthString, dayString);
		return ret;
	}

	/**
	 * Same format from the start picker; the two strings become the first two report arguments.
	 */
	@SuppressLint("DefaultLocale")
	private String getStartDateString() {
		DatePicker  dp = (DatePicker)findViewById(R.id.marcosReportStartDate);
		String dayString = "";
		if (dp.getDayOfMonth() < 10) {
			dayString = String.format("0%d", dp.getDayOfMonth());
		} else {
			dayString = String.format("%d", dp.getDayOfMonth());
		}
		String monthString = "";
		if (dp.getMonth() + 1 < 10) {
			monthString = String.format("0%d", dp.getMonth()+1);
		} else {
			monthString = String.format("%d", dp.getMonth()+1);
		}
		String ret = String.format("%d-%s-%s", dp.getYear(), monthString, dayString);
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marcos_report);

		// The load runs in the background, and its onPostExecute calls populateGroupList with the
		// lists parsed by it. If the load fails it is only logged, and FleetApp keeps whatever lists
		// it held before.
		PoiLoadTask task = new PoiLoadTask(this);
		task.execute();

		// Nothing is sent until an address is confirmed in the email dialog.
		Button btnSend = (Button)findViewById(R.id.buttonMarcosGetReport);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEmailDialog();
			}
		});
	}

	private void showInvalidEmailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.error_email_invalid)
			.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * Shown when the report listener reports failure; OK only closes it.
	 */
	private void showReportErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.error_in_reports)
			.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * After a successful send, OK reopens the email prompt with the same filters so another
	 * address can receive the report, and cancel starts Home.
	 */
	private void showSendToMoreEmailsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.string_send_to_more_emails)
			.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				showEmailDialog();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Intent Intent = new Intent(MarcosReport.this, Home.class);
				startActivity(Intent);
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * Shows an indeterminate progress dialog, then runs PassageReportTask with five strings in
	 * this order: start date, end date, group id, dependent, email.
	 */
	public void sendReport(String eMail) {
		progressDialog = ProgressDialog.show(
			MarcosReport.this, 
			getResources().getString(R.string.string_loading_report),
			getResources().getString(R.string.string_please_wait), 
			true);
		AsyncTask<String, Void, String> task = new PassageReportTask(new PassageReportTask.PassageReportListener() {
			@Override
			public void onResult(boolean success) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (success) {
					showSendToMoreEmailsDialog();
				} else {
					showReportErrorDialog();
				}
			}
		});
		// With no group chosen the request carries "0", the all-groups value; the dependent gets
		// the same default.
		if (getSelectedGroupId().length() == 0) {
			setSelectedGroupId("0");
		}
		if (getSelectedDependent().length() == 0) {
			setSelectedDependent("0");
		}
		task.execute(getStartDateString(), getEndDateString(), getSelectedGroupId(), getSelectedDependent(), eMail);
		// Saved as soon as the task starts, before its result is known, so the next prompt is
		// prefilled even after a failed send.
		AppUtils.saveEmail(this, eMail);
	}

	public void setSelectedDependent(String sel) {
		selectedDependent = sel;
	}

	/**
	 * Fetches groups and dependents in the background, with its own progress dialog, separate from
	 * the activity's report dialog.
	 */
	private class PoiLoadTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private ProgressDialog progressDialog;
		private String serviceUrl = "https://fleet-api.example/Services/FleetAPI.svc/GetPoisWithGroups";

		public PoiLoadTask(Context c) {
			this.context = c;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				URL url = new URL(ServiceUrl.apply(serviceUrl));
				HttpURLConnection connection =  (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);	// Let the run-time system (RTS) know that we want to do output.
				connection.setDoInput (true);	// Let the RTS know that we want input.
				connection.setInstanceFollowRedirects( false );
				connection.setRequestMethod("POST");
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setUseCaches( false );
				// Only the connect step is bounded, at 1000 ms.
				connection.setConnectTimeout(1000);
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				JSONObject jsonParam = new JSONObject();
				// The request body is one JSON object whose token field carries the user's email
				// from FleetApp.
				jsonParam.put("token", FleetApp.getUserEmail());
				wr.writeBytes(jsonParam.toString());
				wr.flush();
				wr.close ();
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
				connection.getResponseCode();
				// Only the first line of the reply is read and parsed, so the whole JSON must
				// arrive on that line.
				String line = br.readLine();
				br.close();
				connection.disconnect();
				parseResponse(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.dialog_loading_marcos)); 
			progressDialog.setTitle(context.getString(R.string.dialog_wait_please)); 
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			progressDialog.setCancelable(false); 
			progressDialog.setIndeterminate(true); 
			progressDialog.show();
		}

		/**
		 * Runs on the UI thread after doInBackground, which lets populateGroupList touch the
		 * views.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			populateGroupList();
		}

		/**
		 * Expects an object whose "d" member holds "groups" and "dependents" arrays. Each group
		 * becomes a ReportEntry with name as key and id as value. Each dependent becomes a
		 * ReportSummary with id as name and name as code. Its "groups" ids are resolved against
		 * the group entries by case-insensitive value, and ids with no match are dropped. For
		 * example, groups ["7","9"] with only 7 listed yields items holding the entry for 7. An
		 * empty or missing array leaves items unset, so that dependent appears only under the
		 * all-groups entry.
		 */
		@SuppressWarnings("unchecked")
		private void parseResponse(String response) throws JSONException {
			JSONObject jObject = new JSONObject(response);
			ArrayList<ReportEntry> list = new ArrayList<ReportEntry>();
			ArrayList<ReportSummary> listTipos = new ArrayList<ReportSummary>();
			
			String gTable = jObject.getString("d");
			if (gTable != null) {
				jObject = jObject.getJSONObject("d");
				// Without a "groups" member nothing is stored, and FleetApp keeps its earlier
				// lists.
				if (jObject.has("groups")) {
					JSONArray groupsArray = jObject.getJSONArray("groups");
					// getJSONArray throws if "dependents" is absent, which stops the parse before
					// either list is stored.
					JSONArray dependentsArray = jObject.getJSONArray("dependents");
					for (int i=0; i<groupsArray.length();i++) {
						JSONObject jGroup = groupsArray.getJSONObject(i);
						String id = "";
						String name = "";
						ReportEntry newEntry = new ReportEntry();
						if (jGroup.has("id")) {
							id = jGroup.getString("id");
							newEntry.setValue(id);
						}
						if (jGroup.has("name")) {
							name = jGroup.getString("name");
							newEntry.setKey(name);
						}
						list.add(newEntry);
					}
					// Appended after the parsed groups, so it shows last. Its value "0" is what
					// sendReport uses when nothing is picked and what populateGroupList treats as
					// showing every dependent.
					ReportEntry allEntry = new ReportEntry();
					allEntry.setValue("0");
					allEntry.setKey("Todos");
					list.add(allEntry);
					
					for (int i=0; i<dependentsArray.length();i++) {
						JSONObject jGroup = dependentsArray.getJSONObject(i);
						String id = "";
						String name = "";
						ReportSummary newEntry = new ReportSummary();
						if (jGroup.has("id")) {
							id = jGroup.getString("id");
							newEntry.setName(id);
						}
						if (jGroup.has("name")) {
							name = jGroup.getString("name");
							newEntry.setCode(name);
						}
						if (jGroup.has("groups")) {
							JSONArray groups = jGroup.getJSONArray("groups");
							ArrayList<ReportEntry> items = new ArrayList<ReportEntry>();
							for (int j=0; j<groups.length(); j++) {
								String val = groups.getString(j);
								for (int k=0; k<list.size(); k++) {
									ReportEntry compare = list.get(k);
									if (compare.getValue().equalsIgnoreCase(val)) {
										items.add(compare);
										break;
									}
								}
								newEntry.setItems(items);
							}
						}
						listTipos.add(newEntry);
					}
					// Matching all-dependents summary with name "0", also listed last. It has no
					// items, so it appears only when the all-groups entry is picked.
					ReportSummary allSummary = new ReportSummary();
					allSummary.setName("0");
					allSummary.setCode("Todos");
					listTipos.add(allSummary);
					
					// Both lists are published together only after parsing finishes.
					FleetApp.setPoiGroups(list);
					FleetApp.setPois(listTipos);
				}
			}
		}
	}	// fim poitask

	/**
	 * Binds the stored groups to the first list. A click records the group's value and rebuilds
	 * the dependent list. Value "0" shows every stored summary. Any other value keeps the
	 * summaries whose items contain an entry with that value, compared ignoring case. A click in
	 * the dependent list stores that summary's name as the selected dependent.
	 */
	public void populateGroupList() {
		ListView lview = (ListView)findViewById(R.id.listviewGroupMarcos);
		// No load has succeeded yet, so there is nothing to list.
		if (FleetApp.getPoiGroups() == null) {
			return;
		}
		final EntityListAdapter adapter = new EntityListAdapter(this, FleetApp.getPoiGroups());
		lview.setAdapter(adapter);
		lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View selView, int pos, long id) {
				ReportEntry rentry = (ReportEntry)adapter.getItem(pos);
				setSelectedGroupId(rentry.getValue());
				// A dependent picked under the previous group does not belong to this one.
				setSelectedDependent("");
				ArrayList<ReportSummary> list = new ArrayList<ReportSummary>();
				if (getSelectedGroupId().equalsIgnoreCase("0")) {
					// Shows FleetApp's own list, including the all-dependents summary.
					list = FleetApp.getPois();
				} else {
					for (int i=0; i<FleetApp.getPois().size(); i++) {
						ReportSummary reps = FleetApp.getPois().get(i);
						if (reps.getItems() != null) {
							for (int j=0; j<reps.getItems().size(); j++) {
								ReportEntry entry = reps.getItems().get(j);
								if (entry.getValue().equalsIgnoreCase(selectedGroupId)) {
									list.add(reps);
									break;
								}
							}
						}
					}
				}
				// Each group click replaces the dependent list's adapter and listener with fresh
				// ones.
				ListView lView = (ListView)findViewById(R.id.listviewMarcos);
				final NamedItemAdapter namedAdapter = new NamedItemAdapter(MarcosReport.this, list);
				lView.setAdapter(namedAdapter);
				lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View selView, int pos, long id) {
						ReportSummary rentry = (ReportSummary)namedAdapter.getItem(pos);
						setSelectedDependent(rentry.getName());
					}
				});
			}
		});
	}

	public String getSelectedGroupId() {
		return selectedGroupId;
	}

	public void setSelectedGroupId(String selectedGroupId) {
		this.selectedGroupId = selectedGroupId;
	}

	public String getSelectedDependent() {
		return selectedDependent;
	}

}
