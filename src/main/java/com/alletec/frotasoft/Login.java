/*
 * Signs a user in. The login button reads the two text fields and, when a network is present, runs
 * LoginTask, whose result comes back through onLoginResult. Without a network it offers retry, and
 * also offline entry when a token is stored and the typed credentials match the saved ones. On
 * success completeLogin saves user, token and (only when the checkbox is ticked) password in a
 * private preferences file, writes the offline and saveLogin flags to the default preferences,
 * then starts MainActivity with the token and permission strings and finishes. The checkbox state
 * decides both what is saved and what is prefilled at startup.
 */
package com.alletec.frotasoft;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.alletec.frotasoft.callbacks.ReportSendCallback;
import com.alletec.frotasoft.models.ReportJob;
import com.alletec.frotasoft.network.LoginTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * LOGIN APP ACTIVITY
 */
public class Login extends Activity implements ReportSendCallback {

    /**
     * Default preferences, assigned in onCreate, hold the offline, saveLogin and permission
     * entries. They are static, so they keep the last assigned instance and stay null until the
     * first onCreate runs.
     */
    public static SharedPreferences sharedPrefs;
    public static SharedPreferences.Editor prefsEditor;
    /**
     * Set by the login click handler and read again by the retry button and the offline match
     * check in showConnectionDialog, so they hold the values typed at the last click.
     */
    String username;
    String password;
    private boolean isTablet;
    private boolean saveLogin;
    private AppCompatCheckBox saveLoginBox;
    private com.google.android.gms.analytics.Tracker tracker;

    /**
     * A private file named after the class, separate from the default preferences in sharedPrefs;
     * it holds the user, pass and token entries written by saveCredentials.
     */
    private SharedPreferences getPrefs() {
        return getApplicationContext().getSharedPreferences(
                Login.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored password only when one exists and the checkbox is ticked right now,
     * otherwise an empty string. saveLoginBox must already be assigned, so in onCreate this runs
     * only after the checkbox lookup.
     */
    private String getSavedPassword() {
        String savedpass = getPrefs().getString("pass", "");
        if (savedpass.isEmpty() == true) {
            return "";
        } else if (saveLoginBox.isChecked()) {
            return savedpass;
        } else {
            return "";
        }
    }

    /**
     * Same rule as getSavedPassword: the stored user comes back only while the checkbox is ticked,
     * otherwise an empty string.
     */
    private String getSavedUser() {
        String savedUser = getPrefs().getString("user", "");
        if (savedUser.isEmpty() == true) {
            return "";
        } else if (saveLoginBox.isChecked()) {
            return savedUser;
        } else {
            return "";
        }
    }

    /**
     * Returns true whenever the system reports active network info; the connection state inside
     * that info is not read.
     */
    private boolean isNetworkAvailable() {// checkup the network state
        ConnectivityManager connMgr = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        return activeInfo != null;
    }

    /**
     * Called when the login button or a retry finds no network. The first branch runs when no
     * token is stored, the saved password is empty (which includes an unticked checkbox) or the
     * typed user or password differs from the saved one, and it offers only retry and cancel.
     * Otherwise the typed values equal the saved ones, so the else-if always holds and the dialog
     * adds an offline button. Example: box ticked, saved user and pass equal to the typed ones,
     * token present, so offline appears.
     */
    public void showConnectionDialog() {
        if ((getPrefs().getString("token", "").isEmpty() == true) || (getSavedPassword().isEmpty() == true)
                || (getSavedPassword().equals(password) == false)
                || (getSavedUser().equals(username) == false)) {

            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                    Login.this);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder
                    .setTitle(getResources().getString(R.string.internet))
                    .setMessage(getResources().getString(R.string.alert_no_internet))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.retry),
                            new DialogInterface.OnClickListener() {

                                // Retry dismisses the dialog, then checks the network again. With
                                // a network it starts a new LoginTask for the last typed values;
                                // without one it reopens this dialog, so the user can loop until
                                // connected or cancel.
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                    if (isNetworkAvailable()) {
                                        LoginTask loginTask = new LoginTask(
                                                Login.this);
                                        loginTask.listener = Login.this;
                                        loginTask.execute(username, password);
                                    } else {
                                        showConnectionDialog();
                                    }
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                // Empty handler: the press only dismisses the dialog and leaves
                                // the user on the login screen.
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                }
                            });

