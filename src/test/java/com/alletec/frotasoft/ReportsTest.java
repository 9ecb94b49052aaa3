/*
 * Exercises the Reports screen, which is opened from the drawer after DrawerTest.signedIn, while
 * the test server's outbox records each report request as a map of parameters. Helpers read
 * spinner rows through their adapters, set dates in the DatePickerDialog as a number of days
 * before today, and go through the e-mail prompt. sent then dismisses the confirmation dialog and
 * removes the single request from the outbox. The tests check the group spinners and their
 * filtering, the parameters of the four reports, a refused request, an invalid address, and a
 * stalled server.
 */
package com.alletec.frotasoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Reports: the group spinners from the server, the four reports by e-mail, a refused and an invalid request. */
@RunWith(FleetTestRunner.class)
public class ReportsTest {

    /**
     * Taps the third drawer entry and waits for the groups to load, then clears the outbox so each
     * test counts only the requests it makes itself.
     */
    private static Device reports() {
        Device device = DrawerTest.signedIn("admin", "admin123");
        ((RecyclerView) device.find("drawerList")).getChildAt(2).performClick();
        device.waitTasks();
        FleetTestRunner.server.outbox().clear();
        return device;
    }

    /**
     * Builds every row through the adapter's getView with no view to reuse and reads
     * textViewSingleItem, so the result is the text the spinner would display.
     */
    private static List<String> rows(Device device, String spinner) {
        AdapterView<?> list = (AdapterView<?>) device.find(spinner);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewSingleItem)).getText().toString());
        }
        return rows;
    }

    /**
     * Calendar.add carries over month and year boundaries; daysAgo(0) is today and daysAgo(1) is
     * yesterday, formatted as yyyy-MM-dd.
     */
    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /** Taps the date text, picks the day in the picker and confirms it. */
    private static void pick(Device device, String dateText, int daysAgo) {
        device.click(dateText);
        // The latest dialog is the picker that the tap on the date text opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        // Calendar.MONTH counts from zero, which is the same numbering updateDate expects, so no
        // adjustment is needed.
        picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        device.click("OK");
        assertEquals(daysAgo(daysAgo), ((TextView) device.find(dateText)).getText().toString());
    }

    /** Requests the report, types the address into the e-mail prompt and confirms. */
    private static void request(Device device, String email) {
        device.click("buttonRequestReport");
        device.find(device.activity().getString(R.string.please_insert_email));
        device.type("", email);
        device.click("OK");
        device.waitTasks();
    }

    private static void check(Device device, String box) {
        device.click(box);
        // A click toggles the box, so this assertion also requires that the box started unchecked.
        assertTrue(((CheckBox) device.find(box)).isChecked());
    }

    /** The sent dialog shows; Cancel closes it. Returns the one request the outbox got. */
    private static Map<String, String> sent(Device device) {
        device.find(device.activity().getString(R.string.string_send_to_more_emails));
        device.click(device.activity().getString(R.string.cancel));
        // Exactly one request per report; removing it empties the outbox for the next report in
        // the same test.
        assertEquals(1, FleetTestRunner.server.outbox().size());
        return FleetTestRunner.server.outbox().remove(0);
    }

    @Test
    public void groupSpinnersFillFromTheServerAndTheDailyReportCarriesTheChosenFilters() {
        Device device = reports();
        // "All" comes first, followed by the groups in the order the server returns them.
        assertEquals(List.of("All", "Lisboa", "Norte", "Sul"), rows(device, "spinnerSelectEquipGroup"));
        assertEquals(List.of("All", "Morning shift", "Afternoon shift"), rows(device, "spinnerSelectDriverGroup"));

        // Choosing All again once added a second "All" row, and the next group choice crashed.
        device.select("spinnerSelectEquipGroup", "Sul");
        device.select("spinnerSelectEquipGroup", "All");
        assertEquals(List.of("All", "Van 01", "Truck 02", "Car 03", "Van 04", "Truck 05"), rows(device, "spinnerSelectEquip"));
        device.select("spinnerSelectEquipGroup", "Norte");
        // Choosing "Norte" narrows the equipment spinner to that group's two vehicles, behind
        // "All".
        assertEquals(List.of("All", "Truck 02", "Car 03"), rows(device, "spinnerSelectEquip"));
        device.select("spinnerSelectEquip", "Car 03");
        device.select("spinnerSelectDriverGroup", "Morning shift");
        device.select("spinnerSelectDriverGroup", "All");
        assertEquals(List.of("All", "Ana Silva", "Bruno Costa", "Carla Dias", "NO NAME"), rows(device, "spinnerDriver"));
        device.select("spinnerSelectDriverGroup", "Afternoon shift");
        assertEquals(List.of("All", "Bruno Costa", "Carla Dias"), rows(device, "spinnerDriver"));
        device.select("spinnerDriver", "Carla Dias");

        device.select("spinnerSelectReport", "Daily report");
        pick(device, "currentDateTextView", 3);
        check(device, "checkBoxDiaryTypeRoad");
        request(device, "fleet@example.com");
        Map<String, String> daily = sent(device);
        // The chosen names arrive as server ids (G2, EQ3, DG2, DR3), and a checked box is sent as
        // "TRUE" while the untouched simple option is sent as "FALSE".
        assertEquals("GetRelatorioDiario", daily.get("method"));
        assertEquals(daysAgo(3), daily.get("day"));
        assertEquals("TRUE", daily.get("isMapTypeEstrada"));
        assertEquals("FALSE", daily.get("simple"));
        assertEquals("fleet@example.com", daily.get("email"));
        assertEquals("G2", daily.get("groupEquipmentId"));
        assertEquals("EQ3", daily.get("equipmentId"));
        assertEquals("DG2", daily.get("groupDriverId"));
        assertEquals("DR3", daily.get("driverId"));
        // The request carries the same token that MainActivity holds.
        assertEquals(MainActivity.getToken(), daily.get("token"));
    }

    @Test
    public void summaryImmobilizationAndUnauthorizedUseReportsReachTheOutboxWithTheirOptions() {
        Device device = reports();

        device.select("spinnerSelectReport", "Activity summary report");
        pick(device, "currentDateTextView", 6);
        device.click("previousEndDateButton");
        // After previousEndDateButton, the end date sent is yesterday, while the start date is the
        // one just picked.
        request(device, "boss@example.com");
        Map<String, String> summary = sent(device);
        assertEquals("GetRelatorioResumoActividade", summary.get("method"));
        assertEquals(daysAgo(6), summary.get("dayFrom"));
        assertEquals(daysAgo(1), summary.get("dayTo"));
        assertEquals("boss@example.com", summary.get("email"));
        // When nothing is chosen, the group and driver filters are sent as lowercase "all".
        assertEquals("all", summary.get("groupEquipmentId"));
        assertEquals("all", summary.get("driverId"));

        device.select("spinnerSelectReport", "Stopped vehicles report");
        pick(device, "currentEndDateTextView", 2);
        device.type("editTextImobHours", "1");
        device.type("editTextImobMinutes", "30");
        check(device, "checkBoxImobilizedOnlyRalenties");
        request(device, "boss@example.com");
        Map<String, String> stops = sent(device);
        assertEquals("GetRelatorioImobilizacoes", stops.get("method"));
        // The start date survives the switch of report type: dayFrom is still six days ago.
        assertEquals(daysAgo(6), stops.get("dayFrom"));
        assertEquals(daysAgo(2), stops.get("dayTo"));
        // 1 hour and 30 minutes typed into the two fields are sent as "1:30:00"; the checked box
        // gives onlyIdle "TRUE" and includeIdle "FALSE".
        assertEquals("1:30:00", stops.get("timeMinStop"));
        assertEquals("FALSE", stops.get("includeIdle"));
        assertEquals("TRUE", stops.get("onlyIdle"));
        assertEquals("boss@example.com", stops.get("email"));

        device.select("spinnerSelectReport", "Unauthorized use report");
        device.type("editTextNotAuthorizedMinumumDistance", "12");
        check(device, "checkBoxNotAuthorizedResidenceFilter");
        request(device, "boss@example.com");
        Map<String, String> use = sent(device);
        assertEquals("GetRelatorioUsoNaoAutorizado", use.get("method"));
        assertEquals(daysAgo(6), use.get("dayFrom"));
        assertEquals(daysAgo(2), use.get("dayTo"));
        assertEquals("KM", use.get("unitId"));
        assertEquals("12", use.get("distanceMin"));
        // The unauthorized-use request still carries the minimum time typed for the previous
        // report, sent as "1:30:00", with the distance in "KM".
        assertEquals("1:30:00", use.get("timeMinTrip"));
        assertEquals("TRUE", use.get("residence"));
        assertEquals("boss@example.com", use.get("email"));
    }

    @Test
    public void aRefusedReportShowsTheErrorAndAnInvalidAddressSendsNothing() {
        Device device = reports();
        device.select("spinnerSelectReport", "Activity summary report");
        device.click("previousEndDateButton");
        request(device, "boss@example.com");
        // The server's refusal shows error_in_reports, and the outbox must stay empty.
        device.find(device.activity().getString(R.string.error_in_reports));
        device.click("OK");
        assertTrue(FleetTestRunner.server.outbox().isEmpty());

        device.select("spinnerSelectReport", "Daily report");
        // An address without "@" is rejected with error_email_invalid and nothing is sent;
        // afterwards no dialog may remain showing.
        request(device, "boss.example.com");
        device.find(device.activity().getString(R.string.error_email_invalid));
        device.click("OK");
        assertTrue(FleetTestRunner.server.outbox().isEmpty());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }

    @Test
    public void onAStalledServerTheScreenOpensAtOnceWithItsLoadingDialog() throws Exception {
        Device device = DrawerTest.signedIn("admin", "admin123");
        // The current fleet.server value is saved so the finally block can restore it and later
        // tests reach the normal server again.
        String server = System.getProperty("fleet.server");
        ServerSocket stalled = Device.stalledServer();
        try {
            ((RecyclerView) device.find("drawerList")).getChildAt(2).performClick();
            // settle is used instead of waitTasks because the stalled requests cannot finish yet;
            // the loading dialog must already be visible, which shows the screen opened without
            // waiting.
            device.settle();
            device.find(device.activity().getString(R.string.dialog_loading_viatures_groups));
            // Closing the socket lets the pending requests fail, so waitTasks can then return.
            stalled.close();
            device.waitTasks();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
            // After the failed load, the driver-group spinner holds only "All".
            assertEquals(List.of("All"), rows(device, "spinnerSelectDriverGroup"));
        } finally {
            System.setProperty("fleet.server", server);
            // ServerSocket.close has no effect on a socket that is already closed, so this second
            // close is harmless when the try block already closed it.
            stalled.close();
        }
    }
}
