/*
 * Runs the network tasks directly against the test server, with a bare Activity as their context
 * and no screen. login wraps LoginTask and copies its callback arguments into an array that
 * Device.until polls. The equipment test passes the token it returns to EquipmentsTask and then
 * checks the rows DatabaseManager holds. Two parser tests call private parse methods by reflection
 * on hand-written replies in which one point lacks a coordinate.
 */
package com.alletec.frotasoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.alletec.frotasoft.callbacks.EntryListCallback;
import com.alletec.frotasoft.callbacks.ReportSendCallback;
import com.alletec.frotasoft.models.ReportEntry;
import com.alletec.frotasoft.models.ReportJob;
import com.alletec.frotasoft.models.Vehicle;
import com.alletec.frotasoft.network.EquipmentPositionsTask;
import com.alletec.frotasoft.network.EquipmentsTask;
import com.alletec.frotasoft.network.LoginTask;
import com.alletec.frotasoft.network.NearbyLocationsTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;

/** The sign-in and equipment tasks against the replacement server; the vehicle parsers on its kind of reply. */
@RunWith(FleetTestRunner.class)
public class NetworkTasksTest {

    /**
     * JUnit 4 creates a new instance for every test, so each test gets its own freshly built
     * activity.
     */
    private final Activity activity = start();

