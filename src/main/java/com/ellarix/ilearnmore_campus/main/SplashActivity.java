/*
 * Runs the launch screen: once the phone-state permission is granted, it installs the selected
 * database and checks the stored activation. It then either shows an email or serial entry form,
 * or waits about three seconds and opens MainActivity. Three TimerTask subclasses poll on a
 * background Timer thread and hand their results to the UI thread through runOnUiThread. They
 * share the timer field, startTime and dbStep, and each task cancels and clears timer once its
 * condition is met. The flow runs onCreate, startDbInstall, DbInstallTimerTask, then either the
 * activate click path through ActivationTimerTask or startSplashTimer directly, and finally
 * FinishTimerTask.
 */
package com.ellarix.ilearnmore_campus.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.AppConstants;
import com.ellarix.ilearnmore_campus.config.RegistryPrefs;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.database.ActivationManager;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.EmailValidator;
import com.ellarix.ilearnmore_campus.database.Feedback;
import com.ellarix.ilearnmore_campus.database.MediaDownloader;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.dialog.ExitDialog;
import com.ellarix.ilearnmore_campus.tasks.LastFinishedUpdater;
import com.ellarix.ilearnmore_campus.tasks.NotificationEventReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

    /**
     * Each stage's task is created fresh just before it is scheduled, because a TimerTask instance
     * cannot be scheduled a second time.
     */
    DbInstallTimerTask dbInstallTask;
    ActivationTimerTask activationTask;
    FinishTimerTask splashTask;
    /**
     * The running stage uses this Timer; each task cancels it and sets it to null when done, and
     * onBackPressed cancels it if it is still set.
     */
    Timer timer;
    /**
     * Index of the database being installed; DbInstallTimerTask reads it to decide whether another
     * install step follows.
     */
    int dbStep;
    /**
     * Set when a stage starts; only FinishTimerTask compares the current time against it.
     */
    long startTime;
    private ImageView demoIcon;
    private Button activateButton;
    /**
     * The trimmed input is tried first as an email address, then as a serial, and otherwise
     * rejected with a centred toast and a refocused, fully selected field.
     */
    private View.OnClickListener activateClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            String email = emailField.getText().toString().trim();
            EmailValidator validator = new EmailValidator();
            if (validator.isValid(email)) {

                // The message is HTML, with the address shown in big text under the confirmation
                // text.
                String message = getString(R.string.MSG_CONFIRM_EMAIL) + "<br><big>" + email + "</big>";
                ExitDialog exitDialog = new ExitDialog(view.getContext(), message);
                // Cancelling the confirmation dialog is what starts activation, with the email and
                // an empty serial; the keyboard is hidden first.
                exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(emailField.getApplicationWindowToken(), 0);
                        if (activation.isNetworkAvailable()) {
                            activation.activate(email, "");
                            startTime = System.currentTimeMillis();
                            activationTask = new ActivationTimerTask();
                            timer = new Timer();
                            // Polls every 100 ms after a 100 ms delay until activation.isBusy()
                            // returns false.
                            timer.schedule(activationTask, 100, 100);
                        }
                        else {
                            Toast.makeText(getApplicationContext(), R.string.TEXT_CONNECT_2_INTERNET, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // On dismissal the text is reselected and the keyboard requested again, so the
                // user can edit the address.
                exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(DialogInterface dialog) {
                        emailField.selectAll();
                        if (emailField.requestFocus()) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
                exitDialog.show();
            }
            else if (ActivationManager.isValidSerial(email)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailField.getApplicationWindowToken(), 0);
                if (activation.isNetworkAvailable()) {
                    activation.activate("", email);
                    startTime = System.currentTimeMillis();
                    activationTask = new ActivationTimerTask();
                    timer = new Timer();
                    timer.schedule(activationTask, 100, 100);
                }
                else {
                    // Without a network, activation is not attempted and the form stays on screen.
                    Toast.makeText(getApplicationContext(), R.string.TEXT_CONNECT_2_INTERNET, Toast.LENGTH_LONG).show();
                }
            }

            else {
                Toast error = Toast.makeText(getApplicationContext(), R.string.MSG_INVALID_DATA, Toast.LENGTH_SHORT);
                error.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                error.show();
                emailField.selectAll();
                if (emailField.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    };
    private LinearLayout emailLayout;
    private EditText emailField;

    /**
     * Shows the info state, loads user settings and plays the splash sound, then schedules
     * FinishTimerTask, which opens MainActivity once at least 3000 ms have passed.
     */
    private void startSplashTimer() {
        updateViews(SplashState.STATE_INFO);
        UserSettings.getInstance().load(this);
        // The info views are refreshed again after the settings load.
        updateViews(SplashState.STATE_INFO);
        Feedback.playFeedback(SplashActivity.this, Feedback.SOUND_SPLASH);
        startTime = System.currentTimeMillis();
        splashTask = new FinishTimerTask();
        timer = new Timer();
        // Ticks come at about 100, 200, 300 ms and so on; the first tick with 3000 ms or more
        // elapsed (about the thirtieth) moves on.
        timer.schedule(splashTask, 100, 100);
    }
    private TextView registeredText;

    DatabaseManager database;
    ActivationManager activation;
    ReviewPlanner planner;
    MediaDownloader mediaDownloader;

    /**
     * Sets view visibility and text for one of the SplashState values; any other value changes
     * nothing.
     */
    private void updateViews(int state) {
        if (state == SplashState.STATE_REGISTERED) {
            demoIcon.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            emailField.setVisibility(View.GONE);
            activateButton.setVisibility(View.GONE);
            String registeredEmail = activation.eMail;
            // With no registered email the label is hidden; otherwise the label is filled and the
            // entry field is prefilled with the same address.
            if (registeredEmail.isEmpty()) {
                registeredText.setVisibility(View.GONE);
            }
            else {
                registeredText.setVisibility(View.VISIBLE);
                String txtEmail = getString(R.string.LBL_REGISTERED_TO) + registeredEmail;
                registeredText.setText(txtEmail);
                emailField.setText(registeredEmail);
            }
        }
        else if (state == SplashState.STATE_EMAIL) {
            emailLayout.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.VISIBLE);
            emailField.setHint(Html.fromHtml("<small><i>youremail@domain.com</i></small>"));
            // The hint is drawn in light grey, RGB 190,190,190.
            emailField.setHintTextColor(Color.rgb(190, 190, 190));
            emailField.setVisibility(View.VISIBLE);
        }
        else if (state == SplashState.STATE_INFO) {
            // The demo icon is shown only while the activation manager reports the flag.
            boolean demo = activation.isFlagged();
            demoIcon.setVisibility(demo ? View.VISIBLE : View.GONE);
            // An empty email leaves registeredText as the earlier state set it.
            if (!activation.eMail.isEmpty()) {
                registeredText.setVisibility(View.VISIBLE);
                String txtEmail = getString(R.string.LBL_REGISTERED_TO) + activation.eMail;
                registeredText.setText(txtEmail);
            }

            emailLayout.setVisibility(View.GONE);

            activateButton.setVisibility(View.GONE);
            emailField.setVisibility(View.GONE);

            // Both version labels get fixed text and are always made visible in this state.
            TextView appVer = (TextView) findViewById(R.id.tvAppVersionInfo);
            appVer.setText("\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0628\u0631\u0646\u0627\u0645\u0647 1.71");
            appVer.setVisibility(View.VISIBLE);

            TextView dbVer = (TextView) findViewById(R.id.tvDbVersionInfo);
            dbVer.setText("\u0628\u0627\u0646\u06a9 \u0627\u0637\u0644\u0627\u0639\u0627\u062a\u06cc \u0646\u0633\u062e\u0647 3.4");
            dbVer.setVisibility(View.VISIBLE);

            TextView serialNumber = (TextView) findViewById(R.id.tvSerialNumber);
            String serialText = activation.getFormattedSerial();
            // The serial row is shown only when the formatted serial is non-empty.
            if (!serialText.isEmpty()) {
                serialText = "\u0634\u0645\u0627\u0631\u0647 \u0633\u0631\u06cc\u0627\u0644: " + serialText;
                serialNumber.setText(serialText);
                serialNumber.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling the pending stage stops any task from later launching MainActivity or
        // changing views after the activity has finished.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle instance) {
        // Portrait orientation is requested before super.onCreate and before the layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(instance);
        setContentView(R.layout.splash);

        demoIcon = (ImageView) findViewById(R.id.ivDemo);
        emailLayout = (LinearLayout) findViewById(R.id.llEmail);
        emailField = (EditText) findViewById(R.id.etEmail);
        activateButton = (Button) findViewById(R.id.btnActivate);
        registeredText = (TextView) findViewById(R.id.txtEmail);

        // The shared managers are obtained in dependency order: the database needs activation, and
        // the planner needs both.
        activation = ActivationManager.getInstance(this);
        // The current activity is assigned as the activation manager's context.
        activation.context = this;
        database = DatabaseManager.getInstance(activation, this);
        planner = ReviewPlanner.getInstance(database, activation, this);
        mediaDownloader = new MediaDownloader(this);

        activateButton.setOnClickListener(activateClickListener);

        // The activity starts in the registered state, with the entry form hidden.
        updateViews(SplashState.STATE_REGISTERED);

        // Stays false only while a permission request is pending; in that case
        // onRequestPermissionsResult starts the install instead.
        boolean isAllGranted = false;
        if (Build.VERSION.SDK_INT >= 23) {
            // The check uses this process's own pid and uid; below API 23 the permission counts as
            // granted and installation starts directly.
            if (checkPermission(Manifest.permission.READ_PHONE_STATE, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = { Manifest.permission.READ_PHONE_STATE };
                if (Build.VERSION.SDK_INT >= 23) {
                    if (this instanceof android.support.v4.a.b.a) {
                        ((android.support.v4.a.b.a) this).a();
                    }
                    // Request code 100 must match the case handled in onRequestPermissionsResult.
                    requestPermissions(permissions, 100);
                } else if (this instanceof android.support.v4.a.a.a) {
                    // Deliver the current grant state through the usual result callback
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            // One result per requested permission, in the same order as the
                            // permissions array.
                            int[] grantResults = new int[permissions.length];
                            for (int index = 0; index < permissions.length; index++) {
                                grantResults[index] = checkPermission(permissions[index], android.os.Process.myPid(), android.os.Process.myUid());
                            }
                            onRequestPermissionsResult(100, permissions, grantResults);
                        }
                    });
                }
            }
            else {
                isAllGranted = true;
            }
        }
        else {
            isAllGranted = true;
        }
        if (isAllGranted) {
            startDbInstall(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 100: {
                // An empty result array, as when the request is interrupted, or a denial closes
                // the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDbInstall(0);

                } else {
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Integer state codes passed to updateViews.
     */
    private static final class SplashState {

        public static final int STATE_REGISTERED = 1;
        public static final int STATE_EMAIL = 2;
        public static final int STATE_INFO = 3;

        protected SplashState() {
            super();
        }
    }

    /**
     * Selects the database for the given index and starts polling until its install work reports
     * finished.
     */
    private void startDbInstall(int dbIndex) {

        dbStep = dbIndex;
        database.selectDatabase(dbStep);
        startTime = System.currentTimeMillis();
        dbInstallTask = new DbInstallTimerTask();
        timer = new Timer();
        // First check after 10 ms, then every 50 ms.
        timer.schedule(dbInstallTask, 10, 50);
    }

    /**
     * Waits until activation is no longer busy, then continues to the splash only if status is 0
     * and verifyResponse succeeds; otherwise the entry form stays as it was.
     */
    final class ActivationTimerTask extends TimerTask {
        @Override
        public final void run() {
            if (!activation.isBusy()) {
                // The timer is stopped on the timer thread before UI work is posted, so this task
                // does not run again.
                timer.cancel();
                timer.purge();
                timer = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (activation.status == 0) {
                            if (activation.verifyResponse()) {
                                startSplashTimer();
                            }
                        }
                    }
                });

            }
        }
    }

    /**
     * Waits out the 3000 ms splash, then records state, schedules the repeating alarm and hands
     * over to MainActivity.
     */
    final class FinishTimerTask extends TimerTask {
        @Override
        public final void run() {
            // For example, with startTime at 1000 and the clock at 4050, the elapsed 3050 ms is at
            // least 3000, so this tick finishes.
            if ((System.currentTimeMillis() - startTime) >= 3000L) {
                timer.cancel();
                timer.purge();
                timer = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {

                        LastFinishedUpdater.updateLastFinished(SplashActivity.this);
                        NotificationEventReceiver.scheduleRepeatingAlarm(getApplicationContext());

                        RegistryPrefs registry = new RegistryPrefs(SplashActivity.this);
                        registry.putBoolean("IsDemo", activation.isFlagged());
                        AppConstants.setCurrentDb(getString(R.string.app_title));
                        planner.todayKey();
                        // The prefs name is set before load, so the settings are read under the
                        // first database name.
                        UserSettings.getInstance().prefsName = AppConstants.dbNames[0];
                        UserSettings.getInstance().load(SplashActivity.this);

                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        // Finishing here keeps the splash off the back stack behind MainActivity.
                        finish();
                    }
                });

            }
        }
    }

    /**
     * Waits for the database install work to stop, then either installs the next index or checks
     * activation.
     */
    final class DbInstallTimerTask extends TimerTask {
        @Override
        public final void run() {
            if (!database.isTaskRunning()) {
                timer.cancel();
                timer.purge();
                timer = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Starting from index 0, dbStep + 1 is 1, which is not at most 0, so the
                        // else branch runs right after the first install.
                        if ((dbStep + 1) <= 0) {
                            startDbInstall(dbStep + 1);
                        }
                        else {
                            RegistryPrefs registry = new RegistryPrefs(SplashActivity.this);
                            // The device key is stored under "HwCode" on every launch that reaches
                            // this point.
                            registry.putString("HwCode", activation.getDeviceKey());

                            int newUpgrade = registry.getInt("Upgrade", 0);
                            // A nonzero Upgrade flag is cleared to 0 and the stored response is
                            // reset before verifyResponse runs, so the reset happens only once per
                            // flag.
                            if (newUpgrade != 0) {
                                registry.putInt("Upgrade", 0);
                                activation.resetResponse();
                            }

                            // If verification fails, the entry form is shown when a network is
                            // available; without one, a toast is shown and the activity finishes.
                            if (!activation.verifyResponse()) {
                                if (activation.isNetworkAvailable()) {
                                    updateViews(SplashState.STATE_EMAIL);
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), R.string.TEXT_CONNECT_2_INTERNET, Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
                                startSplashTimer();
                            }
                        }
                    }
                });

            }
        }
    }

}
