/*
 * Shows one equipment's travels for a chosen day. The equipment id and token come from the
 * launching intent. The user picks a day: tablets use a calendar view plus a date dialog, and
 * phones use a date dialog plus previous and next buttons. Each pick starts an EquipmentRouteTask
 * with id, token and a yyyy-MM-dd day, with this activity set as its callback. onReportItems takes
 * a list of travels, fills the list view and draws every travel on the map. The map arrives later
 * through onMapReady, so travels and map can come in either order, and each path checks for the
 * other before drawing.
 */
package com.alletec.frotasoft;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alletec.frotasoft.adapter.TravelAdapter;
import com.alletec.frotasoft.callbacks.ReportItemsCallback;
import com.alletec.frotasoft.models.ReportItem;
import com.alletec.frotasoft.models.ReportRecord;
import com.alletec.frotasoft.network.EquipmentRouteTask;
import com.alletec.frotasoft.app.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The suppressions cover the String.format title and the SimpleDateFormat uses; every day string
 * in this class uses the fixed pattern yyyy-MM-dd.
 */
@SuppressLint({"DefaultLocale", "SimpleDateFormat"})
public class Routes extends android.support.v7.app.AppCompatActivity implements
        ReportItemsCallback, com.google.android.gms.maps.OnMapReadyCallback {
    /**
     * Progress dialog
     */
    private static ProgressDialog progressDialog;
    // Returns the progress dialog held statically by EquipmentRouteTask, not the progressDialog
    // field declared above; it may be null, so callers check before dismissing it.
    public static ProgressDialog getProgressDialog() {
        return EquipmentRouteTask.progress;
    }
    // Taken from the "equipmentID" extra in onCreate and sent with every route request.
    private String equipmentId;
    public String getEquipmentId() {
        return equipmentId;
    }
    // Taken from the "token" extra in onCreate and sent with every route request alongside the
    // equipment id.
    private String token;
    public String getToken() {
        return token;
    }

    // Set to a yyyy-MM-dd formatter in onCreate on both layouts before any listener can run; the
    // listeners use it both to build request days and to parse days back for comparison.
    private SimpleDateFormat dateFormat;
    // One dialog per activity; on phones it also reopens from the date button and the date text,
    // and onPause closes it if it is showing.
    private DatePickerDialog datePicker;

    // Phone layout only; it always shows the day held in calendar.
    private AppCompatTextView currentDateText;

    // Read from R.bool.isTablet; true selects the calendar-view setup, and false locks portrait
    // and selects the button setup.
    private boolean isTablet;

    // Written only by the tablet calendar listener, as the day string it sends to the task.
    private String selectedDate;

    // Last list passed to onReportItems, possibly null or empty; onMapReady and the refresh action
    // redraw from it.
    private ArrayList<ReportItem> travels;

    // On phones this is the day on screen: the buttons move it by one day, the dialog sets it, and
    // every load formats it. On tablets only the date dialog writes into it.
    private Calendar calendar = Calendar.getInstance();

    // Null until onMapReady runs.
    GoogleMap map;

    @Override
    public void onBackPressed() {
        // Back simply finishes this activity.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.isTablet);

        if (isTablet) {
            Calendar calendar = Calendar.getInstance();
            new SimpleDateFormat("yyyy-MM-dd").format(calendar
                    .getTime());
        } else {
            // To retain portrait mode in smartphones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout must hold a MapView with id mapRoutes; getMapAsync then hands the map back
        // later through onMapReady.
        setContentView(R.layout.activity_routes);
        ((com.google.android.gms.maps.MapView) findViewById(R.id.mapRoutes)).getMapAsync(this);

        Intent intent = getIntent();

        // If either extra is missing, the field stays null and is passed to the task as null.
        setEquipmentId(intent.getStringExtra("equipmentID"));
        setToken(intent.getStringExtra("token"));

        // The title joins the routes string with "brand,  name"; a missing extra is printed as the
        // text null by String.format.
        getSupportActionBar().setTitle(getResources().getString(R.string.routes_and_travels) + " - " + String.format("%s,  %s",
                intent.getStringExtra("brand"), intent.getStringExtra("name")));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView equipmentName = (AppCompatTextView) findViewById(R.id.equipmentNameItem);
        TextView equipmentBrand = (AppCompatTextView) findViewById(R.id.equipmentBrandItem);

        // The name and brand views keep their layout text unless both extras are present.
        if (intent.getStringExtra("name") != null
                && intent.getStringExtra("brand") != null) {
            equipmentName.setText(intent.getStringExtra("name"));
            equipmentBrand.setText(intent.getStringExtra("brand"));
        }


        if (isTablet) {
            final CalendarView calendarView = (CalendarView) findViewById(R.id.calendarView);

            calendarView
                    .setOnDateChangeListener(new CalendarView.OnDateChangeListener() {

                        @Override
                        public void onSelectedDayChange(CalendarView view, int year,
                                                        int month, int dayOfMonth) {
                            // CalendarView reports a zero-based month, the same convention
                            // GregorianCalendar takes, so no offset is needed: month 0 with day 5
                            // formats as a yyyy-01-05 string.
                            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            selectedDate = dateFormat.format((new java.util.GregorianCalendar(year, month, dayOfMonth).getTime()));

                            // A request starts only while the calendar is actually on screen.
                            if (view.isShown()) {
                                EquipmentRouteTask eqpTask = new EquipmentRouteTask(
                                        Routes.this);

                                eqpTask.callback = Routes.this;

                                eqpTask.execute(equipmentId, token, selectedDate);
                            }
                        }
                    });

            // Restrict future dates to select
            calendarView.setMaxDate(System.currentTimeMillis());

            // A single-element array lets the anonymous listener below store a value in a local
            // that must stay effectively final.
            final long[] date = {0};

            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The dialog starts on today's day and is shown at once on launch.
            datePicker = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            // The dialog listener acts only while its picker is visible; it copies
                            // year, month and day into calendar, which keeps the current time of
                            // day.
                            if (view.isShown()) {
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                date[0] = calendar.getTimeInMillis();
                                // Moves the calendar view to the picked day, animated and centred,
                                // then loads that day directly.
                                calendarView.setDate(date[0], true, true);

                                loadRoutes(dateFormat.format(calendar.getTime()));
                            }

                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            // Future days cannot be picked in the dialog, matching the calendar view's limit.
            datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePicker.show();

        } else {
            // Phone setup starts from the current moment, so the first shown day is today.
            calendar = Calendar.getInstance();

            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            currentDateText = (AppCompatTextView) findViewById(R.id.currentDateTextView);


            currentDateText.setText(dateFormat.format(calendar.getTime()));

            // todayText is fixed when the activity is created; every later check of whether the
            // shown day is today compares against it.
            final String todayText = dateFormat.format(calendar.getTime());

            // Calendar is moved forward one day only to get tomorrowText, and is then replaced
            // with a fresh instance so the shown day is today again.
            calendar.add(Calendar.DATE, 1);
            final String tomorrowText = dateFormat.format(calendar.getTime());

            final Button previousDateButton = (AppCompatButton) findViewById(R.id.previousDateButton);
            final AppCompatButton nextDateButton = (AppCompatButton) findViewById(R.id.nextDateButton);
            calendar = Calendar.getInstance();


            datePicker = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            if (view.isShown()) {
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                // Formatting and then parsing drops the time of day, so before and
                                // equals compare whole days; raw Date values for the same day
                                // would differ by hours and minutes.
                                try {
                                    Date today = dateFormat.parse(todayText);
                                    Date shownDay = dateFormat.parse(dateFormat.format(calendar.getTime()));
                                    // A picked day of today, or later, disables next; an earlier
                                    // day enables and shows it. For example, picking yesterday
                                    // enables next, so one press can step to today.
                                    if (today.before(shownDay)) {
                                        nextDateButton.setEnabled(false);
                                    } else if (today.equals(shownDay)) {
                                        nextDateButton.setEnabled(false);
                                    } else {
                                        nextDateButton.setEnabled(true);
                                        nextDateButton.setVisibility(View.VISIBLE);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // The picked day is loaded and shown even when next ends up
                                // disabled.
                                loadRoutes(dateFormat.format(calendar.getTime()));

                                currentDateText.setText(dateFormat.format(calendar.getTime()));
                            }

                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            // Restrict future dates to select
            datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePicker.show();

            // If the layout has no buttonDate view, the NullPointerException from setting its
            // listener is caught and printed, and the rest of the setup continues.
            try {

                AppCompatButton dateButton = (AppCompatButton) findViewById(R.id.buttonDate);
                dateButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        datePicker.show();

                    }
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Today always parses as earlier than tomorrow, so this check always disables next at
            // launch, when the shown day is today.
            try {
                Date today = dateFormat.parse(todayText);
                Date tomorrow = dateFormat.parse(tomorrowText);

                if (today.before(tomorrow)) {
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

                    // Stepping back has no lower bound. From today, one press shows yesterday and
                    // enables next.
                    calendar.add(Calendar.DATE, -1);

                    try {
                        Date today = dateFormat.parse(todayText);
                        Date shownDay =dateFormat.parse(dateFormat.format(calendar.getTime()));

                        // A shown day after today disables next; today or any earlier day enables
                        // it.
                        if (today.before(shownDay)) {
                            nextDateButton.setEnabled(false);
                        } else {
                            nextDateButton.setEnabled(true);
                            nextDateButton.setVisibility(View.VISIBLE);
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Keeps the dialog's preselected day in step with the shown day, so reopening
                    // it starts there.
                    datePicker.updateDate(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));

                    currentDateText.setText(dateFormat.format(calendar.getTime()));

                    loadRoutes(dateFormat.format(calendar.getTime()));
                }
            });

            nextDateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The button steps forward first and then decides. If the day is past today,
                    // next is disabled and nothing loads. If it equals today, next is disabled but
                    // the day still loads. If it is earlier, next stays enabled and the day loads.
                    // For example, from two days ago one press shows yesterday with next enabled,
                    // and a second press reaches today and disables it.
                    calendar.add(Calendar.DATE, 1);

                    try {
                        Date today = dateFormat.parse(todayText);
                        Date shownDay = dateFormat.parse(dateFormat.format(calendar.getTime()));

                        if (today.before(shownDay)) {
                            nextDateButton.setEnabled(false);
                        } else if(today.equals(shownDay)){
                            nextDateButton.setEnabled(false);

                            datePicker.updateDate(calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH));

                            currentDateText
                                    .setText(dateFormat.format(calendar.getTime()));

                            loadRoutes(dateFormat.format(calendar.getTime()));
                        }else {
                            nextDateButton.setEnabled(true);
                            nextDateButton.setVisibility(View.VISIBLE);


                            datePicker.updateDate(calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH));

                            currentDateText
                                    .setText(dateFormat.format(calendar.getTime()));

                            loadRoutes(dateFormat.format(calendar.getTime()));

                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                }
            });

            // Date selection
            currentDateText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Tapping the date text reopens the dialog on the shown day rather than on
                    // launch day.
                    datePicker.updateDate(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    datePicker.show();

                }
            });

        }

        // The map-type radio group is wired on both layouts.
        setupMapTypeListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.routes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh redraws the stored travels without a new request. If nothing is stored, or the
        // stored list is empty, onReportItems shows the no-routes alert. Both branches do the same
        // thing.
        if (item.getItemId() == R.id.action_refresh) {

            if(isTablet){

                onReportItems(travels);

            }else{

                onReportItems(travels);
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes an open date dialog whenever the activity pauses, including the one shown at
        // launch.
        if (datePicker != null && datePicker.isShowing()) {
            datePicker.dismiss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map for later drawing and turns on zoom controls, the my-location button and
        // the compass.
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setCompassEnabled(true);

        // Travels that arrived before the map are drawn now.
        if (travels != null && travels.size() > 0) {
            // Travels that arrived before the map are drawn here; an empty or null list is
            // skipped, so no alert appears from this path.
            onReportItems(travels);
        }
    }

    public void setupMapTypeListener() {
        RadioGroup group = (RadioGroup) findViewById(R.id.radioGroupMapType);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A map type chosen before the map arrives is ignored; the map keeps its default
                // type until the group changes again.
                if (map != null) {

                    if (R.id.radioButtonStandard == checkedId) {
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    } else if (R.id.radioButtonSattelite == checkedId) {
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    } else if (R.id.radioButtonHybrid == checkedId) {
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    }

                }

            }
        });
    }

    public void setEquipmentId(String equipmentId) {
        this.equipmentId = equipmentId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void onReportItems(ArrayList<ReportItem> listItems) {

        // The list is stored before any check, so a null or empty result also replaces the stored
        // travels.
        travels = listItems;

        // A non-empty list fills the list view and is drawn; a null or empty list only raises the
        // no-routes alert.
        if (listItems != null && listItems.size() > 0) {
            ListView travelList = (ListView)findViewById(R.id.listTravels);
            // A new adapter is built on every call, so the list always reflects the latest result.
            final TravelAdapter adapter = new TravelAdapter(this, listItems);
            travelList.setAdapter(adapter);

            // event listener for route travels list view click
            travelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // A click shows only that travel: it clears the map and draws one line in
                    // AppUtils.getColor(position). The overview draw uses the same index, so a row
                    // keeps the colour it had there.
                    ReportItem reportItem = (ReportItem) adapter.getItem(position);

                    map.clear();
                    LatLng start = null;
                    LatLng stop = null;

                    ArrayList<ReportRecord> events = reportItem.getEvents();

                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                    com.google.android.gms.maps.model.PolygonOptions polygonOptions = new com.google.android.gms.maps.model.PolygonOptions();

                    polygonOptions.fillColor(
                            AppUtils.getColor(position));

                    polygonOptions.strokeWidth(7.0f);

                    com.google.android.gms.maps.model.PolylineOptions polylineOptions = new com.google.android.gms.maps.model.PolylineOptions();

                    polylineOptions.color(
                            AppUtils.getColor(position));

                    ArrayList<LatLng> pointsArray = new ArrayList<>();

                    // Each event adds one point to the line and to the camera bounds; the first
                    // event gets the start marker and the last event gets the stop marker.
                    for (int i = 0; i < events.size(); i++) {

                        ReportRecord event = events.get(i);

                        pointsArray.add(new LatLng(event.getCategory().getLatitude(), event
                                .getCategory().getLongitude()));

                        boundsBuilder.include(new LatLng(event.getCategory().getLatitude(), event
                                .getCategory().getLongitude()));

                        if (i == 0) {
                            // Start location (A)
                            start = new LatLng(event.getCategory().getLatitude(),
                                    event.getCategory().getLongitude());

                            MarkerOptions marker = new MarkerOptions();

                            marker.position(start);
                            marker.title(event.getDescription());
                            marker.snippet(event.getTitle());
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.start));

                            map.addMarker(marker);
                        }

                        // For a single-event travel this and the i == 0 check both hold, so the
                        // start and stop markers sit on the same point.
                        if (events.size() == 1 || i + 1 == events.size()) {
                            stop = new LatLng(event.getCategory().getLatitude(),
                                    event.getCategory().getLongitude());

                            MarkerOptions marker = new MarkerOptions();

                            marker.position(stop);
                            marker.title(event.getDescription());
                            marker.snippet(event.getTitle());

                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.stop));

                            map.addMarker(marker);
                        }
                    }

                    polylineOptions.addAll(pointsArray);
                    map.addPolyline(polylineOptions);

                    if (start != null) {
                        boundsBuilder.include(start);
                    }

                    if (stop != null) {
                        boundsBuilder.include(stop);
                    }

                    // The camera is fitted to all points of this travel, with 60 pixels of
                    // padding.
                    CameraUpdate track = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 60);

                    map.moveCamera(track);
                    map.animateCamera(track);

                }

            });

            // loop to draw lines
            if (map == null) {
                // The map has not arrived yet; onMapReady draws these travels when it does.
                return;
            } else {
                // Clears markers and lines from any earlier draw before adding the new ones.
                map.clear();
            }

            // One builder spans every travel, so the final camera frames all of them; build needs
            // at least one included point, so at least one travel must have an event.
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            for (int i = 0; i < listItems.size(); i++) {

                ArrayList<ReportRecord> events = listItems.get(i)
                        .getEvents();

                com.google.android.gms.maps.model.PolygonOptions polygonOptions = new com.google.android.gms.maps.model.PolygonOptions();

                polygonOptions.fillColor(AppUtils.getColor(i));

                com.google.android.gms.maps.model.PolylineOptions polylineOptions = new com.google.android.gms.maps.model.PolylineOptions();

                // Travel i is drawn in AppUtils.getColor(i), and i matches its row in the list
                // view.
                polylineOptions.color(AppUtils.getColor(i));

                ArrayList<LatLng> pointsArray = new ArrayList<>();

                LatLng start = null;
                LatLng stop = null;

                for (int j = 0; j < events.size(); j++) {

                    ReportRecord event = events.get(j);

                    pointsArray.add(new LatLng(event.getCategory().getLatitude(), event
                            .getCategory().getLongitude()));

                    boundsBuilder.include(new LatLng(event.getCategory().getLatitude(), event
                            .getCategory().getLongitude()));

                    if (j == 0) {
                        // Start location (A)
                        start = new LatLng(event.getCategory().getLatitude(),
                                event.getCategory().getLongitude());

                        MarkerOptions marker = new MarkerOptions();

                        marker.position(start);
                        marker.title(event.getDescription());
                        marker.snippet(event.getTitle());
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.start));

                        map.addMarker(marker);
                    }

                    // Stop marker on the last event; when a travel has one event, this lands on
                    // the same point as its start marker.
                    if (j + 1 == events.size()) {
                        stop = new LatLng(event.getCategory().getLatitude(),
                                event.getCategory().getLongitude());

                        MarkerOptions marker = new MarkerOptions();

                        marker.position(stop);
                        marker.title(event.getDescription());
                        marker.snippet(event.getTitle());
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.stop));

                        map.addMarker(marker);
                    }
                }

                polylineOptions.addAll(pointsArray);
                map.addPolyline(polylineOptions);

                if (start != null) {
                    boundsBuilder.include(start);
                }

                if (stop != null) {
                    boundsBuilder.include(stop);
                }

            }

            // The camera move frames the combined bounds of every travel, with 60 pixels of
            // padding.
            CameraUpdate track = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 60);

            map.moveCamera(track);

            map.animateCamera(track);

            // The task's progress dialog is dismissed only on this path, after drawing finishes.
            if (getProgressDialog() != null) {
                getProgressDialog().dismiss();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.alert_no_routes);
            // The alert cannot be cancelled any other way, so the OK button is the only way to
            // close it.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    // Each call starts a new EquipmentRouteTask with the stored id and token and the given
    // yyyy-MM-dd day, and passes this activity to it as the callback.
    public void loadRoutes(String date) {
        EquipmentRouteTask eqpTask = new EquipmentRouteTask(this);

        eqpTask.callback = this;
        eqpTask.execute(getEquipmentId(), getToken(), date);
    }
}
