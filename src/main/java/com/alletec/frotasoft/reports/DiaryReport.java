/*
 * Screen where the user picks a day and two options, then has a daily report sent by email.
 * Tapping the button opens an email dialog prefilled with the last saved address. A valid address
 * starts a DailyReportTask behind a progress dialog, and its result leads either to an error alert
 * or to an offer to send again. Accepting that offer reopens the email dialog, which rereads the
 * picker and checkboxes; declining starts Home.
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
import com.alletec.frotasoft.network.DailyReportTask;
import com.alletec.frotasoft.app.AppUtils;

public class DiaryReport extends Activity {
    /**
     * Set by each runReport call and dismissed by the task listener; it stays null until the first
     * report starts.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_diary_report);

        Button btn = findViewById(R.id.buttonDiaryGetReport);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptForEmail();
            }
        });
    }

    /**
     * Non-cancelable failure alert, so the user must tap OK to close it.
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
     * Shown after a successful send. OK calls promptForEmail again, so the picker and checkbox
     * values are read anew, while Cancel starts Home.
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
                startActivity(new Intent(DiaryReport.this, Home.class));
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @SuppressLint("DefaultLocale")
    private void promptForEmail() {
        DatePicker datePicker = (DatePicker) findViewById(R.id.diaryReportDate);
        // The day is padded to two digits, so day 5 becomes "05".
        String day = datePicker.getDayOfMonth() < 10 ? String.format("0%d", datePicker.getDayOfMonth()) : String.format("%d", datePicker.getDayOfMonth());
        // DatePicker months run from 0 to 11, so one is added before padding; month index 10 gives
        // "11" and index 0 gives "01".
        String month = datePicker.getMonth() + 1 < 10 ? String.format("0%d", datePicker.getMonth() + 1) : String.format("%d", datePicker.getMonth() + 1);
        // Joins year, month and day with dashes. It is built before the dialog opens, so the task
        // gets the date that was shown when the button was tapped.
        final String date = String.format("%d-%s-%s", datePicker.getYear(), month, day);

        CheckBox typeRoad = (CheckBox) findViewById(R.id.checkBoxDiaryTypeRoad);
        CheckBox simplifiedVersion = (CheckBox) findViewById(R.id.checkBoxDiarySimplifiedVersion);

        // Flags are sent as the literal strings TRUE or FALSE, since every task parameter is a
        // String.
        final String roadFlag = typeRoad.isChecked() ? "TRUE" : "FALSE";
        final String simplifiedFlag = simplifiedVersion.isChecked() ? "TRUE" : "FALSE";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.please_insert_email);
        final EditText input = new EditText(this);
        builder.setView(input);

        // Prefills the address saved by an earlier runReport, so repeat sends need no retyping.
        String email = AppUtils.getSavedEmail(this);
        input.setText(email);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String email = input.getText().toString();

                // An invalid address shows an alert and does not reopen this dialog, so the user
                // has to tap the report button again.
                if (AppUtils.isValidEmail(email)) {
                    runReport(email, date, roadFlag, simplifiedFlag);
                } else {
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

    private void runReport(String email, String date, String roadFlag, String simplifiedFlag) {
        // Indeterminate progress dialog that stays up until the task listener dismisses it.
        this.progressDialog = ProgressDialog.show(this, getResources().getString(R.string.string_loading_report),  getResources().getString(R.string.string_please_wait), true);
        DailyReportTask task = new DailyReportTask(new DailyReportTask.DailyReportListener() {
            @Override
            public void onResult(boolean success) {
                if (DiaryReport.this.progressDialog.isShowing()) {
                    DiaryReport.this.progressDialog.dismiss();
                }
                if (success) {
                    askSendToMoreEmails();
                } else {
                    showReportError();
                }
            }
        });
        // The task receives its parameters by position in this order: email, date, road flag,
        // simplified flag.
        String [] params = {email, date, roadFlag, simplifiedFlag};
        task.execute(params);
        // Saved right after the task starts and before any result, so the address is remembered
        // even when the report fails.
        AppUtils.saveEmail(this, email);
    }

    /**
     * Non-cancelable notice for an address rejected by AppUtils.isValidEmail; OK only closes it.
     */
    private void showInvalidEmail() {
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

}
