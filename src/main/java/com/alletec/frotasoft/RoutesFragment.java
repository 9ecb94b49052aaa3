/*
 * Shows one equipment's travels for a chosen day as a list with total distance and driving time,
 * and draws their routes on a Google map. onCreateView starts the map asynchronously and requests
 * the equipment list. onVehicles fills the spinner, each spinner selection rebuilds the date
 * selector, and each chosen day starts an EquipmentRouteTask whose result reaches onReportItems.
 * The map and the travel result can arrive in either order, so the result is kept in travels and
 * onMapReady draws it once the map exists. The map type lives in the shared preference
 * "mapselect", where 1 means hybrid, and both onMapReady and toggleMapType read it.
 */
package com.alletec.frotasoft;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.VolleyError;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.alletec.frotasoft.adapter.EquipmentDropdownAdapter;
import com.alletec.frotasoft.adapter.TravelAdapter;
import com.alletec.frotasoft.callbacks.EntryListCallback;
import com.alletec.frotasoft.callbacks.ReportItemsCallback;
import com.alletec.frotasoft.models.ReportEntry;
import com.alletec.frotasoft.models.ReportItem;
import com.alletec.frotasoft.models.ReportRecord;
import com.alletec.frotasoft.models.Vehicle;
import com.alletec.frotasoft.network.EquipmentRouteTask;
import com.alletec.frotasoft.network.EquipmentsTask;
import com.alletec.frotasoft.app.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the map callback and as the listener for both network tasks. The arguments Bundle must
 * be set before onCreateView runs, because "token" and "equipmentID" are read from it there with
 * no null check on the Bundle itself.
 */
