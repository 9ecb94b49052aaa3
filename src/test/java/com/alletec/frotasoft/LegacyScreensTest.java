/*
 * Tests the older activities, launched directly by intent rather than through MainActivity. Home
 * is opened with a token from Start.token, and its spinner, markers and search are checked before
 * its info window leads to Routes for one day's trips. walk clicks through the report wizard's
 * five choices, date sets a picker, and send requests a report by email and returns the single
 * request the fleet server recorded, whose fields are then checked against the choices made. Other
 * tests point fleet.server at an address that cannot answer, or at a stalled socket, to see that
 * screens still open, show empty lists and crash nothing. The last test checks that Home's timer
 * thread ends when Home closes.
 */
package com.alletec.frotasoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.alletec.frotasoft.models.Vehicle;
import com.alletec.frotasoft.reports.ReportsMain;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The older screens: Home (the fleet as markers and spinner rows, the search, a vehicle's routes)
 * with Routes (its trips of a day), and the report wizard from ReportsMain to each of the six report
 * screens, whose request reaches the server; cancel then returns to Home.
 */
@RunWith(FleetTestRunner.class)
public class LegacyScreensTest {

    /** The vehicle names of that list or spinner, the phone's locate-all row first. */
    static List<String> rows(Device device, String list) {
        // Unlike FleetTest's rows, this one expects a non-null adapter and keeps the locate-all
        // row.
        Adapter adapter = ((AdapterView<?>) device.find(list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((Vehicle) adapter.getItem(i)).getDriver());
        return names;
    }

    @Test
    public void homeShowsTheFleetSearchNarrowsItAndAVehicleOpensRoutesWithItsTripsOfADay() {
        // Home is started directly with a token for admin:admin123 instead of through Login.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Home.class);
        intent.putExtra("token", Start.token("admin:admin123"));
        Device device = Device.launch(intent);
        device.waitTasks();
        assertEquals(Arrays.asList("Car 03", "Truck 02", "Truck 05", "Van 01", "Van 04"), device.markerTitles());
        // The spinner lists All vehicles first, then the vehicles in an order different from the
        // marker titles compared above.
        assertEquals(Arrays.asList("All vehicles", "Van 01", "Truck 02", "Car 03", "Van 04", "Truck 05"), rows(device, "spinnerEquip"));

        // The action bar's search fills the spinner with the matches and draws the first alone.
        device.find("action_search").performClick();
        // The search replaces the spinner's rows with the matches, dropping All vehicles. The map
        // keeps only the first match, Van 01, whose open info window the next step clicks.
        Device.first(device.activity().getWindow().getDecorView(), SearchView.class).setQuery("van", false);
        device.settle();
        assertEquals(Arrays.asList("Van 01", "Van 04"), rows(device, "spinnerEquip"));
        assertEquals(Arrays.asList("Van 01"), device.markerTitles());

        // Its info window opens Routes for that vehicle, which asks for the day at once.
        device.map().clickInfoWindow(device.map().getInfoWindowMarker());
        device.settle();
        assertTrue(device.activity() instanceof Routes);
        // Routes receives the equipment id EQ1, not the name.
        assertEquals("EQ1", device.activity().getIntent().getStringExtra("equipmentID"));
        // Routes asks for a day straight away; device.date fills the picker with 2026-12-01 before
        // OK is clicked.
        device.date("", "2026-12-01");
        device.click("OK");
        device.waitTasks();
        assertEquals("2026-12-01", ((TextView) device.find("currentDateTextView")).getText().toString());
        // The day has two trips, each drawn as its own polyline: 4 points, then 3, the first
        // starting at latitude 38.7436.
        assertEquals(2, ((AdapterView<?>) device.find("listTravels")).getAdapter().getCount());
        List<Polyline> lines = device.map().getPolylines();
        assertEquals(2, lines.size());
        assertEquals(4, lines.get(0).getPoints().size());
        assertEquals(3, lines.get(1).getPoints().size());
        assertEquals(38.7436, lines.get(0).getPoints().get(0).latitude, 1e-6);
    }

    /** From ReportsMain to a report screen: each choice a row's text or a select-all button. */
    private static Device walk(String group, String vehicle, String driverGroup, String driver, String report) {
        // Each choice is clicked in order: equipment group, vehicle, driver group, driver, then
        // the report button; tasks are drained once, after the last click.
        Device device = Device.launch(ReportsMain.class);
        for (String choice : new String[]{group, vehicle, driverGroup, driver, report}) device.click(choice);
        device.waitTasks();
        return device;
    }

    /**
     * DatePicker months count from 0, so 11 is December and day 1 gives 2026-12-01 in the request.
     */
    private static void date(Device device, String picker, int day) {
        ((DatePicker) device.find(picker)).updateDate(2026, 11, day);
    }

    /** Requests the report with that address; the sent dialog shows, and its cancel opens Home. */
    private static Map<String, String> send(Device device, String button, String email) {
        // The outbox is shared, so it is emptied first so that its single entry is this request.
        FleetTestRunner.server.outbox().clear();
        device.click(button);
        device.find(device.activity().getString(R.string.please_insert_email));
        // The address goes into the dialog's input. After OK a second dialog offers more
        // addresses, and its Cancel ends the wizard on Home.
        device.type("", email);
        device.click("OK");
        device.waitTasks();
        device.find(device.activity().getString(R.string.string_send_to_more_emails));
        device.click(device.activity().getString(R.string.cancel));
        assertTrue(device.activity() instanceof Home);
        // Exactly one request must have reached the server; its fields come back as a map from
        // name to value.
        assertEquals(1, FleetTestRunner.server.outbox().size());
        return FleetTestRunner.server.outbox().get(0);
    }

    @Test
    public void theWizardLeadsToEachReportWhoseRequestReachesTheServerAndCancelReturnsHome() {
        // Named choices are sent as ids: Lisboa as G1, Morning shift as DG1, Ana Silva as DR1. The
        // vehicle is sent by its name, Van 01.
        Device device = walk("Lisboa", "Van 01", "Morning shift", "Ana Silva", "buttonDiary");
        date(device, "diaryReportDate", 1);
        // Ticking the road-map box gives isMapTypeEstrada TRUE, while simple stays FALSE.
        device.click("checkBoxDiaryTypeRoad");
        Map<String, String> daily = send(device, "buttonDiaryGetReport", "fleet@example.com");
        assertEquals("GetRelatorioDiario", daily.get("method"));
        assertEquals("2026-12-01", daily.get("day"));
        assertEquals("TRUE", daily.get("isMapTypeEstrada"));
        assertEquals("FALSE", daily.get("simple"));
        assertEquals("fleet@example.com", daily.get("email"));
        assertEquals("G1", daily.get("groupEquipmentId"));
        assertEquals("Van 01", daily.get("equipmentId"));
        assertEquals("DG1", daily.get("groupDriverId"));
        assertEquals("DR1", daily.get("driverId"));

        // Each select-all button is sent as all for its field.
        String[] all = {"buttonReportsMainSelectAll", "buttonReportsSelectViatureSelectAll",
                "buttonReportsSelectDriverGroupSelectAll", "buttonReportsSelectDriverSelectAll"};
        device = walk(all[0], all[1], all[2], all[3], "buttonActivityResume");
        date(device, "reportActivityResumeStartDate", 1);
        date(device, "reportActivityResumeEndDate", 2);
        Map<String, String> summary = send(device, "buttonActivityResumeGetReport", "boss@example.com");
        assertEquals("GetRelatorioResumoActividade", summary.get("method"));
        assertEquals("2026-12-01", summary.get("dayFrom"));
        assertEquals("2026-12-02", summary.get("dayTo"));
        assertEquals("boss@example.com", summary.get("email"));
        assertEquals("all", summary.get("groupEquipmentId"));
        assertEquals("all", summary.get("equipmentId"));
        assertEquals("all", summary.get("groupDriverId"));
        assertEquals("all", summary.get("driverId"));

        device = walk(all[0], all[1], all[2], all[3], "buttonImobilized");
        date(device, "diaryReportImobStartDate", 1);
        date(device, "diaryReportImobEndDate", 2);
        // The hour, minute and second fields are joined with colons and no padding: 1, 30 and 0
        // become 1:30:0.
        device.type("editTextImobHours", "1");
        device.type("editTextImobMinutes", "30");
        device.type("editTextImobSeconds", "0");
        // Only-idle gives onlyIdle TRUE and includeIdle FALSE.
        device.click("checkBoxImobilizedOnlyRalenties");
        Map<String, String> stops = send(device, "buttonImobilizedGetReport", "boss@example.com");
        assertEquals("GetRelatorioImobilizacoes", stops.get("method"));
        assertEquals("2026-12-01", stops.get("dayFrom"));
        assertEquals("2026-12-02", stops.get("dayTo"));
        assertEquals("1:30:0", stops.get("timeMinStop"));
        assertEquals("FALSE", stops.get("includeIdle"));
        assertEquals("TRUE", stops.get("onlyIdle"));

        device = walk(all[0], all[1], all[2], all[3], "buttonNotAuthorized");
        date(device, "reportNotAuthorizedStartDate", 1);
        date(device, "reportNotAuthorizedEndDate", 2);
        // The distance is sent as typed, with unit KM, and 0, 10 and 0 become timeMinTrip 0:10:0.
        device.type("editTextNotAuthorizedMinumumDistance", "12");
        device.type("editTextNotAuthorizedHours", "0");
        device.type("editTextNotAuthorizedMinutes", "10");
        device.type("editTextNotAuthorizedSeconds", "0");
        device.click("checkBoxNotAuthorizedResidenceFilter");
        Map<String, String> use = send(device, "buttonNotAuthorizedGetReport", "boss@example.com");
        assertEquals("GetRelatorioUsoNaoAutorizado", use.get("method"));
        assertEquals("2026-12-01", use.get("dayFrom"));
        assertEquals("KM", use.get("unitId"));
        assertEquals("12", use.get("distanceMin"));
        assertEquals("0:10:0", use.get("timeMinTrip"));
        assertEquals("TRUE", use.get("residence"));

        // P3 and A2 belong to two groups each: the lists show them under the first as well.
        device = walk(all[0], all[1], all[2], all[3], "buttonMarcos");
        date(device, "marcosReportStartDate", 1);
        date(device, "marcosReportEndDate", 2);
        // Choosing the group Tolls before the landmark sends PG1 with P3.
        device.click("Tolls");
        device.click("25 de Abril bridge");
        Map<String, String> passage = send(device, "buttonMarcosGetReport", "boss@example.com");
        assertEquals("GetRelatorioPassagemMarcos", passage.get("method"));
        assertEquals("2026-12-01", passage.get("dayFrom"));
        assertEquals("PG1", passage.get("groupPoiId"));
        assertEquals("P3", passage.get("poiId"));

        device = walk(all[0], all[1], all[2], all[3], "buttonOutOfArea");
        date(device, "reportOutOfAreaStartDate", 1);
        date(device, "reportOutOfAreaEndDate", 2);
        // 2, 0 and 0 become timeMin 2:0:0. Only-entries gives onlyEntrys TRUE, and groupReport and
        // showTimeOffArea stay FALSE.
        device.type("editTextOutOfAreaHours", "2");
        device.type("editTextOutOfAreaMinutes", "0");
        device.type("editTextOutOfAreaSeconds", "0");
        device.click("checkBoxOutOfAreaOnlyEntries");
        device.click("Clients");
        device.click("Leixoes port");
        Map<String, String> area = send(device, "buttonOutOfAreaGetReport", "boss@example.com");
        assertEquals("GetRelatorioResumoActividade", area.get("method"));
        assertEquals("2026-12-01", area.get("dayFrom"));
        assertEquals("AG1", area.get("groupAreaId"));
        assertEquals("A2", area.get("areaId"));
        assertEquals("FALSE", area.get("groupReport"));
        assertEquals("2:0:0", area.get("timeMin"));
        assertEquals("TRUE", area.get("onlyEntrys"));
        assertEquals("FALSE", area.get("showTimeOffArea"));
        assertEquals("boss@example.com", area.get("email"));
    }

    @Test
    public void anotherGroupDropsTheAreaOrLandmarkPickedUnderTheFirst() {
        String[] all = {"buttonReportsMainSelectAll", "buttonReportsSelectViatureSelectAll",
                "buttonReportsSelectDriverGroupSelectAll", "buttonReportsSelectDriverSelectAll"};
        Device device = walk(all[0], all[1], all[2], all[3], "buttonOutOfArea");
        // Lisboa centre is picked under Clients, then Warehouses is chosen. The request carries
        // the new group AG2 with areaId 0.
        device.click("Clients");
        device.click("Lisboa centre");
        device.click("Warehouses");
        Map<String, String> area = send(device, "buttonOutOfAreaGetReport", "boss@example.com");
        assertEquals("AG2", area.get("groupAreaId"));
        assertEquals("0", area.get("areaId"));

        // The same holds for landmarks: Alverca toll under Tolls, then Fuel stations, sends PG2
        // with poiId 0.
        device = walk(all[0], all[1], all[2], all[3], "buttonMarcos");
        device.click("Tolls");
        device.click("Alverca toll");
        device.click("Fuel stations");
        Map<String, String> passage = send(device, "buttonMarcosGetReport", "boss@example.com");
        assertEquals("PG2", passage.get("groupPoiId"));
        assertEquals("0", passage.get("poiId"));
    }

    @Test
    public void withoutAServerTheReportScreensOpenWithEmptyLists() {
        // The real address is saved and restored in finally; port 1 on the local host has no
        // server, so every load fails.
        String server = System.getProperty("fleet.server");
        System.setProperty("fleet.server", "https://127.0.0.1:1");
        try {
            String[][] screens = {{"ReportsMain", "listViewReportsMain"}, {"ReportsSelectDriverGroup", "listViewSelectDriverGroup"},
                    {"MarcosReport", "listviewGroupMarcos"}, {"OutOfAreaReport", "listviewGroupAreas"}};
            for (String[] screen : screens) {
                // Each activity is named by its class name string in the reports package.
                Device device = Device.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.alletec.frotasoft.reports." + screen[0]));
                device.waitTasks();
                assertEquals(screen[0], device.activity().getClass().getSimpleName());
                // Each screen must still be the activity that was opened and show an empty list.
                assertEquals(0, ((AdapterView<?>) device.find(screen[1])).getCount());
            }
        } finally {
            System.setProperty("fleet.server", server);
        }
    }

    @Test
    public void onAStalledServerTheLandmarkAndAreaScreensOpenAtOnceWithTheirLoadingDialog() throws Exception {
        String server = System.getProperty("fleet.server");
        String[][] screens = {{"MarcosReport", "listviewGroupMarcos"}, {"OutOfAreaReport", "listviewGroupAreas"}};
        for (String[] screen : screens) {
            // Each screen gets its own stalled socket. The screen must open and show its wait
            // dialog while its load hangs, and fleet.server is restored after each screen.
            ServerSocket stalled = Device.stalledServer();
            try {
                Device device = Device.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.alletec.frotasoft.reports." + screen[0]));
                device.find(device.activity().getString(R.string.dialog_wait_please));
                // After the socket is closed and tasks drain, no dialog may still be showing and
                // the list stays empty.
                stalled.close();
                device.waitTasks();
                assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
                assertEquals(0, ((AdapterView<?>) device.find(screen[1])).getCount());
            } finally {
                System.setProperty("fleet.server", server);
                // Closed again in finally so a failed assertion does not leave the port open;
                // closing a ServerSocket twice has no further effect.
                stalled.close();
            }
        }
    }

    /** A query longer than a vehicle's name still finds it by its brand. */
    @Test
    public void homeSearchFindsAVehicleByABrandLongerThanItsName() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Home.class);
        intent.putExtra("token", Start.token("admin:admin123"));
        Device device = Device.launch(intent);
        device.waitTasks();
        device.find("action_search").performClick();
        Device.first(device.activity().getWindow().getDecorView(), SearchView.class).setQuery("mercedes-benz", false);
        device.settle();
        assertEquals(Arrays.asList("Truck 05"), rows(device, "spinnerEquip"));
    }

    /** Home whose server cannot be reached, so neither the fleet nor the publicity feed loads. */
    private static Device unreached(List<Throwable> crashes) {
        // Saves the property and the default uncaught-exception handler and sends uncaught
        // exceptions from any thread into crashes. Both are restored in finally, so only
        // exceptions during launch and the first drain are collected.
        String server = System.getProperty("fleet.server");
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        System.setProperty("fleet.server", "https://127.0.0.1:1");
        try {
            Device device = Device.launch(Home.class);
            device.waitTasks();
            return device;
        } finally {
            System.setProperty("fleet.server", server);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void aSearchBeforeTheFleetHasLoadedFindsNothingAndClosesAgain() {
        // The crash list is discarded; this test checks only that a search with no fleet loaded,
        // then closed, leaves Home open.
        Device device = unreached(new ArrayList<>());
        device.find("action_search").performClick();
        Device.first(device.activity().getWindow().getDecorView(), SearchView.class).setQuery("van", false);
        device.settle();
        // Collapsing the toolbar's action view closes the search.
        Device.first(device.activity().getWindow().getDecorView(), android.support.v7.widget.Toolbar.class).collapseActionView();
        device.settle();
        assertTrue(device.activity() instanceof Home);
    }

    @Test
    public void aPublicityFeedThatFailedShowsNothingAndCrashesNothing() {
        List<Throwable> crashes = new ArrayList<>();
        Device device = unreached(crashes);
        device.settle();
        // Compared with an empty list so that any collected exception is printed in the failure
        // message.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    /** Closing Home ends its publicity timer's thread, which would otherwise outlive the screen. */
    @Test
    public void closingHomeEndsItsPublicityTimer() {
        // Other devices are closed before the live threads are recorded, so only a timer created
        // by this Home counts.
        Device.closeAll();
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Home.class);
        intent.putExtra("token", Start.token("admin:admin123"));
        Device device = Device.launch(intent);
        device.waitTasks();
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-") && !before.contains(thread)) timers.add(thread);
        // Exactly one new thread named Timer-, the prefix java.util.Timer gives its threads by
        // default.
        assertEquals(1, timers.size());
        // Back asks to exit and yes finishes Home. closeAll then tears it down, and until polls
        // until the timer thread has ended.
        device.back();
        device.click(device.activity().getString(R.string.yes));
        assertTrue(device.activity().isFinishing());
        Device.closeAll();
        Device.until(() -> !timers.get(0).isAlive());
    }
}
