/*
 * Shows the user's lockable vehicles and lets them lock or unlock one, then tracks the result. The
 * list comes from the local database when the offline preference is set, and otherwise from
 * EquipmentsTask. showEquipments filters that list and binds it to the RecyclerView adapter.
 * Tapping a row opens showLockDialog, and its confirm button hands the command to
 * ConfirmLockListener, which either posts it with LockEquipmentTask or passes it to queueSms and
 * sendSms to open the SMS app. Replies arrive through smsReceiver, which matches the sender
 * against each vehicle's serial and stores the new state in the database and on the Vehicle. A
 * Timer rotates the publicity banner every 30 seconds while the feed has entries.
 */
package com.alletec.frotasoft;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import com.alletec.frotasoft.adapter.EquipmentRecyclerAdapter;
import com.alletec.frotasoft.callbacks.EntryListCallback;
import com.alletec.frotasoft.models.ReportEntry;
import com.alletec.frotasoft.models.ReportFilter;
import com.alletec.frotasoft.models.Vehicle;
import com.alletec.frotasoft.network.EquipmentsTask;
import com.alletec.frotasoft.network.ServiceUrl;
import com.alletec.frotasoft.publicity.PublicityFeedLoader;

public class ImmobilizeFragment extends android.support.v4.app.Fragment implements EntryListCallback, PublicityFeedLoader.FeedListener {

    private View rootView;
    MainActivity mainActivity = new MainActivity();

    /**
     * Permission strings, read from preferences when offline and from MainActivity otherwise. The
     * list is shown only when permissions is non-empty and either equals "lockBySMS" or
     * permissionsGprs equals "lockEquipments".
     */
    String permissions, permissionsGprs;
    /**
     * Analytics tracker, null until onCreateView passes the permission check, so every send is
     * guarded by a null test.
     */
    com.google.android.gms.analytics.Tracker analytics;
    /**
     * Mirrors the "offline" preference. onCreateView and onResume reread it, and onDestroy uses it
     * to decide whether the SMS receiver is unregistered.
     */
    boolean offline;
    private String token;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    /**
     * Current list after showEquipments has filtered it. smsReceiver and the search listener read
     * it, and the receiver may remove its first element.
     */
    private ArrayList<Vehicle> equipments;
    RecyclerView recyclerView;
    private String dialogTitle;
    /**
     * requestSentMessage is chosen by showLockDialog and reused by ConfirmLockListener and
     * sendSms. lockStatusText keeps the last status derived from an SMS reply so showEquipments
     * can show it again after a reload.
     */
    String requestSentMessage, lockStatusText;
    /**
     * Lines of the last received SMS body, split on LF or CRLF.
     */
    String smsLines[];
    /**
     * smsBody and smsPhone describe the last received SMS. pendingSmsBody and pendingSmsPhone hold
     * the last outgoing one so it can be sent again after the permission result.
     */
    private String smsBody, smsPhone, pendingSmsBody, pendingSmsPhone;
    private DatabaseManager database;
    private Cursor cursor;
    private EquipmentRecyclerAdapter equipmentAdapter;
    private SharedPreferences prefs;
    private ArrayList<ReportFilter> publicities;
    /**
     * Drives publicity rotation; onPause cancels it and onFeedLoaded creates a new one.
     */
    private Timer refreshTimer;
    /**
     * Index of the banner shown last; -1 means none has been shown yet.
     */
    private Integer publicityIndex;
    String logTag = "ImmobilizeFragment";
    /**
     * True once an SMS has changed a vehicle's state. showEquipments then reapplies lockStatusText
     * to the vehicle whose serial ends with smsPhone.
     */
    private boolean updated = false;

    /**
     * Parses incoming SMS replies and applies the lock state they report to the vehicle whose
     * serial matches the sender, updating the database, the Vehicle and the visible row together.
     */
    BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

                Bundle bundle = intent.getExtras();