            Dialog dialog = alertDialogBuilder.create();

            // The window animation is set inside a try, so a missing window or a failure setting
            // the style is only logged and the dialog still shows.
            try {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.show();
        } else if (getSavedPassword().equals(password) && getSavedUser().equals(username)) {

            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                    Login.this);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder
                    .setTitle(getResources().getString(R.string.internet))
                    .setMessage(getResources().getString(R.string.alert_no_internet))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.retry),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                    if (isNetworkAvailable()) {
                                        LoginTask loginTask = new LoginTask(
                                                Login.this);
                                        loginTask.listener = Login.this;
                                        loginTask.execute(username, password);
                                    } else {
                                        showConnectionDialog();
                                    }
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                }
                            }).setNeutralButton(getResources().getString(R.string.offline),
                    new DialogInterface.OnClickListener() {
                        // Offline entry sets the offline flag and commits it before starting
                        // MainActivity. It passes the token saved by the last successful login and
                        // the permission strings from the default preferences, then finishes so
                        // back does not return here.
                        public void onClick(DialogInterface dialog, int id) {


                                prefsEditor.putBoolean("offline", true);
                                prefsEditor.putString("permissions", sharedPrefs.getString("permissions", null));
                                prefsEditor.putString("permissionsGPRS", sharedPrefs.getString("permissionsGPRS", null));
                                prefsEditor.commit();
                                Intent intent = new Intent(Login.this,MainActivity.class);
                                intent.putExtra("token",getPrefs().getString("token", ""));
                                intent.putExtra("permissions",sharedPrefs.getString("permissions", null));
                                intent.putExtra("permissionsGPRS",sharedPrefs.getString("permissionsGPRS", null));
                                startActivity(intent);
                                finish();



                        }
                    });

            Dialog dialog = alertDialogBuilder.create();

            try {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.show();

        }
    }

    /**
     * Back closes the login screen outright.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets, as set by the isTablet resource, can still
        // rotate.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_login);
        // Keeps the soft keyboard hidden when the screen opens, even though it has text fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker();

        // Retrieve shared preferences
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = sharedPrefs.edit();

        // The last saved checkbox choice, written by completeLogin; it defaults to false, so the
        // box starts unticked.
        saveLogin = sharedPrefs.getBoolean("saveLogin", false);

        // Retrieve app version name
        PackageInfo pInfo;
        // Stays empty if the package lookup fails, so the label then shows only the prefix.
        String version = "";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AppCompatTextView verNumber = (AppCompatTextView) findViewById(R.id.VerNumber);
        verNumber.setText("Ver. " + version);

        saveLoginBox = (AppCompatCheckBox) findViewById(R.id.saveLoginCheckBox);

        // The checkbox must be set before getSavedUser and getSavedPassword run below, because
        // both return empty while it is unticked.
        if (saveLogin) {
            saveLoginBox.setChecked(true);
        } else {
            saveLoginBox.setChecked(false);
        }

        // Default values
        String savedUser = getSavedUser();
        String savedPass = getSavedPassword();
        // Fields are prefilled only with non-empty saved values, so an unticked box leaves them as
        // the layout defines them.
        if ((savedUser.length() > 0) && (saveLoginBox.isChecked())) {
            AppCompatEditText userEditText = (AppCompatEditText) findViewById(R.id.editTextUsername);
            userEditText.setText(savedUser);
        }
        if ((savedPass.length() > 0) && (saveLoginBox.isChecked())) {
            EditText passEditText = (EditText) findViewById(R.id.editTextPassword);
            passEditText.setText(savedPass);
        }

        // Login button on click listener
        AppCompatButton loginBtn = (AppCompatButton) findViewById(R.id.buttonLogin);
        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                        // getCurrentFocus can be null when no view has focus; the resulting
                        // NullPointerException is caught so the login still goes ahead.
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus()
                                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        // Get the username and password from layout
                        AppCompatEditText usernameEditText = (AppCompatEditText) findViewById(R.id.editTextUsername);
                        AppCompatEditText passwordEditText = (AppCompatEditText) findViewById(R.id.editTextPassword);
                        username = usernameEditText.getText().toString();
                        password = passwordEditText.getText().toString();

                        // Empty fields are rejected only when a network exists. Without one the
                        // flow goes to showConnectionDialog, which compares the typed values with
                        // the saved ones instead.
                        boolean networkAvailable = isNetworkAvailable();

                        if (networkAvailable) {
                            // Check login credentials
                            if ((username.isEmpty()) || (password.isEmpty())) {
                                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                                        Login.this);
                                alertDialogBuilder.setMessage(R.string.alert_insert_user_or_pass);
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder.setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                Dialog dialog = alertDialogBuilder.create();
                                try {
                                    dialog.getWindow()
                                            .getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.show();

                            } else {
                                // Instantiate and execute the loginTask
                                LoginTask loginTask = new LoginTask(
                                        Login.this);
                                // The listener is set before execute so the task's result reaches
                                // onLoginResult on this activity.
                                loginTask.listener = Login.this;
                                loginTask.execute(username, password);
                            }
                        } else {
                            showConnectionDialog();
                        }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start LayoutAnimation
        startLayoutAnimation();

        // Runs on every resume, so a missing or outdated Play Services install is reported each
        // time the screen comes back.
        checkPlayServices(this);

        // The tracker is used only when the application supplied one; a screen view named Login is
        // sent on each resume.
        if(tracker != null) {
            tracker.setScreenName("Login");
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }

    }

    // Shows an error dialog when the availability check fails with a resolvable status
    public boolean checkPlayServices(final Activity activity) {
        // Returns true only for SUCCESS. Every other status returns false, but only the four
        // listed statuses get the library's error dialog. Cancelling that dialog finishes the
        // given activity, so the user does not stay on the screen.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {

            if (status == ConnectionResult.SERVICE_MISSING || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || status == ConnectionResult.SERVICE_DISABLED || status == ConnectionResult.SERVICE_INVALID) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, activity, 0);
                errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        activity.finish();
                    }
                });
                errorDialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the entrance animation for the children of mainLinearLayout: each child fades in over
     * 500 ms while it slides over 400 ms from one of its own widths to the right back into place.
     */
    public void startLayoutAnimation() {

        // Passing true makes the child animations share the set's interpolator.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(400);
        set.addAnimation(animation);

        LinearLayout userLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);

        // The 0.5 delay is a fraction of the set's duration, which is its longest child at 500 ms.
        // Each child therefore starts 250 ms after the one before it, so the third begins at 500
        // ms.
        LayoutAnimationController controller = new LayoutAnimationController(
                set, 0.5f);

        if(FeatureFlags.enabled) {
            Log.i("LOGIN", "USERLAYOUT:" + userLayout);
            Log.i("LOGIN", "CONTROLLER:" + controller);
        }
        userLayout.setLayoutAnimation(controller);
    }

    /**
     * Callback from LoginTask. OK with a non-empty token means success: any server message is
     * shown first and completeLogin waits for its button, otherwise completeLogin runs at once. OK
     * without a token shows the login-failed alert. ERROR shows the server message, or the
     * localized login_failed text when the type is LOGIN_FAILED. A null status or any other status
     * shows nothing.
     */
    @Override
    public void onLoginResult(final ReportJob reportJob, String status,
                              String errorType, String errorMessage) {
        // Status and error details are logged only while FeatureFlags.enabled is true.
        if(FeatureFlags.enabled) {
            Log.i("LOGIN", "STATUS: " + status);
            Log.i("LOGIN", "ERROR TYPE: " + errorType);
            Log.i("LOGIN", "ERROR MSG: " + errorMessage);
        }

        // 'OK' response
        if ((status != null) && (status.equalsIgnoreCase("OK"))) {

            // Login successful
            if ((reportJob != null) && (reportJob.getToken().length() > 0)) {

                // Check if there is an error message
                if ((errorMessage != null) && (!errorMessage.isEmpty())) {
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                            Login.this);
                    alertDialogBuilder.setMessage(errorMessage);
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // completeLogin finishes this activity, so the user must
                                    // acknowledge the server message before moving on.
                                    completeLogin(reportJob);
                                    dialog.cancel();
                                }
                            });

                    Dialog dialog = alertDialogBuilder.create();
                    try {
                        dialog.getWindow()
                                .getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.show();
                } else {
                    completeLogin(reportJob);
                }

                // The success event is sent right away, even while the message dialog is still
                // waiting for its button.
                if(tracker != null) {
                    // Google Analytics
                    com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                    builder.setCategory("Action").setAction("Login Successful");
                    tracker.send(builder.build());
                }

            } else { // Login Unsuccessful
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                        Login.this);
                alertDialogBuilder.setMessage(R.string.alert_login_failed);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                Dialog dialog = alertDialogBuilder.create();
                try {
                    dialog.getWindow()
                            .getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.show();
            }
        } else if ((status != null) && (status.equalsIgnoreCase("ERROR"))) {
            // Error response

            String error = errorMessage;
            if (errorType.equalsIgnoreCase("LOGIN_FAILED")) {
                error = getResources().getString(R.string.login_failed);
            }

            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                    Login.this);
            alertDialogBuilder.setMessage(error);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            Dialog dialog = alertDialogBuilder.create();
            try {
                dialog.getWindow()
                        .getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
            } catch (Exception e) {
                e.printStackTrace();
            }

            dialog.show();
        }
    }

    /**
     * Saves credentials from the current field text and writes the offline flag as false. It then
     * sets the saveLogin flag to match the checkbox, opens MainActivity with the returned token
     * and finishes.
     */
    private void completeLogin(ReportJob reportJob) {
        AppCompatEditText usernameEditText = (AppCompatEditText) findViewById(R.id.editTextUsername);
        AppCompatEditText passwordEditText = (AppCompatEditText) findViewById(R.id.editTextPassword);
        saveCredentials(usernameEditText.getText().toString(), passwordEditText.getText().toString(),
                reportJob.getToken());

        if(FeatureFlags.enabled) {
            Log.i("LOGIN", "PERMISSIONS: " + reportJob.getPermission());
        }

        // Save to SharedPreferences
        prefsEditor.putBoolean("offline", false);
        prefsEditor.putString("permissions", sharedPrefs.getString("permissions", null));
        prefsEditor.putString("permissionsGPRS", sharedPrefs.getString("permissionsGPRS", null));
        prefsEditor.commit();

        // saveLogin follows the checkbox, so the next onCreate restores the same choice and the
        // same prefill behaviour.
        if (saveLoginBox.isChecked()) {
            prefsEditor.putBoolean("saveLogin", true);
            prefsEditor.commit();
        } else {
            saveLoginBox.setChecked(false);
            prefsEditor.putBoolean("saveLogin", false);
            prefsEditor.commit();
        }

        if(FeatureFlags.enabled) {
            // The token itself is not written to the log
            Log.i("LOGIN", "USERTOKEN: [hidden]");
            Log.i("LOGIN", "LOGIN PERMISSION: " + reportJob.getPermission());
        }

        // Open the main app
        Intent intent = new Intent( Login.this, MainActivity.class);
        intent.putExtra("token", reportJob.getToken());
        intent.putExtra("permissions", sharedPrefs.getString("permissions", null));
        intent.putExtra("permissionsGPRS", sharedPrefs.getString("permissionsGPRS", null));
        // The token comes from the server reply; the permissions come from the default
        // preferences. finish removes the login screen from the back stack.
        startActivity(intent);

        finish();
    }

    /**
     * User and token are always written. The password is written only when the checkbox is ticked,
     * and is an empty string otherwise; that makes getSavedPassword empty and so keeps the offline
     * option out of the next connection dialog. commit writes synchronously before the method
     * returns.
     */
    private void saveCredentials(String username, String password,
                                 String token) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("user", username);
        edit.putString("pass", saveLoginBox.isChecked() ? password : "");
        edit.putString("token", token);
        edit.commit();
    }

}
