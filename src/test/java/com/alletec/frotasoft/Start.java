/*
 * Runs the app as a scripted session. The -D options for network, screen size and sign-in are
 * applied first, because the activity reads them as it starts. The named activity is then
 * launched, each step is performed in turn, and the screen is printed after every step. A step is
 * a name before its first colon and an argument after it, and most arguments split again at their
 * first '=' or ','. The counters sent and commands remember how many server outbox entries and
 * commands were already printed, so each step lists only what it caused.
 */
package com.alletec.frotasoft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alletec.frotasoft.network.LoginTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the host's part of the phone. Launches the activity of -Dstart (Login, the launcher,
 * by default) against the replacement server, performs the steps of -Dsteps (separated by ";"):
 * type:ID=TEXT, click:ID-OR-TEXT, select:ID=TEXT, menu:ID, marker:TITLE, info:TITLE (a map marker or its info window),
 * date:YYYY-MM-DD (the shown date dialog), date:ID=YYYY-MM-DD (a DatePicker, or a day tapped on a calendar), location:LAT,LNG (a GPS fix),
 * sms:NUMBER=TEXT (an incoming SMS, \n a line break), back, wait, offline, online, and prints the screen after each.
 * The device's clock shows the machine's date.
 * The device is a phone of 360 by 640 dp; with -Dtablet a tablet of 1280 by 800 dp in landscape. With -Duser=USER:PASSWORD the activity gets the token of that sign-in as its "token" extra.
 */
@RunWith(FleetTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Goes offline before launch so the first screen already starts without a network.
        if (System.getProperty("offline") != null) network(false);
        if (System.getProperty("tablet") != null) RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-mdpi");
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli()); // a phone's clock shows today
        String name = System.getProperty("start", "Login");
        // -Dstart must be a class name in this package, such as Login; any other name makes
        // Class.forName throw and the run fails.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(getClass().getPackage().getName() + "." + name));
        if (System.getProperty("user") != null) intent.putExtra("token", token(System.getProperty("user")));
        Device device = Device.launch(intent);
        device.waitTasks();
        System.out.println(device.screen());
        int sent = FleetTestRunner.server.outbox().size(), commands = FleetTestRunner.server.commands().size();
        // With no -Dsteps the split yields one empty string, which the check below skips.
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            // Only the first colon separates name from argument, so an argument such as 38.7,-9.1
            // or a text containing colons stays whole.
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            switch (step.contains(":") ? step.substring(0, step.indexOf(':')) : step) {
                // Splits at the first '=', so the typed text may contain more of them; an argument
                // without '=' makes substring(0, -1) throw.
                case "type": device.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "click": device.click(arg); break;
                case "select": device.select(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                // The menu item is resolved by its resource name; a name that does not exist gives
                // id 0.
                case "menu": shadowOf(device.activity()).clickMenuItem(
                        device.activity().getResources().getIdentifier(arg, "id", device.activity().getPackageName())); break;
                case "marker": device.map().clickMarker(marker(device, arg)); break;
                case "info": marker(device, arg).showInfoWindow(); device.map().clickInfoWindow(marker(device, arg)); break;
                // Without '=', indexOf gives -1, so the target is empty and substring(0) keeps the
                // whole argument: date:2026-12-01 sets that day in the shown dialog.
                case "date": device.date(arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : "", arg.substring(arg.indexOf('=') + 1)); break;
                case "location": Device.location(Double.parseDouble(arg.substring(0, arg.indexOf(','))), Double.parseDouble(arg.substring(arg.indexOf(',') + 1))); break;
                // Turns the two characters backslash and n into a real line break.
                case "sms": device.sms(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1).replace("\\n", "\n")); break;
                case "back": device.back(); break;
                case "wait": device.waitTasks(); break;
                case "offline": network(false); break;
                case "online": network(true); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            device.waitTasks();
            System.out.println("> " + step + "\n" + device.screen());
            // Prints only the entries added since the last step, then leaves the counter at the
            // new size.
            for (; sent < FleetTestRunner.server.outbox().size(); sent++) System.out.println("  server outbox: " + FleetTestRunner.server.outbox().get(sent));
            for (; commands < FleetTestRunner.server.commands().size(); commands++) System.out.println("  server command: " + FleetTestRunner.server.commands().get(commands));
        }
    }

    static com.google.android.gms.maps.model.Marker marker(Device device, String title) {
        for (com.google.android.gms.maps.model.Marker m : device.map().getMarkers()) if (title.equals(m.getTitle())) return m;
        throw new AssertionError("no marker " + title);
    }

    /** Signs in as USER:PASSWORD through the app's LoginTask and returns the token it got. */
    static String token(String user) {
        // The one-element array lets the lambda store the token; null means the sign-in has not
        // answered yet.
        final String[] token = new String[1];
        LoginTask task = new LoginTask(Robolectric.buildActivity(Activity.class).setup().get());
        // A failed sign-in gives no job, so the token becomes an empty string, which still ends
        // the wait below.
        task.listener = (job, status, type, message) -> token[0] = job != null ? job.getToken() : "";
        // Splits USER:PASSWORD at the first colon, so the password may contain colons.
        task.execute(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
        Device.until(() -> token[0] != null);
        return token[0];
    }

    static void network(boolean on) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // On sets a connected Wi-Fi network; off clears the active network, which Android reports
        // as no connection.
        shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }
}
