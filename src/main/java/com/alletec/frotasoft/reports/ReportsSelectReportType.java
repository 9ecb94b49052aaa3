/*
 * Menu screen of six buttons, each opening a different report screen through an explicit intent
 * with no extras. The buttons are independent of one another, and the activity keeps no state.
 */
package com.alletec.frotasoft.reports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alletec.frotasoft.R;

public class ReportsSelectReportType extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports_select_report_type);
		
		// Each button is looked up by its layout id, and a listener is attached right away, so
		// every id must exist in activity_reports_select_report_type.
		Button diary = (Button)this.findViewById(R.id.buttonDiary);
	
		diary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ReportsSelectReportType.this, DiaryReport.class);
				startActivity(intent);
			}
		});
		
		Button immobilized = (Button)this.findViewById(R.id.buttonImobilized);
		
		immobilized.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ReportsSelectReportType.this, ImobilizedReport.class);
				startActivity(intent);
			}
		});
		
		
		// The variable named network is bound to buttonMarcos and starts MarcosReport.
		Button network = (Button)this.findViewById(R.id.buttonMarcos);
		
		network.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ReportsSelectReportType.this, MarcosReport.class);
				startActivity(intent);
			}
		});
		
		
		Button notAuthorized = (Button)this.findViewById(R.id.buttonNotAuthorized);
		
		notAuthorized.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ReportsSelectReportType.this, NotAuthorizedReport.class);
				startActivity(intent);
			}
		});
		
		// Opens ResumeActivityReport, which asks for dates and an email before requesting the
		// summary report.
		Button activityResume = (Button)this.findViewById(R.id.buttonActivityResume);
		
		activityResume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ReportsSelectReportType.this, ResumeActivityReport.class);
				startActivity(intent);
			}
		});
		
		Button outOfArea = (Button)this.findViewById(R.id.buttonOutOfArea);
		
		outOfArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ReportsSelectReportType.this, OutOfAreaReport.class);
				startActivity(intent);
			}
		});
	}
}
