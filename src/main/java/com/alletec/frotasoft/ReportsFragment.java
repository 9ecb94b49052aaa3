/*
 * Builds the report request form: the user picks one of four report types, equipment and driver
 * filters and a start and end day, then enters an e-mail address, and a background task is started
 * for that report. Unless the "offline" preference is set, onCreateView inflates the layout and
 * starts two AsyncTasks; they POST the session token, parse the equipment and driver group lists
 * and rebuild their group spinners when done. Choosing a group filters the matching list, rebuilds
 * the item spinner and stores the chosen ids on the FleetApp singleton. The report type spinner
 * records selectedReportType and shows the options for that type. The request button routes on
 * that value to a method whose dialog checks the address, runs the matching task with days
 * formatted as yyyy-MM-dd, and saves the address.
 */
package com.alletec.frotasoft;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.analytics.Tracker;
import com.alletec.frotasoft.adapter.DestinationAdapter;
import com.alletec.frotasoft.adapter.EntityRowAdapter;
import com.alletec.frotasoft.adapter.ListItemAdapter;
import com.alletec.frotasoft.adapter.SimpleListAdapter;
import com.alletec.frotasoft.adapter.VehicleAdapter;
import com.alletec.frotasoft.app.AppUtils;
import com.alletec.frotasoft.app.FleetApp;
import com.alletec.frotasoft.models.ReportBlock;
import com.alletec.frotasoft.models.ReportEntry;
import com.alletec.frotasoft.models.ReportGroup;
import com.alletec.frotasoft.network.DailyReportTask;
import com.alletec.frotasoft.network.ImmobilizationReportTask;
import com.alletec.frotasoft.network.ServiceUrl;
import com.alletec.frotasoft.network.SummaryReportTask;
import com.alletec.frotasoft.network.UnauthorizedUseReportTask;

/**
 * Holds the form's state between callbacks: the loaded lists, the current group filters, the two
 * edited days and the chosen report type, all read when a request dialog's OK button is pressed.
 * The equipment task writes into this fragment's own fields, while the driver task writes into
 * FleetApp.
 */
public class ReportsFragment extends Fragment {
    private View rootView;
    /**
     * Read from the "offline" preference in onCreateView and onResume; as a field it only decides
     * whether the offline banner is shown, while onCreateView reads the preference again into a
     * local for its loading decision.
     */
    boolean offline;
    private SharedPreferences preferences;
    private Tracker analyticsTracker;
    private ProgressDialog progressDialog;

    /**
     * Every equipment parsed by EquipmentGroupsTask, set on its background thread. The all-groups
     * branch makes filteredEquipments point at this same list and inserts the "all" row into it,
     * so after that selection this list itself carries the row at index 0.
     */
    private ArrayList<ReportBlock> equipments;
    /**
     * Either "all" or the value of the chosen group entry, which parseEquipmentGroups fills from
     * the group's "id". It stays null until the group spinner first reports a selection, and
     * setupEquipmentSpinner reads it to decide what position 0 stores.
     */
    private String selectedEquipmentGroup;
    /**
     * Backing list of the equipment spinner, rebuilt on each group selection: the "all" row first,
     * then the equipment whose group ids include the chosen one, or every equipment under the
     * all-groups filter.
     */
    private ArrayList<ReportBlock> filteredEquipments;
    /**
     * Group entries from the last successful parse, with the "all" entry at index 0; null until
     * EquipmentGroupsTask has parsed a reply.
     */
    private ArrayList<ReportEntry> equipmentGroups;
    /**
     * Taken from FleetApp each time the all-groups row is selected; the specific-group filter
     * iterates it but never refreshes it itself.
     */
    private ArrayList<ReportGroup> drivers;
    /**
     * Backing list of the driver spinner. After the all-groups branch it is the same object as
     * drivers; after a specific group it is a new list holding the "all" row and the matching
     * drivers.
     */
    private ArrayList<ReportGroup> filteredDrivers;

    private AppCompatSpinner reportTypeSpinner;
    private AppCompatSpinner equipmentGroupSpinner;
    private AppCompatSpinner equipmentSpinner;
    private DestinationAdapter equipmentAdapter;
    private AppCompatSpinner driverGroupSpinner;
    private AppCompatSpinner driverSpinner;
    private VehicleAdapter driverAdapter;
    private EntityRowAdapter driverGroupAdapter;
    private String selectedDriverGroup;

    /**
     * The start day that every request formats as yyyy-MM-dd. setupStartDatePicker replaces it,
     * and from then on the picker, the two buttons and the text view all change this one Calendar.
     */
    private Calendar startDate = Calendar.getInstance();
    private AppCompatTextView startDateText;
    private DatePickerDialog startDatePickerDialog;
    private SimpleDateFormat startDateFormat;

    /**
     * End day used by the summary, immobilization and unauthorized-use requests; the daily report
     * sends only the start day.
     */
    private Calendar endDate = Calendar.getInstance();
    private AppCompatTextView endDateText;
    private DatePickerDialog endDatePickerDialog;
    private SimpleDateFormat endDateFormat;
    /**
     * Matches the report type spinner position: 0 daily, 1 summary, 2 immobilization, 3
     * unauthorized use. The request button and the report-sent dialog both route on it, and its
     * initial 0 matches the spinner's first row.
     */
    private int selectedReportType = 0;
    /**
     * Copies of the two daily-report check boxes, refreshed each time requestDailyReport runs.
     */
    private boolean roadDiaryChecked = false;
    private boolean simplifiedVersionChecked = false;
    /**
     * Copies of the two immobilization check boxes, refreshed each time
     * requestImmobilizationReport runs.
     */
    private boolean onlyImmobilizedRalenties = false;
    private boolean includeImmobilizedRalenties = false;

