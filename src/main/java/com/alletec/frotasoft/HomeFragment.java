package com.alletec.frotasoft;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.alletec.frotasoft.adapter.EquipmentAdapter;
import com.alletec.frotasoft.adapter.EquipmentDropdownAdapter;
import com.alletec.frotasoft.callbacks.EntryListCallback;
import com.alletec.frotasoft.callbacks.VehicleCallback;
import com.alletec.frotasoft.models.ReportEntry;
import com.alletec.frotasoft.models.ReportFilter;
import com.alletec.frotasoft.models.Vehicle;
import com.alletec.frotasoft.network.EquipmentGroupsTask;
import com.alletec.frotasoft.network.EquipmentPositionTask;
import com.alletec.frotasoft.network.EquipmentPositionsTask;
import com.alletec.frotasoft.network.EquipmentsTask;
import com.alletec.frotasoft.network.NearbyLocationsTask;
import com.alletec.frotasoft.network.SessionHelper;
import com.alletec.frotasoft.publicity.PublicityFeedLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends Fragment implements EntryListCallback, VehicleCallback,
        PublicityFeedLoader.FeedListener, OnMapReadyCallback, com.google.maps.android.clustering.ClusterManager.OnClusterInfoWindowClickListener<Vehicle>, com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener,
        com.google.maps.android.clustering.ClusterManager.OnClusterItemInfoWindowClickListener<Vehicle>, GoogleMap.OnCameraMoveStartedListener {

    /**
     * Tag for the Log.i calls in this class, which only run while FeatureFlags.enabled is set.
     */
    private String logTag = "HOME FRAGMENT";
    MainActivity mainActivity = new MainActivity();
    AHBottomNavigation bottomNavigation;

    /**
     * Created in onMapReady together with clusterManager; its getMarker lookup is how a tapped
     * cluster item's marker is found so its info window can be opened.
     */
    EquipmentClusterRenderer clusterRenderer;
    /**
     * Tablet-only state flipped by toggleSidebar. False means the left list and the ad bar are
     * visible and only the maximize button shows; true means both are gone and only the minimize
     * button shows.
     */
    private boolean sidebarHidden = false;
    private float lastZoom;
    private Canvas markerCanvas;
    /**
     * Both values are read from MainActivity once, in onCreateView. The marker renderer draws a
     * locked or unlocked badge only when lockMode is non-empty and equals "lockBySMS", or when
     * lockPermission equals "lockEquipments".
     */
    private String lockMode;
    private String lockPermission;
    boolean selectionActive;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment. The timer
     * tasks post to it so the network tasks and view updates start on that thread rather than on
     * the Timer's own background thread.
     */
    private Handler handler = new Handler();
    /**
     * refreshTimer repeats the groups-then-vehicles refresh, routeTimer polls one vehicle's
     * position while tracking, and publicityTimer rotates the ad banner every 30 seconds. A
     * cancelled java.util.Timer cannot accept new tasks, so every restart builds a new Timer
     * object.
     */
    private Timer refreshTimer;
    private Timer routeTimer;
    private Timer publicityTimer;
    /**
     * Satellite count of the followed vehicle. It is refreshed from each vehicle passed to
     * onVehiclesLoaded and on every tab selection, and startFollowTimer sends its current value as
     * text with each position request.
     */
    private int equipmentStatus = 0;
    /**
     * Polling period in seconds, from the "refreshTime" preference with a default of 60. Both
     * repeating timers multiply it by 1000, so 60 becomes a 60000 ms period;
     * Timer.scheduleAtFixedRate rejects a period of zero or less with IllegalArgumentException.
     */
    private int refreshSeconds;
    /**
     * When true, a vehicle refresh fits the camera around all markers. A user gesture or map tap
     * outside tracking, a cluster tap, or picking a single vehicle sets it false so later
     * refreshes keep the user's view; locate-all, the refresh menu, onResume and choosing a group
     * set it back to true.
     */
    private boolean autoZoom = false;
    /**
     * True after a group is picked in showGroupDialog; onVehicles then keeps only vehicles tagged
     * with selectedGroup. The locate-all button, the refresh menu item and onResume clear it
     * again.
     */
    private boolean groupFilter = false;
    private boolean loadingGroups = false;
    /**
     * Set once spinner position 0 has run locateAll; the next pick of position 0 restarts the
     * refresh with autoZoom instead. Every onVehiclesUpdated call resets it to false.
     */
    private boolean locateAllDone;
    /**
     * The vehicle the bottom bar acts on and whose info window getInfoWindow fills in. Several
     * paths rebind it through equipmentsByName, so it can become null for a vehicle whose marker
     * has not been prepared; every tab handler checks for that first.
     */
    private Vehicle selectedEquipment;
    /**
     * The vehicle last tapped as a cluster item in onMapReady; getInfoContents draws its window
     * from this rather than from selectedEquipment.
     */
    private Vehicle hoveredEquipment;
    /**
     * True while one vehicle is being followed (bottom tab 4). It switches marker titles to speed
     * and location, hides the ad banner, keeps map taps and gestures from clearing autoZoom, and
     * stops info-window taps from opening the routes screen.
     */
    private boolean tracking = false;
    private Paint markerPaint;
    private int spinnerPosition;
    /**
     * From the "offline" preference. When set, the offline label is shown and the banner starts
     * with a built-in image and a fixed link.
     */
    boolean offline;

    private ImageView publicityImage;
    private ProgressBar progressBar;
    private EquipmentDropdownAdapter equipmentSpinnerAdapter;

    private AppCompatButton minimizeButton;

    private AppCompatButton maximizeButton;
    private AppCompatButton mapTypeButton;

    /**
     * Last non-empty list passed to setNearbyEquipments. Tab 2 passes it to NearbyLocationsTask,
     * and tab 4 and onResume pass it to startFollowTimer.
     */
    private ArrayList<Vehicle> nearbyList;
    private ArrayList<ReportFilter> publicities;
    /**
     * Index of the banner item shown next: null before any feed has loaded, -1 right after
     * onFeedLoaded so the first tick lands on 0.
     */
    private Integer publicityIndex;
    private ArrayList<ReportEntry> groups;
    /**
     * Positions gathered while following, one per poll in onVehiclesLoaded, which redraws the
     * whole line from them each time. It is cleared whenever the selection or the mode changes, so
     * a new follow starts with an empty route.
     */
    private ArrayList<LatLng> routePoints;
    /**
     * equipments is the list bound to the side list and the clusters, replaced by each
     * onVehiclesFiltered and onVehiclesUpdated. allEquipments is the list last stored by
     * onVehicles, group-filtered when groupFilter is set, and unfilteredEquipments keeps the last
     * unfiltered one so a group can be applied without a new request.
     */
    private ArrayList<Vehicle> equipments;
    private ArrayList<Vehicle> allEquipments;
    private ArrayList<Vehicle> unfilteredEquipments;
    /**
     * Matches of the phone search view, rebuilt on each keystroke in onQueryTextChange and read
     * again by the dropdown's selection listener.
     */
    private ArrayList<Vehicle> searchResults;
    private ArrayList<MarkerOptions> markers;
    private MapView mapView;

    private GoogleMap googleMap;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * 0 means a normal map and 1 a hybrid map; the value is persisted under the "mapselect"
     * preference key.
     */
    private int mapType;

    private AppCompatSpinner equipmentSpinner;
    private ListView equipmentList;
    /**
     * Kept so that onVehiclesFiltered can remove the watcher it added last time before adding a
     * new one over the new list.
     */
    private TextWatcher searchWatcher;

    private com.android.volley.toolbox.ImageLoader imageLoader;
    private EquipmentAdapter equipmentListAdapter;
    private PolylineOptions routeOptions;
    private Polyline routePolyline;
    private MarkerOptions selectedMarker;
    private String token;
    /**
     * Tag value chosen in the group dialog, taken from the matching ReportEntry's getValue and
     * compared with equals against every tag of every vehicle.
     */
    private String selectedGroup;
    private com.google.maps.android.clustering.ClusterManager<Vehicle> clusterManager;
    private LocationTracker gps;
    boolean tablet;
    /**
     * Keyed by vehicle name (filled by the cluster renderer). Every lookup in this class passes a
     * name, never getVehicleId().
     */
    private Map<String, Vehicle> equipmentsByName = new HashMap<>();
    private LayoutInflater layoutInflater;
    /**
     * Id of the vehicle being followed; tab 4 sets it and onResume reuses it to restart polling
     * after a pause.
     */
    private String equipmentId;

    /**
     * Built in onEntries from the group keys and shown by showGroupDialog; it stays null until the
     * first groups result arrives.
     */
    private ArrayAdapter<String> groupAdapter;
    /**
     * The marker whose info window was built last; onVehiclesLoaded reopens its window before each
     * route redraw.
     */
    private Marker infoMarker;
    private Tracker analytics;
    private View rootView;

    /**
     * Creates a SessionHelper and keeps no reference to it; any effect comes from that constructor
     * alone.
     */
    public HomeFragment() {
        new SessionHelper();
    }

    /**
     * Cuts a circle out of the input: the output is a square whose side is the shorter input side,
     * a filled circle of half that side is drawn, and SRC_IN then keeps source pixels only where
     * the circle is. For a 100x60 input the output is 60x60 with radius 30 centred at (30,30); the
     * source is drawn at its own size from the top-left, so its right 40 columns fall outside. The
     * integer halving floors odd sides, e.g. 71 gives 35.
     */
    public static Bitmap roundBitmap(Bitmap input) {
        Bitmap output;
        if (input.getWidth() > input.getHeight()) {
            output = Bitmap.createBitmap(input.getHeight(), input.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            output = Bitmap.createBitmap(input.getWidth(), input.getWidth(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
        float roundPx;
        if (input.getWidth() > input.getHeight()) {
            roundPx = input.getHeight() / 2;
        } else {
            roundPx = input.getWidth() / 2;
        }
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Starts from a fully transparent canvas so every pixel outside the circle stays
        // transparent after the SRC_IN pass.
        canvas.drawARGB(0, 0, 0, 0);
        // Only this colour's opaque alpha matters: SRC_IN takes the colour from the source bitmap
        // and uses the circle's alpha as the mask.
        paint.setColor(0xff424242);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);
        return output;
    }


    /**
     * Inflates the layout, starts the MapView and asks for the map asynchronously, reads
     * preferences, wires the locate-all, map-type and tablet sidebar buttons, and starts loading
     * the ad feed. The vehicle refresh itself is not started here; onResume starts it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_home, container, false);
        layoutInflater = inflater;



        // Keeps this instance, and with it the lists and timer fields, across configuration
        // changes; the view hierarchy is still rebuilt, which is why onCreateView looks every view
        // up again.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        getActivity().setTitle(getResources().getString(R.string.title_activity_home));
        mapView = (MapView) rootView.findViewById(R.id.map);
        // A MapView needs its host's lifecycle forwarded by hand; here onCreate and onResume are
        // forwarded right away so the map is live as soon as the view exists.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        // onMapReady arrives later; until then googleMap is null, and code that uses it must
        // either check for null or run only after that callback.
        mapView.getMapAsync(this);

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }


        new com.google.maps.android.ui.IconGenerator(getActivity());
        routePoints = new ArrayList<>();

        publicityImage = (ImageView) rootView.findViewById(R.id.imageViewPublicity);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferencesEditor = preferences.edit();
        // Read once here and again in onResume; refreshSeconds is read only here, so a changed
        // interval takes effect on the next view creation.
        offline = preferences.getBoolean("offline", false);
        refreshSeconds = preferences.getInt("refreshTime", 60);

        // In offline mode the banner starts with a built-in image and a fixed link. The feed is
        // still requested below, and if it returns, onFeedLoaded replaces this banner through the
        // rotation.
        if (offline) {
            AppCompatTextView offlineText = (AppCompatTextView) rootView.findViewById(R.id.textViewOffline);
            offlineText.setVisibility(View.VISIBLE);
            publicityImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(MyApplication.getAppContext(), R.drawable.pub_generico_600x100));

            // Runs for every touch event the image receives, not only taps: it logs an analytics
            // event when a tracker exists and opens PublicityViewer with the link; returning false
            // leaves the event unconsumed.
            publicityImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (analytics != null) {

                        analytics.send((new HitBuilders.EventBuilder())
                                .setCategory("Action")
                                .setAction("Image Ad")
                                .setLabel("www.vendor.example").build());
                    }
                    Intent histIntent = new Intent(MyApplication.getAppContext(), PublicityViewer.class);
                    histIntent.putExtra("url", "http://www.vendor.example");
                    HomeFragment.this.startActivity(histIntent);
                    return false;
                }
            });
        }


        lockMode = MainActivity.getPermissions();
        lockPermission = MainActivity.getPermissionsGPRS();

        imageLoader = ImageLoaderManager.getInstance().getImageLoader();

        // Phones are locked to portrait; only tablets wire the two sidebar buttons below and get
        // the plain options menu.
        tablet = MyApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
        if (!tablet) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        analytics = ((MyApplication) getActivity().getApplication()).getTracker();
        markers = new ArrayList<MarkerOptions>();
        setToken(MainActivity.getToken());



        // This button does not call locateAll(): it resets the selection and view flags, empties
        // the name map, and clearMap restarts the refresh timer, whose next run reloads groups and
        // vehicles with autoZoom true so the camera refits.
        AppCompatButton locateAll = (AppCompatButton) rootView.findViewById(R.id.buttonLocateAll);
        locateAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                groupFilter = false;
                autoZoom = true;
                selectionActive = false;
                markers.clear();
                // Emptied so that no lookup can return a vehicle from before the reload; the
                // renderer refills the map as the new markers are prepared.
                equipmentsByName.clear();
                clearMap();
            }

        });

        mapTypeButton = (AppCompatButton) rootView.findViewById(R.id.buttonMapType);
        mapTypeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleMapType();
            }

        });

        // Only tablet layouts have these two buttons. Both call toggleSidebar, and exactly one is
        // visible at a time, starting with maximize.
        if (tablet) {
            maximizeButton = (AppCompatButton) rootView.findViewById(R.id.buttonMaximizeMap);
            maximizeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleSidebar();
                }

            });


            minimizeButton = (AppCompatButton) rootView.findViewById(R.id.buttonMinimizeMap);
            minimizeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleSidebar();
                }

            });
            maximizeButton.setVisibility(View.VISIBLE);
            minimizeButton.setVisibility(View.GONE);
        }

        // googleMap is normally still null at this point, so this only loads the stored type into
        // mapType; onMapReady calls loadMapType again to apply it to the map.
        loadMapType();

        // Loads the ad feed in the background; the result comes back through onFeedLoaded, which
        // starts the banner rotation timer.
        PublicityFeedLoader feedLoader = new PublicityFeedLoader();
        feedLoader.listener = this;
        feedLoader.execute();

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        progressBar = (ProgressBar) rootView.findViewById(R.id.indeterminateBar);
        progressBar.setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * Asks for fine location with request code 100, which onRequestPermissionsResult matches. When
     * the system says a rationale should be shown, a dialog explains first and its OK button makes
     * the request; otherwise the request is made at once. Nothing happens when the permission is
     * already granted.
     */
    private void requestLocationPermission() {
        try {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.location_permission));
                    builder.setMessage(getResources().getString(R.string.location_permission_text));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            HomeFragment.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                        }
                    });
                    builder.create().show();
                } else {

                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows publicities[publicityIndex]: Glide loads the image from the item's getStartDate()
     * value, and the touch listener logs and opens the item's getEndDate() value as the link. With
     * an empty feed or a null index it falls back to the built-in image and fixed link. It touches
     * views, so it is posted to the UI thread by showNextPublicity.
     */
    private Runnable publicityRunnable = new Runnable() {

        @Override
        public void run() {


            // publicities is non-null here because the runnable is posted only by timers started
            // after onFeedLoaded has stored a non-null feed.
            if (publicities.size() > 0 && publicityIndex != null) {
                final ReportFilter publicity;
                publicity = publicities.get(publicityIndex);

                AppCompatTextView publicityTitle = (AppCompatTextView) rootView.findViewById(R.id.textViewPublicityTitle);
                AppCompatTextView publicityText = (AppCompatTextView) rootView.findViewById(R.id.textViewPublicityText);


                String URL = publicity.getStartDate();

                try {
                    // Glide is started only while the fragment is attached; the
                    // NullPointerException catch covers a detach that happens in between.
                    if (isAdded()) {
                        com.bumptech.glide.Glide.with(MyApplication.getAppContext()).load(URL).into(publicityImage);
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
                publicityImage.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (analytics != null) {

                            analytics.send((new HitBuilders.EventBuilder())
                                    .setCategory("Action")
                                    .setAction("Image Ad")
                                    .setLabel(publicity.getEndDate()).build());
                        }
                        Intent histIntent = new Intent(MyApplication.getAppContext(), PublicityViewer.class);
                        histIntent.putExtra("url", publicity.getEndDate());
                        HomeFragment.this.startActivity(histIntent);
                        return false;
                    }
                });

            } else {
                if (publicityImage != null) {
                    try {

                        publicityImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(MyApplication.getAppContext(), R.drawable.pub_generico_600x100));
                        publicityImage.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                if (analytics != null) {

                                    analytics.send((new HitBuilders.EventBuilder())
                                            .setCategory("Action")
                                            .setAction("Image Ad")
                                            .setLabel("www.vendor.example").build());
                                }
                                Intent histIntent = new Intent(MyApplication.getAppContext(), PublicityViewer.class);
                                histIntent.putExtra("url", "http://www.vendor.example");
                                HomeFragment.this.startActivity(histIntent);
                                return false;
                            }
                        });

                    } catch (NullPointerException npe) {
                        npe.printStackTrace();

                    }
                }

            }


        }

    };


    /**
     * Advances the banner index cyclically, then posts the runnable to the UI thread, since this
     * runs on the Timer thread. From -1 it goes to 0; otherwise it steps forward and wraps from
     * the last item to 0, so three items give -1, 0, 1, 2, 0, 1. With an empty feed it goes from
     * -1 to 0 and stays there, because neither 0 + 1 < 0 nor 0 == -1 holds, and the runnable shows
     * the fallback.
     */
    private void showNextPublicity() {

        Integer publicitiesCount = publicities.size();

        if (publicityIndex == -1) {
            publicityIndex++;
        } else {

            if (publicityIndex + 1 < publicitiesCount)
                publicityIndex++;
            else if (publicityIndex == publicitiesCount - 1)
                publicityIndex = 0;
        }

        mainActivity.runOnUiThread(publicityRunnable);
    }

    /**
     * Turns on the map's my-location layer when fine location is granted. On API 23 and later
     * without the grant it asks for it, and onRequestPermissionsResult calls back here after a
     * grant. Below API 23 runtime permissions do not exist, so the layer is enabled directly, with
     * SecurityException caught.
     */
    private void enableMyLocation () {

        try {
            // 1. Check if permissions are granted, if so, enable the my location layer
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (googleMap != null)
                        googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();

                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestLocationPermission();
            } else {
                try {
                    if (googleMap != null) googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Repositions the map's built-in location button, enables that button and the compass, and
     * installs a camera-change listener. It returns true whenever googleMap is set, even if the
     * button layout step was skipped because mapView was null.
     */
    private boolean setupMapCamera() {
        boolean setupComplete = false;
        View parent = null;

        if (googleMap != null && mapView != null) {

            // Moves the map's own button (view id "2") down from the top edge
            parent = (View) mapView.findViewById(Integer.parseInt("1")).getParent();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parent.findViewById(Integer.parseInt("2")).getLayoutParams();
            // Passing 0 removes the rule before it is added again as TRUE; the margins then push
            // the button 70 px down from the top edge and 13 px in from the right.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.setMargins(0, 70, 13, 0);

            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);


            // The flags live in this anonymous listener and make it act once per crossing of zoom
            // 10: rising to 10 or more runs the first branch once, falling below 10 runs the
            // second once. A new listener, with fresh flags, replaces it whenever setupMapCamera
            // runs again.
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                private float zoom = -1;
                boolean zoomedIn = false;
                boolean zoomedOut = false;

                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    if (equipments != null) {
                        zoom = cameraPosition.zoom;
                        ArrayList<Vehicle> temp = new ArrayList();
                        temp.addAll(equipments);

                        // When equipments holds more entries than the name map, the first element
                        // is dropped from the copy so the loop, which runs equipmentsByName.size()
                        // times, starts at the second vehicle.
                        if (equipments.size() > equipmentsByName.size()) {
                            temp.remove(0);
                        }

                        if (zoom >= 10 && !zoomedIn) {

                            zoomedOut = false;
                            if (equipmentsByName.size() > 0) {
                                markers.clear();
                                for (int i = 0; i < equipmentsByName.size(); i++) {

                                    Vehicle equip = equipmentsByName.get(temp.get(i).getDriver());

                                    if (equip != null) {
                                        lastZoom = cameraPosition.zoom;
                                    }


                                }

                                zoomedIn = true;
                            }

                        } else if (zoom < 10 && !zoomedOut) {
                            zoomedIn = false;
                            if (equipmentsByName.size() > 0) {
                                markers.clear();
                                for (int i = 0; i < equipmentsByName.size(); i++) {

                                    Vehicle equip = equipmentsByName.get(temp.get(i).getDriver());

                                    if (equip != null) {
                                        lastZoom = cameraPosition.zoom;
                                    }


                                }

                                zoomedOut = true;
                            }
                        }
                    }
                }

            });
        }
        if (googleMap != null) {
            setupComplete = true;
        }

        return setupComplete;
    }

    /**
     * Reads "mapselect" into mapType and applies hybrid when the map exists and the value is 1;
     * for 0 nothing is set because a new map starts in normal mode.
     */
    private void loadMapType() {

        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroupMapType);
        mapType = preferences.getInt("mapselect", 0);
        if (googleMap != null && mapType == 1) googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

    }

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
     * system's error dialog, anything else shows a short toast, and in both cases the caller skips
     * its map work.
     */
    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(MyApplication.getAppContext());
        // 0 means the services are available
        if (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            return true;
        }
        else {
            if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 0).show();
            else {
                Toast.makeText(MyApplication.getAppContext(), "Can't connect to Google Play services", Toast.LENGTH_SHORT).show();


            }
            return false;
        }
    }

    /**
     * Rebuilds and shows the five-tab action bar for selectedEquipment; it is called each time a
     * vehicle is picked from the map, list, dropdown or search. Tabs are 0 routes, 1 immobilize, 2
     * proximity, 3 navigation and 4 follow. It also installs a map-click listener that hides the
     * bar outside tracking. googleMap must be set.
     */
    public void setupBottomNavigation() {


        bottomNavigation = (AHBottomNavigation) rootView.findViewById(R.id.bottom_navigation);



        setupBottomNavAnimation();


        // Views and items are cleared first because this runs on every selection; without it each
        // call would add the five items again on top of the old ones.
        bottomNavigation.removeAllViews();

        bottomNavigation.removeAllItems();
        bottomNavigation.refresh();

        // Create items
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.title_activity_routes, R.drawable.routes_nav, R.color.myPrimaryDarkColor);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.title_activity_immobilize, R.drawable.imob_nav, R.color.myPrimaryDarkColor);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.title_activity_proximity, R.drawable.proximity_nav, R.color.myPrimaryDarkColor);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.title_activity_nav, R.drawable.navigation_nav, R.color.myPrimaryDarkColor);
        AHBottomNavigationItem item5 = new AHBottomNavigationItem(R.string.title_activity_follow, R.drawable.tracking_nav, R.color.myPrimaryDarkColor);


        // Add items
        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item4);
        bottomNavigation.addItem(item5);
        bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#212121"));

        bottomNavigation.setAccentColor(Color.parseColor("#FF9912"));
        bottomNavigation.setInactiveColor(Color.parseColor("#FFFFFF"));


        bottomNavigation.setForceTint(false);

        // Set listeners
        bottomNavigation.setVisibility(View.VISIBLE);
        bottomNavigation.restoreBottomNavigation(true);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        // Every tab does nothing when selectedEquipment is null. The whole handler sits in a try,
        // so a failure in any tab is only logged, and it returns true so the tab is shown as
        // selected.
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {

                try {


                    if (selectedEquipment != null) {


                        String equipmentID = selectedEquipment.getVehicleId();

                        String name = selectedEquipment.getDriver();
                        String brand = selectedEquipment.getBrand();

                        Double eLat = selectedEquipment.getLatitude();

                        Double eLong = selectedEquipment.getLongitude();

                        equipmentStatus = selectedEquipment.getSatellites();

                        equipmentId = selectedEquipment.getVehicleId();

                        // Opens RoutesFragment in the container for the selected vehicle, passing
                        // its id, the token, name and brand. Unlike the info-window path in
                        // onVehiclesFiltered, this transaction is not added to the back stack.
                        if (position == 0) {
                            publicityImage.setVisibility(View.VISIBLE);
                            tracking = false;

                            Fragment fragment = new RoutesFragment();
                            Bundle bundle = new Bundle();

                            bundle.putString("equipmentID", equipmentID);
                            bundle.putString("token", token);
                            bundle.putString("name", name);
                            bundle.putString("brand", brand);
                            fragment.setArguments(bundle);
                            FragmentTransaction fragmentTransaction = HomeFragment.this.getFragmentManager()
                                    .beginTransaction();
                            fragmentTransaction.replace(R.id.container, fragment);
                            fragmentTransaction.commit();


                        } else if (position == 1) {
                            publicityImage.setVisibility(View.VISIBLE);
                            tracking = false;
                            ImmobilizeFragment fragment = new ImmobilizeFragment();
                            FragmentTransaction fragmentTransaction = HomeFragment.this.getFragmentManager()
                                    .beginTransaction();
                            fragmentTransaction.replace(R.id.container, fragment);
                            fragmentTransaction.commit();

                        } else if (position == 2) {
                            publicityImage.setVisibility(View.VISIBLE);
                            tracking = false;


                            if (nearbyList != null && nearbyList.size() > 0) {



                                if (bottomNavigation != null) {
                                    bottomNavigation.hideBottomNavigation(true);
                                    bottomNavigation.setVisibility(View.GONE);
                                }
                                if (HomeFragment.this.isAdded()) {
                                    HomeFragment.this.getActivity().setTitle(HomeFragment.this.getResources().getString(R.string.title_activity_proximity));



                                    NearbyLocationsTask nearbyTask = new NearbyLocationsTask(HomeFragment.this.getActivity(), nearbyList);
                                    nearbyTask.callback = HomeFragment.this;
                                    nearbyTask.execute(getToken(), eLat.toString(), eLong.toString(), "distanceKm", "10");



                                }

                            }


                        } else if (position == 3) {
                            publicityImage.setVisibility(View.VISIBLE);
                            tracking = false;
                            if (bottomNavigation != null) {
                                bottomNavigation.hideBottomNavigation(true);
                                bottomNavigation.setVisibility(View.GONE);
                            }


                            gps = new LocationTracker(HomeFragment.this.getActivity());

                            // check if GPS enabled
                            if (gps.canGetLocation()) {

                                double latitude = gps.getLatitude();
                                double longitude = gps.getLongitude();

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + latitude + "," + longitude + "&daddr=" + eLat + "," + eLong + "(" + name + ")" + "&mode=driving"));
                                HomeFragment.this.startActivity(intent);
                            } else {
                                gps.showSettingsAlert(HomeFragment.this.getActivity());
                            }


                        } else if (position == 4) {
                            routePoints.clear();
                            if (routePolyline != null)
                                routePolyline.remove();

                            publicityImage.setVisibility(View.GONE);
                            tracking = true;


                            startFollowTimer(nearbyList, equipmentId);


                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }


        });


        // Replaces any earlier map-click listener. Outside tracking, a tap on empty map shows the
        // banner and hides the bar; while tracking the bar stays.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                if (bottomNavigation != null && !tracking) {
                    publicityImage.setVisibility(View.VISIBLE);
                    bottomNavigation.hideBottomNavigation(true);
                    bottomNavigation.setVisibility(View.GONE);
                }
            }
        });



    }

    /**
     * Builds the layout animation for the bar's child views: each fades in over 750 ms while
     * sliding up from one own-height below over 500 ms. With delay 0.5 the controller starts each
     * child half an animation duration after the one before, so the tabs appear one after another.
     */
    public void setupBottomNavAnimation(){


        // Set up the translation to slide the Bottom Navigation View in
        AnimationSet slideIn = new AnimationSet(true);

        Animation fadeIn  = new AlphaAnimation(0,1);
        fadeIn.setDuration(750);
        slideIn.addAnimation(fadeIn);

        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slide.setDuration(500);
        slideIn.addAnimation(slide);


// Set up an Animation Controller to delay the appearance of each child
        LayoutAnimationController controller= new LayoutAnimationController(slideIn, 0.5f);

// Set the animation for the bottom navigation
        bottomNavigation.setLayoutAnimation(controller);

    }

    /**
     * Replaces any running refresh timer with a new one that first fires after 100 ms and then
     * every refreshSeconds; with the default 60 the runs start at 0.1 s, 60.1 s, 120.1 s and so
     * on. Each run posts to the handler, 100 ms later, which starts EquipmentGroupsTask with the
     * current autoZoom. routeTimer is cancelled only when tracking is set, so calling this while
     * following ends the position polls.
     */
    public void startRefreshTimer() {


        // The old timer is cancelled and purged rather than reused, since a cancelled Timer throws
        // if asked to schedule again.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();

        }

        if (tracking) {
            if (routeTimer != null) {
                routeTimer.cancel();
                routeTimer.purge();
            }
        }
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                handler.postDelayed(new Runnable() {
                    public void run() {

                        // loadingGroups is set here and cleared only in onEntries, so at most one
                        // groups request is outstanding at a time. Until onEntries arrives,
                        // every later tick does nothing.
                        if (isAdded() && !loadingGroups) {
                            if (progressBar != null) {

                                progressBar.setVisibility(View.VISIBLE);
                            } else {
                                progressBar = (ProgressBar) rootView.findViewById(R.id.indeterminateBar);

                                progressBar.setVisibility(View.VISIBLE);
                            }

                            loadingGroups = true;
                            // autoZoom is captured when the task is built, so changing it while
                            // the request is running does not affect this request.
                            EquipmentGroupsTask groupsTask = new EquipmentGroupsTask(getActivity(), autoZoom);
                            groupsTask.listener = HomeFragment.this;
                            groupsTask.execute(getToken());

                        }
                    }
                }, 100);

            }
        }, 100, refreshSeconds * 1000);

    }



    /**
     * Empties the side list and the map, stops follow polls when tracking, hides the bar and
     * restarts the refresh, so the map is redrawn from the next server response rather than from
     * the lists already held.
     */
    public void clearMap() {

        if (equipmentList != null) equipmentList.setAdapter(null);

        if (googleMap != null) googleMap.clear();

        if (tracking) {
            if (routeTimer != null) routeTimer.cancel();
        }
        if (bottomNavigation != null) {
            bottomNavigation.hideBottomNavigation(true);
            bottomNavigation.setVisibility(View.GONE);
        }

        startRefreshTimer();

    }


    public String getToken() {
        return token;
    }

    /**
     * Redraws every vehicle from the lists already held, with no network request: it clears
     * markers, names and cluster items, adjusts equipments and allEquipments as below, adds
     * equipments from index 1 to the cluster manager and, when autoZoom is set, fits the camera
     * with padding 100. clusterManager must exist, so onMapReady has to have run; any exception is
     * logged and the rest skipped.
     */
    public void locateAll() {
        try {

        if (checkPlayServices()) {

            if (googleMap != null) {


                markers.clear();
                equipmentsByName.clear();

                googleMap.clear();
                clusterManager.clearItems();

                if (tracking) {
                    publicityImage.setVisibility(View.GONE);
                    if (routeTimer != null) routeTimer.cancel();

                }

                if (bottomNavigation != null) {
                    bottomNavigation.hideBottomNavigation(true);
                    bottomNavigation.setVisibility(View.GONE);
                }


                if ((equipments != null)) {
                    if (equipments.size() > 1) {
                        if (equipments.size() > 0) {

                            // MainIterator is created once, so only the first outer pass walks
                            // equipments: it removes each entry whose id equals allEquipments'
                            // first id, and later passes find the iterator exhausted. If
                            // equipments then starts with something other than the locate-all
                            // entry, the saved original first element goes back to index 0; e.g.
                            // [A, B, C] against [A, B, C] becomes [B, C] and then [A, B, C] again.
                            ArrayList<Vehicle> temp = new ArrayList();
                            temp.addAll(equipments);
                            Iterator<Vehicle> EqIterator = allEquipments.iterator();
                            Iterator<Vehicle> MainIterator = equipments.iterator();
                            while (EqIterator.hasNext()) {
                                String id = EqIterator.next().getVehicleId();

                                while (MainIterator.hasNext()) {
                                    if (id.equals(MainIterator.next().getVehicleId())) {
                                        MainIterator.remove();
                                    }
                                }
                            }

                            if (!equipments.get(0).getDriver().equals(getActivity().getResources().getString(R.string.string_locate_all))) {
                                equipments.add(0, temp.get(0));
                            }
                            // allEquipments gets the same treatment: when its first element is not
                            // the locate-all entry, the saved first element of equipments is put
                            // in front.
                            if (!allEquipments.get(0).getDriver().equals(getActivity().getResources().getString(R.string.string_locate_all))) {
                                allEquipments.add(0, temp.get(0));
                            }

                            LatLngBounds.Builder bounds = LatLngBounds.builder();


                            // Starts at index 1, leaving out index 0, which this method expects to
                            // hold the locate-all entry after the step above.
                            for (int i = 1; i < equipments.size(); i++) {

                                Vehicle equip = equipments.get(i);

                                clusterManager.addItem(equip);
                                bounds.include(equip.getPosition());


                                // With autoZoom each vehicle is jumped to in turn at zoom 20, and
                                // the bounds animation after the loop is where the camera finally
                                // ends.
                                if (autoZoom) {
                                    moveCamera(equip.getLatitude(), equip.getLongitude(), 20.0f);
                                }
                            }
                            clusterManager.onCameraIdle();

                            clusterManager.cluster();

                            try {

                                if (autoZoom) {
                                    final LatLngBounds fbounds = bounds.build();

                                    try {
                                        // newLatLngBounds with padding throws
                                        // IllegalStateException when the map has not been laid out
                                        // yet; the catches only log it and leave the camera where
                                        // the loop put it.
                                        googleMap.animateCamera(
                                                CameraUpdateFactory.newLatLngBounds(fbounds, 100));


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                }


                // Replaces the cluster manager as the map's info-window click listener. Outside
                // tracking, a tap on a window opens RoutesFragment for the vehicle whose name is
                // the marker title, looked up in equipmentsByName.
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {


                    @Override
                    public void onInfoWindowClick(Marker eMarker) {


                        if (!tracking) {


                            autoZoom = false;
                            publicityImage.setVisibility(View.VISIBLE);
                            Vehicle equipment = equipmentsByName.get(eMarker.getTitle());
                            Fragment fragment = new RoutesFragment();
                            Bundle bundle = new Bundle();

                            bundle.putString("equipmentID", equipment.getVehicleId());
                            bundle.putString("token", token);
                            bundle.putString("name", equipment.getDriver());
                            bundle.putString("brand", equipment.getBrand());
                            fragment.setArguments(bundle);
                            FragmentTransaction fragmentTransaction = getFragmentManager()
                                    .beginTransaction();
                            fragmentTransaction.replace(R.id.container, fragment);
                            fragmentTransaction.commit();


                        }
                    }


                });

                // Replaces the listener from setupBottomNavigation; here a map tap only clears
                // autoZoom outside tracking and leaves the bar as it is.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (!tracking)
                            autoZoom = false;

                    }
                });

            }
        }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Flips between normal (0) and hybrid (1), logs which was chosen, and stores the new value
     * under "mapselect" with commit, which writes synchronously. Any other stored value is treated
     * like 1 and goes to normal. Nothing happens before the map is ready.
     */
    public void toggleMapType() {

        if (googleMap != null) {


            if (mapType == 0) {

                // hybrid
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                if (analytics != null) {
                    Tracker tracker = analytics;
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Button Map Hybrid")
                            .build());
                }
                mapType = 1;

                preferencesEditor.putInt("mapselect", mapType);
                preferencesEditor.commit();

            } else if (mapType == 1) {

                // normal
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mapType = 0;

                if (analytics != null) {
                    Tracker tracker = analytics;
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Button Map Normal")
                            .build());
                }
                preferencesEditor.putInt("mapselect", mapType);
                preferencesEditor.commit();

            } else {
                // normal
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);


                mapType = 0;

                if (analytics != null) {
                    Tracker tracker = analytics;
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Button Map Normal")
                            .build());
                }

                preferencesEditor.putInt("mapselect", mapType);
                preferencesEditor.commit();

            }
        }

    }

    /**
     * Hides or shows the left list and the ad bar together and swaps which of the two buttons is
     * visible. maximizeButton and minimizeButton are assigned only on tablets, so this must only
     * be reached from the tablet buttons.
     */
    public void toggleSidebar() {


        if (!sidebarHidden) {

            LinearLayout leftSidebar = (LinearLayout) rootView.findViewById(R.id.linearLayoutLeft);
            leftSidebar.setVisibility(View.GONE);


            RelativeLayout publicitybar = (RelativeLayout) rootView.findViewById(R.id.publicityRelativeLayout);
            publicitybar.setVisibility(View.GONE);

            maximizeButton.setVisibility(View.GONE);
            minimizeButton.setVisibility(View.VISIBLE);

            sidebarHidden = true;

        } else {

            LinearLayout leftSidebar = (LinearLayout) rootView.findViewById(R.id.linearLayoutLeft);
            leftSidebar.setVisibility(View.VISIBLE);


            RelativeLayout publicitybar = (RelativeLayout) rootView.findViewById(R.id.publicityRelativeLayout);
            publicitybar.setVisibility(View.VISIBLE);

            maximizeButton.setVisibility(View.VISIBLE);
            minimizeButton.setVisibility(View.GONE);

            sidebarHidden = false;
        }
    }




    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Looks up a SupportMapFragment under the map id in the activity's fragment manager and
     * removes it in a new transaction; when none is found nothing happens, and any exception is
     * only logged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();



        try {

                    SupportMapFragment f = ((SupportMapFragment) getActivity().getSupportFragmentManager()
                            .findFragmentById(R.id.map));
                    if (f != null) {


                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.remove(f);
                        ft.commit();


                }


        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //If the HomeScreen is paused, stop the timers.
    @Override
    public void onPause() {
        // publicityTimer is cancelled but its reference is kept for onResume, while the other two
        // timers are also set to null.
        super.onPause();

        if (publicityTimer != null) {
            publicityTimer.cancel();
            publicityTimer.purge();

        }
        if (routeTimer != null) {
            routeTimer.cancel();
            routeTimer.purge();
            routeTimer = null;
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }


    }

    //If the HomeScreen is resumed, restart the timers.
    @Override
    public void onResume() {
        // In normal mode the map is cleared, autoZoom is set, groupFilter is cleared and the
        // refresh restarts, so returning to this screen shows every vehicle fitted on screen; in
        // tracking mode polling resumes for the same equipmentId with the saved nearbyList.
        super.onResume();


        if (analytics != null) {
            analytics.setScreenName("Tracking");

            analytics.send((new HitBuilders.ScreenViewBuilder())
                    .build());
        }

        // onPause() cancels publicityTimer but keeps the reference, and that non-null reference is what
        // lets this branch start a fresh timer. A null here means the feed has not loaded yet;
        // onFeedLoaded starts rotation itself.
        if (publicityTimer != null) {
            publicityTimer = new Timer();

            publicityTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    showNextPublicity();


                }
            }, 0, 30000);
        }
        if (tracking) {
            publicityImage.setVisibility(View.GONE);
            startFollowTimer(nearbyList, equipmentId);
        } else {
            publicityImage.setVisibility(View.VISIBLE);

            if (googleMap != null)
                googleMap.clear();

            autoZoom = true;
            groupFilter = false;
            startRefreshTimer();
        }

        try {
            // Rebuilds the options menu, which calls onCreateOptionsMenu again; a detached
            // fragment gives a null activity, and that NullPointerException is only logged.
            getActivity().invalidateOptionsMenu();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // Re-read on every resume; when the offline setting is on, the offline label is made
        // visible.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        offline = preferences.getBoolean("offline", false);

        if (offline) {
            AppCompatTextView offlineText = (AppCompatTextView) rootView.findViewById(R.id.textViewOffline);
            offlineText.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Rebuilds the side list and the clustered markers from a new vehicle list. Lists of zero or
     * one item only hide the progress bar. Otherwise it leaves tracking, clears markers, names,
     * route and map, drops the bottom bar, adjusts the locate-all entry, binds a new
     * EquipmentAdapter with a click handler, adds every vehicle to the cluster manager, fits the
     * camera when autoZoom is set, and installs a new search watcher. Any exception is logged and
     * the rest skipped.
     */
    @Override
    public void onVehiclesFiltered(ArrayList<Vehicle> vehicles) {
        try {


        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (vehicles != null) {
            if (vehicles.size() > 1) {

                tracking = false;

                if (!tracking) {
                    publicityImage.setVisibility(View.VISIBLE);
                    markers.clear();
                    equipmentsByName.clear();
                    routePoints.clear();



                    if (googleMap != null)
                        googleMap.clear();

                    if (bottomNavigation != null) {
                        bottomNavigation.hideBottomNavigation(true);
                        bottomNavigation.setVisibility(View.GONE);
                        // Nulling the field makes the next setupBottomNavigation look the view up
                        // again; until then, listeners that check bottomNavigation for null skip
                        // hiding it.
                        bottomNavigation = null;
                    }
                }

                equipments = vehicles;

                // The same one-pass id removal and first-element reinsertion as in locateAll is
                // applied to the new list and allEquipments.
                ArrayList<Vehicle> temp = new ArrayList();
                temp.addAll(equipments);
                Iterator<Vehicle> EqIterator = allEquipments.iterator();
                Iterator<Vehicle> MainIterator = equipments.iterator();
                while (EqIterator.hasNext()) {
                    String id = EqIterator.next().getVehicleId();

                    while (MainIterator.hasNext()) {
                        if (id.equals(MainIterator.next().getVehicleId())) {
                            MainIterator.remove();
                        }
                    }
                }

                if (!equipments.get(0).getDriver().equals(MyApplication.getAppContext().getResources().getString(R.string.string_locate_all))) {

                    equipments.add(0, temp.get(0));
                }
                if (!allEquipments.get(0).getDriver().equals(MyApplication.getAppContext().getResources().getString(R.string.string_locate_all))) {

                    allEquipments.add(0, temp.get(0));
                }

                // When allEquipments now starts with the locate-all entry, index 0 is removed from
                // both lists, so the side list and the clusters built below start at a real
                // vehicle rather than the placeholder.
                if (allEquipments.get(0).getDriver().equals(MyApplication.getAppContext().getResources().getString(R.string.string_locate_all)))
                {

                    allEquipments.remove(0);
                    equipments.remove(0);


                }
                equipmentList = null;
                equipmentList = (ListView) rootView.findViewById(R.id.list);
                equipmentListAdapter = new EquipmentAdapter(MyApplication.getAppContext(), equipments);
                equipmentList.setAdapter(equipmentListAdapter);
                // Picks a vehicle from the list: opens the info window of the marker titled with
                // its name, cancels any follow polls, clears the route, jumps to it at zoom 20 and
                // rebuilds the bottom bar. autoZoom goes false so the next refresh keeps this
                // view.
                equipmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {

                        selectionActive = true;
                        final Vehicle selectedVehicle = (Vehicle) equipmentListAdapter.getItem(arg2);

                        // Looked up by name in equipmentsByName. A vehicle whose marker has not been
                        // prepared yet gives null here, and the marker search below then ends in
                        // the caught NullPointerException.
                        selectedEquipment = equipmentsByName.get(selectedVehicle.getDriver());


                            Collection<Marker> collection = clusterManager.getMarkerCollection().getMarkers();


                        try {
                            // Only markers of single, unclustered items are in this collection, so
                            // a vehicle still inside a cluster gets no info window here.
                            for (Marker marker : collection) {

                                if (selectedEquipment.getDriver().equals(marker.getTitle())) {

                                    marker.showInfoWindow();

                                    break;
                                }
                            }
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }


                        tracking = false;

                        if (routeTimer != null)
                            routeTimer.cancel();

                        if (tracking) {
                            publicityImage.setVisibility(View.GONE);
                            equipmentStatus = 0;
                            selectedVehicle.setSatellites(equipmentStatus);

                            equipmentId = selectedVehicle.getVehicleId();
                            startFollowTimer(equipments, equipmentId);

                        } else {
                            if (bottomNavigation != null) {
                                bottomNavigation.hideBottomNavigation(true);
                                bottomNavigation.setVisibility(View.GONE);
                            }
                        }

                        routePoints.clear();
                        autoZoom = false;
                        moveCamera(selectedVehicle.getLatitude(), selectedVehicle.getLongitude(), 20.0f);
                        setupBottomNavigation();




                    }
                });
                if (checkPlayServices()) {
                    if (googleMap != null) {

                        clusterManager.clearItems();

                        // Every vehicle is added, from index 0, because the placeholder was
                        // already removed above; cluster() then regroups the items so the new
                        // markers appear.
                        if (equipments.size() > 0) {
                            LatLngBounds.Builder builder = LatLngBounds.builder();
                            for (int i = 0; i < equipments.size(); i++) {
                                Vehicle equip = equipments.get(i);

                                clusterManager.addItem(equip);
                                builder.include(equip.getPosition());

                                // With autoZoom each vehicle is jumped to in turn at zoom 20, and
                                // the bounds animation with padding 50 after the loop is where the
                                // camera ends; without autoZoom the camera does not move.
                                if (autoZoom) {
                                    moveCamera(equip.getLatitude(), equip.getLongitude(), 20.0f);
                                }

                            }

                            clusterManager.onCameraIdle();
                            clusterManager.cluster();


                            try {


                                if (autoZoom) {
                                    LatLngBounds bounds = builder.build();
                                    try {
                                        googleMap.animateCamera(
                                                CameraUpdateFactory.newLatLngBounds(bounds, 50));


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    // Same routes shortcut as in locateAll, except this one also adds the
                    // transaction to the back stack, so back returns to the map.
                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {


                        @Override
                        public void onInfoWindowClick(Marker eMarker) {


                            if (!tracking) {
                                autoZoom = false;
                                publicityImage.setVisibility(View.VISIBLE);
                                Vehicle equipment = equipmentsByName.get(eMarker.getTitle());

                                Fragment fragment = new RoutesFragment();

                                Bundle bundle = new Bundle();

                                bundle.putString("equipmentID", equipment.getVehicleId());
                                bundle.putString("token", token);
                                bundle.putString("name", equipment.getDriver());
                                bundle.putString("brand", equipment.getBrand());
                                fragment.setArguments(bundle);
                                FragmentTransaction fragmentTransaction = getFragmentManager()
                                        .beginTransaction();
                                fragmentTransaction.replace(R.id.container, fragment);
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();


                            }
                        }


                    });

                    // Map taps hide the bar whether or not tracking is set; autoZoom is cleared
                    // only outside tracking.
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {

                            if (bottomNavigation != null) {
                                bottomNavigation.hideBottomNavigation(true);
                                bottomNavigation.setVisibility(View.GONE);
                            }

                            if (!tracking)
                                autoZoom = false;

                        }
                    });
                }


                AppCompatEditText editTextSearch = (AppCompatEditText) rootView.findViewById(R.id.editTextSearch);


                // Each new list replaces the filter the last one added.
                editTextSearch.removeTextChangedListener(searchWatcher);
                editTextSearch.addTextChangedListener(searchWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (FeatureFlags.enabled) {
                            Log.i(logTag, "ONTEXTCHANGED: " + s);
                        }

                        if (equipments.size() > 0) {

                            if (bottomNavigation != null) {
                                bottomNavigation.hideBottomNavigation(true);
                                bottomNavigation.setVisibility(View.GONE);
                            }
                            int n = s.length();

                            final ArrayList<Vehicle> temp = new ArrayList();

                            for (Vehicle eq : equipments) {

                                // A vehicle is considered only when its name or its brand is at
                                // least as long as the query, so typing "volvo" lists a vehicle
                                // named "A1" whose brand is Volvo. An empty query matches every
                                // vehicle.
                                if (n <= Math.max(eq.getDriver().length(), eq.getBrand().length())) {
                                    if (eq.getDriver().toLowerCase().contains(s.toString().toLowerCase())) {
                                        temp.add(eq);
                                    } else if (eq.getBrand().toLowerCase().contains(s.toString().toLowerCase())) {
                                        temp.add(eq);
                                    }
                                }
                            }


                            if (FeatureFlags.enabled)
                                Log.i(logTag, "ARRAY SIZE: " + temp.size());
                            EquipmentAdapter listadapter = new EquipmentAdapter(MyApplication.getAppContext(), temp);
                            equipmentList.setAdapter(listadapter);
                            // The click handler reads from temp, the list bound to this adapter,
                            // so row positions match the filtered rows shown rather than the full
                            // list.
                            equipmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {

                                    selectionActive = true;
                                    final Vehicle selectedVehicle = temp.get(arg2);
                                    moveCamera(selectedVehicle.getLatitude(), selectedVehicle.getLongitude(), 20.0f);

                                    selectedEquipment = equipmentsByName.get(selectedVehicle.getDriver());
                                    setupBottomNavigation();

                                }
                            });

                            if (checkPlayServices()) {
                                if (googleMap != null) {


                                    // Only a non-empty match set moves the camera: each match is
                                    // jumped to at zoom 20, then the bounds of all matches are
                                    // animated with padding 100. A single match gives bounds of
                                    // one point, which centres the camera there.
                                    if (temp.size() > 0) {
                                        markers.clear();
                                        if (n == 0)
                                            selectionActive = false;
                                        else selectionActive = true;
                                        LatLngBounds.Builder builder = LatLngBounds.builder();
                                        for (int i = 0; i < temp.size(); i++) {
                                            Vehicle equip = temp.get(i);
                                            builder.include(equip.getPosition());


                                            moveCamera(equip.getLatitude(), equip.getLongitude(), 20.0f);

                                        }
                                        LatLngBounds bounds = builder.build();
                                        try {
                                            googleMap.animateCamera(
                                                    CameraUpdateFactory.newLatLngBounds(bounds, 100));


                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Same routes shortcut as the other info-window listeners,
                                    // without a back-stack entry.
                                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {


                                        @Override
                                        public void onInfoWindowClick(Marker eMarker) {

                                            if (!tracking) {
                                                publicityImage.setVisibility(View.VISIBLE);

                                                Vehicle equipment = equipmentsByName.get(eMarker.getTitle());
                                                Fragment fragment = new RoutesFragment();
                                                Bundle bundle = new Bundle();

                                                bundle.putString("equipmentID", equipment.getVehicleId());
                                                bundle.putString("token", token);
                                                bundle.putString("name", equipment.getDriver());
                                                bundle.putString("brand", equipment.getBrand());
                                                fragment.setArguments(bundle);
                                                FragmentTransaction fragmentTransaction = getFragmentManager()
                                                        .beginTransaction();
                                                fragmentTransaction.replace(R.id.container, fragment);
                                                fragmentTransaction.commit();

                                            }
                                        }
                                    });

                                    // Replaces the cluster manager as the map's marker-click
                                    // listener, so from here on marker taps are handled here:
                                    // every list row whose vehicle name equals the title is
                                    // checked, the window opens, the vehicle is selected and the
                                    // bar shown. Returning true skips the map's default marker
                                    // handling.
                                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {


                                        @Override
                                        public boolean onMarkerClick(Marker eMarker) {

                                            // Checks the row whose vehicle has the marker's title
                                            for (int i = 0; i < equipmentList.getCount(); i++)
                                                if (((Vehicle) equipmentList.getItemAtPosition(i)).getDriver().equals(eMarker.getTitle()))
                                                    equipmentList.setItemChecked(i, true);
                                            eMarker.showInfoWindow();
                                            selectedEquipment = equipmentsByName.get(eMarker.getTitle());
                                            setupBottomNavigation();

                                            // Installed on each marker tap; a later map tap hides
                                            // the bar and clears autoZoom even while tracking.
                                            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                                @Override
                                                public void onMapClick(LatLng latLng) {
                                                    if (bottomNavigation != null) {
                                                        bottomNavigation.hideBottomNavigation(true);
                                                        bottomNavigation.setVisibility(View.GONE);
                                                    }

                                                    autoZoom = false;
                                                }
                                            });

                                            return true;
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {


                    }
                });

            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the dropdown from a list of more than one vehicle, ends tracking and resets
     * locateAllDone. Picking position 0 runs locateAll once and afterwards restarts the refresh
     * with autoZoom; any other position opens that vehicle's info window, cancels follow polls,
     * clears the route and jumps to it at zoom 20.
     */
    @Override
    public void onVehiclesUpdated(ArrayList<Vehicle> vehicles) {

        if (progressBar != null) progressBar.setVisibility(View.GONE);

        if (vehicles != null) {
            if (vehicles.size() > 1) {
                locateAllDone = false;
                equipments = vehicles;
                tracking = false;

                ListView allEquipmentsList = (ListView) rootView.findViewById(android.R.id.list);

                equipmentSpinner = null;
                equipmentSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinnerEquip);
                equipmentSpinner.setVisibility(View.VISIBLE);
                equipmentSpinnerAdapter = new EquipmentDropdownAdapter(getActivity(), vehicles);
                equipmentSpinner.setAdapter(equipmentSpinnerAdapter);
                equipmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

                        final Vehicle selectedVehicle = (Vehicle) equipmentSpinnerAdapter.getItem(position);

                        selectedEquipment = selectedVehicle;


                        routePoints.clear();
                        if (routePolyline != null) routePolyline.remove();

                        equipmentSpinner.setSelection(position);
                        spinnerPosition = position;
                        if (position != 0) {

                            selectionActive = true;


                                    // Like the list click, this only finds markers of unclustered
                                    // items, matched by vehicle name against the marker title.
                                    Collection<Marker> collection = clusterManager.getMarkerCollection().getMarkers();
                                    for (Marker marker : collection) {

                                        if (selectedEquipment.getDriver().equals(marker.getTitle())) {

                                            marker.showInfoWindow();

                                            break;
                                        }
                                    }

                            tracking = false;

                            if (routeTimer != null)
                                routeTimer.cancel();


                            Vehicle selectedVehicle2 = (Vehicle) equipmentSpinnerAdapter.getItem(position);

                            // Rebinds selectedEquipment to the renderer's entry for that name,
                            // which is null for a vehicle whose marker has not been prepared yet;
                            // the tab handlers then do nothing.
                            selectedEquipment = equipmentsByName.get(selectedVehicle2.getDriver());

                            if (tracking) {
                                publicityImage.setVisibility(View.GONE);
                                routePoints.clear();
                                equipmentStatus = 0;
                                selectedVehicle2.setSatellites(equipmentStatus);

                                equipmentId = selectedVehicle2.getVehicleId();
                                startFollowTimer(equipments, equipmentId);

                            } else {
                                routePoints.clear();
                                autoZoom = false;
                            }


                            if (googleMap != null) {
                                moveCamera(selectedVehicle2.getLatitude(), selectedVehicle2.getLongitude(), 20.0f);
                                routePoints.clear();
                                selectedEquipment = equipmentsByName.get(selectedVehicle2.getDriver());
                            }

                        } else {

                            // The first pick of position 0 redraws from the held lists; the second
                            // and later ones reload from the server through the refresh timer.
                            if (!locateAllDone) {
                                locateAll();
                                locateAllDone = true;

                            } else {
                                autoZoom = true;
                                startRefreshTimer();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

            }
        }

    }

    /**
     * Stores a non-empty list as nearbyList, requests each vehicle image from index 1 on with an
     * empty listener so the renderer's later requests can be served from the loader's cache, then
     * starts EquipmentPositionsTask with the list and autoZoom. Index 0 is skipped, the position
     * onVehicles gives the locate-all entry when filtering. An empty or null list only hides the
     * progress bar.
     */
    public void setNearbyEquipments(ArrayList<Vehicle> vehicles) {

        if (vehicles != null && vehicles.size() > 0) {


            if (bottomNavigation != null) {
                bottomNavigation.hideBottomNavigation(true);
                bottomNavigation.setVisibility(View.GONE);
            }
            nearbyList = vehicles;




            String URL;
            for (int i = 1; i < vehicles.size(); i++) {

                URL = vehicles.get(i).getImageUrl();
                imageLoader.get(URL, new com.android.volley.toolbox.ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

            }

            if (isAdded()) {
                EquipmentPositionsTask positionsTask = new EquipmentPositionsTask(getActivity(), vehicles, autoZoom);
                positionsTask.listener = this;
                positionsTask.execute(getToken());

            }
        } else {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }

    }


    /**
     * Takes a full vehicle list. Without a group filter it stores it as both allEquipments and
     * unfilteredEquipments and passes it on. With a filter it builds a new list with a fresh
     * locate-all entry first, then each vehicle with a tag equal to selectedGroup; if only the
     * placeholder remains, the progress bar is hidden and nothing else changes.
     */
    @Override
    public void onVehicles(final ArrayList<Vehicle> vehicles) {

        if (vehicles != null) {

            if (groupFilter) {
                ArrayList<Vehicle> vehs = new ArrayList<>();
                Vehicle allEquips = new Vehicle();

                allEquips.setDriver(MyApplication.getAppContext().getResources().getString(R.string.string_locate_all));
                vehs.add(allEquips);


                // A vehicle is added once per matching tag, so one listing the same tag twice
                // appears twice. For example, with selectedGroup "North", A tagged North, B tagged
                // South and C without tags give [locate-all, A], size 2, which is passed on.
                for (int i = 0; i < vehicles.size(); i++) {

                    if (vehicles.get(i).getTags() != null) {
                        for (int h = 0; h < vehicles.get(i).getTags().size(); h++) {

                            if (vehicles.get(i).getTags().get(h).equals(selectedGroup))
                                vehs.add(vehicles.get(i));
                        }
                    }
                }


                if (vehs.size() > 1) {


                    allEquipments = vehs;

                    setNearbyEquipments(vehs);
                } else {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                }

            } else {

                allEquipments = vehicles;
                unfilteredEquipments = vehicles;
                setNearbyEquipments(vehicles);
            }
        } else {

            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }

    }


    public void setToken(String token) {
        this.token = token;
    }




    /**
     * With show true, lists groupAdapter's names; picking a row takes groups[which].getValue() as
     * selectedGroup and re-runs onVehicles on unfilteredEquipments with autoZoom, so no network
     * request is made. If no unfiltered list is stored yet, onVehicles only hides the progress
     * bar. With show false, a message says there are no groups. Errors are logged.
     */
    public void showGroupDialog(boolean show) {

        try {
        if (show) {


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_group);
            builder.setAdapter(groupAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    selectedGroup = groups.get(which).getValue();

                    groupFilter = true;
                    autoZoom = true;
                    onVehicles(unfilteredEquipments);

                }
            });
            // The positive button only closes the dialog; the group choice happens in the list's
            // click handler above.
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {


                }

            });
            Dialog dialog = builder.create();
            try {
                // The window animation style is applied only when the dialog has a window; a
                // failure here is logged and the dialog still shows.
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.show();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(MyApplication.getAppContext().getResources().getString(R.string.select_group));
            builder.setMessage(MyApplication.getAppContext().getResources().getString(R.string.dialog_no_groups));
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            Dialog dialog = builder.create();
            try {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.show();
        }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

    }

    /**
     * Handles one follow poll with the first vehicle of the list: its position is appended to
     * routePoints, a new 5 px red geodesic polyline through every point so far is added, the last
     * info window is reopened, and its marker is animated. routePolyline holds only the most
     * recent line, the one tab 4 removes.
     */
    @Override
    public void onVehiclesLoaded(ArrayList<Vehicle> vehicles) {

        if (vehicles != null) {
            Vehicle selectedVehicle = vehicles.get(0);

            if (googleMap != null) {

                selectedEquipment = selectedVehicle;
                LatLng location = new LatLng(selectedVehicle.getLatitude(), selectedVehicle.getLongitude());

                routePoints.add(location);
                routeOptions = new PolylineOptions().width(5.0f).color(Color.RED).geodesic(true);

                for (int i = 0; i < routePoints.size(); i++) {

                    LatLng point = routePoints.get(i);
                    routeOptions.add(point);
                }

                if (infoMarker != null)
                    infoMarker.showInfoWindow();
                routePolyline = googleMap.addPolyline(routeOptions);
                // animateMarker reads the vehicle's stored position as the start and this location
                // as the end, moving the marker and camera over one second.
                animateMarker(location, selectedVehicle, infoMarker);


                equipmentStatus = selectedVehicle.getSatellites();
            }
        }
    }


    /**
     * Stores the feed and starts the banner rotation: the index is set to -1 so the first tick, at
     * once, shows item 0, and each later tick, every 30 seconds, the next. A null feed leaves the
     * current banner and creates no timer, so onResume will not start one either.
     */
    @Override
    public void onFeedLoaded(ArrayList<ReportFilter> feed) {

        if (feed != null) {
            publicities = feed;


            publicityTimer = new Timer();

            publicityIndex = -1;

            publicityTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    showNextPublicity();
                }
            }, 0, 30000);

        }
    }

    @Override
    public void onEntries(ArrayList<ReportEntry> report) {

        try {

            // Clearing this lets the refresh timer start its next groups request.
            loadingGroups = false;
            if (FeatureFlags.enabled) {
                Log.i(logTag, "FINISH LOADING GROUPS: " + report);
            }
            if (report != null) {

                // Group keys become the names shown in the dialog, and the entries themselves are
                // kept in groups so a picked row can be turned back into its value.
                ArrayList<String> groupNames = new ArrayList<String>();

                for (int i = 0; i < report.size(); i++) {
                    groupNames.add(report.get(i).getKey());
                }


                // When the fragment is detached, the names are dropped and EquipmentsTask is not
                // started, so this refresh stops here until the next timer tick.
                if (isAdded()) {

                    groupAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, android.R.id.text1, groupNames);
                    groupAdapter.notifyDataSetChanged();

                    groups = report;
                    EquipmentsTask equipmentsTask = new EquipmentsTask(getActivity(), autoZoom);
                    equipmentsTask.listener = this;
                    equipmentsTask.execute(getToken());


                }
            } else {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }
        } catch (Exception  e) {
            e.printStackTrace();



        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }



    /**
     * Makes sure the search item, when the current menu has one, is visible with its icon each
     * time the menu is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.action_search) != null ) {
            menu.findItem(R.id.action_search).setIcon(getResources().getDrawable(R.drawable.ic_action_search)).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Leaves tracking, cancels follow polls, clears the route, empties the bottom bar,
            // restores the home title, and restarts the refresh with autoZoom and no group filter;
            // unlike onResume, the map is not cleared first.
            case R.id.action_refresh:

                if (analytics != null) {

                    analytics.send((new HitBuilders.EventBuilder())
                            .setCategory("Action")
                            .setAction("Refresh Tracking")
                            .build());
                }
                publicityImage.setVisibility(View.VISIBLE);
                tracking = false;

                if (routeTimer != null)
                    routeTimer.cancel();
                routePoints.clear();

                if (bottomNavigation != null)
                    bottomNavigation.removeAllViews();

                getActivity().setTitle(getResources().getString(R.string.title_activity_home));
                autoZoom = true;
                groupFilter = false;
                startRefreshTimer();
                return true;

            case R.id.action_search:


                return true;

            // When groups have loaded but there are none, the no-groups message is shown; in every
            // other case, including before any groups have loaded and groupAdapter is still null,
            // the picker opens.
            case R.id.action_groups:

                if (analytics != null) {
                    Tracker tracker = analytics;
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Select Groups")
                            .build());

                }




                if (groupAdapter != null && groupAdapter.getCount() < 1) {

                    showGroupDialog(false);


                } else {
                    showGroupDialog(true);

                }
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Phones get the home_phone menu, whose search item hosts a SearchView that filters into the
     * dropdown; tablets get the plain home menu and use the side list's search box. menu.clear
     * first stops items from doubling when onResume invalidates and rebuilds the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            menu.clear();
            super.onCreateOptionsMenu(menu, inflater);
            if (!MyApplication.getAppContext().getResources().getBoolean(R.bool.isTablet)) {
                inflater.inflate(R.menu.home_phone, menu);
                MenuItem searchItem = menu.findItem(R.id.action_search);
                SearchView searchView = new SearchView(((MainActivity) getActivity()).getSupportActionBar().getThemedContext());
                android.support.v4.view.MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                android.support.v4.view.MenuItemCompat.setActionView(searchItem, searchView);
                searchView.setSearchableInfo(((SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE))
                        .getSearchableInfo(getActivity().getComponentName()));
                searchView.setIconifiedByDefault(true);
                searchView.setImeOptions(searchView.getImeOptions() | 0x1000);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(final String query) {
                        autoZoom = false;
                        query.toUpperCase();
                        if (equipments != null && equipments.size() > 0) {
                            int n = query.length();
                            searchResults = new ArrayList<>();
                            for (Vehicle eq : equipments) {
                                // The length check uses the longest of the three fields. For query
                                // "abc12", a vehicle named "A1" with brand "Fiat" and plate
                                // "ABC1234" passes since 5 is at most 7, and matches on the plate.
                                if (n <= Math.max(eq.getDriver().length(), Math.max(eq.getBrand().length(), eq.getPlate().length()))) {
                                    if (eq.getDriver().toLowerCase().contains(query.toLowerCase())) {
                                        searchResults.add(eq);
                                    } else if (eq.getBrand().toLowerCase().contains(query.toLowerCase())) {
                                        searchResults.add(eq);
                                    } else if (eq.getPlate().toLowerCase().contains(query.toLowerCase())) {
                                        searchResults.add(eq);
                                    }
                                }
                            }

                            if (isAdded() && searchResults.size() > 0 && searchResults.get(0).getDriver()
                                    .equals(getResources().getString(R.string.string_locate_all))) {
                                searchResults.remove(0);
                            }
                            final EquipmentDropdownAdapter resultsAdapter = new EquipmentDropdownAdapter(MyApplication.getAppContext(),
                                    searchResults);
                            equipmentSpinner.setAdapter(resultsAdapter);
                            if (query.length() > 0) {
                                equipmentSpinner.setVisibility(View.VISIBLE);
                            } else {
                                equipmentSpinner.setVisibility(View.GONE);
                            }
                            equipmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // With a non-empty query and a ready map, the picked match is
                                    // jumped to at zoom 20, rebound through equipmentsByName and
                                    // given the bottom bar.
                                    if (query.length() > 0) {
                                        Vehicle foundVehicle = (Vehicle) resultsAdapter.getItem(position);
                                        if (googleMap != null) {
                                            selectionActive = true;
                                            if (foundVehicle != null) {
                                                moveCamera(foundVehicle.getLatitude(), foundVehicle.getLongitude(), 20.0f);
                                                selectedEquipment = equipmentsByName.get(foundVehicle.getDriver());
                                                setupBottomNavigation();
                                            }
                                        } else if (checkPlayServices()) {
                                            if (googleMap != null && searchResults.size() > 0) {
                                                selectionActive = false;
                                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                for (int i = 0; i < searchResults.size(); i++) {
                                                    Vehicle equip = searchResults.get(i);
                                                    builder.include(equip.getPosition());
                                                    moveCamera(equip.getLatitude(), equip.getLongitude(), 20.0f);
                                                }
                                                LatLngBounds bounds = builder.build();
                                                try {
                                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (googleMap != null) googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                                @Override
                                                public void onInfoWindowClick(Marker eMarker) {
                                                    if (!tracking) {
                                                        publicityImage.setVisibility(View.VISIBLE);
                                                        Vehicle equipment = equipmentsByName.get(eMarker.getTitle());
                                                        Fragment fragment = new RoutesFragment();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("equipmentID", equipment.getVehicleId());
                                                        bundle.putString("token", token);
                                                        bundle.putString("name", equipment.getDriver());
                                                        bundle.putString("brand", equipment.getBrand());
                                                        fragment.setArguments(bundle);
                                                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                        fragmentTransaction.replace(R.id.container, fragment);
                                                        fragmentTransaction.addToBackStack(null);
                                                        fragmentTransaction.commit();
                                                    }
                                                }
                                            });
                                        }
                                    } else if (query.length() == 0 && checkPlayServices()) {
                                        if (googleMap != null && searchResults.size() > 0) {
                                            markers.clear();
                                            selectionActive = false;
                                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                            for (int i = 0; i < searchResults.size(); i++) {
                                                Vehicle equip = searchResults.get(i);
                                                builder.include(equip.getPosition());
                                                moveCamera(equip.getLatitude(), equip.getLongitude(), 20.0f);
                                            }
                                            LatLngBounds bounds = builder.build();
                                            try {
                                                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (googleMap != null) googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                            @Override
                                            public void onInfoWindowClick(Marker eMarker) {
                                                if (!tracking) {
                                                    publicityImage.setVisibility(View.VISIBLE);
                                                    Vehicle equipment = equipmentsByName.get(eMarker.getTitle());
                                                    Fragment fragment = new RoutesFragment();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("equipmentID", equipment.getVehicleId());
                                                    bundle.putString("token", token);
                                                    bundle.putString("name", equipment.getDriver());
                                                    bundle.putString("brand", equipment.getBrand());
                                                    fragment.setArguments(bundle);
                                                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                    fragmentTransaction.replace(R.id.container, fragment);
                                                    fragmentTransaction.addToBackStack(null);
                                                    fragmentTransaction.commit();
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String newText) {
                        return true;
                    }
                });
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        return true;
                    }
                });
                // When the search view leaves the window, for example when it collapses,
                // onVehiclesUpdated rebuilds the dropdown from the full equipments list, replacing
                // the search results adapter.
                searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        if (equipments != null) {
                            onVehiclesUpdated(equipments);
                        }
                    }

                    @Override
                    public void onViewAttachedToWindow(View v) {

                    }
                });
                new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        return true;
                    }
                };
            } else {
                inflater.inflate(R.menu.home, menu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Jumps the camera without animation to the point at the given zoom; googleMap is dereferenced
     * directly, so this must only run after onMapReady.
     */
    private void moveCamera(double latitude, double longitude, float zoom) {

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
        googleMap.moveCamera(cameraUpdate);

    }


    /**
     * Puts bmp2 to the right of bmp1, bottom-aligned, on a canvas as tall as bmp1. The width is
     * the sum of both widths when bmp1 is wider, otherwise twice bmp2's width. For the lock badge,
     * a 72x72 photo and a 32x32 icon give 104x72, with the icon drawn at x 72, y 40.
     */
    public Bitmap combineBitmaps(Bitmap bmp1, Bitmap bmp2) {

        Bitmap bmOverlay;
        if (bmp1.getWidth() > bmp2.getWidth())
            bmOverlay = Bitmap.createBitmap(bmp1.getWidth() + bmp2.getWidth(), bmp1.getHeight(), Bitmap.Config.ARGB_8888);
        else
            bmOverlay = Bitmap.createBitmap(bmp2.getWidth() + bmp2.getWidth(), bmp1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, 0, 0, null);
        canvas.drawBitmap(bmp2, bmp1.getWidth(), bmp1.getHeight() - bmp2.getHeight(), null);
        return bmOverlay;
    }


    /**
     * Only user gestures clear autoZoom, and only outside tracking; camera moves made by this code
     * leave it as it is.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == REASON_GESTURE) {
            if (!tracking)
                autoZoom = false;
        }
        float currentzoom = googleMap.getCameraPosition().zoom;
    }



    /**
     * Switches to following one vehicle: it cancels the refresh timer and any earlier follow
     * timer, then every refreshSeconds (first after 100 ms, plus 100 ms on the handler) retitles
     * the screen and starts EquipmentPositionTask with the token, equipmentStatus as text and the
     * id. The status is read at each tick, so a value stored by onVehiclesLoaded goes into the
     * next request.
     */
    private void startFollowTimer(final ArrayList<Vehicle> vehicles, final String equipmentId) {

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }

        if (routeTimer != null) {
            routeTimer.cancel();
            routeTimer.purge();
        }

        routeTimer = new Timer();
        routeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                handler.postDelayed(new Runnable() {
                    public void run() {

                        // Skipped while detached, because getActivity() and getResources() need an
                        // attached fragment.
                        if (isAdded()) {
                            getActivity()
                                    .setTitle(getResources().getString(R.string.title_activity_follow));

                            EquipmentPositionTask postionTask = new EquipmentPositionTask(getActivity(), vehicles);
                            postionTask.listener = HomeFragment.this;
                            postionTask.execute(getToken(), String.valueOf(equipmentStatus), equipmentId);


                        }
                    }
                }, 100);

            }
        }, 100, refreshSeconds * 1000);


    }


    /**
     * Animates over one second with deceleration, DoubleArrayEvaluator blending the latitude and
     * longitude pairs. Each frame moves the unclustered marker whose title equals the vehicle
     * name, updates the renderer's entry through refreshPosition (a missing entry's
     * NullPointerException is only logged), and animates the camera to that frame's point at zoom
     * 16.
     */
    private void animateMarker(LatLng newPos, final Vehicle equip, Marker marker) {

        double latitude = newPos.latitude;
        double longitude = newPos.longitude;

        final double[] startValues = new double[]{equip.getLatitude(), equip.getLongitude()};
        final double[] endValues = new double[]{latitude, longitude};

        ValueAnimator latLngAnimator = ValueAnimator.ofObject(new DoubleArrayEvaluator(), startValues, endValues);

        latLngAnimator.setDuration(1000);
        latLngAnimator.setInterpolator(new DecelerateInterpolator());
        latLngAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {


            @Override
            public void onAnimationUpdate(ValueAnimator animation) {


                double[] animatedValue = (double[]) animation.getAnimatedValue();

                Collection<Marker> collection = clusterManager.getMarkerCollection().getMarkers();
                for (Marker marker : collection) {

                    if (equip.getDriver().equals(marker.getTitle())) {

                        LatLng newPoint = new LatLng(animatedValue[0], animatedValue[1]);

                        marker.setPosition(newPoint);

                        break;
                    }
                }


                try {
                    Vehicle updatedEquip = equipmentsByName.get(equip.getDriver());

                    updatedEquip.refreshPosition(animatedValue[0], animatedValue[1]);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }


                CameraPosition.Builder cameraPosition = new CameraPosition.Builder();
                cameraPosition.target(new LatLng(animatedValue[0], animatedValue[1]));
                cameraPosition.bearing(0.0f);
                cameraPosition.tilt(25.0f);
                cameraPosition.build();

                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(animatedValue[0], animatedValue[1]), 16.0f));


            }

        });


        latLngAnimator.start();


    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    /**
     * Stores the map and wires clustering: the cluster manager gets camera-idle, marker-click and
     * info-window-click events, EquipmentClusterRenderer draws items, and MarkerInfoWindowAdapter
     * draws windows. Several methods later replace the marker-click and info-window listeners,
     * taking those events away from the manager. It ends by placing the location button and
     * applying the stored map type.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        enableMyLocation();
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);

        googleMap.setOnCameraMoveStartedListener(this);

        clusterManager = new com.google.maps.android.clustering.ClusterManager<>(MyApplication.getAppContext(), googleMap);
        clusterRenderer = new EquipmentClusterRenderer(MyApplication.getAppContext(), googleMap, clusterManager);

        googleMap.setOnCameraIdleListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());




        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new MarkerInfoWindowAdapter());

        googleMap.setOnInfoWindowClickListener(clusterManager);

        clusterManager.setRenderer(clusterRenderer);

        clusterManager.setOnClusterItemInfoWindowClickListener(this);
        // Tapping an item makes it both the hovered and the selected vehicle and opens its window;
        // returning false leaves the map's default marker handling in place as well.
        clusterManager.setOnClusterItemClickListener(new com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener<Vehicle>() {
            @Override
            public boolean onClusterItemClick(Vehicle equip) {

                hoveredEquipment = equip;
                selectedEquipment = equip;

                Marker clusterItemMarker = clusterRenderer.getMarker(equip);

                clusterItemMarker.showInfoWindow();

                return false;

            }
        });

        // A cluster tap stops auto zoom and animates to bounds holding every item in the cluster,
        // with padding 100, returning true so the map does nothing more. It also installs an
        // info-window click listener that only changes the tapped marker's title to "title".
        clusterManager.setOnClusterClickListener(new com.google.maps.android.clustering.ClusterManager.OnClusterClickListener<Vehicle>() {
            @Override
            public boolean onClusterClick(com.google.maps.android.clustering.Cluster<Vehicle> cluster) {

                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {


                    @Override
                    public void onInfoWindowClick(Marker eMarker) {

                        eMarker.setTitle("title");
                    }
                });
                autoZoom = false;
                // Zoom to the cluster: include all its items in the bounds and animate to them
                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (com.google.maps.android.clustering.ClusterItem item : cluster.getItems()) {
                    builder.include(item.getPosition());
                }
                LatLngBounds bounds = builder.build();
                try {
                    googleMap.animateCamera(
                            CameraUpdateFactory.newLatLngBounds(bounds, 100));


                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });

        setupMapCamera();
        loadMapType();
    }

    /**
     * Handles only request code 100 from requestLocationPermission. A grant re-checks the
     * permission and calls enableMyLocation again; a denial or a cancelled request, which gives
     * empty results, shows a long toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                  String[] permissions,
                  int[] grantResults) {
        if (requestCode != 100) {
            return;
        }

        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Enable the my location layer if the permission has been granted.
            try {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    enableMyLocation();
                }
            } catch (Exception e)   {
                e.printStackTrace();
            }
        } else {

            try {

                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.permission_denied),
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Required by the implemented interface; no action is taken.
     */
    @Override
    public void onClusterInfoWindowClick(com.google.maps.android.clustering.Cluster<Vehicle> vehicleCluster) {

    }

    /**
     * Registered in onMapReady as the manager's item info-window listener but takes no action;
     * working info-window taps go through the listeners set on googleMap elsewhere.
     */
    @Override
    public void onClusterItemInfoWindowClick(Vehicle equipment) {

    }

    /**
     * The manager uses the anonymous item-click listener set in onMapReady, not this method, which
     * returns false without doing anything.
     */
    @Override
    public boolean onClusterItemClick(com.google.maps.android.clustering.ClusterItem vehicle) {
        return false;
    }

    /**
     * Customises how each vehicle marker is built: before a marker is created it sets title,
     * snippet, position and anchor, records the vehicle in equipmentsByName, and builds an icon
     * from the vehicle photo stacked over a name plate.
     */
    class EquipmentClusterRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<Vehicle> {


        public EquipmentClusterRenderer(Context context, GoogleMap map, com.google.maps.android.clustering.ClusterManager<Vehicle> clusterManager) {
            super(context, map, clusterManager);
        }

        /**
         * Title and snippet depend on tracking at render time. Following shows speed, make and
         * model, with the location text from getColor() cut to 29 characters plus "..." once it
         * reaches 29, so a 29-character text also gets the dots. Otherwise it shows the name and
         * make and model with a tap-for-routes hint.
         */
        @Override
        protected void onBeforeClusterItemRendered(final Vehicle equipment, final MarkerOptions markerOptions) {
            String nameString = MyApplication.getAppContext().getResources().getString(R.string.speed);
            String dateString = MyApplication.getAppContext().getResources().getString(R.string.date);
            String locString = MyApplication.getAppContext().getResources().getString(R.string.location);

            String defaultLocation = equipment.getColor();

            if (tracking) {
                markerOptions.title(equipment.getSpeed() + "Km/h" + " - " + equipment.getMake() + " " + equipment.getModel());
                if (defaultLocation.length() >= 29) {
                    markerOptions.snippet(defaultLocation.substring(0, 29) + "...");
                } else markerOptions.snippet(defaultLocation);
            } else {
                markerOptions.title(equipment.getDriver());

                markerOptions.snippet(equipment.getMake() + " " + equipment.getModel() + " - " + MyApplication.getAppContext().getResources().getString(R.string.click_to_get_routes));
            }
            markerOptions.position(new LatLng(equipment.getLatitude(), equipment.getLongitude()));

            final String URL = equipment.getImageUrl();


            // The icon is set inside this callback. On a cache miss Volley first calls back at
            // once with a null bitmap, so the default image branch below gives the options an icon
            // right away; the call with the real photo then runs once the download finishes.
            imageLoader.get(URL, new com.android.volley.toolbox.ImageLoader.ImageListener() {
                @Override
                public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {

                    if (response.getBitmap() != null) {

                        final Activity mainActivity = HomeFragment.this.getActivity();

                        if (HomeFragment.this.isAdded() && mainActivity != null) {
                            // Copied as mutable because a Canvas can only draw onto a mutable
                            // bitmap; the border is painted into this copy so it becomes part of
                            // the photo.
                            Bitmap bitmap = response.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                            Canvas canvas = new Canvas(bitmap);


                            Drawable drawable1 = mainActivity.getResources().getDrawable(R.drawable.border_image_green);
                            Drawable border = null;
                            // Border colour: green when speed and heading are both above 0, orange
                            // when stopped with a heading above 0, red otherwise, e.g. speed 0 and
                            // heading 0 gives red.
                            if (equipment.getSpeed() > 0 && equipment.getHeading() > 0) {

                                border = mainActivity.getResources().getDrawable(R.drawable.border_image_green);

                            } else if (equipment.getSpeed() == 0 && equipment.getHeading() > 0) {
                                border = mainActivity.getResources().getDrawable(R.drawable.border_image_orange);
                            } else {
                                border = mainActivity.getResources().getDrawable(R.drawable.border_image_red);
                            }
                            if (border != null) {
                                border.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                                border.draw(canvas);
                            }
                            // The name plate is the infow image scaled to 250x65; text is bold
                            // black at size 22, centred at x 125, half of 250, on baselines 25 and
                            // 55: the name on the first line, brand and plate on the second.
                            Bitmap mutableBitmap = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.infow).
                                    copy(Bitmap.Config.ARGB_8888, true);
                            mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap, 250, 65, true);

                            markerPaint = new Paint();
                            markerPaint.setTextSize(22);
                            markerPaint.setColor(Color.BLACK);
                            markerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                            markerCanvas = new Canvas(mutableBitmap);
                            markerCanvas.drawBitmap(mutableBitmap, 0, 0, markerPaint);

                            int center = markerCanvas.getWidth() / 2;
                            int center2 = markerCanvas.getHeight() / 2;

                            float height = markerPaint.descent() - markerPaint.ascent();
                            markerPaint.setTextAlign(Paint.Align.CENTER);
                            markerCanvas.drawText(equipment.getDriver(), 125, 25, markerPaint);
                            markerCanvas.drawText(equipment.getBrand() + " " + equipment.getPlate(), 125, 55, markerPaint);


                            try {

                                // A badge is added only when the vehicle supports locking and
                                // lockMode is non-empty and either equals "lockBySMS" or
                                // lockPermission equals "lockEquipments"; getLocked() picks the
                                // locked or unlocked icon.
                                if (equipment.getLockEnabled() && lockMode != null && !lockMode.isEmpty() && (lockMode.equals("lockBySMS") || lockPermission.equals("lockEquipments"))) {
                                    Bitmap imageLocked = null;

                                    if (equipment.getLocked()) {
                                        imageLocked = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.locked);
                                    } else {
                                        imageLocked = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.unlocked);
                                    }

                                    Bitmap imageBordered = roundBitmap(Bitmap.createScaledBitmap(bitmap, 72, 72, true));

                                    Bitmap resized2 = Bitmap.createScaledBitmap(imageLocked, 32, 32, true);
                                    Bitmap resizedLocked = combineBitmaps(imageBordered, resized2);
                                    Bitmap finalbitmap;

                                    // Photo row above the plate: the width is the wider part and
                                    // the height their sum. With the badge this is 250 by 72 + 65
                                    // = 137, and the 104-wide photo row starts at x 125 - 52 = 73.
                                    if (resizedLocked.getWidth() > mutableBitmap.getWidth()) {
                                        finalbitmap = Bitmap.createBitmap(resizedLocked.getWidth(), resizedLocked.getHeight() + mutableBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                    } else {
                                        finalbitmap = Bitmap.createBitmap(mutableBitmap.getWidth(), resizedLocked.getHeight() + mutableBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                    }

                                    Canvas finalcanvas = new Canvas(finalbitmap);
                                    finalcanvas.drawBitmap(resizedLocked, mutableBitmap.getWidth() / 2 - resizedLocked.getWidth() / 2, 0, null);
                                    finalcanvas.drawBitmap(mutableBitmap, 0, resizedLocked.getHeight(), null);

                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(finalbitmap));

                                } else {

                                    // Without a badge the 72x72 circular photo is centred over the
                                    // plate at x 125 - 36 = 89, in the same 250x137 icon.
                                    Bitmap imageBordered = roundBitmap(Bitmap.createScaledBitmap(bitmap, 72, 72, true));

                                    Bitmap finalbitmap;

                                    if (imageBordered.getWidth() > mutableBitmap.getWidth()) {
                                        finalbitmap = Bitmap.createBitmap(imageBordered.getWidth(), imageBordered.getHeight() + mutableBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                    } else {
                                        finalbitmap = Bitmap.createBitmap(mutableBitmap.getWidth(), imageBordered.getHeight() + mutableBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                    }

                                    Canvas finalcanvas = new Canvas(finalbitmap);
                                    finalcanvas.drawBitmap(imageBordered, mutableBitmap.getWidth() / 2 - imageBordered.getWidth() / 2, 0, null);
                                    finalcanvas.drawBitmap(mutableBitmap, 0, imageBordered.getHeight(), null);

                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(finalbitmap));
                                }
                            } catch (IndexOutOfBoundsException ex) {
                                ex.printStackTrace();

                            }
                        }
                    } else {
                        // No photo yet: the same composition is built, with the defaultequip
                        // drawable standing in for the photo.
                        final Activity mainActivity = HomeFragment.this.getActivity();

                        if (HomeFragment.this.isAdded() && mainActivity != null) {
                            Bitmap bitmap = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.defaultequip).
                                    copy(Bitmap.Config.ARGB_8888, true);

                            Canvas canvas = new Canvas(bitmap);
                            Drawable border = null;
                            if (equipment.getSpeed() > 0 && equipment.getHeading() > 0) {
                                border = mainActivity.getResources().getDrawable(R.drawable.border_image_green);


                            } else if (equipment.getSpeed() == 0 && equipment.getHeading() > 0) {
                                border = mainActivity.getResources().getDrawable(R.drawable.border_image_orange);
                            } else {
                                border = mainActivity.getResources().getDrawable(R.drawable.border_image_red);
                            }
                            if (border != null) {
                                border.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                                border.draw(canvas);
                            }
                            Bitmap mutableBitmap = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.infow).
                                    copy(Bitmap.Config.ARGB_8888, true);
                            mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap, 250, 65, true);

                            markerPaint = new Paint();
                            markerPaint.setTextSize(22);
                            markerPaint.setColor(Color.BLACK);
                            markerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                            markerCanvas = new Canvas(mutableBitmap);
                            markerCanvas.drawBitmap(mutableBitmap, 0, 0, markerPaint);

                            int center = markerCanvas.getWidth() / 2;
                            int center2 = markerCanvas.getHeight() / 2;

                            float height = markerPaint.descent() - markerPaint.ascent();
                            markerPaint.setTextAlign(Paint.Align.CENTER);
                            markerCanvas.drawText(equipment.getDriver(), 125, 25, markerPaint);
                            markerCanvas.drawText(equipment.getBrand() + " " + equipment.getPlate(), 125, 55, markerPaint);


                            try {

                                if (equipment.getLockEnabled() && lockMode != null && !lockMode.isEmpty() && (lockMode.equals("lockBySMS") || lockPermission.equals("lockEquipments"))) {
                                    Bitmap imageLocked = null;

                                    if (equipment.getLocked()) {
                                        imageLocked = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.locked);
                                    } else {
                                        imageLocked = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.unlocked);
                                    }

                                    Bitmap imageBordered = roundBitmap(Bitmap.createScaledBitmap(bitmap, 72, 72, true));

                                    Bitmap resized2 = Bitmap.createScaledBitmap(imageLocked, 32, 32, true);
                                    Bitmap resizedLocked = combineBitmaps(imageBordered, resized2);
                                    Bitmap finalbitmap;

                                    if (resizedLocked.getWidth() > mutableBitmap.getWidth()) {
                                        finalbitmap = Bitmap.createBitmap(resizedLocked.getWidth(), resizedLocked.getHeight() + mutableBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                    } else {
                                        finalbitmap = Bitmap.createBitmap(mutableBitmap.getWidth(), resizedLocked.getHeight() + mutableBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                    }

                                    Canvas finalcanvas = new Canvas(finalbitmap);
                                    finalcanvas.drawBitmap(resizedLocked, mutableBitmap.getWidth() / 2 - resizedLocked.getWidth() / 2, 0, null);
                                    finalcanvas.drawBitmap(mutableBitmap, 0, resizedLocked.getHeight(), null);

                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(finalbitmap));

                                } else {

                                    Bitmap imageBordered = roundBitmap(Bitmap.createScaledBitmap(bitmap, 72, 72, true));

                                    Bitmap finalbitmap;

                                    if (imageBordered.getWidth() > mutableBitmap.getWidth()) {
                                        finalbitmap = Bitmap.createBitmap(imageBordered.getWidth(), imageBordered.getHeight() + mutableBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                    } else {
                                        finalbitmap = Bitmap.createBitmap(mutableBitmap.getWidth(), imageBordered.getHeight() + mutableBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                    }

                                    Canvas finalcanvas = new Canvas(finalbitmap);
                                    finalcanvas.drawBitmap(imageBordered, mutableBitmap.getWidth() / 2 - imageBordered.getWidth() / 2, 0, null);
                                    finalcanvas.drawBitmap(mutableBitmap, 0, imageBordered.getHeight(), null);

                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(finalbitmap));
                                }
                            } catch (IndexOutOfBoundsException ex) {
                                ex.printStackTrace();

                            }
                        }

                    }
                }


                @Override
                public void onErrorResponse(VolleyError error) {

                }

            });
            // Anchors the icon at its top centre, so the vehicle's map point sits at the top edge
            // of the photo and the icon hangs below it.
            markerOptions.anchor(0.5f, 0f);


            // equipmentsByName is keyed by vehicle name, not equipment id, and this is the only
            // place that fills it. It therefore holds only vehicles the renderer has already
            // prepared, and a lookup for any other vehicle returns null. Two vehicles with the
            // same name share one entry, and the later one wins.
            equipmentsByName.put(equipment.getDriver(), equipment);


            selectedMarker = markerOptions;

            clusterManager.getClusterMarkerCollection();

            super.onBeforeClusterItemRendered(equipment, markerOptions);
        }

        @Override
        protected void onClusterItemRendered(final Vehicle equipment, Marker marker) {

            super.onClusterItemRendered(equipment, marker);

        }

    }

    /**
     * Supplies one reused view for every info window, inflated once with the fragment's inflater.
     * getInfoWindow fills it from selectedEquipment and getInfoContents from hoveredEquipment;
     * both sync the dropdown and side list to the selection, remember the marker in infoMarker
     * and, outside tracking, zoom to the vehicle and show the bar. The map draws the returned view
     * as a static image.
     */
    private class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoWindowView;

        MarkerInfoWindowAdapter() {
            infoWindowView = layoutInflater.inflate(R.layout.info_window_marker, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {


            if (equipmentSpinner != null) {
                // Posted so the dropdown and list change after the map's rendering call returns;
                // the position is the selection's index in equipments.
                equipmentSpinner.post(new Runnable() {

                    @Override
                    public void run() {
                        equipmentSpinner.setSelection(equipments.indexOf(selectedEquipment));
                    }
                });
            }
            if (equipmentList != null) {
                equipmentList.post(new Runnable() {

                    @Override
                    public void run() {
                        equipmentList.setItemChecked(equipments.indexOf(selectedEquipment), true);
                        equipmentList.smoothScrollToPosition(equipments.indexOf(selectedEquipment));
                    }
                });
            }
            infoMarker = marker;


            TextView textViewTitle = ((TextView) infoWindowView.findViewById(R.id.name));
            TextView textViewStatus = ((TextView) infoWindowView.findViewById(R.id.snippet));

            // Tracking shows speed, make, model and the location cut to 29 characters, like the
            // renderer's title; otherwise the name and the tap-for-routes hint.
            if (selectedEquipment != null) {
                String defaultLocation = selectedEquipment.getColor();


                if (tracking) {
                    textViewTitle.setText(selectedEquipment.getSpeed() + "Km/h" + " - " + selectedEquipment.getMake() + " " + selectedEquipment.getModel());
                    if (defaultLocation.length() >= 29) {
                        textViewStatus.setText(defaultLocation.substring(0, 29) + "...");
                    } else textViewStatus.setText(defaultLocation);
                } else {
                    textViewTitle.setText(selectedEquipment.getDriver());

                    textViewStatus.setText(selectedEquipment.getMake() + " " + selectedEquipment.getModel() + " - " + MyApplication.getAppContext().getResources().getString(R.string.click_to_get_routes));
                }


                // Outside tracking, opening a window stops auto zoom, shows the banner, animates
                // to zoom 16 on the vehicle and rebuilds the bottom bar for it.
                if (!tracking) {
                    autoZoom = false;
                    publicityImage.setVisibility(View.VISIBLE);
                    try {
                        LatLng markerPosition = selectedEquipment.getPosition();
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, 16.0f));
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }

                    setupBottomNavigation();
                }
            }


            return infoWindowView;


        }

        @Override
        public View getInfoContents(Marker marker) {

            if (equipmentSpinner != null) {
                equipmentSpinner.post(new Runnable() {

                    @Override
                    public void run() {
                        equipmentSpinner.setSelection(equipments.indexOf(selectedEquipment));
                    }
                });
            }
            if (equipmentList != null) {
                equipmentList.post(new Runnable() {

                    @Override
                    public void run() {
                        equipmentList.setItemChecked(equipments.indexOf(selectedEquipment), true);
                        equipmentList.smoothScrollToPosition(equipments.indexOf(selectedEquipment));
                    }
                });
            }
            infoMarker = marker;


            TextView textViewTitle = ((TextView) infoWindowView.findViewById(R.id.name));
            TextView textViewStatus = ((TextView) infoWindowView.findViewById(R.id.snippet));

            // Same layout as getInfoWindow, but filled from hoveredEquipment, the vehicle last
            // tapped on the map.
            if (hoveredEquipment != null) {

                String defaultLocation = hoveredEquipment.getColor();


                if (tracking) {
                    textViewTitle.setText(hoveredEquipment.getSpeed() + "Km/h" + " - " + hoveredEquipment.getMake() + " " + hoveredEquipment.getModel());
                    if (defaultLocation.length() >= 29) {
                        textViewStatus.setText(defaultLocation.substring(0, 29) + "...");
                    } else textViewStatus.setText(defaultLocation);
                } else {
                    textViewTitle.setText(hoveredEquipment.getDriver());


                    textViewStatus.setText(hoveredEquipment.getMake() + " " + hoveredEquipment.getModel() + " - " + MyApplication.getAppContext().getResources().getString(R.string.click_to_get_routes));
                }


                if (!tracking) {
                    autoZoom = false;
                    publicityImage.setVisibility(View.VISIBLE);
                    // Rebinds selectedEquipment to the renderer's entry for the hovered name, so
                    // the bottom bar built next acts on the vehicle that was tapped.
                    selectedEquipment = equipmentsByName.get(hoveredEquipment.getDriver());
                    try {
                        LatLng markerPosition = hoveredEquipment.getPosition();
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, 16.0f));
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }

                    setupBottomNavigation();
                }



            }

            return infoWindowView;


        }
    }


}
