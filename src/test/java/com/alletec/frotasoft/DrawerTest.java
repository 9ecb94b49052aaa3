/*
 * Drives the signed-in main screen through its drawer with the shared Device helper. signedIn logs
 * in from Login and is reused by the other test classes. shown reads whichever fragment sits in
 * R.id.container, and row clicks a drawer entry by position and lets queued tasks finish before
 * anything is asserted. The first test walks positions 0 to 4, checking each screen and title; the
 * second checks the exit prompt that back raises.
 */
package com.alletec.frotasoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's drawer: its rows open the four screens, Exit asks and returns to Login; back asks to exit. */
@RunWith(FleetTestRunner.class)
public class DrawerTest {

    /**
     * Also used by FleetTest and ImmobilizeTest, so the account passed in must exist on the fleet
     * server that FleetTestRunner starts.
     */
    static Device signedIn(String user, String password) {
        Device device = Device.launch(Login.class);
        device.type("editTextUsername", user);
        device.type("editTextPassword", password);
        device.click("buttonLogin");
        device.waitTasks();
        // If Login is still in front after the first wait, an OK button is clicked and tasks are
        // drained again, so callers get the screen that follows sign-in.
        if (device.activity() instanceof Login) device.click("OK");
        device.waitTasks();
        return device;
    }

    private static Fragment shown(Device device) {
        return ((FragmentActivity) device.activity()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The position is a child index of the RecyclerView, so it only reaches rows currently laid
     * out; as the tests use them, 0 is Home, 1 Routes, 2 Reports, 3 Immobilize and 4 Exit.
     */
    private static void row(Device device, int position) {
        ((RecyclerView) device.find("drawerList")).getChildAt(position).performClick();
        device.waitTasks();
    }

    private static void open(Device device, int position, Class<?> screen) {
        row(device, position);
        assertTrue(screen.isInstance(shown(device)));
    }

    @Test
    public void rowsOpenTheScreensAndExitReturnsToLogin() {
        Device device = signedIn("admin", "admin123");
        assertTrue(shown(device) instanceof HomeFragment);
        assertEquals(device.activity().getString(R.string.title_activity_home), device.activity().getTitle());
        open(device, 1, RoutesFragment.class);
        assertEquals(device.activity().getString(R.string.routes_and_travels), device.activity().getTitle());
        open(device, 2, ReportsFragment.class);
        assertEquals(device.activity().getString(R.string.title_activity_reports_main), device.activity().getTitle());
        open(device, 3, ImmobilizeFragment.class);

        // With no mobile network info registered, choosing Immobilize shows the nosms toast
        // instead of switching screens; Home is opened first so the later instanceof check proves
        // nothing changed.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        open(device, 0, HomeFragment.class);
        row(device, 3);
        assertEquals(device.activity().getString(R.string.nosms), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(device) instanceof HomeFragment);

        // Kept before Exit because device.activity() returns Login once the main screen finishes.
        Activity main = device.activity();
        row(device, 4);
        device.click(main.getString(R.string.yes));
        assertTrue(main.isFinishing());
        assertTrue(device.activity() instanceof Login);
    }

    @Test
    public void backWithAnEmptyBackStackAsksToExit() {
        Device device = signedIn("viewer", "viewer123");
        // Captured before back so the exit dialog's strings and the finishing state are read from
        // the main screen.
        Activity main = device.activity();
        device.back();
        device.find(main.getString(R.string.exit));
        device.click(main.getString(R.string.yes));
        assertTrue(main.isFinishing());
    }
}
