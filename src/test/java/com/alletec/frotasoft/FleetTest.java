/*
 * Exercises the fleet map screen after a real sign-in against the test server. It checks the
 * vehicle markers and the spinner's rows, the search and group filters, the timed refresh, the
 * chosen vehicle's info-window actions and the rotating publicity banner. rows reads the spinner's
 * adapter, choose clicks the marker that Start.marker finds for a name, and within polls whenever
 * a change waits on a real-time timer rather than on queued tasks. Expected names, coordinates and
 * dates are the ones the fleet server serves for the admin account.
 */
package com.alletec.frotasoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.alletec.frotasoft.models.Vehicle;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The fleet screen: load and refresh, search, groups, choosing a vehicle, nearby, directions, publicity. */
@RunWith(FleetTestRunner.class)
public class FleetTest {

    private static Fragment shown(Device device) {
        return ((FragmentActivity) device.activity()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The vehicle names in the phone's list (the spinner), without the locate-all row. */
    private static List<String> rows(Device device) {
        // Before the fleet has loaded the adapter may be null; the loop condition guards this, so
        // an empty list is returned.
        Adapter adapter = ((AdapterView<?>) device.find("spinnerEquip")).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            String name = ((Vehicle) adapter.getItem(i)).getDriver();
            // Each row's display name comes from getDriver, and the locate-all row is recognised
            // by matching that name against string_locate_all.
            if (!name.equals(device.activity().getString(R.string.string_locate_all))) names.add(name);
        }
        return names;
    }

    private static Device choose(Device device, String vehicle) {
        // settle after the click lets the info window and its action buttons appear before the
        // caller clicks them.
        device.map().clickMarker(Start.marker(device, vehicle));
        device.settle();
        return device;
    }

    /** Idles the main looper until the condition holds, at most seconds long. */
    private static void within(int seconds, java.util.function.BooleanSupplier condition) {
        // Two clocks advance. idleFor runs main-looper messages 50 ms ahead, and the sleep gives
        // background threads such as timers real time. With the deadline in real time, 45 s allows
        // at most about 900 rounds.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void loadSearchAndGroups() {
        // Taken before sign-in, so the refresh check below measures from the start of the session.
        long start = System.currentTimeMillis();
        Device device = DrawerTest.signedIn("admin", "admin123");
        List<String> all = java.util.Arrays.asList("Car 03", "Truck 02", "Truck 05", "Van 01", "Van 04");
        // The expected list is alphabetical; the spinner rows are sorted before the same
        // comparison, so only which names appear is checked there.
        assertEquals(all, device.markerTitles());
        List<String> list = rows(device);
        java.util.Collections.sort(list);
        assertEquals(all, list);

        // The phone's search narrows the list by name, brand or model (the map keeps every marker).
        device.find("action_search").performClick();
        SearchView search = Device.first(device.activity().getWindow().getDecorView(), SearchView.class);
        // With submit false the list filters as the text changes; 'volvo' and 'actros' match only
        // through brand and model, not through the name.
        search.setQuery("truck", false);
        assertEquals(java.util.Arrays.asList("Truck 02", "Truck 05"), rows(device));
        search.setQuery("volvo", false);
        assertEquals(java.util.Arrays.asList("Truck 02"), rows(device));
        search.setQuery("actros", false);
        assertEquals(java.util.Arrays.asList("Truck 05"), rows(device));
        // Clearing the query restores the full list before the group filter is applied.
        search.setQuery("", false);

        // Lisboa and Norte must be offered. Choosing Sul leaves Van 04 and Truck 05, in that order
        // in the spinner but alphabetical as markers, so the group narrows the map as well as the
        // list.
        shadowOf(device.activity()).clickMenuItem(R.id.action_groups);
        device.settle();
        device.find("Lisboa");
        device.find("Norte");
        device.click("Sul");
        device.waitTasks();
        assertEquals(java.util.Arrays.asList("Van 04", "Truck 05"), rows(device));
        assertEquals(java.util.Arrays.asList("Truck 05", "Van 04"), device.markerTitles());

        // The refresh timer redraws the emptied map at admin's refreshTime (30 s) after sign-in.
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(device.activity()).getInt("refreshTime", 0));
        device.map().clear();
        within(45, () -> device.map().getMarkers().size() > 0);
        long elapsed = System.currentTimeMillis() - start;
        // Elapsed is measured from before sign-in, so with refreshTime 30 it must pass 25 000 ms.
        // The redrawn markers still honour the Sul group chosen above.
        assertTrue("refreshed after " + elapsed + " ms", elapsed > 25000);
        assertEquals(java.util.Arrays.asList("Truck 05", "Van 04"), device.markerTitles());
    }

