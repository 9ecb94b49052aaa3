/*
 * Drives the routes screen on a signed-in Device as a user would: opening it from the drawer or
 * from a vehicle on the fleet map, picking a day in the date dialog, and choosing a vehicle or one
 * trip. After each action it reads the trip rows, the totals and what the map draws. The private
 * helpers read widgets by id or by shown text. pickDay works on whichever dialog opened last, so
 * it must follow the step that opens the picker.
 */
package com.alletec.frotasoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alletec.frotasoft.models.Vehicle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Routes: the trips of the chosen vehicle and day on the list and the map, one trip alone, a day
 * without trips; reached from the drawer and from a vehicle on the fleet map. A phone-sized screen:
 * the map must be larger than the 60 px padding the overview fits the routes in.
 */
@RunWith(FleetTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RoutesTest {

    /** The day picker that is showing, as a user sets it: the day, then OK. */
    private static void pickDay(Device device, int year, int month, int day) {
        // The latest dialog must be the routes screen's day picker; if another dialog opened last,
        // this cast throws ClassCastException.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // DatePicker months count from 0, so pickDay(device, 2026, 12, 1) sets month 11, which is
        // December.
        picker.getDatePicker().updateDate(year, month - 1, day);
        device.click(device.activity().getString(android.R.string.ok));
        // Lets the trip request started by OK finish before the caller reads the list or the map.
        device.waitTasks();
    }

    private static String text(Device device, String id) {
        return ((TextView) device.find(id)).getText().toString();
    }

    private static String chosen(Device device) {
        // The spinner's items are Vehicle objects; the label compared in these tests, such as Van
        // 01, is what getDriver returns.
        return ((Vehicle) ((Spinner) device.find("spinnerEquip")).getSelectedItem()).getDriver();
    }

    private static String row(ListView list, int position, int id) {
        // getChildAt counts the rows laid out on screen, not adapter positions, so position must
        // name a row that is on screen.
        return ((TextView) ((ViewGroup) list.getChildAt(position)).findViewById(id)).getText().toString();
    }

    private static void assertMarker(Marker marker, int icon, double lat, double lng) {
        assertEquals(icon, marker.getIcon().getResourceId());
        assertEquals(new LatLng(lat, lng), marker.getPosition());
    }

    private static Fragment shown(Device device) {
        return ((FragmentActivity) device.activity()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void tripsOfTheChosenVehicleAndDayOnTheListAndTheMap() {
        Device device = DrawerTest.signedIn("admin", "admin123");
        ((RecyclerView) device.find("drawerList")).getChildAt(1).performClick();
        device.waitTasks();
        assertTrue(shown(device) instanceof RoutesFragment);

        // Van 01 comes first; the user opens the day picker and sets 2026-12-01.
        assertEquals("Van 01", chosen(device));
        device.click("buttonDate");
        pickDay(device, 2026, 12, 1);
        assertEquals("2026-12-01", text(device, "currentDateTextView"));

        ListView trips = (ListView) device.find("listTravels");
        assertEquals(2, trips.getAdapter().getCount());
        assertEquals("2026-12-01 08:02:10  ", row(trips, 0, R.id.textViewTravelItemStartDate));
        assertEquals("Armazem Central, Lisboa", row(trips, 0, R.id.textViewTravelItemStartPlace));
        assertEquals("2026-12-01 08:40:55  ", row(trips, 0, R.id.textViewTravelItemEndDate));
        assertEquals("Avenida da Liberdade, Lisboa", row(trips, 0, R.id.textViewTravelItemEndPlace));
        // Duration is end minus start: 08:40:55 - 08:02:10 = 0:38:45.
        assertEquals("0:38:45", row(trips, 0, R.id.textViewTravelItemDuration));
        assertEquals("12.4", row(trips, 0, R.id.km));
        assertEquals("0:25:15", row(trips, 1, R.id.textViewTravelItemDuration));
        assertEquals("20.30", text(device, "textViewTravelItemTotalKm"));
        // The total equals the sum of both rows, 0:38:45 + 0:25:15 = 1:04:00, but is written with
        // two-digit hours, unlike the rows.
        assertEquals("01:04:00", text(device, "textViewTravelItemTotalDriving"));

        // Both routes drawn; the second line and its start marker begin at the first trip's stop.
        GoogleMap map = device.map();
        assertEquals(2, map.getPolylines().size());
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        assertEquals(4, map.getPolylines().get(1).getPoints().size());
        // Two markers per trip: the start and stop of the first trip, then the start and stop of
        // the second.
        assertEquals(4, map.getMarkers().size());
        assertMarker(map.getMarkers().get(0), R.drawable.start, 38.7436, -9.1602);
        assertMarker(map.getMarkers().get(1), R.drawable.stop, 38.7223, -9.1393);
        // Only the first trip's start uses start; the second trip's start uses start_icon_1.
        assertMarker(map.getMarkers().get(2), R.drawable.start_icon_1, 38.7223, -9.1393);
        assertMarker(map.getMarkers().get(3), R.drawable.stop, 38.7436, -9.1602);

        // Choosing the second trip draws its route alone.
        device.click("0:25:15");
        assertEquals(1, map.getPolylines().size());
        // Drawn alone, the second trip's line has 3 points, one fewer than its line in the
        // overview, and its start takes the plain start icon.
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(2, map.getMarkers().size());
        assertMarker(map.getMarkers().get(0), R.drawable.start, 38.7223, -9.1393);
        assertMarker(map.getMarkers().get(1), R.drawable.stop, 38.7436, -9.1602);

        // Another vehicle opens the picker by itself; Truck 02 has no trips on 2026-12-02 (Van 01 has).
        device.select("spinnerEquip", "Truck 02");
        // Changing the vehicle needs no buttonDate click, because the picker is already showing
        // when pickDay runs.
        pickDay(device, 2026, 12, 2);
        // Finding the alert's message is the test's only check that the no-routes alert appeared;
        // OK then closes it.
        device.find(device.activity().getString(R.string.alert_no_routes));
        device.click(device.activity().getString(R.string.ok));
        // trips is the ListView found earlier; the empty day leaves it with no adapter at all, not
        // with an empty adapter.
        assertNull(trips.getAdapter());
        assertTrue(map.getPolylines().isEmpty());
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void aVehicleOnTheFleetMapOpensItsRoutes() {
        Device device = DrawerTest.signedIn("admin", "admin123");
        GoogleMap fleet = device.map();
        for (Marker marker : fleet.getMarkers()) {
            // Clicks every marker titled Truck 02, not just the first one found.
            if (marker.getTitle().equals("Truck 02")) fleet.clickMarker(marker);
        }
        // settle lets the fleet screen react to the marker; the first child of bottom_navigation
        // is then clicked as a tab and opens routes for that vehicle.
        device.settle();
        ((ViewGroup) device.find("bottom_navigation")).getChildAt(0).performClick();
        device.waitTasks();
        assertTrue(shown(device) instanceof RoutesFragment);

        // The vehicle comes chosen and the day picker opens by itself.
        assertEquals("Truck 02", chosen(device));
        pickDay(device, 2026, 12, 1);
        ListView trips = (ListView) device.find("listTravels");
        assertEquals(1, trips.getAdapter().getCount());
        assertEquals("Porto de Leixoes, Matosinhos", row(trips, 0, R.id.textViewTravelItemStartPlace));
        assertEquals(1, device.map().getPolylines().size());
        assertEquals(2, device.map().getMarkers().size());
    }
}
