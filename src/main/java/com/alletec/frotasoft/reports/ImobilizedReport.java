/*
 * Screen that sends a report request by email for a date range, a duration and two Ralenties
 * checkbox options. The button opens an email dialog prefilled with the saved address. On a valid
 * address, the start date, end date and duration are read from the views and passed with the two
 * flags to an ImmobilizationReportTask. A progress dialog covers the task, and its result shows
 * either an error alert or an offer to send again, which reopens the email dialog.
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
import com.alletec.frotasoft.network.ImmobilizationReportTask;
import com.alletec.frotasoft.app.AppUtils;

public class ImobilizedReport extends Activity {
    /**
     * Assigned in runReport and read by the task listener, which dismisses it when a result
     * arrives.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_imobilized_report);

        Button btnSendReport = (Button) findViewById(R.id.buttonImobilizedGetReport);
        btnSendReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptForEmail();
            }
        });
    }

    /**
     * Non-cancelable failure alert; OK only closes it, and the form keeps its values for another
     * try.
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
     * After a success, OK reopens the email dialog, which reads the form values afresh, while
     * Cancel starts the Home activity.
     */
    private void askSendToMoreEmails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.string_send_to_more_emails)
                .setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        promptForEmail();
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                startActivity(new Intent(ImobilizedReport.this, Home.class));
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void promptForEmail() {
        CheckBox includeRalentiesBox = (CheckBox) findViewById(R.id.checkBoxImobilizedIncluedRalenties);
        CheckBox onlyRalentiesBox = (CheckBox) findViewById(R.id.checkBoxImobilizedOnlyRalenties);

        // Checkbox states are captured when the dialog opens and sent as the strings TRUE or
        // FALSE.
        final String incluedRalenties = includeRalentiesBox.isChecked() ? "TRUE" : "FALSE";
        final String byRalenties = onlyRalentiesBox.isChecked() ? "TRUE" : "FALSE";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.please_insert_email);
        final EditText input = new EditText(this);
        builder.setView(input);
        // Prefills the address that an earlier runReport saved through AppUtils.
        String email = AppUtils.getSavedEmail(this);
        input.setText(email);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String email = input.getText().toString();
                if (AppUtils.isValidEmail(email)) {
                    // Unlike the flags, both dates and the duration are read here, when OK is
                    // tapped, not when the dialog opened.
                    runReport(formatStartDate(), formatEndDate(), formatDuration(), incluedRalenties, byRalenties, email);
                } else {
                    // An invalid address ends the flow, so the report button has to be tapped
                    // again.
                    showInvalidEmail();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Reads the end picker and returns year-month-day, with the month shifted from its 0-based
     * index and day and month padded to two digits; month index 0 and day 9 give "01" and "09".
     */
    @SuppressLint("DefaultLocale")
    private String formatEndDate() {
        DatePicker datePicker = (DatePicker) findViewById(R.id.diaryReportImobEndDate);
        String day = datePicker.getDayOfMonth() < 10 ? String.format("0%d", datePicker.getDayOfMonth()) : String.format("%d", datePicker.getDayOfMonth());
        String month = datePicker.getMonth() + 1 < 10 ? String.format("0%d", datePicker.getMonth() + 1) : String.format("%d", datePicker.getMonth() + 1);

        return String.format("%d-%s-%s", datePicker.getYear(), month, day);
    }

    /**
     * Applies the same formatting as formatEndDate to the start picker.
     */
    @SuppressLint("DefaultLocale")
    private String formatStartDate() {
        DatePicker datePicker = (DatePicker) findViewById(R.id.diaryReportImobStartDate);
        String day = datePicker.getDayOfMonth() < 10 ? String.format("0%d", datePicker.getDayOfMonth()) : String.format("%d", datePicker.getDayOfMonth());
        String month = datePicker.getMonth() + 1 < 10 ? String.format("0%d", datePicker.getMonth() + 1) : String.format("%d", datePicker.getMonth() + 1);

        return String.format("%d-%s-%s", datePicker.getYear(), month, day);
    }

    /**
     * Builds an hours:minutes:seconds string from three text fields. A part of at most two
     * characters is used as typed, and a longer one is replaced by "00". Shorter parts are not
     * padded, so "5", "123" and "07" give "5:00:07".
     */
    private String formatDuration() {
        try {
            EditText horas = (EditText) findViewById(R.id.editTextImobHours);
            String rawHours = horas.getText().toString();
            EditText minutos = (EditText) findViewById(R.id.editTextImobMinutes);
            String rawMinutos = minutos.getText().toString();
            EditText segundos = (EditText) findViewById(R.id.editTextImobSeconds);
            String rawSegundos = segundos.getText().toString();
            rawHours = rawHours.length() > 2 ? "00" : rawHours;
            rawMinutos = rawMinutos.length() > 2 ? "00" : rawMinutos;
            rawSegundos = rawSegundos.length() > 2 ? "00" : rawSegundos;

            return String.format("%s:%s:%s", rawHours, rawMinutos, rawSegundos);
        } catch (Exception e) {
            e.printStackTrace();
            return "00:00:00";
        }

    }

    private void runReport(String startDate, String endDate, String duration, String incluedRalenties, String byRalenties, String email) {
        // Indeterminate progress dialog shown until the listener dismisses it.
        this.progressDialog = ProgressDialog.show(this, getResources().getString(R.string.string_loading_report), getResources().getString(R.string.string_please_wait), true);
        ImmobilizationReportTask task = new ImmobilizationReportTask(new ImmobilizationReportTask.ImmobilizationReportListener() {
            @Override
            public void onResult(boolean success) {
                // Dismissed only if it is still showing; the result then picks the next dialog.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (success) {
                    askSendToMoreEmails();
                } else {
                    showReportError();
                }
            }
        });
        // The task receives start date, end date, duration, the two flags and then the email, by
        // position, unlike the email-first array in DiaryReport.
        String [] params = {startDate, endDate, duration, incluedRalenties, byRalenties, email};
        task.execute(params);
        // Saved as soon as the task starts, whatever its later result.
        AppUtils.saveEmail(this, email);
    }

    /**
     * Alert for an address rejected by AppUtils.isValidEmail; it can be closed only through OK.
     */
    private void showInvalidEmail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_email_invalid).setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
