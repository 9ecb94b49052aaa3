/*
 * Requests an activity summary report for a date range and an email address. The get-report button
 * opens promptForEmail. A valid address goes to generateReport, which runs SummaryReportTask with
 * the email and both picker dates. The result callback offers to send to further addresses,
 * looping back to promptForEmail, or shows an error. Each address used is saved with AppUtils and
 * prefilled the next time the prompt opens.
 */
package com.alletec.frotasoft.reports;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.alletec.frotasoft.Home;
import com.alletec.frotasoft.R;
import com.alletec.frotasoft.network.SummaryReportTask;
import com.alletec.frotasoft.app.AppUtils;

public class ResumeActivityReport extends Activity {
	/**
	 * Set in generateReport and dismissed from the task callback.
	 */
	private ProgressDialog progressDialog;
	
	@SuppressLint("DefaultLocale")
	private String getStartDate() {
		DatePicker datePicker = (DatePicker)findViewById(R.id.reportActivityResumeStartDate);
		String dayStr = datePicker.getDayOfMonth() < 10 ? String.format("0%d", datePicker.getDayOfMonth()) : String.format("%d", datePicker.getDayOfMonth());
		String monthStr = datePicker.getMonth() + 1 < 10 ? String.format("0%d", datePicker.getMonth() + 1) : String.format("%d", datePicker.getMonth() + 1);
		
		return String.format("%d-%s-%s", datePicker.getYear(), monthStr, dayStr);
	}
	
	@SuppressLint("DefaultLocale")
	private String getEndDate() {
		DatePicker datePicker = (DatePicker)findViewById(R.id.reportActivityResumeEndDate);
		String dayStr = datePicker.getDayOfMonth() < 10 ? String.format("0%d", datePicker.getDayOfMonth()) : String.format("%d", datePicker.getDayOfMonth());
		String monthStr = datePicker.getMonth() + 1 < 10 ? String.format("0%d", datePicker.getMonth() + 1) : String.format("%d", datePicker.getMonth() + 1);
		
		return String.format("%d-%s-%s", datePicker.getYear(), monthStr, dayStr);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resume_activity_report);
		
		Button getReport = (Button)this.findViewById(R.id.buttonActivityResumeGetReport);
		getReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				promptForEmail();
			}
		});
	}
	
	private void showErrorDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.error_in_reports).setCancelable(false);
		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	/**
	 * OK reopens the email prompt, so the same dates can go to another address. Cancel opens Home.
	 */
	private void showSendToMoreEmailsDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.string_send_to_more_emails).setCancelable(false);
		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				promptForEmail();
			}
		});
		
		alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				startActivity(new Intent(ResumeActivityReport.this, Home.class));
			}
		});
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	private void promptForEmail() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(R.string.please_insert_email);
		final EditText input = new EditText(this);
		alertDialog.setView(input);
		// Prefills the address saved by the last generateReport call.
		input.setText(AppUtils.getSavedEmail(this));

		alertDialog.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				String email = input.getText().toString();
				// An invalid address closes the prompt and shows an error instead of starting a
				// request.
				if (AppUtils.isValidEmail(email)) {
					generateReport(email);
				} else {
					showInvalidEmailDialog();
				}
			}
		});

		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialog.show();
	}
	
	private void generateReport(String email) {
		// The indeterminate progress dialog appears before the task starts and stays up until
		// onResult.
		progressDialog = ProgressDialog.show(ResumeActivityReport.this, getResources().getString(R.string.string_loading_report), getResources().getString(R.string.string_please_wait), true);
		new SummaryReportTask(new SummaryReportTask.ReportCallback() {
			@Override
			public void onResult(boolean result) {
				// The dialog is dismissed only if it is still showing.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();	
				}
				if (result) {
					showSendToMoreEmailsDialog();
				} else {
					showErrorDialog();
				}
			}
		}).execute(email, getStartDate(), getEndDate());
		// The address is saved as soon as the task starts, whatever the outcome, so the next
		// prompt is prefilled even after a failure.
		AppUtils.saveEmail(this, email);
	}
	
	private void showInvalidEmailDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.error_email_invalid).setCancelable(false);
		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
}