                if (bundle != null) {

                    // The extras carry the raw PDUs, and each is turned into an SmsMessage; only
                    // the first message's body and sender are used below.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    SmsMessage[] msgs = new SmsMessage[pdus.length];

                    for (int i = 0; i < pdus.length; i++)
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                    if (msgs.length > 0) {

                        smsBody = msgs[0].getMessageBody();
                        String phoneMessage = msgs[0].getOriginatingAddress();
                        // Keeps the last eight characters of the sender, so "+5500012345678" (14
                        // characters) becomes "12345678". Math.max keeps a shorter address whole
                        // instead of giving a negative index.
                        smsPhone = phoneMessage.substring(Math.max(0, phoneMessage.length() - 8));
                        smsLines = smsBody.split("\\r?\\n");

                        if (FeatureFlags.enabled) {
                            Log.i(logTag, "MESSAGE RECEIVED!!!!!!!!!!!!!: " + smsBody.toUpperCase());
                            Log.i(logTag, "ITEMS1: " + (smsLines.length > 1 ? smsLines[1] : ""));
                            Log.i(logTag, "PHONE: " + smsPhone);
                        }

                        if (FeatureFlags.enabled)
                            Log.i(logTag, "EQUIPMENTS ARRAY: " + equipments.size());

                        if (FeatureFlags.enabled && equipments != null && equipments.size() > 0)
                            Log.i(logTag, "EQUIPMENTS ARRAY NAME: " + equipments.get(0).getDriver());

                        // With more than one vehicle, a first entry named by string_locate_all is
                        // removed so it is never compared with a sender.
                        if (equipments != null) {

                            //Se o elemento 0 tiver o texto "Todos" ignora.

                            if (equipments.size() > 1) {

                                if (equipments.get(0).getDriver().equals(MyApplication.getAppContext().getResources().getString(R.string.string_locate_all)))
                                    equipments.remove(0);

                            }

                            // Reset for each message and set again only when a recognised reply
                            // updates a vehicle.
                            updated = false;
                            for (int i = 0; i < equipments.size(); i++) {

                                Vehicle v = equipments.get(i);
                                String serial = v.getSerial();

                                if (FeatureFlags.enabled) {
                                    Log.d("IMMOBILIZAFRAGMENT", "EQUIPARRAY NAME: " + v.getDriver());
                                    Log.d("IMMOBILIZAFRAGMENT", "EQUIPARRAY GSM: " + serial.substring(serial.length() - 8));
                                }

                                // Serials and senders are compared by their last eight characters,
                                // so every serial needs at least eight characters here.
                                if (serial.substring(serial.length() - 8).equals(smsPhone)) {

                                    // Replies with three or more lines are read as status text.
                                    // Shorter replies are read from their first line only.
                                    if (smsLines.length > 2) {

                                        if (smsLines[1].toUpperCase().equals("VEICULO DESBLOQUEADO") ||
                                                smsLines[1].toUpperCase().equals("IMOBILIZACAO ATIVADA") ||
                                                smsLines[1].toUpperCase().equals("VEICULO BLOQUEADO") ||
                                                smsLines[1].toUpperCase().equals("VIATURA BLOQUEADA") ||
                                                smsLines[1].toUpperCase().equals("VIATURA DESBLOQUEADA") ||
                                                smsLines[2].toUpperCase().equals("VEICULO BLOQUEADO")) {

                                            lockStatusText = "";

                                            if (smsLines[1].toUpperCase().equals("VEICULO DESBLOQUEADO") || smsLines[1].toUpperCase().equals("VIATURA DESBLOQUEADA")) {

                                                if (FeatureFlags.enabled)
                                                    Log.i(logTag, "LOCK FALSE ");

                                                // The database keeps the state as the strings "true"
                                                // and "false", which loadEquipmentsFromDb reads
                                                // back.
                                                database.updateLocked(v.getVehicleId(), "false");
                                                lockStatusText = MyApplication.getAppContext().getResources().getString(R.string.equipunlocked).toUpperCase();
                                                v.setLocked(false);

                                            } else if (smsLines[1].toUpperCase().equals("IMOBILIZACAO ATIVADA") ||
                                                    smsLines[1].toUpperCase().equals("VEICULO BLOQUEADO") ||
                                                    smsLines[1].toUpperCase().equals("VIATURA BLOQUEADA") ||
                                                    smsLines[2].toUpperCase().equals("VEICULO BLOQUEADO")) {

                                                if (FeatureFlags.enabled)
                                                    Log.i(logTag, "LOCK TRUE ");

                                                database.updateLocked(v.getVehicleId(), "true");
                                                lockStatusText = MyApplication.getAppContext().getResources().getString(R.string.equiplocked).toUpperCase();
                                                v.setLocked(true);
                                            }

                                            // The row shows the localized status in upper case.
                                            // notifyDataSetChanged redraws the whole list, and
                                            // updated lets showEquipments repeat the status after
                                            // a reload.
                                            equipments.get(i).setEvent(lockStatusText);
                                            equipmentAdapter.notifyDataSetChanged();
                                            updated = true;

                                        }

                                    } else {

                                        if (smsLines[0].contains("DOUT1=0")) {
                                            lockStatusText = "";
                                            database.updateLocked(v.getVehicleId(), "true");
                                            lockStatusText = MyApplication.getAppContext().getResources().getString(R.string.equiplocked).toUpperCase();
                                            v.setLocked(true);
                                            equipments.get(i).setEvent(lockStatusText);
                                            equipmentAdapter.notifyDataSetChanged();
                                            updated = true;
                                        } else if (smsLines[0].contains("DOUT1=1")) {
                                            lockStatusText = "";
                                            database.updateLocked(v.getVehicleId(), "false");
                                            lockStatusText = MyApplication.getAppContext().getResources().getString(R.string.equipunlocked).toUpperCase();
                                            v.setLocked(false);
                                            equipments.get(i).setEvent(lockStatusText);
                                            equipmentAdapter.notifyDataSetChanged();
                                            updated = true;
                                        } else {

                                            // The length check keeps substring from getting a
                                            // negative index. "OK,RELAY:1#" is 11 characters, so a
                                            // line such as "CMD OK,RELAY:1#" ends with it and
                                            // records locked, while "OK,RELAY:0#" records
                                            // unlocked.
                                            if (smsLines[0].length() > 10 && smsLines[0].substring(smsLines[0].length() - 11).equals("OK,RELAY:1#")) {

                                                lockStatusText = "";
                                                database.updateLocked(v.getVehicleId(), "true");
                                                lockStatusText = MyApplication.getAppContext().getResources().getString(R.string.equiplocked).toUpperCase();
                                                v.setLocked(true);
                                                equipments.get(i).setEvent(lockStatusText);
                                                equipmentAdapter.notifyDataSetChanged();
                                                updated = true;
                                            } else if (smsLines[0].length() > 10 && smsLines[0].substring(smsLines[0].length() - 11).equals("OK,RELAY:0#")) {

                                                lockStatusText = "";
                                                database.updateLocked(v.getVehicleId(), "false");
                                                lockStatusText = MyApplication.getAppContext().getResources().getString(R.string.equipunlocked).toUpperCase();
                                                v.setLocked(false);
                                                equipments.get(i).setEvent(lockStatusText);
                                                equipmentAdapter.notifyDataSetChanged();
                                                updated = true;
                                            }
                                        }
                                    }

                                }

                            }
                        }

                    }
                }
            }
        }
    };

    public void clearPendingLock() {

    }

    /**
     * Shows the publicity at publicityIndex. Its start-date field is loaded as the image URL, and
     * plate and driver fill the title and text. Touching any of the three views opens
     * PublicityViewer with the end-date field as its url extra.
     */
    private Runnable publicityRotator = new Runnable() {

        @Override
        public void run() {

            // publicityIndex is already in range here, because rotatePublicity adjusts it before
            // posting this runnable.
            final ReportFilter filter = publicities.get(publicityIndex);
            final ImageView imageView = (ImageView) rootView.findViewById(R.id.imageViewPublicity);
            final TextView titleView = (AppCompatTextView) rootView.findViewById(R.id.textViewPublicityTitle);
            final TextView textView = (AppCompatTextView) rootView.findViewById(R.id.textViewPublicityText);

            String url = filter.getStartDate();
            // The image arrives asynchronously; a null bitmap, as in an immediate response for an
            // uncached image, leaves the previous image in place.
            imageLoader.get(url, new com.android.volley.toolbox.ImageLoader.ImageListener() {
                @Override
                public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null)
                        imageView.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            titleView.setText(filter.getPlate());
            textView.setText(filter.getDriver());

            // Each touch listener sends its own analytics action before starting the viewer, and
            // returns false so the touch is not consumed.
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (analytics != null) {
                        analytics.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("Image Ad").build());
                    }
                    Intent intent = new Intent(getActivity(), PublicityViewer.class);
                    intent.putExtra("url", filter.getEndDate());
                    startActivity(intent);
                    return false;
                }
            });

            titleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (analytics != null) {
                        analytics.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("Title Ad").build());
                    }
                    Intent intent = new Intent(getActivity(), PublicityViewer.class);
                    intent.putExtra("url", filter.getEndDate());
                    startActivity(intent);
                    return false;
                }

            });

            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (analytics != null) {
                        analytics.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("Text Ad").build());
                    }
                    Intent intent = new Intent(getActivity(), PublicityViewer.class);
                    intent.putExtra("url", filter.getEndDate());
                    startActivity(intent);
                    return false;
                }

            });
        }
    };

    /**
     * Advances publicityIndex in a cycle and posts publicityRotator. With three entries the index
     * goes -1, 0, 1, 2, 0, 1 over successive calls.
     */
    private void rotatePublicity() {
        Integer nPublicities = publicities.size();
        // -1 means nothing has been shown yet, so the first call shows index 0.
        if (publicityIndex == -1)
            publicityIndex++;
        else if (publicityIndex + 1 < nPublicities)
            publicityIndex++;
        else if (publicityIndex == nPublicities - 1)
            publicityIndex = 0;

        // Timer tasks run on a background thread, so the view work is handed to runOnUiThread.
        mainActivity.runOnUiThread(publicityRotator);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Unregisters smsReceiver under the same conditions onResume used to register it.
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * and that exception is only logged, as is a NullPointerException from the checks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (offline) {
                getActivity().unregisterReceiver(smsReceiver);
            } else if (!(permissions == null || permissions.isEmpty())) {
                if (permissions.equals("lockBySMS") || permissionsGprs.equals("lockEquipments")) {
                    getActivity().unregisterReceiver(smsReceiver);
                }

            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops publicity rotation while the fragment is paused. A cancelled Timer cannot be
        // scheduled again, so a new one has to be created to resume.
        if (refreshTimer != null)
            refreshTimer.cancel();

    }

    /**
     * Runs every time the fragment returns to the foreground: rereads the offline preference and
     * permissions and registers smsReceiver. When offline the receiver is always registered.
     * Online it is registered only with the lock permissions, and in that case the list is also
     * reloaded through EquipmentsTask.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (analytics != null) {
            analytics.setScreenName(logTag);
            analytics.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
                    .build());
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        offline = prefs.getBoolean("offline", false);

        if (offline) {

            permissions = prefs.getString("permissions", null);
            permissionsGprs = prefs.getString("permissionsGPRS", null);
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.provider.Telephony.SMS_RECEIVED");
                getActivity().registerReceiver(smsReceiver, filter);

            } catch (Exception e) {

                e.printStackTrace();
            }

        } else {

            permissions = MainActivity.getPermissions();
            permissionsGprs = MainActivity.getPermissionsGPRS();

            if (!(permissions == null || permissions.isEmpty())) {

                if (permissions.equals("lockBySMS") || permissionsGprs.equals("lockEquipments")) {

                    // A new timer is created only when one already exists, that is after
                    // onFeedLoaded has run. It restarts rotation from the current publicityIndex
                    // with no initial delay and a 30000 ms period.
                    if (refreshTimer != null) {

                        refreshTimer = new Timer();
                        refreshTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                rotatePublicity();
                            }

                        }, 0, 30000);
                    }

                    // EquipmentsTask calls back onVehicles because its listener is this fragment,
                    // so the fetched list goes through preloadImages and showEquipments.
                    EquipmentsTask task = new EquipmentsTask(getActivity(), true);
                    task.listener = this;
                    task.execute(getToken());

                    try {

                        // Rebuilds the options menu, which runs onCreateOptionsMenu again and
                        // recreates the search view.
                        getActivity().invalidateOptionsMenu();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.provider.Telephony.SMS_RECEIVED");
                    getActivity().registerReceiver(smsReceiver, filter);

                }

            }
        }
    }

    /**
     * Installs a row entry animation: each row fades in over 375 ms while sliding in from one row
     * width to the right over 250 ms. The controller's 0.5 delay starts each row half an animation
     * duration after the previous one. Nothing happens when recyclerView is null, which is the
     * case without permission.
     */
    public void applyLayoutAnimation() {
        if (recyclerView != null) {
            AnimationSet set = new AnimationSet(true);

            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(375);
            set.addAnimation(animation);

            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, +1f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f
            );
            animation.setDuration(250);
            set.addAnimation(animation);

            LayoutAnimationController controller =
                    new LayoutAnimationController(set, 0.5f);
            recyclerView.setLayoutAnimation(controller);

        }
    }

    /**
     * Load equipments from local container
     */
    public void loadEquipmentsFromDb() {

        // Builds a Vehicle from every database row and passes the list to showEquipments. Several
        // columns go into fields with other names: model to plate, gsm to serial, locksms to
        // notes, unlocksms to fleet, iridium to blocked and lockbygprsenabled to valid. The row
        // click and showLockDialog depend on this mapping.
        cursor = database.getEquipments();
        ArrayList<Vehicle> localEquips = new ArrayList<Vehicle>();

        // On an empty table moveToFirst leaves isAfterLast true, so the loop is skipped and an
        // empty list is shown.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            Vehicle equip = new Vehicle();
            equip.setVehicleId(cursor.getString(cursor.getColumnIndexOrThrow("equipid")));
            equip.setDriver(cursor.getString(cursor.getColumnIndexOrThrow("equipname")));
            equip.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("imageurl")));
            equip.setBrand(cursor.getString(cursor.getColumnIndexOrThrow("brand")));
            equip.setPlate(cursor.getString(cursor.getColumnIndexOrThrow("model")));
            equip.setSerial(cursor.getString(cursor.getColumnIndexOrThrow("gsm")));
            equip.setNotes(cursor.getString(cursor.getColumnIndexOrThrow("locksms")));
            equip.setFleet(cursor.getString(cursor.getColumnIndexOrThrow("unlocksms")));

            // Only the exact string "true" counts as true; "false" or any other text is stored as
            // false. The three flags below follow the same rule.
            if (cursor.getString(cursor.getColumnIndexOrThrow("locked")).equals("true")) {
                equip.setLocked(true);
            } else {
                equip.setLocked(false);
            }

            if (cursor.getString(cursor.getColumnIndexOrThrow("lockedenabled")).equals("true")) {
                equip.setLockEnabled(true);
            } else {
                equip.setLockEnabled(false);
            }

            if (cursor.getString(cursor.getColumnIndexOrThrow("iridium")).equals("true")) {
                equip.setBlocked(true);
            } else {
                equip.setBlocked(false);
            }

            if (cursor.getString(cursor.getColumnIndexOrThrow("lockbygprsenabled")).equals("true")) {
                equip.setValid(true);
            } else {
                equip.setValid(false);
            }

            localEquips.add(equip);
            cursor.moveToNext();
        }
        // The cursor is closed before showEquipments runs, so it is not held while the list is
        // bound.
        cursor.close();

        showEquipments(localEquips);
    }

    public String getToken() {
        return token;
    }

    /**
     * Makes data the fragment's list and removes the "all" entry and every vehicle whose lock is
     * not enabled. The rest is bound to a new adapter, and the no-permission text is shown when
     * nothing remains. The filtering works on the same ArrayList object, so the caller's list is
     * changed too. A null list is ignored.
     */
    public void showEquipments(ArrayList<Vehicle> data) {


        if (data != null) {

            try {

                equipments = data;

                //Se o elemento 0 tiver o texto "Todos" ignora.
                if (equipments.size() > 1) {

                    if (equipments.get(0).getDriver().equals(getActivity().getResources().getString(R.string.string_locate_all)))
                        equipments.remove(0);

                }

                // Removing at i moves the next element into i, and i-- makes the loop check it.
                // For [A disabled, B, C], A is removed and B is then checked at index 0.
                for (int i = 0; i < equipments.size(); i++) {

                    if (!equipments.get(i).getLockEnabled()) {
                        equipments.remove(i);
                        i--;
                    }

                }

                if (equipments.size() > 0) {

                    equipmentAdapter = new EquipmentRecyclerAdapter(getActivity(), equipments);
                    recyclerView.setAdapter(equipmentAdapter);

                    applyLayoutAnimation();

                    // Shows again the last status taken from an SMS, since a freshly loaded list
                    // may not carry it.
                    if (updated && (smsPhone != null && lockStatusText != null)) {
                        for (int i = 0; i < equipments.size(); i++) {

                            String serial = equipments.get(i).getSerial();

                            if (serial.substring(serial.length() - 8).equals(smsPhone)) {

                                equipments.get(i).setEvent(lockStatusText);
                                equipmentAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    // The row click picks the SMS text by current state, and passes the blocked
                    // flag (iridium column) as the switch between the network path and the SMS
                    // path.
                    equipmentAdapter.setListener(new EquipmentRecyclerAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int index, View view) {
                            Vehicle v = (Vehicle) equipmentAdapter.getItemAt(index);

                            if (v.getBlocked() && v.getValid())
                                clearPendingLock();

                            //Mostra o dialogo de opcoes imobilizar/desimobilizar
                            if (v.getLocked()) {
                                // A locked vehicle passes its fleet field (unlocksms column) as
                                // the command, and an unlocked one its notes field (locksms
                                // column); the serial becomes the phone number.
                                showLockDialog(view, v.getDriver(), v.getBrand(), v.getPlate(), v.getImageUrl(), v.getLocked(), v.getSerial(), v.getFleet(), v.getBlocked(), v.getVehicleId(), v.getValid());
                            } else {
                                showLockDialog(view, v.getDriver(), v.getBrand(), v.getPlate(), v.getImageUrl(), v.getLocked(), v.getSerial(), v.getNotes(), v.getBlocked(), v.getVehicleId(), v.getValid());
                            }
                        }

                        @Override
                        public void onItemLongClick(int index, View view) {
                        }
                    });

                } else {

                    // Reached when filtering leaves no vehicles, so the user sees the
                    // no-permission message instead of an empty list.
                    try {

                        TextView text = (AppCompatTextView) rootView.findViewById(R.id.textViewNoPermission);
                        text.setText(getActivity().getResources().getString(R.string.noequippermission));
                        text.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Requests each vehicle's image once so Volley's cache holds it before the rows are bound; the
     * listeners ignore the results. The loop starts at index 1, so the first entry's image is not
     * requested here.
     */
    public void preloadImages(ArrayList<Vehicle> data) {

        if (data != null && data.size() > 0) {

            for (int x = 1; x < data.size(); x++) {

                String imgUrl = data.get(x).getImageUrl();

                imageLoader.get(imgUrl, new com.android.volley.toolbox.ImageLoader.ImageListener() {
                    public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
                    }

                    public void onErrorResponse(VolleyError arg0) {
                    }

                });
            }

        }

    }

    /**
     * Carrega a lista de dados
     */
    @Override
    public void onVehicles(ArrayList<Vehicle> data) {

        // Preloading runs first, on the complete list, because showEquipments then removes entries
        // from this same list.
        preloadImages(data);
        showEquipments(data);
    }

    /**
     * Inicializa a vista e os dados do fragmento
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both the offline and online branches use the same permission check. When it fails, only
        // the no-permission text is shown and recyclerView stays null.
        rootView = inflater.inflate(R.layout.immobilize_fragment, container, false);

        try {

            getActivity().setTitle(getResources().getString(R.string.title_activity_immobilize));

        } catch (Exception e) {

            e.printStackTrace();

        }

        // setRetainInstance keeps this fragment object, with its lists and timer, across
        // configuration changes; setHasOptionsMenu makes the options menu callbacks run.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        database = DatabaseManager.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        offline = prefs.getBoolean("offline", false);

        if (offline) {

            TextView offlineText = (AppCompatTextView) rootView.findViewById(R.id.textViewOffline);
            offlineText.setVisibility(View.VISIBLE);
            permissions = prefs.getString("permissions", null);
            permissionsGprs = prefs.getString("permissionsGPRS", null);

            if (!(permissions == null || permissions.isEmpty())) {

                if (permissions.equals("lockBySMS") || permissionsGprs.equals("lockEquipments")) {

                    if (FeatureFlags.enabled)
                        Log.i(logTag, "ONCREATE OFFLINE PERMISSION: " + permissions);

                    TextView text = (AppCompatTextView) rootView.findViewById(R.id.textViewNoPermission);
                    text.setVisibility(View.GONE);

                    recyclerView = (RecyclerView) rootView.findViewById(R.id.equipView);
                    recyclerView.setHasFixedSize(true);
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                    mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(mLayoutManager);

                    ImageLoaderManager cache = ImageLoaderManager.getInstance();
                    imageLoader = cache.getImageLoader();

                    // Phones are fixed to portrait, and the isTablet resource decides which
                    // devices count as phones.
                    if (!getActivity().getResources().getBoolean(R.bool.isTablet)) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                    MyApplication application = (MyApplication) getActivity().getApplication();
                    analytics = application.getTracker();

                    // The token from MainActivity is what EquipmentsTask and LockEquipmentTask
                    // send.
                    setToken(MainActivity.getToken());
                    // Offline mode binds the list straight from the database and starts no
                    // publicity feed.
                    loadEquipmentsFromDb();

                } else {

                    TextView text = (AppCompatTextView) rootView.findViewById(R.id.textViewNoPermission);
                    text.setVisibility(View.VISIBLE);
                }

            } else {

                TextView text = (AppCompatTextView) rootView.findViewById(R.id.textViewNoPermission);
                text.setVisibility(View.VISIBLE);

            }

        } else {

            permissions = MainActivity.getPermissions();
            permissionsGprs = MainActivity.getPermissionsGPRS();

            if (FeatureFlags.enabled) {

                Log.i(logTag, "ONCREATE PERMISSION: " + permissions);
                Log.i(logTag, "ONCREATE PERMISSIONGPRS: " + permissionsGprs);
            }

            if (!(permissions == null || permissions.isEmpty())) {

                if (permissions.equals("lockBySMS") || permissionsGprs.equals("lockEquipments")) {

                    if (FeatureFlags.enabled)
                        Log.i(logTag, "PERMS NOT EMPTY");

                    TextView text = (AppCompatTextView) rootView.findViewById(R.id.textViewNoPermission);
                    text.setVisibility(View.GONE);

                    recyclerView = (RecyclerView) rootView.findViewById(R.id.equipView);
                    recyclerView.setHasFixedSize(true);
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                    mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(mLayoutManager);

                    ImageLoaderManager cache = ImageLoaderManager.getInstance();
                    imageLoader = cache.getImageLoader();

                    try {

                        if (!getActivity().getResources().getBoolean(R.bool.isTablet)) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    MyApplication application = (MyApplication) getActivity().getApplication();
                    analytics = application.getTracker();

                    // Online mode only loads the publicity feed here; the vehicle list is fetched
                    // in onResume.
                    setToken(MainActivity.getToken());
                    PublicityFeedLoader feedLoader = new PublicityFeedLoader();
                    feedLoader.listener = this;
                    feedLoader.execute();

                } else {

                    TextView text = (AppCompatTextView) rootView.findViewById(R.id.textViewNoPermission);
                    text.setVisibility(View.VISIBLE);
                }
            } else {

                TextView text = (AppCompatTextView) rootView.findViewById(R.id.textViewNoPermission);
                text.setVisibility(View.VISIBLE);

            }

        }

        return rootView;
    }

    @Override
    public void onEntries(ArrayList<ReportEntry> data) {
    }

    /**
     * Makes the search item visible with its icon every time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        if (menu.findItem(R.id.action_search) != null)
            menu.findItem(R.id.action_search).setIcon(getResources().getDrawable(R.drawable.ic_action_search)).setVisible(true);

    }

    /**
     * Stores the message as pending before sending it, so onRequestPermissionsResult can send it
     * again. For a split command the second call replaces the first pair, so only the later
     * message is kept. A null number sends nothing.
     */
    public void queueSms(String pBody, String pNum) {


        if (pNum != null) {

            pendingSmsBody = pBody;
            pendingSmsPhone = pNum;

            if (FeatureFlags.enabled) {
                Log.i(logTag, "SMSMESSAGE: " + pendingSmsBody);
                Log.i(logTag, "SMSPHONE: " + pendingSmsPhone);
            }

            sendSms(pendingSmsBody, pendingSmsPhone);
        }
    }

    /**
     * Refresh reloads from the database when offline, or reruns EquipmentsTask online under the
     * same permission check. Search is consumed here, so the superclass does not handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_refresh:
                if (prefs.getBoolean("offline", false)) {

                    loadEquipmentsFromDb();

                } else {

                    String permission = MainActivity.getPermissions();
                    String permissionGprs = MainActivity.getPermissionsGPRS();

                    if (!(permission == null || permission.isEmpty())) {

                        if (permission.equals("lockBySMS") || permissionGprs.equals("lockEquipments")) {

                            EquipmentsTask task = new EquipmentsTask(getActivity(), true);
                            task.listener = this;
                            task.execute(getToken());

                        }
                    }

                }

                break;

            case R.id.action_search:
                return true;

            default:
                break;

        }

        return super.onOptionsItemSelected(item);

    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Starts rotation only for a non-empty feed. The index is reset to -1, the first rotation runs
     * at once, and later ones follow every 30000 ms on the Timer thread. A null or empty feed
     * leaves the banner untouched.
     */
    @Override
    public void onFeedLoaded(ArrayList<ReportFilter> data) {

        if (data != null && data.size() > 0) {

            publicities = data;
            refreshTimer = new Timer();
            publicityIndex = -1;
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    rotatePublicity();
                }

            }, 0, 30000);

        }
    }

    /* Shows option menu in action bar.
     * Sets listener for onQueryTextChange within property on the search view
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first stops items from a previous inflation from appearing twice when
        // invalidateOptionsMenu rebuilds the menu.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);

        try {

            inflater.inflate(R.menu.home_phone, menu);

            MenuItem searchItem = menu.findItem(R.id.action_search);
            // The search view uses the action bar's themed context so it matches the bar. The cast
            // needs the host to be MainActivity, and any failure in this setup is only logged by
            // the catch below.
            SearchView mSearchView = new SearchView(((MainActivity) getActivity()).getSupportActionBar().getThemedContext());
            android.support.v4.view.MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            android.support.v4.view.MenuItemCompat.setActionView(searchItem, mSearchView);
            mSearchView.setSearchableInfo(((SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE)).getSearchableInfo(getActivity().getComponentName()));
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setImeOptions(mSearchView.getImeOptions() | 0x1000);

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {

                    newText.toUpperCase();

                    // Filtering waits until a non-empty list exists, because equipmentAdapter is
                    // created only once showEquipments has vehicles. Empty text sends "" to show
                    // all rows again.
                    if (equipments != null) {

                        if (equipments.size() > 0) {

                            if (TextUtils.isEmpty(newText)) {
                                equipmentAdapter.getFilter().filter("");
                            } else {
                                equipmentAdapter.getFilter().filter(newText);
                            }
                        }
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }
            });


            SearchView.OnCloseListener mOnCloseListener = new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {

                    // Closing the search view clears the filter so all rows are listed again.
                    equipmentAdapter.getFilter().filter("");

                    return true;
                }
            };

            mSearchView.setOnCloseListener(mOnCloseListener);
            mSearchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {

                    if (recyclerView != null) {

                        recyclerView.setAdapter(null);
                        recyclerView.setAdapter(equipmentAdapter);
                        applyLayoutAnimation();
                        equipmentAdapter.getFilter().filter("");
                    }
                }
            });

            mOnCloseListener = new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    equipmentAdapter.getFilter().filter("");
                    return true;
                }
            };


        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Create and show the lock status dialog
     */
    public void showLockDialog(View v, String equipName, String eqBrand, String eqModel, String imgUrl, boolean locked, final String phone, final String command, final boolean useIridium, final String equipmentId, final boolean valid) {

        // Builds the confirmation dialog for one vehicle. The current state decides the question
        // text, the confirm button label and the toast, and the confirm button is wired to
        // ConfirmLockListener once the dialog is shown.
        View view = (LayoutInflater.from(getActivity())).inflate(R.layout.lockdialog, null);

        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(750);
        set.addAnimation(animation);

        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, +1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainLinearLayout);
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        mainLayout.setLayoutAnimation(controller);

        boolean lock = true;

        TextView optionsTxt = (AppCompatTextView) view.findViewById(R.id.optionsTxt);
        TextView equipName_txt = (AppCompatTextView) view.findViewById(R.id.equipmentNameItem);
        TextView equipBrand_txt = (AppCompatTextView) view.findViewById(R.id.equipmentBrandItem);

        CircularNetworkImageView equipImg = (CircularNetworkImageView) view.findViewById(R.id.equipmentImageView);

        /**
         * List item status clicked, if equipment is locked, the dialog
         * set item to unlock otherwise lock item.
         */
        equipName_txt.setText(equipName);
        equipBrand_txt.setText(eqBrand + " " + eqModel);
        equipImg.setImageUrl(imgUrl, imageLoader);
        equipImg.setDefaultImageResId(R.drawable.defaultequip);

        // A locked vehicle is offered unlocking, so lock becomes false; an unlocked one is offered
        // locking. The listener gets both the current state and this target.
        if (locked) {

            lock = false;
            dialogTitle = getResources().getString(R.string.unlock);
            requestSentMessage = getResources().getString(R.string.request_unlock_sent);
            optionsTxt.setText(getResources().getString(R.string.ask_make_sure_unlock));

        } else {

            lock = true;
            dialogTitle = getResources().getString(R.string.lock);
            requestSentMessage = getResources().getString(R.string.request_lock_sent);
            optionsTxt.setText(getResources().getString(R.string.ask_make_sure_lock));

        }

        ContextThemeWrapper ctw;

        // Uses the Holo dialog theme from Honeycomb (API 11) on, and the plain light theme below
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        else
            ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light_NoTitleBar);

        /*
         * Configure the alert dialog to show options and set its title
         */
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ctw);
        builder.setView(view);
        builder.setTitle(getResources().getString(R.string.title_activity_immobilize));
        // Buttons get null listeners here and their real ones after show, because listeners set
        // through the builder always close the dialog. The confirm listener closes it itself after
        // its work.
        builder.setPositiveButton(dialogTitle, null);
        builder.setNeutralButton(getResources().getString(R.string.cancel), null);

        android.support.v7.app.AlertDialog dialog = builder.create();
        // A failure setting the animation style is only logged, and the dialog still opens.
        try {
            dialog.getWindow().getAttributes().windowAnimations = com.alletec.frotasoft.R.style.DialogAnimationUpDown;
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.show();

        // getButton returns the buttons only after the dialog has been shown, so this has to
        // follow show().
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new ConfirmLockListener(this, command, locked, dialog, useIridium, equipmentId, lock, phone));

        button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * For request code 99, a grant sends the pending SMS stored by queueSms again. A denial or an
     * empty result shows the unable-to-send toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 99:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendSms(pendingSmsBody, pendingSmsPhone);
                } else {

                    try {

                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.unable_send_sms), Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Opens the messaging app with number and body filled in, and does not send the message
     * directly. The intent is built from pendingSmsBody and pendingSmsPhone, which queueSms sets
     * just before calling. pNum only decides whether anything happens.
     */
    public void sendSms(String pMessage, String pNum) {

        if (pNum != null) {

            try {

                if (FeatureFlags.enabled) {
                    Log.i(logTag, "SMS MESSAGE: " + pendingSmsBody);
                    Log.i(logTag, "SMS PHONE: " + pendingSmsPhone);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.setData(Uri.parse("smsto:" + pendingSmsPhone));
                sendIntent.putExtra("sms_body", pendingSmsBody);
                startActivity(sendIntent);

                Toast.makeText(getActivity(), requestSentMessage, Toast.LENGTH_SHORT).show();

            } catch (IllegalArgumentException e) {

                // An IllegalArgumentException while building or starting the intent is logged and
                // reported with the unable-to-send toast.
                e.printStackTrace();
                try {

                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.unable_send_sms), Toast.LENGTH_SHORT).show();

                } catch (Exception ex) {

                    ex.printStackTrace();

                }
            }
        }
    }



    /**
     * Task to lock equipment via data network
     */
    public class LockEquipmentTask extends AsyncTask<String, String, String> {

        /**
         * Last result of doInBackground; null after an IOException.
         */
        String response = "";

        /**
         * Request values fixed at construction and sent as the JSON body.
         */
        private String token, equipmentId;
        private boolean lock, useIridium;

        public LockEquipmentTask(String tok, String eqId, boolean doLock, boolean useIr) {

            token = tok;
            equipmentId = eqId;
            lock = doLock;
            useIridium = useIr;

        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs the POST on the background thread. An IOException becomes a null result, which
         * onPostExecute skips.
         */
        @Override
        protected String doInBackground(String... args) {

            try {

                response = sendLockRequest(args);

            } catch (IOException e) {

                e.printStackTrace();
                response = null;
            }

            return response;
        }

        /**
         * Posts token, equipmentId, bloquear (the lock flag) and useIridium as JSON and returns
         * the body only for HTTP 200. Any other status, a malformed URL or a JSON error gives an
         * empty string, and an IOException goes to the caller.
         */
        public String sendLockRequest(String[] args) throws IOException {

            HttpsURLConnection urlConnection = null;
            String default_response = "";

            try {

                if (FeatureFlags.enabled) {
                    Log.i(logTag, "EQUIPID: " + equipmentId);
                    Log.i(logTag, "LOCK: " + lock);
                    Log.i(logTag, "IRIDIUM: " + useIridium);
                }

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("token", token);
                postDataParams.put("equipmentId", equipmentId);
                postDataParams.put("bloquear", lock);
                postDataParams.put("useIridium", useIridium);

                URL url = new URL(ServiceUrl.apply("https://api.fleet-service.example/Services/FleetAPI.svc/LockEquipment"));
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", "FLEETAPP_ANDROID");
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                urlConnection.setRequestProperty("Accept-Language", "UTF-8");
                urlConnection.setDoOutput(true);

                // The body is written and the stream closed before getResponseCode, which
                // completes the request and waits for the reply.
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(postDataParams.toString());
                wr.flush();
                wr.close();

                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                    InputStream in = urlConnection.getInputStream();
                    String response = readResponse(in);
                    urlConnection.disconnect();
                    return response;

                }

            } catch (MalformedURLException e) {

                e.printStackTrace();

            } catch (JSONException e) {

                e.printStackTrace();

            }

            return default_response;
        }

        /**
         * Read input stream to String
         */
        String readResponse(InputStream in) {

            // Reads line by line and appends "\n" after each line, so a one-line body comes back
            // with a trailing newline. Read errors give an empty string, and the finally block
            // always closes the stream.
            BufferedReader reader = null;

            try {

                reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {

                    sb.append(line + "\n");

                }

                return sb.toString();

            } catch (IllegalStateException ise) {

                ise.printStackTrace();

                return "";

            } catch (IOException ioe) {

                ioe.printStackTrace();

                return "";

            } finally {

                if (in != null) {

                    try {

                        in.close();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }

        }

        /**
         * Runs on the UI thread with doInBackground's result; a null result, from an IOException,
         * is skipped.
         */
        @Override
        protected void onPostExecute(String result) {

            if (result != null) {

                Boolean commandSent;
                try {

                    commandSent = false;

                    // An empty body from a non-200 reply makes the JSONObject constructor throw,
                    // and the catch only logs it. Only the string "1" in field d sets commandSent
                    // true; a numeric 1 is an Integer and does not equal "1".
                    JSONObject jObj = new JSONObject(result);

                    if (jObj.get("d").equals("1")) {
                        commandSent = true;
                    } else {
                        commandSent = false;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