    private static Activity start() {
        // Closes any Device still open before building the plain Activity that the tasks use as
        // their context.
        Device.closeAll();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs a LoginTask and returns what it hands to its listener: job, status, error type, message. */
    private Object[] login(String user, String password) {
        // Four slots hold the callback arguments and slot 4 is set last as a flag; a refused login
        // passes a null job, so the flag is what separates a call that happened from one still
        // pending.
        final Object[] result = new Object[5];
        LoginTask task = new LoginTask(activity);
        task.listener = new ReportSendCallback() {
            @Override
            public void onLoginResult(ReportJob job, String status, String errorType, String message) {
                result[0] = job; result[1] = status; result[2] = errorType; result[3] = message; result[4] = true;
            }
        };
        task.execute(user, password);
        // Polls the flag rather than result[0], because result[0] stays null on a refusal and
        // would make the wait never end.
        Device.until(() -> result[4] != null);
        return result;
    }

    @Test
    public void signInStoresTokenPermissionsAndRefreshTime() {
        Object[] result = login("admin", "admin123");
        assertEquals("OK", result[1]);
        assertFalse(((ReportJob) result[0]).getToken().isEmpty());
        // LoginTask writes permissions and the refresh time to the default shared preferences, not
        // to the "Login" file the screen uses.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("lockBySMS", prefs.getString("permissions", null));
        assertEquals("lockEquipments", prefs.getString("permissionsGPRS", null));
        assertEquals(30, prefs.getInt("refreshTime", 0));
        assertEquals("Maintenance on Sunday at 02:00\nThe service may be slow", result[3]);

        // A second sign-in as viewer must replace admin's permissions with empty strings rather
        // than leave them in place.
        Object[] viewer = login("viewer", "viewer123");
        assertEquals("OK", viewer[1]);
        assertEquals("", prefs.getString("permissions", null));
        assertEquals("", prefs.getString("permissionsGPRS", null));
    }

    @Test
    public void signInIsRefused() {
        Object[] wrong = login("admin", "nope");
        // A refusal passes no job and status "ERROR"; errorType tells a wrong password
        // ("LOGIN_FAILED") from a locked licence, and only the locked case carries a message.
        assertNull(wrong[0]);
        assertEquals("ERROR", wrong[1]);
        assertEquals("LOGIN_FAILED", wrong[2]);

        Object[] locked = login("locked", "locked123");
        assertNull(locked[0]);
        assertEquals("LICENCE_LOCKED", locked[2]);
        assertEquals("Licence suspended, contact support", locked[3]);
    }

    @Test
    public void equipmentsAreStoredThroughDatabaseManager() {
        String token = ((ReportJob) login("admin", "admin123")[0]).getToken();
        final ArrayList<ArrayList<Vehicle>> got = new ArrayList<>();
        EquipmentsTask task = new EquipmentsTask(activity, true);
        task.listener = new EntryListCallback() {
            @Override public void onVehicles(ArrayList<Vehicle> vehicles) { got.add(vehicles); }
            @Override public void onEntries(ArrayList<ReportEntry> entries) { }
        };
        task.execute(token);
        Device.until(() -> !got.isEmpty());
        Cursor cursor = DatabaseManager.getInstance().getEquipments();
        // The table holds one row fewer than the list passed to the listener: if onVehicles got 6
        // vehicles, getEquipments must return 5 rows.
        assertEquals(got.get(0).size() - 1, cursor.getCount());
        // The first stored row is "Car 03" with "true" in its locked column, and the last has
        // "false" in iridium; these values are stored as text.
        assertTrue(cursor.moveToFirst());
        assertEquals("Car 03", cursor.getString(cursor.getColumnIndexOrThrow("equipname")));
        assertEquals("true", cursor.getString(cursor.getColumnIndexOrThrow("locked")));
        assertTrue(cursor.moveToLast());
        assertEquals("false", cursor.getString(cursor.getColumnIndexOrThrow("iridium")));

        final ArrayList<ArrayList<Vehicle>> refused = new ArrayList<>();
        // An unknown token makes the listener receive null, and the row count must stay at its
        // earlier value, so a failed fetch leaves the stored equipment alone.
        EquipmentsTask stale = new EquipmentsTask(activity, false);
        stale.listener = new EntryListCallback() {
            @Override public void onVehicles(ArrayList<Vehicle> vehicles) { refused.add(vehicles); }
            @Override public void onEntries(ArrayList<ReportEntry> entries) { }
        };
        stale.execute("no-such-token");
        Device.until(() -> !refused.isEmpty());
        assertNull(refused.get(0));
        assertEquals(got.get(0).size() - 1, DatabaseManager.getInstance().getEquipments().getCount());
    }

    /** Vehicles holding just these ids, as the list a task is handed. */
    private static ArrayList<Vehicle> stored(String... ids) {
        ArrayList<Vehicle> stored = new ArrayList<>();
        for (String id : ids) {
            Vehicle vehicle = new Vehicle();
            vehicle.setVehicleId(id);
            stored.add(vehicle);
        }
        return stored;
    }

    /** The task's own parser, a private method, run on a reply. */
    @SuppressWarnings("unchecked")
    private static ArrayList<Vehicle> parse(Object task, String method, String reply) throws Exception {
        // getDeclaredMethod finds the private method on the task's own class, with a single String
        // parameter; a missing method throws NoSuchMethodException, and an exception thrown inside
        // arrives wrapped in InvocationTargetException.
        Method parse = task.getClass().getDeclaredMethod(method, String.class);
        parse.setAccessible(true);
        return (ArrayList<Vehicle>) parse.invoke(task, reply);
    }

    @Test
    public void nearbyKeepsEveryVehicleWhenAPointLacksItsLongitude() throws Exception {
        // Three vehicles go in and the reply mentions two of them; the result must keep all three
        // in their input order, including EQ2, whose point lacks "lng".
        ArrayList<Vehicle> nearby = parse(new NearbyLocationsTask(activity, stored("", "EQ2", "EQ3")), "parseLocations",
                "{\"d\":[{\"equipmentId\":\"EQ2\",\"fromPoint\":{\"lat\":41.1579},\"distanceKm\":\"1.20\",\"duration\":\"0:01:26\"},"
                + "{\"equipmentId\":\"EQ3\",\"fromPoint\":{\"lat\":38.8029,\"lng\":-9.3817},\"distanceKm\":\"3.95\",\"duration\":\"0:04:44\"}]}");
        assertEquals(3, nearby.size());
        assertEquals("EQ2", nearby.get(1).getVehicleId());
        // EQ2 keeps the latitude its reply did give, compared within 1e-9.
        assertEquals(41.1579, nearby.get(1).getPosition().latitude, 1e-9);
        assertEquals("EQ3", nearby.get(2).getVehicleId());
        assertEquals(-9.3817, nearby.get(2).getPosition().longitude, 1e-9);
        // In this parser, getGpsDate returns the reply's distanceKm text, here "3.95".
        assertEquals("3.95", nearby.get(2).getGpsDate());
    }

    @Test
    public void positionsKeepEveryVehicleWhenAPointLacksItsLatitude() throws Exception {
        // As above, but EQ4's position lacks "lat" instead; it must still be kept with its
        // longitude -7.9304.
        ArrayList<Vehicle> positions = parse(new EquipmentPositionsTask(activity, stored("", "EQ4", "EQ5"), false), "parseEquipments",
                "{\"d\":[{\"equipmentId\":\"EQ4\",\"position\":{\"lng\":-7.9304},\"place\":\"Rua de Santo Antonio, Faro\"},"
                + "{\"equipmentId\":\"EQ5\",\"position\":{\"lat\":38.5244,\"lng\":-8.8882},\"place\":\"Avenida Luisa Todi, Setubal\",\"speed\":64}]}");
        assertEquals(3, positions.size());
        assertEquals(-7.9304, positions.get(1).getPosition().longitude, 1e-9);
        assertEquals("EQ5", positions.get(2).getVehicleId());
        assertEquals(38.5244, positions.get(2).getPosition().latitude, 1e-9);
    }
}
