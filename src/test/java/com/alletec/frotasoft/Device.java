/*
 * Drives the app's activities under Robolectric as a user would and describes what they show.
 * Activities live on a stack of controllers. Every action ends with settle, which idles the main
 * looper, starts the activities the app asked for and pops finished ones, so the top of the stack
 * is the shown screen. find and click search the shown dialogs before the activity, and screen
 * prints views, toasts, outside intents and map contents as text. Each launch first closes the
 * earlier devices.
 */
package com.alletec.frotasoft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The phone, for the start command and the tests: launches activities as the phone does, types,
 * clicks views, dialog buttons and list rows by id name or text, goes back, waits for tasks, and
 * tells what the screen shows.
 */
public class Device {

    /**
     * Activity controllers with the shown activity on top; push pauses and stops the one below,
     * and settle brings it back when the top finishes.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Intents for other packages, recorded by settle instead of started.
     */
    public final List<Intent> otherApps = new ArrayList<>();
    /**
     * How many toasts screen has already reported, so each toast is printed once.
     */
    private int toasts;

    public static Device launch(Class<? extends Activity> activity) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    /**
     * Devices whose activities are still open; closeAll empties it.
     */
    private static final List<Device> live = new ArrayList<>();

    /** Pauses and closes the activities of earlier devices, so their timers and tasks stop. */
    public static void closeAll() {
        for (Device device : live) {
            for (ActivityController<? extends Activity> controller : device.stack) {
                try {
                    // Runs pause, stop and destroy in turn; a controller whose activity is already
                    // past one of them throws, and that is ignored.
                    controller.pause().stop().destroy();
                } catch (RuntimeException e) {
                    // already closed
                }
            }
        }
        live.clear();
    }

    public static Device launch(Intent intent) {
        closeAll();
        // Frames come as the clock moves, one every 15 ms, as on a phone: a row that asks for a
        // layout on every bind (the equipment dropdown) then costs a frame each, not an endless loop.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        Device device = new Device();
        live.add(device);
        // Location permissions are granted up front so location reads meet no SecurityException.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        try {
            // The class is resolved from the intent's component name; setup() takes the activity
            // through create, start and resume and makes it visible.
            device.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        // Starts whatever the new activity asked for before the device is returned.
        device.settle();
        return device;
    }

    public Activity activity() {
        return stack.peek().get();
    }

    private void push(ActivityController<? extends Activity> controller) {
        // The covered activity goes through pause and stop, as on a phone, but stays alive for
        // back navigation.
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(controller);
    }

    /** Idles the main looper, starts the activities the app asked for and drops finished ones. */
    public void settle() {
        // At most 20 rounds of 50 ms of main-looper time; each round handles one started or
        // finished activity and loops again, and a round with nothing to do returns.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent next = shadowOf(activity()).getNextStartedActivity();
            // Intents started from an application context are recorded on the application, not on
            // the activity.
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only intents for this app's package become real activities; intents with no
            // component, such as implicit ones, are recorded as other apps.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity().getPackageName())) {
                try {
                    Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    push(Robolectric.buildActivity(c, next).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            } else if (next != null) {
                otherApps.add(next);
                continue;
            }
            // The bottom activity is never popped, so even a finished first screen stays readable.
            if (activity().isFinishing() && stack.size() > 1) {
                stack.pop().pause().stop().destroy();
                stack.peek().restart().resume();
                continue;
            }
            return;
        }
    }

    /** Waits for the running tasks (AsyncTasks, posted work) to end, 20 s at most. */
    public void waitTasks() {
        // AsyncTask's shared pool; busy means a task is running or queued.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Ends after 5 quiet checks in a row, about 250 ms with nothing running or queued, or at
        // the deadline; a timeout does not throw.
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            settle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        settle();
    }

