/*
 * Shows a fleet of vehicles as markers on a Google map for the session token passed in the
 * launching intent, alongside a rotating strip of feed items. onCreate requests the map and the
 * feed. onMapReady stores the map and starts EquipmentsTask, which reports back through this
 * activity's callback methods, and onVehicles chains on to EquipmentPositionsTask. Every drawing
 * path goes through addEquipmentMarker, which fills the shared markers list and equipmentByTitle;
 * the info-window listener then maps a tapped marker back to its Vehicle to open Routes. The
 * singleSelection flag must be set before markers are added, because it decides whether each new
 * marker opens its info window.
 */
package com.alletec.frotasoft;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.alletec.frotasoft.adapter.EquipmentAdapter;
import com.alletec.frotasoft.adapter.EquipmentDropdownAdapter;
import com.alletec.frotasoft.callbacks.EntryListCallback;
import com.alletec.frotasoft.callbacks.VehicleCallback;
import com.alletec.frotasoft.models.ReportEntry;
import com.alletec.frotasoft.models.ReportFilter;
import com.alletec.frotasoft.models.Vehicle;
import com.alletec.frotasoft.network.EquipmentPositionsTask;
import com.alletec.frotasoft.network.EquipmentsTask;
import com.alletec.frotasoft.network.SessionHelper;
import com.alletec.frotasoft.publicity.PublicityFeedLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Home extends android.support.v7.app.AppCompatActivity implements EntryListCallback, VehicleCallback, PublicityFeedLoader.FeedListener, com.google.android.gms.maps.OnMapReadyCallback {
    /**
     * Keyed by the same getDriver() value given to marker.title(...). Two vehicles with equal getDriver() share one
     * entry and the later one wins. Always cleared together with markers so the two describe the
     * same drawing.
     */
    private Map<String, Vehicle> equipmentByTitle = new HashMap<String, Vehicle>();
    /**
     * True while the map is meant to show one chosen vehicle; each full-fleet redraw sets it false
     * first, and it must be set before addEquipmentMarker runs because that method reads it for
     * every new marker.
     */
    boolean singleSelection = false;
    /**
     * Feed items being rotated, as ReportFilter objects; null until onFeedLoaded receives a
     * non-empty list, and only read by the timer-driven code after that.
     */
    private ArrayList<ReportFilter> publicities;
    /**
     * Adapter over the full list, kept because the spinner's selection listener reads vehicles
     * from it by position.
     */
    private EquipmentDropdownAdapter spinnerAdapter;
    /**
     * Looked up again in each onVehiclesUpdated; the phone search swaps its adapter and toggles
     * its visibility on every keystroke.
     */
    private AppCompatSpinner equipmentSpinner;
    /**
     * Session token from the launching intent; passed to every task's execute call and forwarded
     * to Routes as the token extra.
     */
    private String token;
    /**
     * Null until onMapReady stores it; most drawing paths test it before use.
     */
    private com.google.android.gms.maps.GoogleMap map;
    /**
     * Holds the options objects passed to map.addMarker(...), in drawing order. Only used to build camera
     * bounds, so it must be cleared before each redraw or old positions widen the bounds.
     */
    private ArrayList<com.google.android.gms.maps.model.MarkerOptions> markers;
    /**
     * The list view from R.id.list, set in onVehiclesFiltered; the marker-click listener reads its
     * rows and the text filter swaps its adapter.
     */
    private ListView listView;
    /**
     * Result of the latest phone search; the spinner listener installed with it redraws from this
     * list.
     */
    private ArrayList<Vehicle> filteredEquipment;
    /**
     * The text filter currently attached to editTextSearch, held so the next list can detach it;
     * null on the first call, when there is nothing to remove.
     */
    private TextWatcher searchWatcher;
    /**
     * Drives the feed rotation on its own thread; cancelled in onDestroy.
     */
    private Timer publicityTimer;
    /**
     * Position in publicities of the item on screen; -1 means no item has been shown yet.
     */
    private Integer publicityIndex;
    /**
     * The vehicle list drawn by refreshMarkers and searched by both filters. onVehiclesUpdated
     * stores it with entry 0, the locate-all item, still in place, while onVehiclesFiltered stores
     * it without that entry, so code reading it must cope with both shapes.
     */
    private ArrayList<Vehicle> equipmentList;
    /**
     * Shared Volley image loader from ImageLoaderManager, used for feed images, prefetching and
     * marker icons.
     */
    private com.android.volley.toolbox.ImageLoader imageLoader;

    /**
     * Shows the item at publicityIndex and re-wires the touch handlers to it; it touches views, so
     * showNextPublicity posts it with runOnUiThread instead of running it on the timer thread.
     */
    private Runnable publicityRunnable = new Runnable() {
        @Override
        public void run() {
            // Captured by the three touch listeners below, which are replaced on every tick, so a
            // tap opens the item currently on screen.
            final ReportFilter publicity = publicities.get(publicityIndex);
            final ImageView imageView = (ImageView) findViewById(R.id.imageViewPublicity);
            AppCompatTextView textView = (AppCompatTextView) findViewById(R.id.textViewPublicityTitle);
            AppCompatTextView textView1 = (AppCompatTextView) findViewById(R.id.textViewPublicityText);

            // getStartDate() is used here as the image address and getEndDate() below as the page
            // address for PublicityViewer; getPlate() and getDriver() supply the two texts.
            String imageURL = publicity.getStartDate();

            // Volley first answers with a null bitmap when the image is not cached, then again
            // when it arrives; skipping null keeps the previous image until the new one is ready,
            // and errors leave the old image in place.
            imageLoader.get(imageURL, new com.android.volley.toolbox.ImageLoader.ImageListener() {
                @Override
                public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean arg1) {
                    if (response.getBitmap() != null)
                        imageView.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            textView.setText(publicity.getPlate());
            textView1.setText(publicity.getDriver());

            // The same handler goes on the image and both texts. It reacts to the first touch
            // event it receives rather than a completed click, and returning false lets the view's
            // own touch handling run as well.
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Intent intent = new Intent(Home.this, PublicityViewer.class);
                    intent.putExtra("url", publicity.getEndDate());
                    startActivity(intent);
                    return false;
                }
            });

            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Intent intent = new Intent(Home.this, PublicityViewer.class);
                    intent.putExtra("url", publicity.getEndDate());
                    startActivity(intent);
                    return false;
                }
            });

            textView1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Intent intent = new Intent(Home.this, PublicityViewer.class);
                    intent.putExtra("url", publicity.getEndDate());
                    startActivity(intent);
                    return false;
                }
            });
        }
    };

    /**
     * Builds a SessionHelper and drops it, so only that constructor's own effects remain.
     */
    public Home() {
        new SessionHelper();
    }

    /**
     * Advances publicityIndex cyclically, then posts the drawing to the UI thread; called on the
     * Timer thread.
     */
    private void showNextPublicity() {
        Integer publicitiesSize = publicities.size();

        // Trace with three items: -1 becomes 0 on the first tick, then 0 to 1, 1 to 2, and at 2
        // the second test fails (3 < 3 is false), so the third resets it to 0.
        if (publicityIndex == -1)
            publicityIndex++;
        else if (publicityIndex + 1 < publicitiesSize)
            publicityIndex++;
        else if (publicityIndex == publicitiesSize - 1)
            publicityIndex = 0;

        // Views may only be changed on the UI thread, hence the post instead of calling run()
        // directly.
        runOnUiThread(publicityRunnable);
    }

    /**
     * Moves one built-in map control and turns on the location layer, zoom buttons, location
     * button and compass. Does nothing while map is null, as before onMapReady. The result is true
     * exactly when map is non-null.
     */
    private boolean configureMapLayout() {
        boolean mapLayoutConfigured = false;

        if (map != null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            View mapView = findViewById(R.id.map);
            // Finds the child with id 1 inside the map view, goes to its parent, and takes the
            // layout params of that parent's child with id 2, cast as RelativeLayout params. If id
            // 1 is not found, none of the settings below are applied, the map UI settings
            // included.
            if (mapView != null && mapView.findViewById(Integer.parseInt("1")) != null) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2")).getLayoutParams();
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                // The rule is removed and then set again, pinning the control to the parent's top;
                // setMargins then places it 70 px below the top and 13 px from the right edge.
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                rlp.setMargins(0, 70, 13, 0);
                // setMyLocationEnabled needs a location permission granted to the app; without one
                // the Maps library throws a SecurityException.
                map.setMyLocationEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setCompassEnabled(true);
            }
        }

        if (map != null)
            return true;

        return mapLayoutConfigured;
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // Stored before anything else so the layout changes and every later drawing callback can
        // use it.
        map = googleMap;
        configureMapLayout();

        // Loads the fleet with the session token. The same three steps are repeated by the
        // locate-all button and the refresh menu action.
        EquipmentsTask equipmentsTask = new EquipmentsTask(this, true);
        equipmentsTask.listener = this;
        equipmentsTask.execute(this.getToken());
    }

    /**
     * A result of 0 counts as available. Any other code shows either the dialog from getErrorDialog (request
     * code 0), when isUserRecoverableError accepts the code, or a short toast, and returns false.
     */
    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS)
            return true;

        else {

            if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
            else
                Toast.makeText(this, "Can't connect to Google Play services", Toast.LENGTH_SHORT).show();

            return false;
        }
    }

    /**
     * Redraws the whole fleet from equipmentList: resets state, adds one marker per vehicle, then
     * fits the camera to all of them once the map has loaded. Does nothing when checkPlayServices
     * fails.
     */
    public void refreshMarkers() {
        if (checkPlayServices()) {
            if (map != null) {
                // markers, equipmentByTitle and the map drawing are cleared together so bounds and
                // title lookups match what is shown; singleSelection is reset so new markers keep
                // their info windows closed.
                markers.clear();
                equipmentByTitle.clear();
                map.clear();
                singleSelection = false;

                if (equipmentList.size() > 0) {
                    // entry 0 is the "locate all" item
                    for (int i = 1; i < equipmentList.size(); i++) {
                        Vehicle equipment = equipmentList.get(i);
                        addEquipmentMarker(equipment);
                        // Each call jumps to one vehicle at zoom 15; the bounds update below
                        // replaces this view once the map has loaded.
                        moveCamera(equipment.getLatitude(), equipment.getLongitude(), 15);
                    }

                    // Builds a box around every marker position from this pass; vehicles at (-10,
                    // -40) and (-12, -38) give a south-west corner of (-12, -40) and a north-east
                    // corner of (-10, -38).
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                    for (com.google.android.gms.maps.model.MarkerOptions marker : markers) {
                        boundsBuilder.include(marker.getPosition());
                    }

                    // newLatLngBounds with only a padding needs the map view to have its size, so
                    // the move waits for the map-loaded callback. The 60 px padding keeps markers
                    // off the edges; other redraws use 50 or 5.
                    final com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 60);
                    map.setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            map.moveCamera(cameraUpdate);
                            map.animateCamera(cameraUpdate);
                        }
                    });
                }
            }

            // Installed on each call, even when nothing was drawn. A tapped info window is mapped
            // back to its Vehicle through the marker title and opens Routes with the equipmentID,
            // token, name and brand extras.
            if (map != null) map.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                    Vehicle equipment = equipmentByTitle.get(marker.getTitle());
                    Intent intent = new Intent(Home.this, Routes.class);
                    intent.putExtra("equipmentID", equipment.getVehicleId());
                    intent.putExtra("token", token);
                    intent.putExtra("name", equipment.getDriver());
                    intent.putExtra("brand", equipment.getBrand());
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {

        // Asks before leaving: back or an outside tap cannot dismiss the dialog, the yes button
        // finishes the activity and the no button only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.exittitle))
                .setMessage(getResources().getString(R.string.exit))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        finish();
                    }
                })

                .setNegativeButton(getResources().getString(R.string.no), null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Set before the feed or any marker can ask for an image.
        imageLoader = ImageLoaderManager.getInstance().getImageLoader();

        // Devices whose isTablet resource is false are held in portrait.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Created before the map is requested, since every marker path appends to it.
        markers = new ArrayList<>();
        this.setToken(getIntent().getStringExtra("token"));

        // The fleet load starts in onMapReady, so its callbacks always find the map.
        ((com.google.android.gms.maps.MapView) findViewById(R.id.map)).getMapAsync(this);

        // Clears the marker bookkeeping and singleSelection before asking for a fresh fleet;
        // drawing the result is left to the callbacks.
        AppCompatButton locateAllButton = (AppCompatButton) findViewById(R.id.buttonLocateAll);
        locateAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                singleSelection = false;
                markers.clear();
                equipmentByTitle.clear();
                EquipmentsTask equipmentsTask = new EquipmentsTask(Home.this, true);
                equipmentsTask.listener = Home.this;
                equipmentsTask.execute(Home.this.getToken());
            }
        });

        // Switches the map type to match the checked button; an id that matches none of the three
        // leaves the type unchanged.
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroupMapType);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // map types: 1 normal, 2 satellite, 4 hybrid
                if (R.id.radioButtonStandard == checkedId)
                    map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
                else if (R.id.radioButtonSattelite == checkedId)
                    map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE);
                else if (R.id.radioButtonHybrid == checkedId)
                    map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID);
            }
        });

        // The feed loads in the background and reports to onFeedLoaded, which starts the rotation.
        PublicityFeedLoader publicityLoader;
        publicityLoader = new PublicityFeedLoader();
        publicityLoader.listener = this;
        publicityLoader.execute();

        // Keeps the soft keyboard hidden when the activity opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        configureMapLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        // Phones get a collapsible SearchView that drives the spinner; other devices only inflate
        // the plain menu.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            menuInflater.inflate(R.menu.home_phone, menu);

            final MenuItem menuItem = menu.findItem(R.id.action_search);
            // Built with the action bar's themed context so it matches the bar, and set below as
            // the search item's action view.
            final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());

            android.support.v4.view.MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            android.support.v4.view.MenuItemCompat.setActionView(menuItem, searchView);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // The searchable configuration comes from this activity's own component.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setImeOptions(searchView.getImeOptions() | 0x1000);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    query.toUpperCase();

                    // Each keystroke builds a fresh result list, adapter and selection listener;
                    // before any list has been loaded nothing happens.
                    if (equipmentList != null && equipmentList.size() > 0) {
                        int textLength = query.length();
                        // Example: query "ab" against a vehicle whose getDriver() is "Carlos" and
                        // getBrand() is "Fabx": the length test passes, "carlos" has no "ab",
                        // "fabx" does, so the vehicle is added once.
                        filteredEquipment = new ArrayList<>();

                        for (Vehicle equipment : equipmentList) {
                            // A vehicle is tested only when the query is no longer than the
                            // longest of its getDriver(), getBrand() and getPlate().
                            // It then matches case-insensitively on getDriver(), then getBrand(), then getPlate(); the
                            // else-if chain adds each vehicle at most once. Example: query "abc"
                            // skips a vehicle whose getDriver(), getBrand() and getPlate() are all shorter than "abc".
                            if (textLength <= Math.max(equipment.getDriver().length(), Math.max(equipment.getBrand().length(), equipment.getPlate().length()))) {
                                if (equipment.getDriver().toLowerCase().contains(query.toString().toLowerCase()))
                                    filteredEquipment.add(equipment);
                                else if (equipment.getBrand().toLowerCase().contains(query.toString().toLowerCase()))
                                    filteredEquipment.add(equipment);
                                else if (equipment.getPlate().toLowerCase().contains(query.toString().toLowerCase()))
                                    filteredEquipment.add(equipment);
                            }
                        }

                        // The "locate all" entry is dropped only when it comes first and its getDriver()
                        // equals the resource text exactly.
                        if (filteredEquipment.size() > 0 && filteredEquipment.get(0).getDriver().equals(getResources().getString(R.string.string_locate_all)))
                            filteredEquipment.remove(0);

                        // Replaces the previous adapter; the listener below reads vehicles from
                        // this adapter, so positions match the rows shown.
                        EquipmentDropdownAdapter adapter = new EquipmentDropdownAdapter(Home.this, filteredEquipment);
                        equipmentSpinner.setAdapter(adapter);

                        // The dropdown is shown only while there is query text.
                        if (query.length() > 0)
                            equipmentSpinner.setVisibility(View.VISIBLE);
                        else
                            equipmentSpinner.setVisibility(View.GONE);

                        // query and adapter are the values from this keystroke, so the listener
                        // picks its branch by the text typed when it was installed, not by what
                        // the box holds at selection time.
                        equipmentSpinner.setOnItemSelectedListener(
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // With text, only the chosen vehicle is drawn, and its
                                        // info window opens because singleSelection is set before
                                        // the marker is added.
                                        if (query.length() > 0) {
                                            Vehicle equipment = (Vehicle) adapter.getItem(position);

                                            if (map != null) {
                                                singleSelection = true;
                                                map.clear();

                                                if (equipment != null) {
                                                    addEquipmentMarker(equipment);
                                                    moveCamera(equipment.getLatitude(), equipment.getLongitude(), 15);
                                                }

                                            } else {
                                                if (checkPlayServices()) {
                                                    if (map != null) {
                                                        if (filteredEquipment.size() > 0) {
                                                            map.clear();
                                                            markers.clear();
                                                            singleSelection = false;

                                                            for (int i = 0; i < filteredEquipment.size(); i++) {
                                                                Vehicle filtered = filteredEquipment.get(i);
                                                                addEquipmentMarker(filtered);
                                                                moveCamera(filtered.getLatitude(), filtered.getLongitude(), 15);
                                                            }

                                                            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                                                            for (com.google.android.gms.maps.model.MarkerOptions marker : markers) {
                                                                boundsBuilder.include(marker.getPosition());
                                                            }

                                                            final com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50);
                                                            map.setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback() {
                                                                @Override
                                                                public void onMapLoaded() {
                                                                    map.moveCamera(cameraUpdate);
                                                                    map.animateCamera(cameraUpdate);
                                                                }
                                                            });
                                                        }
                                                    }
                                                    if (map != null) map.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
                                                        @Override
                                                        public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                                                            Vehicle equipment = equipmentByTitle.get(marker.getTitle());
                                                            Intent intent = new Intent(Home.this, Routes.class);
                                                            intent.putExtra("equipmentID", equipment.getVehicleId());
                                                            intent.putExtra("token", token);
                                                            intent.putExtra("name", equipment.getDriver());
                                                            intent.putExtra("brand", equipment.getBrand());
                                                            startActivity(intent);
                                                        }
                                                    });
                                                }
                                            }
                                        } else if (query.length() == 0) {
                                            // Empty query: every vehicle passed the filter, since
                                            // every string contains the empty string, so this
                                            // redraws the whole of filteredEquipment with 50 px
                                            // bounds; no entry is skipped because the filter
                                            // already dropped a leading locate-all entry.
                                            if (checkPlayServices()) {
                                                if (map != null) {
                                                    if (filteredEquipment.size() > 0) {
                                                        map.clear();
                                                        markers.clear();
                                                        singleSelection = false;

                                                        for (int i = 0; i < filteredEquipment.size(); i++) {
                                                            Vehicle equipment = filteredEquipment.get(i);
                                                            addEquipmentMarker(equipment);
                                                            moveCamera(equipment.getLatitude(), equipment.getLongitude(), 15);
                                                        }

                                                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                                                        for (com.google.android.gms.maps.model.MarkerOptions marker : markers) {
                                                            boundsBuilder.include(marker.getPosition());
                                                        }

                                                        final com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50);
                                                        map.setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback() {
                                                            @Override
                                                            public void onMapLoaded() {
                                                                map.moveCamera(cameraUpdate);
                                                                map.animateCamera(cameraUpdate);
                                                            }
                                                        });
                                                    }
                                                }
                                                map.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
                                                    @Override
                                                    public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                                                        Vehicle equipment = equipmentByTitle.get(marker.getTitle());
                                                        Intent intent = new Intent(Home.this, Routes.class);
                                                        intent.putExtra("equipmentID", equipment.getVehicleId());
                                                        intent.putExtra("token", token);
                                                        intent.putExtra("name", equipment.getDriver());
                                                        intent.putExtra("brand", equipment.getBrand());
                                                        startActivity(intent);
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                }
                        );
                    }

                    // Returning true marks the text change as handled.
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String newText) {
                    // Returning true consumes the submit, so SearchView does not launch its
                    // default search.
                    return true;
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning true overrides SearchView's default close behaviour of clearing
                    // the text and collapsing the view.
                    return true;
                }
            });

            searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // When the search view leaves the window, as when its action item collapses,
                    // the spinner is rebuilt from equipmentList so the search results are replaced
                    // by the full list.
                    if (equipmentList != null)
                        onVehiclesUpdated(equipmentList);
                }
            });

            SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    return true;
                }
            };

        } else
            menuInflater.inflate(R.menu.home, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Manual refresh runs the same fleet load as onMapReady, then passes the item on to
            // the superclass.
            case R.id.action_refresh: {
                EquipmentsTask equipmentsTask = new EquipmentsTask(this, true);
                equipmentsTask.listener = this;
                equipmentsTask.execute(this.getToken());

                break;
            }

            // The search item is handled by its action view, so the press is consumed here.
            case R.id.action_search: {
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further feed ticks, so the timer no longer posts work for this activity.
        if (publicityTimer != null)
            publicityTimer.cancel();
    }

    @Override
    public void onEntries(ArrayList<ReportEntry> reportList) {

    }

    /**
     * Starts the image prefetch and the position load for the delivered list.
     */
    @Override
    public void onVehicles(ArrayList<Vehicle> equipmentList) {
        this.prefetchImagesAndRoutes(equipmentList);
    }

    /**
     * Shows only entry 0 of the delivered list, centred at zoom 15, with its info window open
     * because singleSelection is set first.
     */
    @Override
    public void onVehiclesLoaded(ArrayList<Vehicle> equipmentList) {

        if (equipmentList != null) {
            singleSelection = true;
            Vehicle equipment = equipmentList.get(0);

            if (map != null) {
                map.clear();
                addEquipmentMarker(equipment);
                moveCamera(equipment.getLatitude(), equipment.getLongitude(), 15);
            }
        }
    }

    /**
     * Replaces equipmentList with this list less its entry 0, the locate-all entry, and draws
     * every vehicle, as refreshMarkers does by skipping entry 0.
     */
    @Override
    public void onVehiclesFiltered(ArrayList<Vehicle> equipmentList) {
        markers.clear();
        equipmentByTitle.clear();
        equipmentList.remove(0);
        this.equipmentList = equipmentList;
        listView = null;
        // Looked up on every delivery; the adapter and item-click handler below are replaced each
        // time.
        listView = (ListView) findViewById(R.id.list);

        final EquipmentAdapter adapter = new EquipmentAdapter(this, equipmentList);
        listView.setAdapter(adapter);
        // A row tap shows that vehicle alone; singleSelection is set before adding so its info
        // window opens.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                singleSelection = true;
                Vehicle equipment = (Vehicle) adapter.getItem(position);
                map.clear();
                addEquipmentMarker(equipment);
                moveCamera(equipment.getLatitude(), equipment.getLongitude(), 15);
            }
        });

        if (checkPlayServices()) {
            if (map != null) {
                singleSelection = false;

                if (equipmentList.size() > 0) {
                    for (int i = 0; i < equipmentList.size(); i++) {
                        Vehicle equipment = equipmentList.get(i);
                        addEquipmentMarker(equipment);
                        moveCamera(equipment.getLatitude(), equipment.getLongitude(), 15);
                    }

                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                    for (com.google.android.gms.maps.model.MarkerOptions marker : markers) {
                        boundsBuilder.include(marker.getPosition());
                    }

                    // Deferred to the map-loaded callback for the same reason as in
                    // refreshMarkers, with 50 px padding.
                    final com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50);
                    map.setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            map.moveCamera(cameraUpdate);
                            map.animateCamera(cameraUpdate);
                        }
                    });
                }
            }
            if (map != null) map.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                    Vehicle equipment = equipmentByTitle.get(marker.getTitle());
                    Intent intent = new Intent(Home.this, Routes.class);
                    intent.putExtra("equipmentID", equipment.getVehicleId());
                    intent.putExtra("token", token);
                    intent.putExtra("name", equipment.getDriver());
                    intent.putExtra("brand", equipment.getBrand());
                    startActivity(intent);
                }
            });

            // Ties map markers to list rows: a tapped marker checks the row of its
            // vehicle.
            if (map != null) map.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                    // matched by the vehicle's name, the marker's title
                    for (int i = 0; i < listView.getCount(); i++)
                        if (((Vehicle) listView.getItemAtPosition(i)).getDriver().equals(marker.getTitle()))
                            listView.setItemChecked(i, true);
                    // Returning true suppresses the map's default marker handling, which would
                    // move the camera and open the window, so the info window is opened here by
                    // hand.
                    marker.showInfoWindow();
                    return true;
                }
            });
        }

        // Its watcher reads Home.this.equipmentList on each edit, so it always filters the most
        // recently stored list.
        AppCompatEditText textView = (AppCompatEditText) this.findViewById(R.id.editTextSearch);

        // Tablet-style filter: runs on every keystroke, rebuilds the list adapter and redraws the
        // map. Unlike the phone search it matches only getDriver() and getBrand().
        // Each new list replaces the filter the last one added.
        textView.removeTextChangedListener(searchWatcher);
        textView.addTextChangedListener(searchWatcher = new TextWatcher() {

            @Override
            @SuppressLint("DefaultLocale")
            public void onTextChanged(final CharSequence s, int start,
                                      int before, int count) {
                // Runs on each edit; the list adapter and row-click handler are rebuilt around the
                // new matches.
                if (Home.this.equipmentList.size() > 0) {
                    int textLength = s.length();
                    final ArrayList<Vehicle> matchedList = new ArrayList<Vehicle>();

                    for (final Vehicle equipment : Home.this.equipmentList) {
                        // Example: text "ab" against a vehicle whose getDriver() and getBrand()
                        // are "A" and "B": length 2 exceeds both, so the vehicle is skipped
                        // without any contains test.
                        if (textLength <= Math.max(equipment.getDriver().length(), equipment.getBrand().length())) {
                            if (equipment.getDriver().toLowerCase().contains(s.toString().toLowerCase()))
                                matchedList.add(equipment);
                            else if (equipment.getBrand().toLowerCase().contains(s.toString().toLowerCase()))
                                matchedList.add(equipment);
                        }
                    }

                    final EquipmentAdapter adapter = new EquipmentAdapter(Home.this, matchedList);
                    listView.setAdapter(adapter);
                    // Rows are read from matchedList by position, which matches the adapter just
                    // set.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            singleSelection = true;

                            final Vehicle equipment = matchedList.get(position);
                            map.clear();
                            addEquipmentMarker(equipment);
                            moveCamera(equipment.getLatitude(), equipment.getLongitude(), 15);
                        }
                    });

                    // With no matches nothing is redrawn, so the map keeps its previous markers.
                    if (checkPlayServices()) {
                        if (map != null) {
                            if (matchedList.size() > 0) {
                                map.clear();
                                markers.clear();

                                // Non-empty text sets singleSelection, so each matched marker
                                // opens its info window as it is added; since the map shows one
                                // info window at a time, the last vehicle drawn keeps it.
                                if (textLength == 0)
                                    singleSelection = false;
                                else
                                    singleSelection = true;

                                for (int i = 0; i < matchedList.size(); i++) {
                                    Vehicle equipment = matchedList.get(i);
                                    addEquipmentMarker(equipment);
                                    moveCamera(equipment.getLatitude(), equipment.getLongitude(), 15);
                                }

                                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                                for (com.google.android.gms.maps.model.MarkerOptions marker : markers) {
                                    boundsBuilder.include(marker.getPosition());
                                }

                                // Padding here is 5 px, tighter than the 50 or 60 px of the other
                                // redraws.
                                final com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 5);
                                map.setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback() {
                                    @Override
                                    public void onMapLoaded() {
                                        map.moveCamera(cameraUpdate);
                                        map.animateCamera(cameraUpdate);
                                    }
                                });
                            }
                        }
                        if (map != null) map.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                                Vehicle e = equipmentByTitle.get(marker.getTitle());
                                Intent intent = new Intent(Home.this, Routes.class);
                                intent.putExtra("equipmentID", e.getVehicleId());
                                intent.putExtra("token", token);
                                intent.putExtra("name", e.getDriver());
                                intent.putExtra("brand", e.getBrand());
                                startActivity(intent);
                            }
                        });
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onVehiclesUpdated(ArrayList<Vehicle> equipmentList) {
        // Stored with its locate-all entry 0 intact; spinner position 0 is that entry.
        this.equipmentList = equipmentList;
        ListView listView = (ListView) findViewById(android.R.id.list);

        equipmentSpinner = null;
        // The spinner is shown as soon as a list arrives; the phone search hides it again while
        // its box is empty.
        equipmentSpinner = (AppCompatSpinner) findViewById(R.id.spinnerEquip);

        equipmentSpinner.setVisibility(View.VISIBLE);

        spinnerAdapter = new EquipmentDropdownAdapter(this, equipmentList);

        equipmentSpinner.setAdapter(spinnerAdapter);
        equipmentSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 redraws the whole fleet via refreshMarkers, which skips that
                        // entry; any other position shows only that vehicle.
                        if (position == 0)
                            refreshMarkers();
                        else {
                            singleSelection = true;
                            Vehicle equipment = (Vehicle) spinnerAdapter.getItem(position);

                            if (map != null) {
                                map.clear();
                                addEquipmentMarker(equipment);
                                moveCamera(equipment.getLatitude(), equipment.getLongitude(), 15);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );
    }

    /**
     * Requests each vehicle's image from entry 1 on, skipping the locate-all entry, with listeners
     * that ignore the result, then starts EquipmentPositionsTask with the whole list, entry 0
     * included, and the token.
     */
    public void prefetchImagesAndRoutes(ArrayList<Vehicle> equipmentList) {
        if (equipmentList != null && equipmentList.size() > 0) {

            for (int i = 1; i < equipmentList.size(); i++) {
                Vehicle equipment = equipmentList.get(i);
                String equipmentPhoto = equipment.getImageUrl();

                // Only the request's effect inside imageLoader matters here; addEquipmentMarker
                // later asks for the same URLs.
                imageLoader.get(equipmentPhoto, new com.android.volley.toolbox.ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean arg1) { }

                    @Override
                    public void onErrorResponse(VolleyError error) { }
                });

            }

            EquipmentPositionsTask equipmentPositionsTask = new EquipmentPositionsTask(this, equipmentList, true);
            equipmentPositionsTask.listener = this;
            equipmentPositionsTask.execute(this.getToken());
        }
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Jumps without animation to the point at the given zoom; map must already be set.
     */
    private void moveCamera(double latitude, double longitude, float zoom) {
        com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
        map.moveCamera(cameraUpdate);
    }

    /**
     * Adds one vehicle's marker and records it in equipmentByTitle and markers. Callers must call
     * map.clear() first if the map should show only the new set.
     */
    private void addEquipmentMarker(final Vehicle equipment) {
        // The options object is kept in markers after addMarker, so its position still feeds the
        // camera bounds.
        final com.google.android.gms.maps.model.MarkerOptions marker = new com.google.android.gms.maps.model.MarkerOptions();

        // The title doubles as the key into equipmentByTitle and as the value onMarkerClick
        // compares with list rows.
        marker.title(equipment.getDriver());

        LatLng latLng = new LatLng(equipment.getLatitude(), equipment.getLongitude());

        marker.position(latLng);
        marker.snippet(getResources().getString(R.string.click_to_get_routes));

        String equipmentPhoto = equipment.getImageUrl();

        // Volley's ImageLoader.get calls onResponse at once, with the bitmap when the URL is
        // cached and otherwise with a null bitmap. So before addMarker below the icon is the 72x72
        // photo on a cache hit and the default drawable on a miss; a later network response only
        // changes this options object, not the marker already added.
        imageLoader.get(equipmentPhoto, new com.android.volley.toolbox.ImageLoader.ImageListener() {
            @Override
            public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean arg1) {
                if (response.getBitmap() != null) {
                    Bitmap bitmap = response.getBitmap();
                    marker.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(resizeBitmap(bitmap, 72, 72)));
                } else
                    marker.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.defaultequip));
            }

            @Override
            public void onErrorResponse(VolleyError arg0) { }
        });

        // Added before the window calls below, because showInfoWindow and isInfoWindowShown act on
        // the live Marker, not on the options.
        com.google.android.gms.maps.model.Marker addedMarker = map.addMarker(marker);

        // singleSelection decides which call is made on the new marker: showInfoWindow() for a single vehicle,
        // hideInfoWindow() otherwise and only when isInfoWindowShown() is true.
        if (singleSelection)
            addedMarker.showInfoWindow();
        else
            if (addedMarker.isInfoWindowShown())
                addedMarker.hideInfoWindow();

        equipmentByTitle.put(equipment.getDriver(), equipment);
        markers.add(marker);
    }

    /**
     * Scales width and height separately to the requested size, so the aspect ratio is not kept; a
     * 144x96 bitmap gets factors 0.5 and 0.75 and comes out 72x72. The final false turns off
     * filtering.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The float cast keeps the fraction; integer division would give 72 / 144 = 0 for any
        // bitmap larger than the target.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }

    /**
     * Starts a rotation over the delivered items.
     */
    @Override
    public void onFeedLoaded(ArrayList<ReportFilter> publicities) {
        // A failed or empty feed has nothing to rotate.
        if (publicities == null || publicities.isEmpty())
            return;
        this.publicities = publicities;
        // The first tick runs at once (delay 0), then one every 15000 ms, that is every 15
        // seconds, each on the Timer's own thread.
        publicityTimer = new Timer();
        // -1 makes the first tick show item 0.
        publicityIndex = -1;
        publicityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                showNextPublicity();
            }
        }, 0, 15000);
    }

}