public class RoutesFragment extends android.support.v4.app.Fragment  implements com.google.android.gms.maps.OnMapReadyCallback,
        ReportItemsCallback, EntryListCallback {

    /**
     * Set in onCreateView; every view lookup goes through it, so no method that calls findViewById
     * on it may run before onCreateView.
     */
    private View rootView;
    /**
     * Taken once in onCreateView and reused by toggleMapType, whose commit writes synchronously.
     */
    private SharedPreferences.Editor preferencesEditor;
    private MapView mapView;
    /**
     * Null until onMapReady runs; the map-type button calls toggleMapType only once this is set.
     */
    private GoogleMap googleMap;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    /**
     * Session token from the arguments, passed to both network tasks.
     */
    private String token;
    /**
     * Equipment whose routes are requested; it starts as the "equipmentID" argument and follows
     * every spinner selection.
     */
    private String equipmentId;
    /**
     * Day as yyyy-MM-dd, used by the tablet calendar path and by loadRoutes; the phone path passes
     * its day straight to loadRoutesForDate and leaves this unchanged.
     */
    private String selectedDate;
    /**
     * Read from the isTablet resource; picks the calendar view over the date picker dialog and
     * decides whether portrait is forced.
     */
    private boolean isTablet;

    private AppCompatTextView dateTextView;
    private AppCompatTextView totalKmTextView;
    private AppCompatTextView totalDrivingTextView;
    /**
     * Day chosen in the phone date picker; setupDateSelector resets it to now on each call.
     */
    private Calendar calendar = Calendar.getInstance();
    private SimpleDateFormat dateFormat;
    private DatePickerDialog datePickerDialog;
    /**
     * Last route result, which may be null or empty; onMapReady and the refresh action draw again
     * from it.
     */
    private ArrayList<ReportItem> travels;
    private ListView travelsListView;
    private AppCompatSpinner equipmentSpinner;
    private EquipmentDropdownAdapter equipmentAdapter;
    private ArrayList<Vehicle> equipments;
    private TravelAdapter travelsAdapter;
    private com.google.android.gms.analytics.Tracker tracker;
    private SharedPreferences preferences;
    /**
     * Working copy of the "mapselect" preference inside toggleMapType.
     */
    private int mapType;
    private AppCompatButton mapTypeButton;
    /**
     * Equipment to preselect in the spinner; while it is non-empty, each phone date-selector setup
     * opens the picker at once. Spinner position 0 never overwrites it.
     */
    private String selectedEquipmentId;
    /**
     * Read from the "offline" preference on create and on resume; a true value shows the offline
     * banner, and nothing here hides it again.
     */
    boolean offline;

    @Override
    public void onDetach() {
        super.onDetach();
        // The MapView lifecycle ends when the fragment leaves its activity; mapView is null here
        // if onCreateView never ran.
        if (mapView != null) mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The phone date picker is dismissed so its window is not left showing while the activity
        // is paused, then the pause is forwarded to the MapView, which needs each host lifecycle
        // call.
        if(datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
        }
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView must receive each lifecycle call of its host, so resume is forwarded first.
        mapView.onResume();

        if (tracker != null) {
            tracker.setScreenName("Routes");
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }

        // The layout animations are set again on each resume.
        animateMainLayout();
        animateTotalTravelLayout();

        // Invalidating the menu makes onCreateOptionsMenu run again so the routes menu replaces
        // the one already shown; a failure is only logged.
        try {
            getActivity().invalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The offline flag is read again here so a change made while paused shows up; a true value
        // only reveals the banner.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        offline = preferences.getBoolean("offline", false);

        if(offline) {
            AppCompatTextView textView = (AppCompatTextView) rootView.findViewById(R.id.textViewOffline);
            textView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_routes, container, false);

        // The preferences and the editor are kept in fields for toggleMapType and onMapReady.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferencesEditor = preferences.edit();
        offline = preferences.getBoolean("offline", false);

        if(offline) {
            AppCompatTextView textView = (AppCompatTextView) rootView.findViewById(R.id.textViewOffline);
            textView.setVisibility(View.VISIBLE);
        }

        this.totalKmTextView = (AppCompatTextView) rootView.findViewById(R.id.textViewTravelItemTotalKm);
        this.totalDrivingTextView = (AppCompatTextView) rootView.findViewById(R.id.textViewTravelItemTotalDriving);

        isTablet = getResources().getBoolean(R.bool.isTablet);

        getActivity().setTitle(getResources().getString(R.string.routes_and_travels));
        mapView = (MapView) rootView.findViewById(R.id.mapRoutes);
        // MapView needs onCreate with the saved state before getMapAsync; onResume is called at
        // once so the map starts, and onMapReady follows later on the main thread.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        mapView.getMapAsync(this);

        // The retained instance keeps fields such as travels and selectedDate across configuration
        // changes, while the view and the map are built again.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        /* carregar google analytics */
        tracker = ((MyApplication)getActivity().getApplication()).getTracker();
        // Shared Volley ImageLoader that preloadEquipmentImages sends its requests through.
        imageLoader = ImageLoaderManager.getInstance().getImageLoader();

        Resources res = getActivity().getResources();
        // Phones are locked to portrait; tablets keep their current orientation.
        if (res.getBoolean(R.bool.isTablet)) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = df.format(c.getTime());

        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A missing "equipmentID" leaves both ids null, so no spinner entry is preselected and the
        // phone date picker does not open by itself.
        setToken(getArguments().getString("token"));
        setEquipmentId(getArguments().getString("equipmentID"));
        selectedEquipmentId = getArguments().getString("equipmentID");

        AppCompatTextView equipName = (AppCompatTextView) rootView.findViewById(R.id.equipmentNameItem);
        AppCompatTextView equipBrand = (AppCompatTextView) rootView.findViewById(R.id.equipmentBrandItem);

        // When both name and brand are present, the drawer's entry at position 1 is marked
        // selected through the drawer's static RecyclerView.
        if(getArguments().getString("name") != null && getArguments().getString("brand") != null) {

            DrawerAdapter drawerAdapter = (DrawerAdapter) NavigationDrawerFragment.recyclerView.getAdapter();
            drawerAdapter.setSelectedPosition(1);
        }

        mapTypeButton = (AppCompatButton) rootView.findViewById(R.id.buttonMapType);

        // Clicks before onMapReady do nothing, since toggleMapType uses googleMap without a check.
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                if(googleMap != null) {
                    toggleMapType();
                }
        }
        });

        // Starts the chain that leads, in order, to the equipment list, a spinner selection, the
        // date selector and the routes.
        loadEquipments();

        return rootView;
    }

    public void toggleMapType() {

        // The stored value is read on each call. 0 switches to hybrid and stores 1; 1 switches to
        // normal and stores 0; any other value, such as 5, also switches to normal and stores 0.
        mapType = preferences.getInt("mapselect", 0);

        if (mapType == 0) {
            // hybrid map
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            // Analytics events are sent only when a tracker exists.
            if(tracker != null) {
                com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                eventBuilder.setCategory("Action");
                eventBuilder.setAction("Button Map Hybrid");
                tracker.send(eventBuilder.build());
            }
            mapType = 1;
            preferencesEditor.putInt("mapselect", mapType);

            // commit writes at once, so an onMapReady for a view built later reads the new type.
            preferencesEditor.commit();


        } else if (mapType == 1) {
            // normal map
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            mapType =0;

            if(tracker != null) {
                com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                eventBuilder.setCategory("Action");
                eventBuilder.setAction("Button Map Normal");
                tracker.send(eventBuilder.build());
            }

            preferencesEditor.putInt("mapselect", mapType);

            preferencesEditor.commit();
        } else {
            // normal map
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mapType = 0;

            if(tracker != null) {
                com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                eventBuilder.setCategory("Action");
                eventBuilder.setAction("Button Map Normal");
                tracker.send(eventBuilder.build());
            }

            preferencesEditor.putInt("mapselect", mapType);

            preferencesEditor.commit();
        }
    }


    public void animateMainLayout() {

        // AnimationSet(true) shares one interpolator between the fade and the slide: a 1050 ms
        // fade from transparent and a 700 ms slide in from one view-width to the right.
        android.view.animation.AnimationSet set = new android.view.animation.AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1050);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );

        animation.setDuration(700);
        set.addAnimation(animation);

        // Delay 0.5 staggers the children by half the set's duration; with the 1050 ms fade as the
        // longest part, each child starts about 525 ms after the one before it.
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.5f);

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.mainLayout);

        // Falls back to topLayout when the inflated layout has no mainLayout.
        if(layout == null) {
            layout = (LinearLayout) rootView.findViewById(R.id.topLayout);
        }

        layout.setLayoutAnimation(controller);

    }

    public void animateTravelsList() {

        // Skipped until onReportItems has looked up the list view. It uses the same fade and
        // slide, but shorter at 750 ms and 500 ms, so rows are staggered by about 375 ms.
        if (travelsListView != null) {

            android.view.animation.AnimationSet set = new android.view.animation.AnimationSet(true);

            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(750);
            set.addAnimation(animation);

            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
            );

            animation.setDuration(500);
            set.addAnimation(animation);

            LayoutAnimationController controller =
                    new LayoutAnimationController(set, 0.5f);

            travelsListView.setLayoutAnimation(controller);
        }

    }

    public void animateTotalTravelLayout() {

        android.view.animation.AnimationSet set = new android.view.animation.AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1050);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );

        animation.setDuration(700);
        set.addAnimation(animation);

        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.5f);

        // Uses the same timings as animateMainLayout, applied to totalTravelLayout, with no
        // fallback view.
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.totalTravelLayout);
        layout.setLayoutAnimation(controller);

    }

    public void setupDateSelector() {

        // Called after every spinner selection, so listeners and the phone dialog are built again
        // each time and always request routes for the current equipmentId.
        if (isTablet) {

            CalendarView calendarView = (CalendarView) rootView.findViewById(R.id.calendarView);
            // INTERVAL_DAY is one day in milliseconds, so the calendar allows days up to this time
            // tomorrow.
            calendarView.setMaxDate(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {

                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {

                    dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    // month is zero-based, hence the +1. The string is unpadded, for example
                    // ending in -3-7 for month index 2 and day 7; parsing it and formatting it
                    // again gives the padded yyyy-MM-dd form used in the request.
                    String dateListStartString = year + "-" + (month + 1) + "-" + dayOfMonth;

                    Date dateListStart = null;

                    // If parsing fails, selectedDate keeps its old value and loadRoutes still
                    // requests that old day.
                    try {
                        dateListStart = dateFormat.parse(dateListStartString);
                        selectedDate = dateFormat.format(dateListStart);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    loadRoutes();
                }
            });

            // selectedDate survives a spinner change, so switching equipment on a tablet keeps the
            // chosen day; with no day set yet, today is used.
            if (selectedDate != null) {
                loadRoutesForDate(selectedDate);

            } else {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date currentDate = new Date();
                selectedDate = dateFormat.format(currentDate);

                loadRoutesForDate(selectedDate);
            }

        } else { // for mobile apps

            // The label shows today, and previousDate and nextDate hold today and tomorrow as
            // strings.
            calendar = Calendar.getInstance();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateTextView = (AppCompatTextView) rootView.findViewById(R.id.currentDateTextView);
            dateTextView.setText(dateFormat.format(calendar.getTime()));

            final String previousDate = dateFormat.format(calendar.getTime());
            calendar.add(Calendar.DATE, 1);
            final String nextDate = dateFormat.format(calendar.getTime());

            AppCompatButton previousDateButton = (AppCompatButton) rootView.findViewById(R.id.previousDateButton);
            AppCompatButton nextDateButton = (AppCompatButton) rootView.findViewById(R.id.nextDateButton);

            // Reset again because the add above moved it one day forward. The dialog below opens
            // on this day, and onDateSet writes the chosen day into calendar, requests its routes
            // and updates the label.
            calendar = Calendar.getInstance();

            /* configuração do datepickerdialog */
            datePickerDialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

                            // Only acts while the picker view is still on screen, so a callback
                            // from a picker no longer shown loads nothing.
                            if (view.isShown()) {

                                calendar.set(Calendar.YEAR, selectedYear);
                                calendar.set(Calendar.MONTH, selectedMonth);
                                calendar.set(Calendar.DAY_OF_MONTH, selectedDay);

                                try {
                                    Date previous = dateFormat.parse(previousDate);
                                    Date newdate = dateFormat.parse(dateFormat.format(calendar.getTime()));

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // The day string goes straight into the request; on phones
                                // selectedDate is never set.
                                loadRoutesForDate(dateFormat.format(calendar.getTime()));
                                dateTextView.setText(dateFormat.format(calendar.getTime()));
                            }
                        }
                    }, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            // Phones cap the picker at the current moment, one day earlier than the tablet
            // calendar.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

            // With an equipment preselected, the picker opens as soon as the selector is set up,
            // and that happens after every spinner selection.
            if(selectedEquipmentId != null && !selectedEquipmentId.isEmpty()) {
                try {
                    // The animation style is optional; a failure setting it is logged and the
                    // dialog still shows.
                    datePickerDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                datePickerDialog.show();
            }

            // When the layout has no buttonDate, the NullPointerException is caught and setup goes
            // on with the date label listener.
            try {

                AppCompatButton dateButton = (AppCompatButton) rootView.findViewById(R.id.buttonDate);
                dateButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            datePickerDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        datePickerDialog.show();
                    }
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                Date previous = dateFormat.parse(previousDate);
                Date next = dateFormat.parse(nextDate);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Tapping the label reopens the picker on the last chosen day, which calendar keeps.
            dateTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    datePickerDialog.updateDate(
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));

                    try {
                        datePickerDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    datePickerDialog.show();
                }
            });
        }
    }

    public void loadRoutes() {
        // Requests routes for selectedDate with this fragment set as the task's callback.
        EquipmentRouteTask task = new EquipmentRouteTask(getActivity());
        task.callback = this;
        task.execute(getEquipmentId(), getToken(), selectedDate);
    }

    public void loadRoutesForDate(String date) {
        // Same request for an explicit day, leaving selectedDate unchanged.
        EquipmentRouteTask task = new EquipmentRouteTask(getActivity());
        task.callback = this;
        task.execute(getEquipmentId(), getToken(), date);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void preloadEquipmentImages(ArrayList<Vehicle> equipmentList) {

        if (equipmentList != null) {

            if (equipmentList.size() > 0) {

                // Starts at index 1 because showEquipments drops the first entry; with only one
                // vehicle nothing is requested.
                for (int a = 1; a < equipmentList.size(); a++) {

                    final Vehicle vehicle = equipmentList.get(a);
                    String imageUrl = vehicle.getImageUrl();

                    // Both callbacks are empty: the requests run only for what the loader does
                    // with them, and failures are ignored.
                    imageLoader.get(imageUrl, new com.android.volley.toolbox.ImageLoader.ImageListener() {

                        @Override
                        public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer container, boolean isInCache) {}

                        @Override
                        public void onErrorResponse(VolleyError error) {}
                    });

                }
            }
        }
    }

    public void loadEquipments() {
        // The result comes back through onVehicles, with this fragment set as the task's listener.
        EquipmentsTask task = new EquipmentsTask(getActivity(), true);
        task.listener = this;
        task.execute(getToken());
    }

    /**
     * preloadEquipmentImages must run before showEquipments. Both receive the same list, and
     * showEquipments removes index 0 from it. With [A, B, C], requests go out for B and C, then A
     * is dropped, leaving [B, C] for the spinner.
     */
    @Override
    public void onVehicles(ArrayList<Vehicle> items) {
        preloadEquipmentImages(items);
        showEquipments(items);
    }

    /**
     * Required by EntryListCallback; entries are not used here.
     */
    @Override
    public void onEntries(ArrayList<ReportEntry> items) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_refresh:

                if (tracker != null) {
                    com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                    eventBuilder.setCategory("Action");
                    eventBuilder.setAction("Refresh Routes");
                    tracker.send(eventBuilder.build());
                }

                // Refresh renders the stored travels again without a new request: it redraws the
                // list, totals and map, or shows the no-routes alert when travels is null or
                // empty.
                if (isTablet) {
                    onReportItems(travels);
                } else {
                    onReportItems(travels);
                }
        }

        // There is no break or return true, so every item also reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing entries are cleared first so repeated calls to invalidateOptionsMenu do not
        // stack a second routes menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.routes,menu);
    }

    public void showEquipments(final ArrayList<Vehicle> items) {

        if (items != null) {

            // A list with one entry or fewer skips spinner setup entirely, so no selection fires
            // and setupDateSelector is not called from here.
            if (items.size() > 1) {

                equipments = items;

                if (equipments.size() > 1) {
                    equipments.remove(0);
                }

                equipmentSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinnerEquip);
                equipmentSpinner.setVisibility(View.VISIBLE);

                equipmentAdapter = new EquipmentDropdownAdapter(getActivity(), items);
                equipmentSpinner.setAdapter(equipmentAdapter);

                if (equipments != null) {
                    if (equipments.size() > 0) {
                        // Every match is selected in turn, so with duplicate ids the last match
                        // wins; with no match the spinner keeps its default position 0.
                        for (int a = 0; a < equipments.size(); a++) {
                            Vehicle equip = equipments.get(a);

                            if (equip.getVehicleId().equals(selectedEquipmentId)) {
                                equipmentSpinner.setSelection(a);

                            }
                        }
                    }
                }

                equipmentSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // equipmentId follows every selection, but selectedEquipmentId only
                        // follows positions above 0, so choosing the first entry keeps the earlier
                        // preselection id.
                        Vehicle item = (Vehicle) equipmentAdapter.getItem(position);
                        setEquipmentId(item.getVehicleId());

                        if(position > 0) {
                            selectedEquipmentId = item.getVehicleId();
                        }

                        // Each selection builds the date selector again: tablets reload routes at
                        // once, and phones reopen the picker when selectedEquipmentId is set.
                        setupDateSelector();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEquipmentId() {
        return equipmentId;
    }

    public void setEquipmentId(String equipmentId) {
        this.equipmentId = equipmentId;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            this.googleMap = googleMap;

            // The my-location layer is enabled only with fine location permission, because
            // enabling it without that permission throws a SecurityException.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                this.googleMap.setMyLocationEnabled(true);
            }
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            this.googleMap.getUiSettings().setCompassEnabled(true);
            // Applies the saved hybrid choice; 0 or any other value keeps the normal type.
            if (preferences.getInt("mapselect", 0) == 1) this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            // Draws travels that arrived before the map did.
            if (travels != null && travels.size() > 0) onReportItems(travels);
        } catch(Exception e) {
            // Any failure is logged, and the map keeps whatever settings were applied before it.
            e.printStackTrace();
        }

    }

    @Override
    public void onReportItems(final ArrayList<ReportItem> items) {

        if(!isTablet) {
            try {
                // Locks phones to portrait again; a failure, such as no activity being attached,
                // is logged.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Stored even when null or empty, so a later refresh or onMapReady reuses exactly this
        // result.
        travels = items;

        if (items != null) {

            if (items.size() > 0) {
                travelsListView = (ListView) rootView.findViewById(R.id.listTravels);
                // A new adapter for each result replaces the list contents.
                travelsAdapter = new TravelAdapter(getActivity(), items);

                travelsListView.setAdapter(travelsAdapter);
                animateTravelsList();

                // Distances are summed as given; each duration is an "HH:MM:SS" string turned into
                // milliseconds. For "01:30:15" and "00:45:50", 5,415,000 ms plus 2,750,000 ms
                // gives 8,165,000 ms, shown as "02:16:05". Hours do not wrap at 24.
                double totalKm = 0;
                long totalMillis = 0;

                // A malformed number stops the sum, and both total views keep their previous text.
                try {
                    for (int x = 0; x < items.size(); x++) {
                        totalKm += items.get(x).getDistance();
                        String segments[] = items.get(x).getDuration().split(":");

                        long hoursMillis = Long.parseLong(segments[0]) * 60 * 60 * 1000;
                        long minutesMillis = Long.parseLong(segments[1]) * 60 * 1000;
                        long secondsMillis = Long.parseLong(segments[2]) * 1000;

                        totalMillis = totalMillis + hoursMillis + minutesMillis + secondsMillis;
                    }

                    long second = (totalMillis / 1000) % 60;
                    long minute = (totalMillis / (1000 * 60)) % 60;
                    long hour = totalMillis / (1000 * 60 * 60);

                    String timeTotalDrive = String.format("%02d:%02d:%02d", hour, minute, second);
                    // %.2f uses the default locale, so the decimal separator follows the device
                    // settings.
                    totalKmTextView.setText(String.format("%.2f", totalKm));
                    totalDrivingTextView.setText(timeTotalDrive);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Tapping a travel clears the map and draws that travel alone, coloured by its
                // list position as in the combined view.
                travelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        ReportItem item = (ReportItem) travelsAdapter.getItem(position);
                        LatLng lastPosition = null;
                        LatLng firstPosition = null;

                        googleMap.clear();
                        ArrayList<ReportRecord> records = item.getEvents();
                        LatLngBounds.Builder builder = new LatLngBounds.Builder ();

                        com.google.android.gms.maps.model.PolygonOptions polygonOptions = new com.google.android.gms.maps.model.PolygonOptions();
                        polygonOptions.fillColor(AppUtils.getColor(position));
                        polygonOptions.strokeWidth(7.0f);

                        com.google.android.gms.maps.model.PolylineOptions routesPolylineOptions = new com.google.android.gms.maps.model.PolylineOptions();
                        routesPolylineOptions.color(AppUtils.getColor(position));

                        ArrayList<LatLng> routePoints = new ArrayList<>();

                        // The first record gets the start icon and the last gets the stop icon; a
                        // single record gets both at one point.
                        for (int i = 0; i < records.size(); i++) {

                            ReportRecord record = records.get(i);
                            routePoints.add(new LatLng(record.getCategory().getLatitude(), record.getCategory().getLongitude()));
                            builder.include(new LatLng(record.getCategory().getLatitude(), record.getCategory().getLongitude()));

                            if (i == 0) {

                                firstPosition = new LatLng(record.getCategory().getLatitude(), record.getCategory().getLongitude());

                                com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                                markerOptions.position(firstPosition);
                                markerOptions.title(record.getTitle());
                                markerOptions.snippet(record.getDescription());
                                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.start));

                                googleMap.addMarker(markerOptions);
                            }

                            if (records.size() == 1 || i + 1 == records.size()) {

                                lastPosition = new LatLng(record.getCategory().getLatitude(), record.getCategory().getLongitude());

                                com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                                markerOptions.position(lastPosition);
                                markerOptions.title(record.getTitle());
                                markerOptions.snippet(record.getDescription());
                                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.stop));

                                googleMap.addMarker(markerOptions);
                            }
                        }

                        routesPolylineOptions.addAll(routePoints);
                        googleMap.addPolyline(routesPolylineOptions);

                        if (firstPosition != null) {
                            builder.include(firstPosition);
                        }

                        if (lastPosition != null) {
                            builder.include(lastPosition);
                        }

                        // LatLngBounds.Builder.build throws IllegalStateException when no point
                        // was included, as for a travel with no events, and newLatLngBounds with
                        // padding also throws it before the map has a size; both are caught and
                        // the camera stays where it was.
                        try {

                            com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory
                                    .newLatLngBounds(builder.build(), 60);

                            googleMap.moveCamera(cameraUpdate);
                            googleMap.animateCamera(cameraUpdate);

                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                });

                // Controls are enabled when a result arrives rather than in onMapReady, so the
                // zoom buttons appear only after a result has arrived.
                if (googleMap != null) {
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    googleMap.getUiSettings().setCompassEnabled(true);
                }
                if (googleMap != null) {
                    googleMap.clear();
                }
                // The map has not arrived yet; onMapReady draws these travels when it does.
                if (googleMap == null) return;

                // One bounds builder covers every travel, so the camera fits the whole day.
                LatLngBounds.Builder builder = new LatLngBounds.Builder ();

                // Holds the previous travel's last record so the next travel's line can start
                // there.
                ReportRecord lastRecord = new ReportRecord();

                for (int a = 0; a < items.size(); a++) {

                    LatLng lastPosition = null;
                    LatLng firstPosition = null;

                    ArrayList<ReportRecord> records = items.get(a).getEvents();
                    ArrayList<LatLng> routePoints = new ArrayList<>();

                    com.google.android.gms.maps.model.PolygonOptions polygonOptions = new com.google.android.gms.maps.model.PolygonOptions();
                    polygonOptions.fillColor(AppUtils.getColor(a));

                    com.google.android.gms.maps.model.PolylineOptions routesPolylineOptions = new com.google.android.gms.maps.model.PolylineOptions();
                    // Each travel's colour comes from its index a.
                    routesPolylineOptions.color(AppUtils.getColor(a));

                    int i = 0;

                    while (i < records.size()) {

                        ReportRecord record = records.get(i);

                        if (i == 0) {
                            // later travels start where the previous one stopped
                            if (a > 0 && lastRecord != null) {
                                // The previous stop is prepended so consecutive lines join. The
                                // marker sits at that stop but takes its title and snippet from
                                // this travel's first record; anchor (0.75, 1.5) places the start
                                // icon up and to the left of the point, clear of the stop marker
                                // there.
                                routePoints.add(new LatLng(lastRecord.getCategory().getLatitude(), lastRecord.getCategory().getLongitude()));

                                firstPosition = new LatLng(lastRecord.getCategory().getLatitude(), lastRecord.getCategory().getLongitude());

                                com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                                markerOptions.position(firstPosition);
                                markerOptions.title(record.getTitle());
                                markerOptions.snippet(record.getDescription());
                                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.start_icon_1));
                                markerOptions.anchor(0.75f, 1.5f);

                                googleMap.addMarker(markerOptions);

                            } else {
                                // The first travel starts at its own first record with the plain
                                // start icon.
                                firstPosition = new LatLng(record.getCategory().getLatitude(), record.getCategory().getLongitude());

                                com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                                markerOptions.position(firstPosition);
                                markerOptions.title(record.getTitle());
                                markerOptions.snippet(record.getDescription());
                                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.start));

                                googleMap.addMarker(markerOptions);
                            }
                        }

                        // Incrementing before the check marks the last record as the stop, so a
                        // one-record travel gets both a start and a stop marker.
                        i++;

                        if (i == records.size()) {

                            lastPosition = new LatLng(record.getCategory().getLatitude(), record.getCategory().getLongitude());

                            com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                            markerOptions.position(lastPosition);
                            markerOptions.title(record.getTitle());
                            markerOptions.snippet(record.getDescription());
                            markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.stop));

                            googleMap.addMarker(markerOptions);

                            // A travel with no events leaves lastRecord as the stop of the travel
                            // before it.
                            lastRecord = record;
                        }

                        // The record is appended after any joined stop point, so travel a draws
                        // from the previous stop through all of its own records.
                        routePoints.add(new LatLng(record.getCategory().getLatitude(), record.getCategory().getLongitude()));
                        builder.include(new LatLng(record.getCategory().getLatitude(), record.getCategory().getLongitude()));
                    }

                    routesPolylineOptions.addAll(routePoints);
                    googleMap.addPolyline(routesPolylineOptions);

                    if (firstPosition != null) {
                        builder.include(firstPosition);
                    }

                    if (lastPosition != null) {
                        builder.include(lastPosition);
                    }
                }

                // Padding is 60 pixels on each side of the bounds.
                com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory
                        .newLatLngBounds(builder.build(), 60);

                if(googleMap != null) {
                    googleMap.moveCamera(cameraUpdate);
                    googleMap.animateCamera(cameraUpdate);
                }

                // Dismisses the progress dialog kept statically by Routes once drawing is done.
                if (Routes.getProgressDialog() != null) {
                    Routes.getProgressDialog().dismiss();
                }

            } else {

                if (googleMap != null) {
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    googleMap.getUiSettings().setCompassEnabled(true);
                }

                // For an empty result, a non-cancelable alert stays until OK is tapped.
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                alertDialogBuilder.setMessage(R.string.alert_no_routes);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                Dialog alertDialog = alertDialogBuilder.create();

                try {
                    alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                alertDialog.show();

                // Old routes and list rows are removed, but only when the map exists.
                if (googleMap != null) {
                    googleMap.clear();
                    if (travelsListView != null) {
                        travelsListView.setAdapter(null);
                    }
                }
            }

        } else {
            // A null result is handled the same way as an empty one.
            if (googleMap != null) {
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.getUiSettings().setCompassEnabled(true);
            }

            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(R.string.alert_no_routes);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            Dialog alertDialog = alertDialogBuilder.create();

            try {
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
            } catch (Exception e) {
                e.printStackTrace();
            }
            alertDialog.show();

            if (googleMap != null) {
                googleMap.clear();
                if (travelsListView != null) {
                    travelsListView.setAdapter(null);
                }
            }
        }
    }
}
