/*
 * Collects a date range, a minimum distance, a time value and a residence checkbox, then asks for
 * an email address and runs UnauthorizedUseReportTask with all of these as strings. The send
 * button opens the email prompt, and a valid address leads to sendReport. Its listener closes the
 * progress dialog and shows either an error dialog or an offer to send to another address.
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.alletec.frotasoft.Home;
import com.alletec.frotasoft.R;
import com.alletec.frotasoft.network.UnauthorizedUseReportTask;
import com.alletec.frotasoft.app.AppUtils;

public class NotAuthorizedReport extends Activity {

	/**
	 * Created in sendReport and dismissed by the task listener.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Year-month-day from the end picker, with day and month padded to two digits; month index 11
	 * becomes "12".
	 */
	@SuppressLint("DefaultLocale")
	private String getEndDateString() {
		DatePicker  dp = (DatePicker)findViewById(R.id.reportNotAuthorizedEndDate);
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
	 * Same format from the start picker.
	 */
	@SuppressLint("DefaultLocale")
	private String getStartDateString() {
		DatePicker  dp = (DatePicker)findViewById(R.id.reportNotAuthorizedStartDate);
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
	 * Sent as the literal "TRUE" or "FALSE".
	 */
	private String getResidenceFilter() {
		CheckBox cb = (CheckBox)findViewById(R.id.checkBoxNotAuthorizedResidenceFilter);
		if (cb.isChecked()) {
			return "TRUE";
		} else {
			return "FALSE";
		}
	}

	/**
	 * Joins the hours, minutes and seconds fields with colons. A field longer than two characters
	 * becomes "00", and shorter values are not padded, so 1, 5 and an empty field give "1:5:". Any
	 * exception falls back to "00:00:00".
	 */
	private String getTimeString() {
		try {
			EditText editTextHours = (EditText)findViewById(R.id.editTextNotAuthorizedHours);
			EditText editTextMinutes = (EditText)findViewById(R.id.editTextNotAuthorizedMinutes);
			EditText editTextSeconds = (EditText)findViewById(R.id.editTextNotAuthorizedSeconds);
			String hours = editTextHours.getText().toString();
			String minutes = editTextMinutes.getText().toString();
			String seconds = editTextSeconds.getText().toString();
			if (hours.length() > 2) {
				hours = "00";
			}
			if (minutes.length() > 2) {
				minutes = "00";
			}
			if (seconds.length() > 2) {
				seconds = "00";
			}
			String ret = String.format("%s:%s:%s", hours, minutes, seconds);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "00:00:00";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_not_authorized_report);

		Button btnSend = (Button)findViewById(R.id.buttonNotAuthorizedGetReport);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEmailDialog();
			}
		});
	}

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
	 * On success OK reopens the prompt with the form values kept, and cancel starts Home.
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
				Intent Intent = new Intent(NotAuthorizedReport.this, Home.class);
				startActivity(Intent);
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * OK leads to sendReport only when isValidEmail accepts the text; the invalid-email dialog
	 * just closes.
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
	 * Returns the text as typed, which may be empty; "0" comes back only when reading the field
	 * throws.
	 */
	private String getMinimumDistance() {
		try {
			EditText et = (EditText)(findViewById(R.id.editTextNotAuthorizedMinumumDistance));
			return et.getText().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0";
	}

	/**
	 * Passes the values in the order start date, end date, minimum distance, time, residence
	 * filter, email, and saves the email before the result arrives.
	 */
	private void sendReport(String eMail) {
		progressDialog = ProgressDialog.show(
			NotAuthorizedReport.this, 
			getResources().getString(R.string.string_loading_report),
			getResources().getString(R.string.string_please_wait), 
			true);
		UnauthorizedUseReportTask task = new UnauthorizedUseReportTask(new UnauthorizedUseReportTask.UnauthorizedUseReportListener() {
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
		task.execute(getStartDateString(), getEndDateString(), getMinimumDistance(),
			getTimeString(), getResidenceFilter(), eMail);
		AppUtils.saveEmail(this, eMail);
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

}
