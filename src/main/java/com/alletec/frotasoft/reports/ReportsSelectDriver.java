/*
 * Lists the drivers that belong to the group id held in FleetApp and records the chosen driver
 * before opening ReportsSelectReportType. The group id "all" shows every driver, any other
 * non-empty id filters drivers by their item values, and an empty id leaves the list without an
 * adapter. The select-all button stores "all" as the driver id whatever the list shows.
 */
package com.alletec.frotasoft.reports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.alletec.frotasoft.R;
import com.alletec.frotasoft.adapter.VehicleAdapter;
import com.alletec.frotasoft.models.ReportEntry;
import com.alletec.frotasoft.models.ReportGroup;
import com.alletec.frotasoft.app.FleetApp;

import java.util.ArrayList;

public class ReportsSelectDriver extends Activity{

	/**
	 * Read from FleetApp.getGroupDriverId in onCreate and used as the list filter.
	 */
	private String selectedGroupId;
	private ArrayList<ReportGroup> drivers;
	
	public void setSelectedGroupId(String id)
	{
		selectedGroupId = id;
	}
	
	public String getSelectedGroupId() { return selectedGroupId; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports_select_driver);
		// getGroupDriverId must not return null, since length() is called on it below.
		setSelectedGroupId(FleetApp.getGroupDriverId());
		setDrivers(FleetApp.getDrivers());
		// With an empty id no adapter is set, so only the select-all button leads on.
		if(getSelectedGroupId().length() > 0)
		{
			ArrayList<ReportGroup> drvrs = new ArrayList<>();
			if(getSelectedGroupId().equalsIgnoreCase("all"))
				drvrs = getDrivers();
			else{
				for(int i=0; i<drivers.size(); i++)
				{
					ReportGroup group = drivers.get(i);
					// Each driver's items hold group ids as values, matched ignoring case; id "7"
					// keeps each driver with an item whose value is "7". getItems must be non-null
					// for every driver in this branch.
					for(int j=0; j<group.getItems().size(); j++)
					{
						ReportEntry entry = group.getItems().get(j);
						if(entry.getValue().equalsIgnoreCase(getSelectedGroupId()))
							drvrs.add(group);
					}
				}
			}
		
			ListView listView = (ListView) findViewById(R.id.listViewSelectDriver);
			final VehicleAdapter adapter = new VehicleAdapter(this, drvrs);
			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ReportGroup group = (ReportGroup) adapter.getItem(position);
					// The driver's name field is what is stored as the driver id.
					FleetApp.setDriverId(group.getName());
					Intent intent = new Intent(ReportsSelectDriver.this, ReportsSelectReportType.class);
			    	startActivity(intent);
				}
			});
		}

		Button button = (Button) findViewById(R.id.buttonReportsSelectDriverSelectAll);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FleetApp.setDriverId("all");
				Intent intent = new Intent(ReportsSelectDriver.this, ReportsSelectReportType.class);
				startActivity(intent);
			}
		});
	}

	public ArrayList<ReportGroup> getDrivers() {
		return drivers;
	}

	public void setDrivers(ArrayList<ReportGroup> drivers) {
		this.drivers = drivers;
	}
}
