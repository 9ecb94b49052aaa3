/*
 * Drives the Login activity through the Device helper the way a user would, with each test reading
 * the dialogs and activity that follow a sign-in. signIn launches Login, types the credentials,
 * sets the save-login box, taps the button and waits for background tasks, so its caller always
 * starts from the result. The tests cover an accepted sign-in whose server notification must be
 * acknowledged before MainActivity opens with token and permission extras, saved and unsaved
 * credentials, and three refusals that keep Login open. The last test covers a network outage
 * switched through Start.network: a retry, then an offline start with the saved token.
 */
package com.alletec.frotasoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Sign in and the offline start, through the Login screen as the phone starts it. */
@RunWith(FleetTestRunner.class)
public class LoginTest {

    private static Device signIn(String user, String password, boolean save) {
        Device device = Device.launch(Login.class);
        device.type("editTextUsername", user);
        device.type("editTextPassword", password);
        ((CheckBox) device.find("saveLoginCheckBox")).setChecked(save);
        device.click("buttonLogin");
        // Without this wait, the caller's find calls would run before the login reply arrives and
        // the result dialog appears.
        device.waitTasks();
        return device;
    }

    /**
     * Resolves the string resource through the current activity, so assertions match the text the
     * screen actually shows.
     */
    private static String text(Device device, int id) {
        return device.activity().getString(id);
    }

    @Test
    public void signInShowsTheNotificationThenOpensMainActivityAndSavesTheLogin() {
        Device device = signIn("admin", "admin123", true);
        // Login stays in front until the server's notification is acknowledged, and only tapping
        // OK hands over to MainActivity.
        assertTrue(device.activity() instanceof Login);
        device.find("Maintenance on Sunday at 02:00\nThe service may be slow");
        device.click("OK");
        assertTrue(device.activity() instanceof MainActivity);
        Intent intent = device.activity().getIntent();
        assertFalse(intent.getStringExtra("token").isEmpty());
        assertEquals("lockBySMS", intent.getStringExtra("permissions"));
        assertEquals("lockEquipments", intent.getStringExtra("permissionsGPRS"));

        // A fresh launch must read back both fields, which proves save=true stored the username
        // and the password.
        Device again = Device.launch(Login.class);
        assertEquals("admin", ((EditText) again.find("editTextUsername")).getText().toString());
        assertEquals("admin123", ((EditText) again.find("editTextPassword")).getText().toString());
    }

    @Test
    public void signInWithoutSaveLoginKeepsNoPassword() {
        Device device = signIn("admin", "admin123", false);
        device.click("OK");
        assertTrue(device.activity() instanceof MainActivity);
        // The "pass" entry of the "Login" preferences must be empty; the default is also "", so an
        // absent key passes too.
        assertEquals("", device.activity().getSharedPreferences("Login", 0).getString("pass", ""));
    }

    @Test
    public void emptyFieldsWrongPasswordAndLockedLicenceStayOnLogin() {
        Device empty = signIn("admin", "", false);
        empty.find(text(empty, R.string.alert_insert_user_or_pass));
        // An empty password is rejected before any request, so no progress dialog may have been
        // shown at any point.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof ProgressDialog);

        Device wrong = signIn("admin", "wrong", false);
        wrong.find(text(wrong, R.string.login_failed));
        assertTrue(wrong.activity() instanceof Login);

        Device locked = signIn("locked", "locked123", false);
        locked.click("Licence suspended, contact support");
        locked.click("OK");
        assertTrue(locked.activity() instanceof Login);
        // Checking isFinishing as well as the activity type shows Login did not close itself after
        // the locked-licence dialog.
        assertFalse(locked.activity().isFinishing());
    }

    @Test
    public void offlineStartRetriesAndOpensWithTheSavedToken() {
        // With the network off, the sign-in shows the no-internet alert and offers a retry.
        Start.network(false);
        Device device = signIn("viewer", "viewer123", true);
        device.find(text(device, R.string.alert_no_internet));
        Start.network(true);
        // Once the network is back, the retry completes the sign-in; the token read below is
        // compared at the end.
        device.click(text(device, R.string.retry));
        device.waitTasks();
        assertTrue(device.activity() instanceof MainActivity);
        String token = device.activity().getIntent().getStringExtra("token");

        Start.network(false);
        Device offline = Device.launch(Login.class);
        // Nothing is typed here: the fields come from the login saved above, and choosing offline
        // must open MainActivity with the same token.
        offline.click("buttonLogin");
        offline.click(text(offline, R.string.offline));
        assertTrue(offline.activity() instanceof MainActivity);
        assertEquals(token, offline.activity().getIntent().getStringExtra("token"));
    }
}
