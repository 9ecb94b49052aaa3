/*
 * Checks the tablet layout and the older Home and Routes activities on a 1280 by 800 dp landscape
 * screen. Each test starts either from a signed-in session or from an activity launched with a
 * sign-in token. The tests act through Device by id or by shown text, then read the vehicle list,
 * marker titles, view visibility and the routes list and map. Two tests count the TextWatchers on
 * the search box, because rebuilding the list by refresh or locate-all must leave exactly one
 * filter.
 */
package com.alletec.frotasoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * A tablet in landscape (isTablet from values-sw600dp): the vehicle list with its search box beside
 * the map, maximize and minimize, and the day picked on the routes calendar; also the older Home and Routes.
 */
@RunWith(FleetTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TabletTest {

    private static int shown(Device device, String id) {
        return device.find(id).getVisibility();
    }

    @Test
    public void theListBesideTheMapSearchesChoosesAndHides() {
        Device device = DrawerTest.signedIn("admin", "admin123");
        // The tablet layout leaves the orientation free rather than fixing it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, device.activity().getRequestedOrientation());
        assertEquals(Arrays.asList("Van 01", "Truck 02", "Car 03", "Van 04", "Truck 05"), LegacyScreensTest.rows(device, "list"));
        // The list keeps the fleet's order, while the marker titles here come in alphabetical
        // order.
        assertEquals(Arrays.asList("Car 03", "Truck 02", "Truck 05", "Van 01", "Van 04"), device.markerTitles());

        // A row chooses its vehicle: its info window, the camera on it, and its bottom navigation.
        device.click("Van 04");
        assertEquals("Van 04", device.map().getInfoWindowMarker().getTitle());
        // Choosing a row moves the camera target to exactly that vehicle's position.
        assertEquals(new LatLng(37.0194, -7.9304), device.map().getCameraPosition().target);
        assertEquals(View.VISIBLE, shown(device, "bottom_navigation"));

        // The search box narrows the list by name or brand; a row of the narrowed list is chosen too.
        device.type("editTextSearch", "truck");
        assertEquals(Arrays.asList("Truck 02", "Truck 05"), LegacyScreensTest.rows(device, "list"));
        device.type("editTextSearch", "volvo");
        // A brand query narrows the list to a vehicle whose name does not contain it.
        assertEquals(Arrays.asList("Truck 02"), LegacyScreensTest.rows(device, "list"));
        device.click("Truck 02");
        assertEquals(new LatLng(41.1579, -8.6291), device.map().getCameraPosition().target);
        assertEquals(View.VISIBLE, shown(device, "bottom_navigation"));

        device.click("buttonMaximizeMap");
        // Maximize hides the list pane and the publicity area; minimize brings both back and shows
        // the maximize button again.
        assertEquals(View.GONE, shown(device, "linearLayoutLeft"));
        assertEquals(View.GONE, shown(device, "publicityRelativeLayout"));
        device.click("buttonMinimizeMap");
        assertEquals(View.VISIBLE, shown(device, "linearLayoutLeft"));
        assertEquals(View.VISIBLE, shown(device, "publicityRelativeLayout"));
        assertEquals(View.VISIBLE, shown(device, "buttonMaximizeMap"));
    }

    @Test
    public void aDayPickedOnTheCalendarShowsItsTrips() {
        Device device = DrawerTest.signedIn("admin", "admin123");
        ((RecyclerView) device.find("drawerList")).getChildAt(1).performClick();
        device.waitTasks();
        // The routes screen first shows its no-routes alert, which must be closed before the
        // calendar is used.
        device.click(device.activity().getString(R.string.ok)); // today has no trips

        // A tap on the calendar day takes the place of the phone's date dialog; waitTasks lets
        // that day's trips load.
        device.date("calendarView", "2026-12-01");
        device.waitTasks();
        // Same day and same numbers as the phone test: two trips, 20.30 km, two lines and four
        // markers.
        assertEquals(2, ((AdapterView<?>) device.find("listTravels")).getAdapter().getCount());
        assertEquals("20.30", ((TextView) device.find("textViewTravelItemTotalKm")).getText().toString());
        assertEquals(2, device.map().getPolylines().size());
        assertEquals(4, device.map().getMarkers().size());
    }

    @Test
    public void theOlderHomeListsVehiclesOnlyAndTheOlderRoutesTakesTheTappedDay() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Home.class);
        // The older Home is launched directly with a sign-in token, skipping the login and the
        // drawer.
        intent.putExtra("token", Start.token("admin:admin123"));
        Device device = Device.launch(intent);
        device.waitTasks();
        assertEquals(Arrays.asList("Van 01", "Truck 02", "Car 03", "Van 04", "Truck 05"), LegacyScreensTest.rows(device, "list"));
        assertEquals(Arrays.asList("Car 03", "Truck 02", "Truck 05", "Van 01", "Van 04"), device.markerTitles());
        device.type("editTextSearch", "van");
        assertEquals(Arrays.asList("Van 01", "Van 04"), LegacyScreensTest.rows(device, "list"));
        device.click("Van 01");
        // Once a row is chosen, only that vehicle's marker stays on the older Home's map.
        assertEquals(Arrays.asList("Van 01"), device.markerTitles());

        // Its info window opens Routes, whose day dialog comes first; then a day tapped on the calendar.
        device.map().clickInfoWindow(device.map().getInfoWindowMarker());
        device.settle();
        assertTrue(device.activity() instanceof Routes);
        // An empty id sets the date dialog that is showing; clicking OK then confirms it.
        device.date("", "2026-12-01");
        device.click("OK");
        device.waitTasks();
        assertEquals(2, ((AdapterView<?>) device.find("listTravels")).getAdapter().getCount());
        device.date("calendarView", "2026-12-02");
        device.waitTasks();
        // The tapped day, 2026-12-02, has one trip for Van 01, drawn as a single line.
        assertEquals(1, ((AdapterView<?>) device.find("listTravels")).getAdapter().getCount());
        assertEquals(1, device.map().getPolylines().size());
    }

    private static int watchers(Device device) {
        // Counts the TextWatchers attached to the search box.
        return shadowOf((TextView) device.find("editTextSearch")).getWatchers().size();
    }

    /** A query longer than a vehicle's name still finds it by its brand. */
    @Test
    public void theSearchBoxFindsAVehicleByABrandLongerThanItsName() {
        Device device = DrawerTest.signedIn("admin", "admin123");
        device.type("editTextSearch", "mercedes-benz");
        // Truck 05 has 8 characters and the query 13, so only a match on the brand can return it.
        assertEquals(Arrays.asList("Truck 05"), LegacyScreensTest.rows(device, "list"));
    }

    /** Each new list of the fleet leaves the search box with the one filter it had. */
    @Test
    public void aRefreshedListKeepsOneFilterOnTheSearchBox() {
        Device device = DrawerTest.signedIn("admin", "admin123");
        // Waits for the first load to attach its watcher, so the count after refresh is compared
        // against a known 1.
        Device.until(() -> watchers(device) == 1);
        shadowOf(device.activity()).clickMenuItem(R.id.action_refresh);
        device.waitTasks();
        assertEquals(Arrays.asList("Car 03", "Truck 02", "Truck 05", "Van 01", "Van 04"), device.markerTitles());
        // The refresh rebuilt the list without adding a second watcher to the search box.
        assertEquals(1, watchers(device));
        device.type("editTextSearch", "volvo");
        assertEquals(Arrays.asList("Truck 02"), LegacyScreensTest.rows(device, "list"));
    }

    @Test
    public void theOlderHomeFindsALongBrandAndKeepsOneFilterAfterLocateAll() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Home.class);
        intent.putExtra("token", Start.token("admin:admin123"));
        Device device = Device.launch(intent);
        Device.until(() -> watchers(device) == 1);
        device.click("buttonLocateAll");
        device.waitTasks();
        // After locate-all the box must still have exactly one watcher.
        assertEquals(1, watchers(device));
        device.type("editTextSearch", "mercedes-benz");
        assertEquals(Arrays.asList("Truck 05"), LegacyScreensTest.rows(device, "list"));
    }
}
