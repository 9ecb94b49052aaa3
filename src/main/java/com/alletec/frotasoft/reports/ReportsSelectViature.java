/*
 * Shows the equipment blocks from FleetApp.getEquipments that belong to the group id from
 * FleetApp.getGroupEquipmentId, or all blocks for "all". The picked block's code, or "all" from
 * the select-all button, is stored with FleetApp.setEquipmentId before ReportsSelectDriverGroup
 * starts.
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
import com.alletec.frotasoft.adapter.DestinationAdapter;
import com.alletec.frotasoft.models.ReportBlock;
import com.alletec.frotasoft.app.FleetApp;

import java.util.ArrayList;

public class ReportsSelectViature extends Activity {
	
	/**
	 * Holds the group id read from FleetApp; it is compared against the item values of each block.
	 */
	private String selectedViatureId;
	/**
	 * The block list shared through FleetApp, filtered in onCreate.
	 */
	private ArrayList<ReportBlock> viatures;
	
	public void setSelectedViatureId(String selectedViatureId) {
		this.selectedViatureId = selectedViatureId;
	}
	
	public String getSelectedViatureId() {
		return this.selectedViatureId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports_select_viature);
		
		// The selected id comes from FleetApp.getGroupEquipmentId(). An empty value skips building the
		// list, leaving only the select-all button active.
		setSelectedViatureId(FleetApp.getGroupEquipmentId());
		setViatures(FleetApp.getEquipments());
		
		if (getSelectedViatureId().length() > 0) {
			ArrayList<ReportBlock> viaturesInGroup = new ArrayList<ReportBlock>();
			// The comparison ignores case, so "ALL" also shows every block, using the very list
			// held by FleetApp.
			if (getSelectedViatureId().equalsIgnoreCase("all")) {
				viaturesInGroup = getViatures();
			} else {
				// A block is added once for each matching item. A block whose items hold "3" twice
				// therefore shows two rows when the selected id is "3".
				for (int i = 0; i < viatures.size(); i ++) {
					ReportBlock viature = viatures.get(i);
					for (int j = 0; j < viature.getItems().size(); j ++) {
						if (viature.getItems().get(j).getValue().equalsIgnoreCase(getSelectedViatureId())) {
							viaturesInGroup.add(viature);
						}
					}
				}
			}
			
			ListView lv = (ListView) findViewById(R.id.listViewSelectViature);
			final DestinationAdapter adapter = new DestinationAdapter(this, viaturesInGroup);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ReportBlock rb = (ReportBlock)adapter.getItem(position);
					// The block's code is stored through setEquipmentId before
					// ReportsSelectDriverGroup opens.
					FleetApp.setEquipmentId(rb.getCode());
					Intent intent = new Intent(ReportsSelectViature.this, ReportsSelectDriverGroup.class);
					startActivity(intent);
				}
			});
		}
		
		// The select-all button is wired even when the id was empty and no list was built.
		Button selectAllVehicles = (Button)findViewById(R.id.buttonReportsSelectViatureSelectAll);
		selectAllVehicles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FleetApp.setEquipmentId("all");
				Intent intent = new Intent(ReportsSelectViature.this, ReportsSelectDriverGroup.class);
				startActivity(intent);
			}
		});
	}

	public ArrayList<ReportBlock> getViatures() {
		return viatures;
	}

	public void setViatures(ArrayList<ReportBlock> viatures) {
		this.viatures = viatures;
	}
}
