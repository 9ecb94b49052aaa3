/*
 * Hosts the navigation-drawer screens after login. onCreate copies the token and permission
 * strings from the launching intent into static fields, opens the shared database once and wires
 * the drawer. Each drawer selection then builds a content fragment carrying the token and swaps it
 * into the container on the main thread. Back first pops the fragment back stack and, when the
 * stack is empty, asks for confirmation before leaving.
 */
package com.alletec.frotasoft;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.VolleyLog;

/*
 * Main Activity (Navigation Drawer Activity)
 */

public class MainActivity extends android.support.v7.app.AppCompatActivity implements OnItemSelectedListener {

    private NavigationDrawerFragment navigationDrawer;
    private Toolbar toolbar;

    android.support.v4.app.Fragment currentFragment;
    String currentTitle;

    /**
     * Static, so other classes can read them through the getters without a reference to this
     * activity; they keep the values from the last launch that carried extras.
     */
    public static String token;
    public static String permissions;
    public static String permissionsGPRS;
    private boolean isTablet;
    public static DatabaseManager database;

    private com.google.android.gms.analytics.Tracker tracker;

    public static String getPermissions() {
        return permissions;
    }

    public static String getPermissionsGPRS() {
        return permissionsGPRS;
    }

    public static String getToken() {
        return token;
    }

    /**
     * Writes the static field through this, so every instance and the static getter see the new
     * value.
     */
    public void setPermissionsGPRS(String permissionsGPRS) {
        this.permissionsGPRS = permissionsGPRS;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Only closes an open drawer; otherwise the press does nothing here, and leaving goes through
     * the confirmation dialog in onKeyDown.
     */
    @Override
    public void onBackPressed() {

        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns off Volley's debug logging for the whole process, since the flag is static.
        VolleyLog.DEBUG = false;

        Intent i = getIntent();
        // Extras are read only when present; without them the static fields keep whatever an
        // earlier launch set.
        if(i.getExtras() != null) {
            setToken(i.getExtras().getString("token"));
            setPermissions(i.getExtras().getString("permissions"));
            setPermissionsGPRS(i.getExtras().getString("permissionsGPRS"));
        }

        setContentView(R.layout.main);
        tracker = ((MyApplication) getApplication()).getTracker();

        // Instantiate and open the database required to access
        // data in it
        DatabaseManager.initializeInstance(this);
        // The opened flag stops a database that an earlier launch already opened from being opened
        // again.
        database = DatabaseManager
                .getInstance();
        if (DatabaseManager.opened != true) {
            database.openDatabase();
        }

        // Same rule as the login screen: only tablets can rotate.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        // The drawer fragment comes from the framework fragment manager, while the content
        // fragments use the support manager.
        navigationDrawer = (NavigationDrawerFragment) getFragmentManager()
                .findFragmentById(R.id.fragment_drawer);

        navigationDrawer.setUp(R.id.fragment_drawer,
                (DrawerLayout) findViewById(R.id.drawer), toolbar);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // With back-stack entries, the top one is popped synchronously and the drawer icon is
        // turned back on. With none, a confirmation dialog offers to finish. The super call runs
        // in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();

            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
                navigationDrawer.getDrawerToggle().setDrawerIndicatorEnabled(true);
            } else {
                if (fragmentManager.getBackStackEntryCount() == 0) {

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                            this);
                    builder.setTitle(getResources().getString(R.string.exittitle));
                    builder.setMessage(getResources().getString(R.string.exit))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                            finish();
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.no), null);

                    builder.show();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button pops the back stack asynchronously and turns the drawer indicator back
        // on.
        if (id == android.R.id.home) {
            getSupportFragmentManager().popBackStack();
            navigationDrawer.getDrawerToggle().setDrawerIndicatorEnabled(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    /*
     * NavigationDrawer OnItemSelectedListener & replace fragments
     */
    @Override
    public void onItemSelected(int position) {
        // Positions 0 to 3 build a fragment that receives the token as an argument, and 4 asks to
        // exit. Any other position leaves currentFragment null, so nothing is replaced.
        currentFragment = null;
        currentTitle = getString(R.string.app_name);

        Bundle extras = new Bundle();

        switch (position) {
            case 0:
                currentFragment = new HomeFragment();
                currentTitle = getString(R.string.title_activity_home);
                extras.putString("token", token);
                currentFragment.setArguments(extras);
                break;
            case 1:
                currentFragment = new RoutesFragment();
                currentTitle = getString(R.string.title_activity_routes);
                extras.putString("token", token);
                currentFragment.setArguments(extras);
                break;
            case 2:
                currentFragment = new ReportsFragment();
                currentTitle = getString(R.string.title_activity_reports_main);
                extras.putString("token", token);
                currentFragment.setArguments(extras);
                break;
            case 3:
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // Only null-checks the mobile network info, so the immobilize screen opens
                // whenever the device reports a mobile network type. Otherwise a centred toast
                // appears and the current screen stays.
                NetworkInfo activeNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (activeNetwork != null) {
                    currentFragment = new ImmobilizeFragment();
                    currentTitle = getString(R.string.title_activity_immobilize);
                    extras.putString("token", token);
                    currentFragment.setArguments(extras);

                } else {
                    // Toast if no mobile network is available
                    Toast toast = Toast.makeText(MainActivity.this, getResources()
                            .getString(R.string.nosms), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                break;
            case 4:
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.exittitle));
                builder.setMessage(getResources().getString(R.string.exit))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if(tracker != null) {

                                            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                                    .setCategory("Action").setAction("Exit Button")
                                                    .build());
                                        }

                                        // After the exit event, finish closes this activity and a
                                        // new Login is started, so the user lands back on the
                                        // login screen.
                                        finish();

                                        Intent intent = new Intent(MainActivity.this, Login.class);
                                        startActivity(intent);

                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.no), null);
                builder.show();

                break;
            default:
                break;
        }

        // The posted runnable reads currentFragment and currentTitle when it runs, not when it is
        // posted. The title doubles as the fragment tag, and executePendingTransactions applies
        // the replace right after commit.
        if (currentFragment != null) {
            try {

                // Post the fragment transaction to the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        // Fetch reference to the Fragment Manager for handling fragments
                        android.support.v4.app.FragmentManager rFragmentManager = getSupportFragmentManager();
                        // Instantiate a new transaction
                        FragmentTransaction rFragmentTransaction = rFragmentManager.beginTransaction();
                        // Put the new fragment into the container
                        rFragmentTransaction.replace(R.id.container, currentFragment, currentTitle);
                        // Commit FragmentTransaction
                        rFragmentTransaction.commit();
                        rFragmentManager.executePendingTransactions();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