    @Test
    public void choosingAVehicleFollowsItAndOpensRoutesAndImmobilize() {
        Device device = DrawerTest.signedIn("admin", "admin123");
        GoogleMap map = device.map();
        choose(device, "Truck 02");
        assertEquals("Truck 02", map.getInfoWindowMarker().getTitle());
        // The snippet starts with the last report time the server holds for Truck 02.
        assertTrue(map.getInfoWindowMarker().getSnippet().startsWith("2026-12-01 18:06:30"));
        device.click("Follow");
        // Follow draws a polyline once its data arrives, so the test waits on that rather than on
        // a fixed delay. The first point's latitude and the Volvo FH16 label identify Truck 02.
        Device.until(() -> !map.getPolylines().isEmpty());
        assertEquals(device.activity().getString(R.string.title_activity_follow), device.activity().getTitle());
        assertEquals(41.1579, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-6);
        device.find("Volvo FH16");

        // The marker is clicked again to bring back the info window's actions.
        choose(device, "Truck 02");
        device.click("Routes");
        device.waitTasks();
        assertTrue(shown(device) instanceof RoutesFragment);
        // Routes receives the vehicle's id, EQ2, in its arguments rather than its name. Drawer row
        // 0 then returns to Home so another vehicle can be chosen on the map.
        assertEquals("EQ2", shown(device).getArguments().getString("equipmentID"));
        ((android.support.v7.widget.RecyclerView) device.find("drawerList")).getChildAt(0).performClick();
        device.waitTasks();
        choose(device, "Van 04");
        device.click("Immobilize");
        device.waitTasks();
        assertTrue(shown(device) instanceof ImmobilizeFragment);
    }

    @Test
    public void nearbyDirectionsAndPublicity() throws Exception {
        Device device = DrawerTest.signedIn("admin", "admin123");
        choose(device, "Van 01");
        device.click("Nearby");
        device.waitTasks();
        assertEquals(device.activity().getString(R.string.title_activity_proximity), device.activity().getTitle());
        // The proximity screen lists the chosen Van 01 first, then the rest in the order asserted.
        assertEquals(java.util.Arrays.asList("Van 01", "Car 03", "Truck 05", "Van 04", "Truck 02"), rows(device));

        // The device fix 38.70, -9.10 becomes saddr 38.7,-9.1. Navigate hands another app a
        // driving URL whose daddr is the vehicle's point with its name in parentheses.
        Device.location(38.70, -9.10);
        choose(device, "Truck 02");
        device.click("Navigate");
        assertEquals("http://maps.google.com/maps?saddr=38.7,-9.1&daddr=41.1579,-8.6291(Truck 02)&mode=driving",
                device.otherApps.get(0).getDataString());

        // The banner shows the feed's first item, then the second 30 s later; a tap opens its page.
        java.lang.reflect.Field index = HomeFragment.class.getDeclaredField("publicityIndex");
        index.setAccessible(true);
        Fragment home = shown(device);
        within(45, () -> {
            try {
                return Integer.valueOf(1).equals(index.get(home));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        device.settle();
        device.click("imageViewPublicity");
        assertTrue(device.activity() instanceof PublicityViewer);
        // The viewer loads the second item's page, offer2.html.
        assertTrue(shadowOf((android.webkit.WebView) device.find("webViewPublicity")).getLastLoadedUrl().endsWith("/pub/offer2.html"));
    }

    /** The phone's search finds a vehicle by a brand longer than its name. */
    @Test
    public void searchFindsAVehicleByABrandLongerThanItsName() {
        Device device = DrawerTest.signedIn("admin", "admin123");
        device.find("action_search").performClick();
        Device.first(device.activity().getWindow().getDecorView(), SearchView.class).setQuery("mercedes-benz", false);
        assertEquals(java.util.Arrays.asList("Truck 05"), rows(device));
    }

    /** A vehicle moved to a new point (as each frame of a followed vehicle's move does) is placed there. */
    @Test
    public void aVehicleMovedToAPointIsPlacedThere() {
        // Needs no device: refreshPosition alone sets what getPosition returns.
        Vehicle vehicle = new Vehicle();
        vehicle.refreshPosition(41.1579, -8.6291);
        assertEquals(new com.google.android.gms.maps.model.LatLng(41.1579, -8.6291), vehicle.getPosition());
    }
}