    /** Idles the main looper until the condition holds, 20 s at most. */
    public static void until(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Each round moves the looper clock 20 ms and also sleeps 20 ms of real time, so
            // background threads can finish the work the condition waits on.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types into the view with that id; with an empty id, into the text field of the shown dialog. */
    public void type(String id, String text) {
        // roots() puts dialogs first, so an empty id takes a shown dialog's first EditText, or the
        // activity's first one when no dialog shows.
        EditText field = id.isEmpty() ? first(roots().get(0), EditText.class) : (EditText) find(id);
        field.requestFocus();
        // The shadow's current focus is set too, so code that asks the activity for its focused
        // view finds this field.
        shadowOf(activity()).setCurrentFocus(field);
        field.setText(text);
        settle();
    }

    public void click(String idOrText) {
        View view = find(idOrText);
        View row = view;
        // Climbs to the view whose parent is a list, stopping at the window root; a view outside
        // any list ends at the top of its tree.
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)
                && !(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            // Goes through the AdapterView's item click listener with the row's position and id,
            // as a tap on a row does.
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else if (row.getParent() instanceof RecyclerView) {
            // RecyclerView rows handle their own clicks, as DrawerAdapter's holders do.
            row.performClick();
        } else {
            View target = view;
            // Outside lists, the nearest view with a click listener, the view itself or an
            // ancestor, gets the click.
            while (target != null && !target.hasOnClickListeners()) {
                target = target.getParent() instanceof View ? (View) target.getParent() : null;
            }
            if (target != null) {
                target.performClick();
                settle();
                // Returns after its own settle so the shared one below does not run a second time.
                return;
            }
            long now = android.os.SystemClock.uptimeMillis();
            // With no listener anywhere, a touch down and up at (1, 1), 50 ms apart, reaches views
            // that react only to touches.
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        }
        settle();
    }

    /** Chooses the item of a spinner (or any AdapterView) whose row shows that text. */
    public void select(String id, String text) {
        AdapterView<?> list = (AdapterView<?>) find(id);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew by getView with a null convertView, and it matches when its
            // visible texts, joined, contain the text.
            if (texts(list.getAdapter().getView(i, null, list), new StringBuilder()).toString().contains(text)) {
                list.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError(id + " has no " + text);
    }

    /** Gives the phone a GPS fix: the provider is on and knows this last location. */
    public static void location(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Affects only location reads made afterwards; a LocationTracker made before keeps its old
        // fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Delivers an incoming SMS as the phone does: an SMS_RECEIVED broadcast with its PDU. */
    public void sms(String sender, String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The + is removed because the PDU marks the number as international and stores only
        // digits.
        sms.putExtra("pdus", new Object[]{deliverPdu(sender.replace("+", ""), text)});
        sms.putExtra("format", "3gpp");
        activity().sendBroadcast(sms);
        settle();
    }

    /** An SMS-DELIVER PDU from an international number, 7-bit text (ASCII letters, digits and signs). */
    private static byte[] deliverPdu(String intlNumber, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x00); // no SMSC
        o.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        o.write(intlNumber.length());
        o.write(0x91); // international
        // An odd digit count is padded with F, so the number fills whole bytes of two digits each.
        String n = intlNumber.length() % 2 == 1 ? intlNumber + "F" : intlNumber;
        // Each pair is stored low digit first: 123 becomes 123F and then the bytes 0x21 and 0xF3.
        for (int i = 0; i < n.length(); i += 2) o.write(Integer.parseInt("" + n.charAt(i + 1) + n.charAt(i), 16));
        o.write(0x00); // protocol
        o.write(0x00); // 7-bit default alphabet
        for (int i = 0; i < 7; i++) o.write(0x00); // time stamp
        // The user data length counts characters (septets), not packed bytes.
        o.write(text.length());
        int acc = 0, bits = 0;
        for (char ch : text.toCharArray()) {
            // Packs 7 bits per character, low bits first: H (0x48) then i (0x69) give acc 0x34C8,
            // so 0xC8 is written here and 0x34 after the loop.
            acc |= (ch & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                o.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) o.write(acc & 0xFF);
        return o.toByteArray();
    }

    /**
     * Sets a day (YYYY-MM-DD): on the shown date dialog with an empty id, else on the DatePicker with
     * that id, or taps it on the CalendarView with that id (its listener hears the day, as from a finger; getDate() stays).
     */
    public void date(String id, String day) {
        // The fixed positions need zero-padded parts; Java months start at 0, hence the - 1.
        int year = Integer.parseInt(day.substring(0, 4)), month = Integer.parseInt(day.substring(5, 7)) - 1, dayOfMonth = Integer.parseInt(day.substring(8, 10));
        // An empty id needs the latest dialog to be a DatePickerDialog, or the cast throws.
        View picker = id.isEmpty() ? ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker() : find(id);
        if (picker instanceof android.widget.DatePicker) {
            ((android.widget.DatePicker) picker).updateDate(year, month, dayOfMonth);
        } else {
            try {
                // The listener is reached through CalendarView's private delegate fields; a
                // missing field fails the call with an AssertionError.
                java.lang.reflect.Field field = android.widget.CalendarView.class.getDeclaredField("mDelegate");
                field.setAccessible(true);
                Object delegate = field.get(picker);
                field = delegate.getClass().getDeclaredField("mOnDateChangeListener");
                field.setAccessible(true);
                ((android.widget.CalendarView.OnDateChangeListener) field.get(delegate)).onSelectedDayChange((android.widget.CalendarView) picker, year, month, dayOfMonth);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        settle();
    }

    public void back() {
        // Sends a whole press, down then up, through the activity's key dispatch, then settles so
        // a finished activity is popped.
        activity().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** A view by id name, or the deepest visible view showing that text; dialogs first. */
    public View find(String idOrText) {
        for (View root : roots()) {
            // Resolves the name as an id of the app's package; 0 means no such id, and the text
            // search is used instead.
            int id = activity().getResources().getIdentifier(idOrText, "id", activity().getPackageName());
            View v = id != 0 ? root.findViewById(id) : null;
            // An id that resolves but is absent under this root also falls back to the text
            // search.
            if (v == null) v = findText(root, idOrText);
            if (v != null) return v;
        }
        throw new AssertionError("nothing shows " + idOrText + "\n" + screen());
    }

    private static View findText(View view, String text) {
        // Hidden or gone subtrees are never searched.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are searched before the view itself, so the deepest match wins.
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? view : null;
    }

    /** The shown dialogs' views first, then the activity's. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Each shown dialog is put at the front, which reverses the order getShownDialogs
            // gives; the activity window is always last.
            if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        }
        roots.add(activity().getWindow().getDecorView());
        return roots;
    }

    public GoogleMap map() {
        final GoogleMap[] found = new GoogleMap[1];
        MapView mapView = first(activity().getWindow().getDecorView(), MapView.class);
        // getMapAsync may hand over the map later on the main looper; the idle below lets that
        // happen.
        if (mapView != null) mapView.getMapAsync(m -> found[0] = m);
        // Without a MapView, SupportMapFragments anywhere in the fragment tree are asked instead.
        if (mapView == null && activity() instanceof FragmentActivity) {
            for (Fragment f : allFragments(((FragmentActivity) activity()).getSupportFragmentManager().getFragments())) {
                if (f instanceof SupportMapFragment) ((SupportMapFragment) f).getMapAsync(m -> found[0] = m);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        // Null when no map is found or its callback has not run.
        return found[0];
    }

    /** The titles of the map's markers, sorted. */
    public List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker m : map().getMarkers()) titles.add(m.getTitle());
        java.util.Collections.sort(titles);
        return titles;
    }

    private static List<Fragment> allFragments(List<Fragment> fragments) {
        List<Fragment> all = new ArrayList<>();
        for (Fragment f : fragments) {
            all.add(f);
            // Only added fragments are descended into; each fragment's children follow it, so the
            // list is in pre-order.
            if (f.isAdded()) all.addAll(allFragments(f.getChildFragmentManager().getFragments()));
        }
        return all;
    }

    /** The first view of that class in the tree, or null. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the screen shows now, a line each. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(activity().getClass().getSimpleName()).append(" \"").append(activity().getTitle()).append("\"\n");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            out.append("  dialog:\n");
            dump(dialog.getWindow().getDecorView(), out, "    ");
        }
        dump(activity().getWindow().getDecorView(), out, "  ");
        // Only a toast shown since the last screen call is printed, and only the latest one.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (Intent intent : otherApps) out.append("  other app: ").append(intent.toUri(0)).append('\n');
        // Reading the map idles the main looper for 20 ms, so calling screen can move app timers.
        GoogleMap map = map();
        if (map != null) {
            for (Marker m : map.getMarkers()) out.append("  marker: ").append(m.getTitle()).append(" @ ")
                    .append(m.getPosition().latitude).append(',').append(m.getPosition().longitude).append('\n');
            for (Polyline line : map.getPolylines()) out.append("  line: ").append(line.getPoints().size()).append(" points\n");
            // getMapType's constants 0 to 4 index these names.
            out.append("  map type: ").append(new String[]{"none", "normal", "satellite", "terrain", "hybrid"}[map.getMapType()]).append('\n');
        }
        return out.toString();
    }

    private void dump(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            out.append(indent).append("web: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof ListView || view instanceof RecyclerView) {
            ViewGroup list = (ViewGroup) view;
            out.append(indent).append("list ").append(name(view)).append(":\n");
            // Only the rows currently attached as children are printed, not the whole adapter,
            // each as its joined texts.
            for (int i = 0; i < list.getChildCount(); i++) {
                out.append(indent).append("  row: ").append(texts(list.getChildAt(i), new StringBuilder())).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out, indent);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each non-empty text view prints as [id name] text, with (checked) added for a
            // checked compound button.
            out.append(indent).append('[').append(name(view)).append("] ").append(((TextView) view).getText())
                    .append(view instanceof android.widget.CompoundButton && ((android.widget.CompoundButton) view).isChecked() ? " (checked)" : "").append('\n');
        }
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Texts are joined with | in tree order; hidden views and empty texts add nothing.
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        return out;
    }

    /** Points the app at a server that takes connections and answers nothing until it closes, after 10 s at most. */
    static java.net.ServerSocket stalledServer() throws java.io.IOException {
        // Port 0 takes a free port; connections complete in the accept backlog of 50, but nothing
        // accepts or reads them.
        java.net.ServerSocket stalled = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        Thread release = new Thread(() -> {
            try {
                Thread.sleep(10000);
                stalled.close();
            } catch (Exception e) {
                // closed already
            }
        });
        // A daemon thread, so the 10 s sleep never keeps the JVM alive.
        release.setDaemon(true);
        release.start();
        // ServiceUrl reads this property on each call, so later service URLs go to the stalled
        // port until the property is cleared.
        System.setProperty("fleet.server", "https://127.0.0.1:" + stalled.getLocalPort());
        return stalled;
    }

    private String name(View view) {
        try {
            // Ids of 0 or below, such as View.NO_ID, fall back to the class name, as do ids with
            // no resource entry, which throw.
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        } catch (RuntimeException e) {
            return view.getClass().getSimpleName();
        }
    }
}
