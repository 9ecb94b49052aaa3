/*
 * Covers the Immobilize screen, reached through drawer row 3 after signing in as admin. The
 * helpers read the RecyclerView row by row, scrolling each into view first; tap a row by name;
 * read the locked column straight from DatabaseManager; and type into the toolbar search. Locking
 * is checked on two paths: the SMS composer intents the screen starts, with the tracker's reply
 * fed back through device.sms, and the command the fleet server records for the data-network path.
 * Further tests cover the banner, a locale with no feed item and a start that skips sign-in.
 */
package com.alletec.frotasoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Immobilize screen, opened from the drawer: the lockable vehicles with their state and the
 * search, lock by SMS (a text holding '&' as two messages 2 s apart) and the tracker's SMS reply,
 * lock over the data network, and the publicity banner.
 */
@RunWith(FleetTestRunner.class)
public class ImmobilizeTest {

    private static Device immobilize() {
        Device device = DrawerTest.signedIn("admin", "admin123");
        ((RecyclerView) device.find("drawerList")).getChildAt(3).performClick();
        device.waitTasks();
        // The title check confirms that row 3 opened the screen before a test relies on its views.
        assertEquals(device.activity().getString(R.string.title_activity_immobilize), device.activity().getTitle());
        return device;
    }

    /** The rows the list shows, each scrolled into view: vehicle name to its state label. */
    private static Map<String, String> rows(Device device) {
        RecyclerView list = (RecyclerView) device.find("equipView");
        // LinkedHashMap keeps list order, so keySet().toString() can be compared with an ordered
        // string such as [Van 01, Truck 02]. A duplicate name would keep only its last state.
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(device, list, i);
            rows.put(((TextView) row.findViewById(R.id.equipmentNameItem)).getText().toString(),
                    ((TextView) row.findViewById(R.id.equipmentStatusItem)).getText().toString());
        }
        return rows;
    }

    private static View row(Device device, RecyclerView list, int position) {
        // RecyclerView binds holders only for laid-out rows. Without the scroll and settle,
        // findViewHolderForAdapterPosition could return null for a row off screen.
        list.scrollToPosition(position);
        device.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the vehicle's row, scrolled into view. */
    private static void tap(Device device, String name) {
        RecyclerView list = (RecyclerView) device.find("equipView");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The matching row has just been scrolled into view, so its text is on screen when
            // device.click looks for it by name.
            if (name.contentEquals(((TextView) row(device, list, i).findViewById(R.id.equipmentNameItem)).getText())) {
                device.click(name);
                return;
            }
        }
        // Reached only when no row's name matches.
        throw new AssertionError("no row " + name);
    }

    /** The locked column of each equipment in the app's database. */
    private static Map<String, String> database() {
        // TreeMap sorts by equipid, so the keys print in id order whatever order the cursor
        // returns them in.
        Map<String, String> locked = new TreeMap<>();
        Cursor cursor = DatabaseManager.getInstance().getEquipments();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            locked.put(cursor.getString(cursor.getColumnIndexOrThrow("equipid")), cursor.getString(cursor.getColumnIndexOrThrow("locked")));
        }
        // The cursor is closed before returning; the map keeps the strings read from it.
        cursor.close();
        return locked;
    }

    private static String locked(Device device) {
        // The list shows state labels in upper case, so the expected text is upper-cased the same
        // way.
        return device.activity().getString(R.string.equiplocked).toUpperCase();
    }

    private static String unlocked(Device device) {
        return device.activity().getString(R.string.equipunlocked).toUpperCase();
    }

    /** Types into the toolbar's search view and waits for the list to show those rows. */
    private static void search(Device device, String text, String rows) {
        SearchView search = (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) device.find("toolbar_actionbar")).getMenu().findItem(R.id.action_search));
        search.setQuery(text, false);
        // The filter may apply after setQuery returns, so the test waits until the row names equal
        // the expected string.
        Device.until(() -> rows.equals(rows(device).keySet().toString()));
    }

    @Test
    public void listShowsTheLockableVehiclesWithTheirStateAndSearchNarrowsIt() {
        Device device = immobilize();
        Map<String, String> rows = rows(device);
        // The database holds five equipments but the list shows four; Van 04 is the one not
        // listed.
        assertEquals("[Van 01, Truck 02, Car 03, Truck 05]", rows.keySet().toString());
        assertEquals(unlocked(device), rows.get("Van 01"));
        assertEquals(locked(device), rows.get("Car 03"));
        Map<String, String> stored = database();
        assertEquals("[EQ1, EQ2, EQ3, EQ4, EQ5]", stored.keySet().toString());
        assertEquals("false", stored.get("EQ1"));
        assertEquals("true", stored.get("EQ3"));
        // Truck 02's state is not fixed, because the lock test below flips it. Its label is
        // therefore checked against whatever the database holds.
        assertEquals("true".equals(stored.get("EQ2")) ? locked(device) : unlocked(device), rows.get("Truck 02"));

        search(device, "truck", "[Truck 02, Truck 05]");
        search(device, "peugeot", "[Car 03]");
        search(device, "", "[Van 01, Truck 02, Car 03, Truck 05]");
    }

    @Test
    public void lockBySmsOpensTheComposerAndTheTrackersReplySetsTheState() {
        Device device = immobilize();
        // Cleared so the indices below count only the intents this test starts.
        device.otherApps.clear();

        tap(device, "Van 01");
        device.find(device.activity().getString(R.string.ask_make_sure_lock));
        device.click(device.activity().getString(R.string.lock));
        assertEquals(device.activity().getString(R.string.request_lock_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, device.otherApps.size());
        // Locking Van 01 opens the composer at once with RELAY,1#. 1700 ms of looper time brings
        // nothing new, and 300 ms more, 2000 in all, brings SAVE# as the second intent.
        assertComposer("+351912000001", "RELAY,1#", device.otherApps.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        device.settle();
        assertEquals(1, device.otherApps.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        device.settle();
        assertEquals(2, device.otherApps.size());
        assertComposer("+351912000001", "SAVE#", device.otherApps.get(1));

        device.otherApps.clear();
        tap(device, "Car 03");
        device.find(device.activity().getString(R.string.ask_make_sure_unlock));
        device.click(device.activity().getString(R.string.unlock));
        assertEquals(1, device.otherApps.size());
        // Car 03 starts locked, so its row offers unlock, and its tracker takes a single
        // SETDOUT1=1 message.
        assertComposer("+351912000003", "SETDOUT1=1", device.otherApps.get(0));

        // The reply's sender has no leading plus yet is matched to Van 01's number; CMD
        // OK,RELAY:1# marks it locked in both the list and the database.
        device.sms("351912000001", "CMD OK,RELAY:1#");
        assertEquals(locked(device), rows(device).get("Van 01"));
        assertEquals("true", database().get("EQ1"));
        // A multi-line reply carrying the vehicle name and VEICULO DESBLOQUEADO sets Car 03
        // unlocked.
        device.sms("351912000003", "Car 03\nVEICULO DESBLOQUEADO\n12:00");
        assertEquals(unlocked(device), rows(device).get("Car 03"));
        assertEquals("false", database().get("EQ3"));
    }

    @Test
    public void lockOverTheDataNetworkAndThePublicityBanner() {
        Device device = immobilize();
        // The server's command list is shared across tests, so it is emptied before counting.
        FleetTestRunner.server.commands().clear();
        device.otherApps.clear();
        // The starting state is read first so the test can send whichever command flips it and
        // expect the opposite state afterwards.
        boolean wasLocked = locked(device).equals(rows(device).get("Truck 02"));

        tap(device, "Truck 02");
        device.click(device.activity().getString(wasLocked ? R.string.unlock : R.string.lock));
        device.waitTasks();
        // No composer intent starts for Truck 02. The server records one command, with equipmentId
        // EQ2 and bloquear set to the new state.
        assertTrue(device.otherApps.isEmpty());
        assertEquals(1, FleetTestRunner.server.commands().size());
        Map<String, String> command = FleetTestRunner.server.commands().get(0);
        assertEquals("EQ2", command.get("equipmentId"));
        assertEquals(String.valueOf(!wasLocked), command.get("bloquear"));
        // Refresh reloads the list from the server, and both the label and the database must now
        // show the flipped state.
        shadowOf(device.activity()).clickMenuItem(R.id.action_refresh);
        device.waitTasks();
        assertEquals(wasLocked ? unlocked(device) : locked(device), rows(device).get("Truck 02"));
        assertEquals(String.valueOf(!wasLocked), database().get("EQ2"));

        // The banner fills in asynchronously, so the test waits for the first feed item's title
        // before tapping it.
        Device.until(() -> "New trackers".contentEquals(((TextView) device.find("textViewPublicityTitle")).getText()));
        device.find("Ask about our new satellite trackers");
        device.click("New trackers");
        assertTrue(device.activity() instanceof PublicityViewer);
        assertEquals(FleetTestRunner.server.baseUrl() + "/pub/offer1.html", device.activity().getIntent().getStringExtra("url"));
    }

    @Test
    public void aFeedWithNoItemInThePhonesLanguageLeavesTheBannerEmpty() {
        // Under pt-PT the feed has no item in the phone's language. The locale is reset to US in
        // finally so later tests run as before.
        java.util.Locale.setDefault(new java.util.Locale("pt", "PT"));
        try {
            Device device = immobilize();
            device.settle();
            assertEquals("", ((TextView) device.find("textViewPublicityTitle")).getText().toString());
        } finally {
            java.util.Locale.setDefault(java.util.Locale.US);
        }
    }

    @Test
    public void refreshWithoutPermissionsLoadsNothing() {
        // MainActivity is launched straight with a token, skipping the sign-in flow; refresh must
        // then leave the list without an adapter.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("token", Start.token("admin:admin123"));
        Device device = Device.launch(intent);
        ((RecyclerView) device.find("drawerList")).getChildAt(3).performClick();
        device.waitTasks();
        shadowOf(device.activity()).clickMenuItem(R.id.action_refresh);
        device.waitTasks();
        assertNull(((RecyclerView) device.find("equipView")).getAdapter());
    }

    /**
     * A composer intent is ACTION_SENDTO to smsto: plus the number, with the text in the sms_body
     * extra.
     */
    private static void assertComposer(String gsm, String body, Intent intent) {
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:" + gsm, intent.getData().toString());
        assertEquals(body, intent.getStringExtra("sms_body"));
    }
}