    /**
     * On every resume this attaches new entrance animations to three containers, logs a "Reports"
     * screen view when a tracker exists, and reads the offline flag again. It only ever shows the
     * offline banner; nothing here hides it if the flag has since turned false. It relies on
     * onCreateView having set rootView.
     */
    @Override
    public void onResume() {
        super.onResume();
        animateMainLayout();
        animateUpperLeftLayout();
        animateBottomLayout();

        // analyticsTracker comes from the application in onCreateView; when it is null the hit is
        // simply skipped.
        if (analyticsTracker != null) {
            analyticsTracker.setScreenName("Reports");
            analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }

        // Fetched again on each resume, so a change to "offline" made while this screen was in the
        // background shows up here.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        offline = this.preferences.getBoolean("offline", false);
        if (offline) {
            AppCompatTextView textViewOffline = (AppCompatTextView) rootView.findViewById(R.id.textViewOffline);
            textViewOffline.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each child of the bottom container fades from alpha 0 to 1 while sliding in from one own
     * width to the right, both over 700 ms. With a child delay of 0.5, each child starts half an
     * animation after the previous one: 0.5 × 700 = 350 ms, so the third child starts at 700 ms.
     */
    public void animateBottomLayout() {
        // Passing true makes the alpha and translate parts share one interpolator.
        AnimationSet set = new AnimationSet(true);

        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(700);
        set.addAnimation(alphaAnimation);

        // X runs from 1.0 to 0.0 of the view's own width and Y stays at 0, so the slide is purely
        // horizontal, coming from the right.
        Animation translateAnimation =
                new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                );
        translateAnimation.setDuration(700);
        set.addAnimation(translateAnimation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        LinearLayout bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottomLinearLayout);
        bottomLayout.setLayoutAnimation(controller);
    }

    /**
     * Same fade-and-slide as animateBottomLayout, applied to the children of the main container.
     */
    public void animateMainLayout() {
        AnimationSet set = new AnimationSet(true);

        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(700);
        set.addAnimation(alphaAnimation);

        Animation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        translateAnimation.setDuration(700);
        set.addAnimation(translateAnimation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.mainLinearLayout);
        mainLayout.setLayoutAnimation(controller);
    }

    /**
     * Same fade-and-slide again, for the children of the upper-left container.
     */
    public void animateUpperLeftLayout() {
        AnimationSet set = new AnimationSet(true);

        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(700);
        set.addAnimation(alphaAnimation);

        Animation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        translateAnimation.setDuration(700);
        set.addAnimation(translateAnimation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        LinearLayout upperLeftLayout = (LinearLayout) rootView.findViewById(R.id.upperLeftLinearLayout);
        upperLeftLayout.setLayoutAnimation(controller);
    }

    /**
     * Returns the list object itself, so changes such as the inserted "all" row are seen through
     * every reference to it.
     */
    public ArrayList<ReportGroup> getDrivers() {
        return this.drivers;
    }

    public ArrayList<ReportBlock> getEquipments() {
        return this.equipments;
    }

    public String getSelectedDriverGroup() {
        return this.selectedDriverGroup;
    }

    public String getSelectedEquipmentGroup() {
        return this.selectedEquipmentGroup;
    }

    /**
     * Wires the start-day text, picker dialog and previous/next buttons, all editing startDate.
     * todayText is captured once here, so "today" for the next-button checks stays the setup day
     * even if the screen stays open past midnight. Days are compared after formatting and parsing
     * back through yyyy-MM-dd, which drops the time of day, so two moments on the same day compare
     * equal.
     */
    public void setupStartDatePicker() {
        try {
            // Starts at the current moment; only its date fields reach the formatted text.
            startDate = Calendar.getInstance();
            startDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            startDateText = (AppCompatTextView) rootView.findViewById(R.id.currentDateTextView);
            startDateText.setText(startDateFormat.format(startDate.getTime()));

            final String todayText = startDateFormat.format(startDate.getTime());
            // Advanced one day only to build tomorrowText, then reset to now below so the picker
            // opens on today.
            startDate.add(Calendar.DATE, 1);
            final String tomorrowText = startDateFormat.format(startDate.getTime());
            final Button previousDateButton = (AppCompatButton) rootView.findViewById(R.id.previousDateButton);
            final AppCompatButton nextDateButton = (AppCompatButton) rootView.findViewById(R.id.nextDateButton);
            startDate = Calendar.getInstance();

            // Picker callback: copies the chosen year, month and day into startDate, keeping its
            // time of day, then sets the next button and the text. monthOfYear is zero-based like
            // Calendar.MONTH, so it is stored unchanged.
            startDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // The chosen date is applied only while the picker view is shown.
                    if (view.isShown()) {
                        startDate.set(Calendar.YEAR, year);
                        startDate.set(Calendar.MONTH, monthOfYear);
                        startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        try {
                            final Date today = startDateFormat.parse(todayText);
                            // Round-trips the chosen day through the format so it compares as
                            // midnight of that day, the same way today does.
                            final Date currentDate = startDateFormat.parse(startDateFormat.format(startDate.getTime()));

                            // Next is disabled when the chosen day is today or later and enabled
                            // otherwise. Example: choosing the day before the setup day makes
                            // today after it, so next becomes enabled and visible.
                            if (today.before(currentDate)) {
                                nextDateButton.setEnabled(false);
                            } else {
                                if (today.equals(currentDate)) {
                                    nextDateButton.setEnabled(false);
                                } else {
                                    nextDateButton.setEnabled(true);
                                    nextDateButton.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        startDateText.setText(startDateFormat.format(startDate.getTime()));
                    }
                }
            }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));

            // No date after today can be picked.
            startDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

            try {
                // todayText is one day before tomorrowText, so this disables the next button at
                // setup, matching the start day beginning on today.
                if (startDateFormat.parse(todayText).before(startDateFormat.parse(tomorrowText))) {
                    nextDateButton.setEnabled(false);
                } else {
                    nextDateButton.setEnabled(true);
                    nextDateButton.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            previousDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves one day back; the previous button has no lower limit, and setMaxDate
                    // only caps the dialog.
                    startDate.add(Calendar.DATE, -1);

                    try {
                        final Date today = startDateFormat.parse(todayText);
                        final Date currentDate = startDateFormat.parse(startDateFormat.format(startDate.getTime()));

                        // After stepping back from today the day is earlier than today, so next is
                        // re-enabled; it stays disabled only if startDate was already past today.
                        if (today.before(currentDate)) {
                            nextDateButton.setEnabled(false);
                        } else {
                            nextDateButton.setEnabled(true);
                            nextDateButton.setVisibility(View.VISIBLE);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Keeps the dialog on the same day as startDate so that opening it after
                    // button use starts from the shown day.
                    startDatePickerDialog.updateDate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
                    startDateText.setText(startDateFormat.format(startDate.getTime()));
                }
            });

            nextDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves one day forward, then decides from the new day whether further steps
                    // are allowed. Example: from the day before today, one click reaches today;
                    // the equals branch shows it and disables next, so this button cannot pass
                    // today.
                    startDate.add(Calendar.DATE, 1);

                    try {
                        Date today = startDateFormat.parse(todayText);
                        Date currentDate = startDateFormat.parse(startDateFormat.format(startDate.getTime()));

                        if (today.before(currentDate)) {
                            nextDateButton.setEnabled(false);
                        } else if (today.equals(currentDate)) {
                            nextDateButton.setEnabled(false);
                            startDatePickerDialog.updateDate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
                            startDateText.setText(startDateFormat.format(startDate.getTime()));
                        } else {
                            nextDateButton.setEnabled(true);
                            nextDateButton.setVisibility(View.VISIBLE);
                            startDatePickerDialog.updateDate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
                            startDateText.setText(startDateFormat.format(startDate.getTime()));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Opening the dialog first copies startDate into it, since the buttons may have moved
            // the day after the dialog was built.
            startDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDatePickerDialog.updateDate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
                    startDatePickerDialog.show();
                }
            });
        } catch (Exception ex) {
            // Any failure while finding views or building the dialog is printed, and the remaining
            // setup steps are skipped, leaving the controls partly wired.
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilt from filteredDrivers each time the group changes. setDriverId receives the driver's
     * name field, which parseDriverGroups fills from "id". Under the all-groups filter, position 0
     * stores "all" instead.
     */
    public void setupDriverSpinner() {
        driverSpinner = null;
        driverSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinnerDriver);
        // The adapter wraps filteredDrivers itself, so the spinner shows whatever list the last
        // group selection produced.
        driverAdapter = new VehicleAdapter(getActivity(), this.filteredDrivers);
        driverSpinner.setAdapter(driverAdapter);

        driverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int i, long l) {
                if (i == 0) {
                    if (getSelectedDriverGroup().equalsIgnoreCase("all")) {
                        FleetApp.getInstance().setDriverId("all");
                    } else {
                        ReportGroup selectedDriver = (ReportGroup) driverAdapter.getItem(i);
                        FleetApp.getInstance().setDriverId(selectedDriver.getName());
                    }
                } else {
                    ReportGroup selectedDriver = (ReportGroup) driverAdapter.getItem(i);
                    FleetApp.getInstance().setDriverId(selectedDriver.getName());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Builds the driver group spinner from FleetApp places, or from a single "all" row when there
     * are none. Either way, position 0 is the "all" row. A selection stores the group id via
     * setGroupDriverId and rebuilds the driver spinner.
     */
    public void setupDriverGroupSpinner() {
        driverGroupSpinner = null;
        driverGroupSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinnerSelectDriverGroup);
        // When FleetApp holds no group entries, a one-row list still keeps position 0 as the "all"
        // row, so the listener below works the same way for both adapters.
        if (FleetApp.getInstance().getDriverGroups() == null || FleetApp.getInstance().getDriverGroups().size() <= 0) {
            ArrayList<ReportEntry> noDriverGroupList = new ArrayList<ReportEntry>();
            ReportEntry allGroupsEntry = new ReportEntry();
            allGroupsEntry.setKey(getActivity().getResources().getString(R.string.reports_all));
            noDriverGroupList.add(allGroupsEntry);
            this.driverGroupAdapter = new EntityRowAdapter(getActivity(), noDriverGroupList);
        } else {
            this.driverGroupAdapter = new EntityRowAdapter(getActivity(), FleetApp.getInstance().getDriverGroups());
        }

        driverGroupSpinner.setAdapter(driverGroupAdapter);
        driverGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int i, long l) {
                // Position 0 is the "all" row in either adapter built above, so it selects the
                // all-groups filter; other positions are parsed groups.
                if (i == 0) {
                    FleetApp.getInstance().setGroupDriverId("all");
                    setSelectedDriverGroup(FleetApp.getInstance().getGroupDriverId());
                    // Refreshes drivers from FleetApp, where DriverGroupsTask stored the parsed
                    // drivers.
                    setDrivers(FleetApp.getInstance().getDrivers());
                    if (getSelectedDriverGroup().length() > 0) {
                        filteredDrivers = new ArrayList<ReportGroup>();
                        if (getSelectedDriverGroup().equalsIgnoreCase("all")) {
                            // filteredDrivers becomes the very list held by drivers and by
                            // FleetApp, so the "all" row added next also lands in those lists; the
                            // specific-group filter relies on finding it at index 0.
                            filteredDrivers = getDrivers();
                            ReportGroup selectedDriver = new ReportGroup();
                            selectedDriver.setCode(getActivity().getResources().getString(R.string.reports_all));
                            if (filteredDrivers != null) {
                                if (filteredDrivers.isEmpty() || filteredDrivers.get(0).getItems() != null) filteredDrivers.add(0, selectedDriver); // once: "all" again added a second itemless row, which the group filter crashed on
                            } else {
                                // With no drivers stored yet, the spinner still gets a list
                                // holding only the "all" row.
                                filteredDrivers = new ArrayList<ReportGroup>();
                                filteredDrivers.add(0, selectedDriver);
                            }
                        }
                    }

                    setupDriverSpinner();
                } else {
                    // The group's value is the "id" parsed from the group JSON, and drivers carry
                    // those same ids in their items.
                    ReportEntry group = (ReportEntry) driverGroupAdapter.getItem(i);
                    FleetApp.getInstance().setGroupDriverId(group.getValue());
                    // This guard reads selectedDriverGroup, which only the position-0 branch sets;
                    // the match below compares against FleetApp's group id instead.
                    if (getSelectedDriverGroup().length() > 0) {
                        filteredDrivers = new ArrayList<ReportGroup>();
                        // Index 0 holds the "all" entry, so filtering starts at 1.
                        for (int j = 1; j < getDrivers().size(); j++) {
                            ReportGroup tmpDriver = getDrivers().get(j);
                            // Each driver's items are the ids from its "groups" array, compared
                            // case-insensitively with the chosen id. Example: with group "7"
                            // chosen, a driver whose items are "3" and "7" is kept and one with
                            // only "3" is dropped, giving the "all" row followed by the first
                            // driver.
                            for (int k = 0; k < tmpDriver.getItems().size(); k++) {
                                if (tmpDriver.getItems().get(k).getValue().equalsIgnoreCase(FleetApp.getInstance().getGroupDriverId())) {
                                    filteredDrivers.add(tmpDriver);
                                }
                            }
                        }

                        // Prepending after the loop keeps position 0 as the "all" row whatever
                        // matched, including when no driver matched.
                        ReportGroup selectedDriver = new ReportGroup();
                        selectedDriver.setCode(getActivity().getResources().getString(R.string.reports_all));
                        filteredDrivers.add(0, selectedDriver);
                    }

                    setupDriverSpinner();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Sets up the end-day controls the same way setupStartDatePicker does for the start day, using
     * endDate with its own views and dialog and the same today-based limit on the next button.
     * Both days start on today, and each picker works on its own: nothing here compares the end
     * day with the start day.
     */
    public void setupEndDatePicker() {
        try {
            endDate = Calendar.getInstance();
            endDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            endDateText = (AppCompatTextView) rootView.findViewById(R.id.currentEndDateTextView);
            endDateText.setText(endDateFormat.format(endDate.getTime()));

            // Fixed at setup, as in the start picker; every next-button check compares against
            // this day.
            final String todayText = endDateFormat.format(endDate.getTime());
            endDate.add(Calendar.DATE, 1);
            final String tomorrowText = endDateFormat.format(endDate.getTime());
            final Button previousDateButton = (AppCompatButton) rootView.findViewById(R.id.previousEndDateButton);
            final AppCompatButton nextDateButton = (AppCompatButton) rootView.findViewById(R.id.nextEndDateButton);
            endDate = Calendar.getInstance();

            endDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (view.isShown()) {
                        endDate.set(Calendar.YEAR, year);
                        endDate.set(Calendar.MONTH, monthOfYear);
                        endDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        try {
                            final Date today = endDateFormat.parse(todayText);
                            final Date currentDate = endDateFormat.parse(endDateFormat.format(endDate.getTime()));

                            if (today.before(currentDate)) {
                                nextDateButton.setEnabled(false);
                            } else {
                                if (today.equals(currentDate)) {
                                    nextDateButton.setEnabled(false);
                                } else {
                                    nextDateButton.setEnabled(true);
                                    nextDateButton.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        endDateText.setText(endDateFormat.format(endDate.getTime()));
                    }
                }
            }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));

            // Same cap as the start dialog, so the picker offers no day after today.
            endDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

            try {
                // As for the start day, this disables next at setup because the end day starts on
                // today.
                if (endDateFormat.parse(todayText).before(endDateFormat.parse(tomorrowText))) {
                    nextDateButton.setEnabled(false);
                } else {
                    nextDateButton.setEnabled(true);
                    nextDateButton.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Steps one day back with the same button rules as the start picker, then syncs the
            // dialog and the text.
            previousDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endDate.add(Calendar.DATE, -1);

                    try {
                        final Date today = endDateFormat.parse(todayText);
                        final Date currentDate = endDateFormat.parse(endDateFormat.format(endDate.getTime()));

                        if (today.before(currentDate)) {
                            nextDateButton.setEnabled(false);
                        } else {
                            nextDateButton.setEnabled(true);
                            nextDateButton.setVisibility(View.VISIBLE);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    endDatePickerDialog.updateDate(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
                    endDateText.setText(endDateFormat.format(endDate.getTime()));
                }
            });

            // Steps one day forward; on reaching today it shows that day and disables next.
            nextDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endDate.add(Calendar.DATE, 1);

                    try {
                        final Date today = endDateFormat.parse(todayText);
                        final Date currentDate = endDateFormat.parse(endDateFormat.format(endDate.getTime()));

                        if (today.before(currentDate)) {
                            nextDateButton.setEnabled(false);
                        } else if (today.equals(currentDate)) {
                            nextDateButton.setEnabled(false);
                            endDatePickerDialog.updateDate(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
                            endDateText.setText(endDateFormat.format(endDate.getTime()));
                        } else {
                            nextDateButton.setEnabled(true);
                            nextDateButton.setVisibility(View.VISIBLE);
                            endDatePickerDialog.updateDate(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
                            endDateText.setText(endDateFormat.format(endDate.getTime()));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Syncs the dialog with endDate before showing it, as for the start day.
            endDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endDatePickerDialog.updateDate(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
                    endDatePickerDialog.show();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only built when the equipment lists loaded; when equipmentGroups is null the spinner gets no
     * adapter. A selection sets FleetApp's equipment group id to "all" or to the group id, then rebuilds
     * the equipment spinner.
     */
    public void setupEquipmentGroupSpinner() {
        try {
            // On first creation the call from onCreateView finds this null, since the task's
            // onPostExecute cannot run on the main thread before onCreateView returns; the task
            // calls this method again when it is done.
            if (equipmentGroups != null) {
                equipmentGroupSpinner = null;
                equipmentGroupSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinnerSelectEquipGroup);
                final ListItemAdapter adapter = new ListItemAdapter(getActivity(), equipmentGroups);
                equipmentGroupSpinner.setAdapter(adapter);
                equipmentGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View view, int i, long l) {
                        if (i == 0) {
                            FleetApp.getInstance().setGroupEquipmentId("all");
                            // Hands this fragment's list to FleetApp and then reads FleetApp's
                            // list back into equipments before filtering.
                            FleetApp.getInstance().setEquipments(equipments);
                            setSelectedEquipmentGroup(FleetApp.getInstance().getGroupEquipmentId());
                            setEquipments(FleetApp.getInstance().getEquipments());
                            if (getSelectedEquipmentGroup().length() > 0) {
                                filteredEquipments = new ArrayList<ReportBlock>();
                                if (getSelectedEquipmentGroup().equalsIgnoreCase("all")) {
                                    // As with drivers, filteredEquipments is now the same list as
                                    // equipments and the one handed to FleetApp, so the "all" row
                                    // inserted next is stored in all of them, and the group filter
                                    // later skips index 0.
                                    filteredEquipments = getEquipments();
                                    ReportBlock reportBlock = new ReportBlock();
                                    reportBlock.setCode(getActivity().getResources().getString(R.string.reports_all));
                                    if (filteredEquipments.isEmpty() || filteredEquipments.get(0).getItems() != null) filteredEquipments.add(0, reportBlock); // once, as for drivers
                                }
                            }

                            setupEquipmentSpinner();
                        } else {
                            // The group's value is its "id" from the JSON, and equipment items
                            // hold those same ids.
                            ReportEntry reportEntry = (ReportEntry) adapter.getItem(i);
                            FleetApp.getInstance().setGroupEquipmentId(reportEntry.getValue());
                            FleetApp.getInstance().setEquipments(equipments);
                            setSelectedEquipmentGroup(FleetApp.getInstance().getGroupEquipmentId());
                            setEquipments(FleetApp.getInstance().getEquipments());
                            if (getSelectedEquipmentGroup().length() > 0) {
                                filteredEquipments = new ArrayList<ReportBlock>();
                                // Index 0 holds the "all" entry, so filtering starts at 1.
                                for (int j = 1; j < equipments.size(); j++) {
                                    ReportBlock tmpEquipment = equipments.get(j);
                                    for (int k = 0; k < tmpEquipment.getItems().size(); k++) {
                                        // Unlike the driver filter, this compares against
                                        // selectedEquipmentGroup, set just above from FleetApp.
                                        // Example: with group "12" chosen, an equipment with items
                                        // "12" and "40" is kept, and the list becomes the "all"
                                        // row plus the kept equipment.
                                        if (tmpEquipment.getItems().get(k).getValue().equalsIgnoreCase(getSelectedEquipmentGroup())) {
                                            filteredEquipments.add(tmpEquipment);
                                        }
                                    }
                                }

                                // Added after filtering so position 0 is always "all", even when
                                // nothing matched.
                                ReportBlock selectedEquipment = new ReportBlock();
                                selectedEquipment.setCode(getActivity().getResources().getString(R.string.reports_all));
                                filteredEquipments.add(0, selectedEquipment);
                            }

                            setupEquipmentSpinner();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilt from filteredEquipments each time the group changes. setEquipmentId receives the
     * equipment's name field, which parseEquipmentGroups fills from "id". Under the all-groups
     * filter, position 0 stores "all".
     */
    public void setupEquipmentSpinner() {
        equipmentSpinner = null;

        equipmentSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinnerSelectEquip);
        // A new adapter is built on each call and wraps filteredEquipments itself rather than a
        // copy made here.
        equipmentAdapter = new DestinationAdapter(getActivity(), filteredEquipments);
        equipmentSpinner.setAdapter(equipmentAdapter);
        equipmentAdapter.notifyDataSetChanged();

        equipmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int i, long l) {
                if (i == 0) {
                    if (getSelectedEquipmentGroup().equalsIgnoreCase("all")) {
                        FleetApp.getInstance().setEquipmentId("all");
                    } else {
                        ReportBlock selectedEquipment = (ReportBlock) equipmentAdapter.getItem(i);
                        FleetApp.getInstance().setEquipmentId(selectedEquipment.getName());
                    }
                } else {
                    ReportBlock selectedEquipment = (ReportBlock) equipmentAdapter.getItem(i);
                    FleetApp.getInstance().setEquipmentId(selectedEquipment.getName());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Offers four report types in a fixed order. The listener stores the chosen position as
     * selectedReportType and switches which option controls are visible. The entry order must stay
     * in step with the numbers that the request button and the report-sent dialog test.
     */
    public void setupReportTypeSpinner() {
        ArrayList<ReportEntry> reportEntries = new ArrayList<ReportEntry>();
        ReportEntry entry = new ReportEntry();
        entry.setKey(getActivity().getResources().getString(R.string.title_activity_diary_report));
        reportEntries.add(entry);

        entry = new ReportEntry();
        entry.setKey(getActivity().getResources().getString(R.string.title_activity_resume_activity_report));
        reportEntries.add(entry);

        entry = new ReportEntry();
        entry.setKey(getActivity().getResources().getString(R.string.title_activity_imobilized_report));
        reportEntries.add(entry);

        entry = new ReportEntry();
        entry.setKey(getActivity().getResources().getString(R.string.title_activity_not_authorized_report));
        reportEntries.add(entry);

        reportTypeSpinner = null;
        reportTypeSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinnerSelectReport);
        SimpleListAdapter adapter = new SimpleListAdapter(getActivity(), reportEntries);
        reportTypeSpinner.setAdapter(adapter);

        reportTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Daily report: the road and simplified check boxes are shown and the label asks
                // for a single day. The end day, minimum time, idle, residency and minimum
                // distance layouts are hidden.
                if (i == 0) {
                    selectedReportType = 0;
                    CheckBox roadCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxDiaryTypeRoad);
                    CheckBox simplifiedVersionCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxDiarySimplifiedVersion);
                    roadCheckBox.setVisibility(View.VISIBLE);
                    simplifiedVersionCheckBox.setVisibility(View.VISIBLE);
                    AppCompatTextView dayText = (AppCompatTextView) rootView.findViewById(R.id.dayText);
                    dayText.setText(getActivity().getResources().getString(R.string.report_select_day));
                    AppCompatTextView endDayText = (AppCompatTextView) rootView.findViewById(R.id.endDayText);
                    endDayText.setVisibility(View.GONE);
                    LinearLayout endDateLayout = (LinearLayout) rootView.findViewById(R.id.endDateLayout);
                    endDateLayout.setVisibility(View.GONE);
                    LinearLayout minTimeForStop = (LinearLayout) rootView.findViewById(R.id.minTimeLayout);
                    minTimeForStop.setVisibility(View.GONE);
                    LinearLayout idle = (LinearLayout) rootView.findViewById(R.id.idleLayout);
                    idle.setVisibility(View.GONE);
                    LinearLayout residencyLayout = (LinearLayout) rootView.findViewById(R.id.residencyLayout);
                    residencyLayout.setVisibility(View.GONE);
                    LinearLayout minDistanceLayout = (LinearLayout) rootView.findViewById(R.id.minDistanceLayout);
                    minDistanceLayout.setVisibility(View.GONE);
                } else if (i == 1) {
                    // Summary report: check boxes hidden, the label asks for a start day and the
                    // end day appears; every other option layout stays hidden.
                    selectedReportType = 1;
                    CheckBox roadCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxDiaryTypeRoad);
                    CheckBox simplifiedVersionCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxDiarySimplifiedVersion);
                    roadCheckBox.setVisibility(View.GONE);
                    simplifiedVersionCheckBox.setVisibility(View.GONE);
                    AppCompatTextView dayText = (AppCompatTextView) rootView.findViewById(R.id.dayText);
                    dayText.setText(getActivity().getResources().getString(R.string.report_start_day));
                    AppCompatTextView endDayText = (AppCompatTextView) rootView.findViewById(R.id.endDayText);
                    endDayText.setVisibility(View.VISIBLE);
                    LinearLayout endDateLayout = (LinearLayout) rootView.findViewById(R.id.endDateLayout);
                    endDateLayout.setVisibility(View.VISIBLE);
                    LinearLayout minTimeForStop = (LinearLayout) rootView.findViewById(R.id.minTimeLayout);
                    minTimeForStop.setVisibility(View.GONE);
                    LinearLayout idle = (LinearLayout) rootView.findViewById(R.id.idleLayout);
                    idle.setVisibility(View.GONE);
                    LinearLayout residencyLayout = (LinearLayout) rootView.findViewById(R.id.residencyLayout);
                    residencyLayout.setVisibility(View.GONE);
                    LinearLayout minDistanceLayout = (LinearLayout) rootView.findViewById(R.id.minDistanceLayout);
                    minDistanceLayout.setVisibility(View.GONE);
                } else if (i == 2) {
                    // Immobilization report: start and end days plus the minimum time and idle
                    // layouts; residency and minimum distance stay hidden.
                    selectedReportType = 2;
                    CheckBox roadCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxDiaryTypeRoad);
                    CheckBox simplifiedVersionCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxDiarySimplifiedVersion);
                    roadCheckBox.setVisibility(View.GONE);
                    simplifiedVersionCheckBox.setVisibility(View.GONE);
                    AppCompatTextView dayText = (AppCompatTextView) rootView.findViewById(R.id.dayText);
                    dayText.setText(getActivity().getResources().getString(R.string.report_start_day));
                    AppCompatTextView endDayText = (AppCompatTextView) rootView.findViewById(R.id.endDayText);
                    endDayText.setVisibility(View.VISIBLE);
                    LinearLayout endDateLayout = (LinearLayout) rootView.findViewById(R.id.endDateLayout);
                    endDateLayout.setVisibility(View.VISIBLE);
                    LinearLayout minTimeForStop = (LinearLayout) rootView.findViewById(R.id.minTimeLayout);
                    minTimeForStop.setVisibility(View.VISIBLE);
                    LinearLayout idle = (LinearLayout) rootView.findViewById(R.id.idleLayout);
                    idle.setVisibility(View.VISIBLE);
                    LinearLayout residencyLayout = (LinearLayout) rootView.findViewById(R.id.residencyLayout);
                    residencyLayout.setVisibility(View.GONE);
                    LinearLayout minDistanceLayout = (LinearLayout) rootView.findViewById(R.id.minDistanceLayout);
                    minDistanceLayout.setVisibility(View.GONE);
                } else if (i == 3) {
                    // Unauthorized use report: start and end days plus minimum time, residency and
                    // minimum distance; idle is hidden.
                    selectedReportType = 3;
                    CheckBox roadCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxDiaryTypeRoad);
                    CheckBox simplifiedVersionCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxDiarySimplifiedVersion);
                    roadCheckBox.setVisibility(View.GONE);
                    simplifiedVersionCheckBox.setVisibility(View.GONE);
                    AppCompatTextView dayText = (AppCompatTextView) rootView.findViewById(R.id.dayText);
                    dayText.setText(getActivity().getResources().getString(R.string.report_start_day));
                    AppCompatTextView endDayText = (AppCompatTextView) rootView.findViewById(R.id.endDayText);
                    endDayText.setVisibility(View.VISIBLE);
                    LinearLayout endDateLayout = (LinearLayout) rootView.findViewById(R.id.endDateLayout);
                    endDateLayout.setVisibility(View.VISIBLE);
                    LinearLayout minTimeForStop = (LinearLayout) rootView.findViewById(R.id.minTimeLayout);
                    minTimeForStop.setVisibility(View.VISIBLE);
                    LinearLayout idle = (LinearLayout) rootView.findViewById(R.id.idleLayout);
                    idle.setVisibility(View.GONE);
                    LinearLayout residencyLayout = (LinearLayout) rootView.findViewById(R.id.residencyLayout);
                    residencyLayout.setVisibility(View.VISIBLE);
                    LinearLayout minDistanceLayout = (LinearLayout) rootView.findViewById(R.id.minDistanceLayout);
                    minDistanceLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Stores the reference as given, so the all-groups branch adds its "all" row to the caller's
     * list.
     */
    public void setDrivers(ArrayList<ReportGroup> drivers) {
        this.drivers = drivers;
    }

    public void setEquipments(ArrayList<ReportBlock> equipments) {
        this.equipments = equipments;
    }

    public void setSelectedEquipmentGroup(String selectedEquipmentGroup) {
        this.selectedEquipmentGroup = selectedEquipmentGroup;
    }

    /**
     * Reads the two immobilization check boxes when the request begins, then asks for an e-mail
     * address in a dialog prefilled with the saved one. On OK, a valid address logs an analytics
     * event, hides the keyboard and starts the report. An invalid address shows the error dialog
     * instead. The e-mail dialog closes on either button, so after an error the request has to be
     * started again.
     */
    private void requestImmobilizationReport() {
        CheckBox includeImobilized = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxImobilizedIncluedRalenties);
        CheckBox onlyImobilized = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxImobilizedOnlyRalenties);
        this.includeImmobilizedRalenties = includeImobilized.isChecked();
        this.onlyImmobilizedRalenties = onlyImobilized.isChecked();

        // The task receives both flags as the strings "TRUE" or "FALSE".
        final String onlyImmobilizedStr = onlyImmobilizedRalenties ? "TRUE" : "FALSE";
        final String includeImmobilizedStr = includeImmobilizedRalenties ? "TRUE" : "FALSE";

        // Kept for both buttons so that the keyboard opened for the address field is hidden before
        // the dialog goes away.
        final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.please_insert_email);
        final EditText email = new EditText(getActivity());
        builder.setView(email);
        email.setText(AppUtils.getSavedEmail(getActivity()));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String typedEmail = email.getText().toString();
                if (AppUtils.isValidEmail(typedEmail)) {
                    if (analyticsTracker != null) {
                        com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                        eventBuilder.setCategory("Action");
                        eventBuilder.setAction("Request Immobilization Report");
                        analyticsTracker.send(eventBuilder.build());
                    }

                    mgr.hideSoftInputFromWindow(email.getWindowToken(), 0);
                    // Days and minimum time are read when OK is pressed, from startDate, endDate
                    // and the time fields; the check box flags were fixed earlier, when the
                    // request began.
                    runImmobilizationReport(typedEmail, startDateFormat.format(startDate.getTime()), endDateFormat.format(endDate.getTime()), includeImmobilizedStr, onlyImmobilizedStr, getImmobilizedTime());
                } else {
                    showInvalidEmailDialog();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mgr.hideSoftInputFromWindow(email.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Same e-mail dialog flow as the immobilization request, with no extra options: a valid
     * address sends the start and end days.
     */
    private void requestResumeReport() {
        final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.please_insert_email);
        final EditText email = new EditText(getActivity());
        builder.setView(email);
        email.setText(AppUtils.getSavedEmail(getActivity()));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String typedEmail = email.getText().toString();
                if (AppUtils.isValidEmail(typedEmail)) {
                    if (analyticsTracker != null) {
                        com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                        eventBuilder.setCategory("Action");
                        eventBuilder.setAction("Request Resume Report");
                        analyticsTracker.send(eventBuilder.build());
                    }

                    mgr.hideSoftInputFromWindow(email.getWindowToken(), 0);
                    runResumeReport(typedEmail, startDateFormat.format(startDate.getTime()), endDateFormat.format(endDate.getTime()));
                } else {
                    showInvalidEmailDialog();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mgr.hideSoftInputFromWindow(email.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * The residence filter is read when the request begins, while minimum distance and minimum
     * time are read when OK is pressed.
     */
    private void requestUnauthorizedUseReport() {
        CheckBox filterByResidence = (CheckBox) rootView.findViewById(R.id.checkBoxNotAuthorizedResidenceFilter);
        final String filterByResidenceStr = filterByResidence.isChecked() ? "TRUE" : "FALSE";

        final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.please_insert_email);
        final EditText email = new EditText(getActivity());
        builder.setView(email);
        email.setText(AppUtils.getSavedEmail(getActivity()));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String typedEmail = email.getText().toString();
                if (AppUtils.isValidEmail(typedEmail)) {
                    if (analyticsTracker != null) {
                        com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                        eventBuilder.setCategory("Action");
                        eventBuilder.setAction("Request UnAuthorized Use Report");
                        analyticsTracker.send(eventBuilder.build());
                    }

                    mgr.hideSoftInputFromWindow(email.getWindowToken(), 0);
                    runUnauthorizedUseReport(typedEmail, startDateFormat.format(startDate.getTime()), endDateFormat.format(endDate.getTime()), filterByResidenceStr, getMinDistance(), getImmobilizedTime());
                } else {
                    showInvalidEmailDialog();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mgr.hideSoftInputFromWindow(email.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Returns the minimum distance text as typed, or "0" when it is empty or the view cannot be
     * read; only emptiness is tested, and the text is not converted to a number here.
     */
    private String getMinDistance() {
        String minDistance = "0";
        try {
            EditText minDistanceText = (EditText) rootView.findViewById(R.id.editTextNotAuthorizedMinumumDistance);
            minDistance = minDistanceText.getText().toString();
            if (minDistance.isEmpty()) {
                minDistance = "0";
            }
        } catch (Exception ex) {
            minDistance = "0";
            ex.printStackTrace();
        }

        return minDistance;
    }

    // Builds "HH:MM:SS"; a field that is empty or longer than two characters becomes "00".
    private String getImmobilizedTime() {
        // Returned unchanged when any of the three fields cannot be read.
        String preciseTime = "00:00:00";
        try {
            EditText hourText = (EditText) rootView.findViewById(R.id.editTextImobHours);
            String hours = hourText.getText().toString();
            EditText minutesText = (EditText) rootView.findViewById(R.id.editTextImobMinutes);
            String minutes = minutesText.getText().toString();
            EditText secondsText = (EditText) rootView.findViewById(R.id.editTextImobSeconds);
            String seconds = secondsText.getText().toString();

            hours = hours.length() > 2 || hours.isEmpty() ? "00" : hours;
            minutes = minutes.length() > 2 || minutes.isEmpty() ? "00" : minutes;
            seconds = seconds.length() > 2 || seconds.isEmpty() ? "00" : seconds;

            // Parts are not padded: hours "7", minutes "5" and empty seconds give "7:5:00", while
            // hours "123" is too long and becomes "00".
            preciseTime = String.format("%s:%s:%s", hours, minutes, seconds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return preciseTime;
    }

    /**
     * Non-cancelable, so only OK closes it; the animation style is set on the window before
     * showing, and a failure there is only printed.
     */
    private void showInvalidEmailDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setMessage(R.string.error_email_invalid);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        Dialog alertDialog = alertDialogBuilder.create();
        try {
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        alertDialog.show();
    }

    /**
     * Shown when a report task reports failure; built the same way as the invalid-address dialog.
     */
    private void showReportErrorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setMessage(R.string.error_in_reports);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        Dialog alertDialog = alertDialogBuilder.create();
        try {
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        alertDialog.show();
    }

    /**
     * Shown after a task reports success. For the daily and summary types, OK opens a fresh e-mail
     * dialog to send the same report again; for types 2 and 3, OK just closes it.
     */
    private void showReportSentDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setMessage(R.string.string_send_to_more_emails);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                if (selectedReportType == 0) {
                    requestDailyReport();
                } else if (selectedReportType == 1) {
                    requestResumeReport();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                dialog.dismiss();
            }
        });

        Dialog alertDialog = alertDialogBuilder.create();
        try {
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        alertDialog.show();
    }

    /**
     * Daily report request: reads the road and simplified check boxes when the button is pressed,
     * then runs the same e-mail dialog as the other types. It sends only the start day and the two
     * flags.
     */
    private void requestDailyReport() {
        CheckBox roadType = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxDiaryTypeRoad);
        roadDiaryChecked = roadType.isChecked();

        CheckBox simplifiedVersion = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxDiarySimplifiedVersion);
        simplifiedVersionChecked = simplifiedVersion.isChecked();

        final String roadTypeStr = roadDiaryChecked ? "TRUE" : "FALSE";
        final String simplifiedVersionStr = simplifiedVersionChecked ? "TRUE" : "FALSE";
        final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.please_insert_email);
        final EditText email = new EditText(getActivity());
        builder.setView(email);
        email.setText(AppUtils.getSavedEmail(getActivity()));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String typedEmail = email.getText().toString();
                if (AppUtils.isValidEmail(typedEmail)) {
                    if (analyticsTracker != null) {
                        com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                        eventBuilder.setCategory("Action");
                        eventBuilder.setAction("Request Daily Report");
                        analyticsTracker.send(eventBuilder.build());
                    }

                    mgr.hideSoftInputFromWindow(email.getWindowToken(), 0);
                    runDailyReport(typedEmail, startDateFormat.format(startDate.getTime()), roadTypeStr, simplifiedVersionStr);
                } else {
                    showInvalidEmailDialog();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mgr.hideSoftInputFromWindow(email.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Shared pattern of the four run methods: show a modal, indeterminate progress dialog in the
     * progressDialog field, start the task, and on its callback close that dialog and show the
     * sent or error dialog. The address is saved right after the task starts, before any result,
     * so it is kept even when sending fails. The task parameters here are address, day, road flag,
     * simplified flag.
     */
    private void runDailyReport(String email, String date, String roadTypeDiary, String shortReport) {
        progressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.string_loading_report), getResources().getString(R.string.string_please_wait), true);
        new DailyReportTask(new DailyReportTask.DailyReportListener() {
            @Override
            public void onResult(boolean sent) {
                // Checked so that a progress dialog already closed is not dismissed again.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (sent) {
                    showReportSentDialog();
                } else {
                    showReportErrorDialog();
                }
            }
        })
                .execute(email, date, roadTypeDiary, shortReport);
        AppUtils.saveEmail(getActivity(), email);
    }

    /**
     * Same pattern for the summary report, with the task parameters address, start day, end day.
     */
    private void runResumeReport(String email, String startDate, String endDate) {
        progressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.string_loading_report), getResources().getString(R.string.string_please_wait), true);
        new SummaryReportTask(new SummaryReportTask.ReportCallback() {
            @Override
            public void onResult(boolean sent) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (sent) {
                    showReportSentDialog();
                } else {
                    showReportErrorDialog();
                }
            }
        })
                .execute(email, startDate, endDate);
        AppUtils.saveEmail(getActivity(), email);
    }

    /**
     * Same pattern, but the task's parameter order differs from this method's: start day, end day,
     * minimum time, include flag, only flag, then address.
     */
    private void runImmobilizationReport(String email, String startDate, String endDate, String includeImmobilized, String onlyImmobilized, String preciseTime) {
        progressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.string_loading_report), getResources().getString(R.string.string_please_wait), true);
        new ImmobilizationReportTask(new ImmobilizationReportTask.ImmobilizationReportListener() {
            @Override
            public void onResult(boolean sent) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (sent) {
                    showReportSentDialog();
                } else {
                    showReportErrorDialog();
                }
            }
        })
                .execute(startDate, endDate, preciseTime, includeImmobilized, onlyImmobilized, email);
        AppUtils.saveEmail(getActivity(), email);
    }

    /**
     * Same pattern; the task receives start day, end day, minimum distance, minimum time,
     * residence flag and finally the address.
     */
    private void runUnauthorizedUseReport(String email, String startDate, String endDate, String filterByResidence, String minDistance, String preciseTime) {
        progressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.string_loading_report), getResources().getString(R.string.string_please_wait), true);
        new UnauthorizedUseReportTask(new UnauthorizedUseReportTask.UnauthorizedUseReportListener() {
            @Override
            public void onResult(boolean sent) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (sent) {
                    showReportSentDialog();
                } else {
                    showReportErrorDialog();
                }
            }
        })
                .execute(startDate, endDate, minDistance, preciseTime, filterByResidence, email);
        AppUtils.saveEmail(getActivity(), email);
    }

    /**
     * Inflates the layout, shows the offline banner when needed, takes the analytics tracker, sets
     * the title and locks non-tablet screens to portrait. Only when the "offline" preference is
     * false does it start both loading tasks, build the spinners and date pickers and wire the
     * request button. When offline, the form is returned without any of these.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.reports_fragment, container, false);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        offline = this.preferences.getBoolean("offline", false);
        if (offline) {
            AppCompatTextView textViewOffline = (AppCompatTextView) rootView.findViewById(R.id.textViewOffline);
            textViewOffline.setVisibility(View.VISIBLE);
        }

        // The application is cast to MyApplication, so this fragment must run inside that
        // application class.
        analyticsTracker = ((MyApplication) getActivity().getApplication()).getTracker();
        getActivity().setTitle(getResources().getString(R.string.title_activity_reports_main));
        // The isTablet resource decides the lock: phones are held in portrait, while tablets keep
        // their orientation.
        if (!getActivity().getResources().getBoolean(R.bool.isTablet)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both tasks send this token as the "token" field of their JSON request body.
        final String token = MainActivity.getToken();
        // This local shadows the field and decides whether anything below is loaded or wired.
        boolean offline = this.preferences.getBoolean("offline", false);
        if (!offline) {
            EquipmentGroupsTask equipmentGroupsTask = new EquipmentGroupsTask(getActivity());
            DriverGroupsTask driverGroupsTask = new DriverGroupsTask(getActivity());

            // Both lists load in the background, equipment groups before driver groups, and each
            // task's onPostExecute builds its group spinner again. The parse methods store their
            // results as side effects: equipmentGroups and equipments on this fragment, places and
            // vehicles on FleetApp. If a task fails, the failure is only printed and its spinner
            // is built from whatever those hold. A null equipmentGroups makes
            // setupEquipmentGroupSpinner do nothing, and empty places give a driver group
            // spinner with only the "all" row.
            equipmentGroupsTask.execute(token);
            driverGroupsTask.execute(token);

            // These build from data already held, because the tasks' results arrive only after
            // onCreateView returns; the tasks then rebuild the two group spinners. A failing setup
            // here skips the ones after it.
            try {
                setupReportTypeSpinner();
                setupEquipmentGroupSpinner();
                setupDriverGroupSpinner();
                setupStartDatePicker();
                setupEndDatePicker();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Button requestReportButton = (AppCompatButton) rootView.findViewById(R.id.buttonRequestReport);
            requestReportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes on the current type; each request method opens its own e-mail dialog.
                    if (selectedReportType == 0) {
                        requestDailyReport();
                    } else if (selectedReportType == 1) {
                        requestResumeReport();
                    } else if (selectedReportType == 2) {
                        requestImmobilizationReport();
                    } else if (selectedReportType == 3) {
                        requestUnauthorizedUseReport();
                    } else if (selectedReportType == 4) {
                        requestUnauthorizedUseReport();
                    }
                }
            });
        }

        return rootView;
    }

    public void setSelectedDriverGroup(String driverGroup) {
        this.selectedDriverGroup = driverGroup;
    }

    /**
     * Fetches driver groups and drivers for the token in params[0] by POSTing {"token": ...} as
     * JSON. Results go to FleetApp as places (groups, with "all" first) and vehicles (drivers).
     * onPostExecute closes the progress dialog and builds the driver group spinner from FleetApp
     * again, so the returned map is not used.
     */
    private class DriverGroupsTask extends AsyncTask<String, Void, HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>>> {
        /**
         * Passed through ServiceUrl.apply before each request, so the address actually used comes
         * from there.
         */
        private String url = "https://api.fleet-portal.example/Services/FleetAPI.svc/GetDriversWithGroups";
        private Context context;
        /**
         * The task's own loading dialog, separate from the fragment's progressDialog field.
         */
        private ProgressDialog progressDialog;

        public DriverGroupsTask(Context activityContext) {
            this.context = activityContext;
        }

        /**
         * Reads a reply shaped as {"d": {"groups": [...], "dependents": [...]}}. Each group
         * becomes a ReportEntry with "id" as value and "name" as key. Each driver becomes a
         * ReportGroup with "id" as name, "name" as code and one ReportEntry per id in its "groups"
         * array as items. An empty driver name becomes "NO NAME". It runs on the background thread
         * and stores both lists on FleetApp before returning.
         */
        private HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>> parseDriverGroups(String jsonData) throws JSONException {
            JSONObject data = new JSONObject(jsonData);
            JSONArray j = null;
            ArrayList<ReportEntry> reportEntries = new ArrayList<ReportEntry>();
            ArrayList<ReportGroup> reportGroups = new ArrayList<ReportGroup>();

            // getString throws JSONException when "d" is missing; doInBackground catches it, and
            // nothing is stored on FleetApp.
            if (data.getString("d") != null) {
                data = data.getJSONObject("d");
                // A reply without "groups" or "dependents" gives an empty list for that part
                // rather than an error.
                if (data.has("groups")) {
                    j = data.getJSONArray("groups");
                    for (int i = 0; i < j.length(); i++) {
                        JSONObject reportJSON = j.getJSONObject(i);

                        ReportEntry report = new ReportEntry();
                        if (reportJSON.has("id"))
                            report.setValue(reportJSON.getString("id"));
                        if (reportJSON.has("name"))
                            report.setKey(reportJSON.getString("name"));

                        reportEntries.add(report);
                    }
                }


                if (data.has("dependents")) {
                    j = data.getJSONArray("dependents");
                    for (int i = 0; i < j.length(); i++) {
                        JSONObject reportJSON = j.getJSONObject(i);

                        ReportGroup report = new ReportGroup();
                        if (reportJSON.has("id"))
                            report.setName(reportJSON.getString("id"));
                        if (reportJSON.has("name")) {
                            String reportName = reportJSON.getString("name");
                            reportName = reportName.length() == 0 ? "NO NAME" : reportName;
                            report.setCode(reportName);
                        }


                        // A driver without a "groups" array gets no items set at all.
                        if (reportJSON.has("groups")) {
                            JSONArray groups = reportJSON.getJSONArray("groups");

                            ArrayList<ReportEntry> _tempReportEntries = new ArrayList<ReportEntry>();

                            for (int j1 = 0; j1 < groups.length(); j1++) {
                                ReportEntry tempReportEntry = new ReportEntry();
                                tempReportEntry.setValue(groups.getString(j1));
                                _tempReportEntries.add(tempReportEntry);
                            }

                            report.setItems(_tempReportEntries);
                        }

                        reportGroups.add(report);
                    }
                }
            }

            // Prepended after parsing, so position 0 of the group spinner is "all" even for an
            // empty reply.
            ReportEntry r = new ReportEntry();
            r.setKey(getActivity().getResources().getString(R.string.reports_all));
            reportEntries.add(0, r);

            HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>> results = new HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>>();
            results.put(reportEntries, reportGroups);

            // The map holds a single entry keyed by the group list, so this loop runs exactly
            // once.
            for (Map.Entry<ArrayList<ReportEntry>, ArrayList<ReportGroup>> entry : results.entrySet()) {
                FleetApp.getInstance().setDriverGroups(entry.getKey());
                FleetApp.getInstance().setDrivers(entry.getValue());
            }

            return results;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.dialog_loading_drivers_groups));
            progressDialog.setTitle(context.getString(R.string.dialog_wait_please));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>> doInBackground(String... params) {
            HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>> result = null;
            try {
                StringBuilder stringBuilder = new StringBuilder();
                URL urlToRequest = new URL(ServiceUrl.apply(url));
                HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // Because redirects are not followed, a redirect reply has a status other than 200
                // and is handled like any other failed request.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setUseCaches(false);
                // Gives up connecting after 3000 ms; the resulting exception is caught below like
                // any other failure.
                urlConnection.setConnectTimeout(3000);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                JSONObject object = new JSONObject();
                object.put("token", params[0]);
                wr.writeBytes(object.toString());
                wr.flush();
                wr.close();

                int responseStatus = urlConnection.getResponseCode();
                String responseText = null;

                // Only a 200 reply is read; otherwise responseText stays null and the parse below
                // is handed null.
                if (responseStatus == 200) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                    String inputString = null;
                    while ((inputString = reader.readLine()) != null) {
                        // Each line gets a "\n" appended, which the JSON parser treats as
                        // whitespace.
                        stringBuilder.append(inputString + "\n");
                    }

                    reader.close();
                    responseText = stringBuilder.toString();
                }
                urlConnection.disconnect();

                result = parseDriverGroups(responseText);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(final HashMap<ArrayList<ReportEntry>, ArrayList<ReportGroup>> result) {
            progressDialog.dismiss();
            setupDriverGroupSpinner();
        }
    }

    /**
     * Loads equipment groups and equipment the same way DriverGroupsTask loads drivers, from its
     * own service path. The parse stores its results in this fragment's equipmentGroups and
     * equipments fields rather than on FleetApp, and keeps empty names as they are. onPostExecute
     * closes the loading dialog and rebuilds the equipment group spinner, ignoring the returned
     * map.
     */
    private class EquipmentGroupsTask extends AsyncTask<String, Void, HashMap<ArrayList<ReportEntry>, ArrayList<ReportBlock>>> {
        private String url = "https://api.fleet-portal.example/Services/FleetAPI.svc/GetEquipmentsWithGroups";
        private Context context;
        private ProgressDialog progressDialog;

        public EquipmentGroupsTask(Context activityContext) {
            this.context = activityContext;
        }

        /**
         * Same reply shape and field mapping as parseDriverGroups. Groups become ReportEntry rows
         * with the "all" row prepended. Each dependent becomes a ReportBlock with "id" as name,
         * "name" as code and its group ids as items.
         */
        private HashMap<ArrayList<ReportEntry>, ArrayList<ReportBlock>> parseEquipmentGroups(String jsonData) throws JSONException {
            JSONObject data = new JSONObject(jsonData);
            JSONArray j = null;
            ArrayList<ReportEntry> reportEntries = new ArrayList<ReportEntry>();
            ArrayList<ReportBlock> reportBlocks = new ArrayList<ReportBlock>();

            if (data.getString("d") != null) {
                data = data.getJSONObject("d");
                if (data.has("groups")) {
                    j = data.getJSONArray("groups");
                    for (int i = 0; i < j.length(); i++) {
                        JSONObject reportJSON = j.getJSONObject(i);

                        ReportEntry report = new ReportEntry();
                        if (reportJSON.has("id"))
                            report.setValue(reportJSON.getString("id"));
                        if (reportJSON.has("name"))
                            report.setKey(reportJSON.getString("name"));

                        reportEntries.add(report);
                    }
                }

                if (data.has("dependents")) {
                    j = data.getJSONArray("dependents");
                    for (int i = 0; i < j.length(); i++) {
                        JSONObject reportJSON = j.getJSONObject(i);

                        ReportBlock report = new ReportBlock();
                        if (reportJSON.has("id"))
                            report.setName(reportJSON.getString("id"));
                        if (reportJSON.has("name")) {
                            report.setCode(reportJSON.getString("name"));
                        }

                        if (reportJSON.has("groups")) {
                            JSONArray groups = reportJSON.getJSONArray("groups");

                            ArrayList<ReportEntry> _tempReportEntries = new ArrayList<ReportEntry>();

                            for (int j1 = 0; j1 < groups.length(); j1++) {
                                ReportEntry tempReportEntry = new ReportEntry();
                                tempReportEntry.setValue(groups.getString(j1));
                                _tempReportEntries.add(tempReportEntry);
                            }

                            report.setItems(_tempReportEntries);
                        }

                        reportBlocks.add(report);
                    }
                }
            }

            ReportEntry r = new ReportEntry();
            r.setKey(getActivity().getResources().getString(R.string.reports_all));
            reportEntries.add(0, r);

            HashMap<ArrayList<ReportEntry>, ArrayList<ReportBlock>> results = new HashMap<ArrayList<ReportEntry>, ArrayList<ReportBlock>>();
            results.put(reportEntries, reportBlocks);

            for (Map.Entry<ArrayList<ReportEntry>, ArrayList<ReportBlock>> entry : results.entrySet()) {

                // Written on the background thread; AsyncTask makes fields set in doInBackground
                // visible to onPostExecute, which reads them through setupEquipmentGroupSpinner.
                equipmentGroups = entry.getKey();
                equipments = entry.getValue();
            }

            return results;
        }

        @Override
        protected void onPreExecute() {
            // A separate non-cancelable dialog; since both tasks are started back to back, both
            // loading dialogs are shown while they run.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.dialog_loading_viatures_groups));
            progressDialog.setTitle(context.getString(R.string.dialog_wait_please));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected HashMap<ArrayList<ReportEntry>, ArrayList<ReportBlock>> doInBackground(String... params) {
            HashMap<ArrayList<ReportEntry>, ArrayList<ReportBlock>> result = null;
            try {
                StringBuilder stringBuilder = new StringBuilder();
                URL urlToRequest = new URL(ServiceUrl.apply(url));
                HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(3000);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                JSONObject object = new JSONObject();
                object.put("token", params[0]);
                wr.writeBytes(object.toString());
                wr.flush();
                wr.close();

                int responseStatus = urlConnection.getResponseCode();
                String responseText = null;

                if (responseStatus == 200) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                    String inputString = null;
                    while ((inputString = reader.readLine()) != null) {
                        stringBuilder.append(inputString + "\n");
                    }

                    reader.close();
                    responseText = stringBuilder.toString();
                }
                urlConnection.disconnect();

                // A null responseText from a non-200 reply is still handed to the parse; if the
                // parse throws, equipmentGroups and equipments keep their previous values.
                result = parseEquipmentGroups(responseText);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(final HashMap<ArrayList<ReportEntry>, ArrayList<ReportBlock>> result) {
            progressDialog.dismiss();
            setupEquipmentGroupSpinner();
        }
    }
}
