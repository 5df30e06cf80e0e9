/*
 * Checks the splash screen's first launch against a ServiceStub proxy, after resetting app state
 * and granting the phone-state permission. It expects the database to be installed and the e-mail
 * form to appear. An activation that the stub refuses must leave the form open. An invalid entry
 * must be refused, while a serial-shaped entry is upper-cased and submitted. An offline start must
 * show a toast and close the screen.
 */
package com.ellarix.ilearnmore_campus.main;

import static com.ellarix.ilearnmore_campus.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.database.ActivationManager;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servicestub.ServiceStub;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private ServiceStub server;
    private SplashActivity splash;

    @Before
    public void startApp() {
        AppTestSupport.reset();
        server = ServiceStub.start();
        server.useAsProxy();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private View emailForm() {
        return splash.findViewById(R.id.llEmail);
    }

    private void launch() {
        splash = Robolectric.setupActivity(SplashActivity.class);
    }

    private void submit(String entry) {
        ((EditText) splash.findViewById(R.id.etEmail)).setText(entry);
        splash.findViewById(R.id.btnActivate).performClick();
    }

    @Test
    public void installsTheDatabaseAndRefusedActivationKeepsTheForm() {
        launch();
        waitFor(() -> emailForm().getVisibility() == View.VISIBLE);
        // Only a lower bound on the installed item count is checked.
        assertTrue(DatabaseManager.instance.itemTable.countItems() >= 1574);

        submit("learner@example.com");
        // Submitting an e-mail asks for confirmation first.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActivationManager activation = ActivationManager.getInstance();
        // Both the activation request and the splash timer must finish before the checks, or the
        // form state could still change.
        waitFor(() -> !activation.isBusy());
        waitFor(() -> splash.timer == null);

        // The status stays 0 and the response does not verify, so the form remains visible and the
        // splash stays open.
        assertEquals(0, activation.status);
        assertFalse(activation.verifyResponse());
        assertEquals(View.VISIBLE, emailForm().getVisibility());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void invalidEntryIsRefusedAndASerialIsSentAsSerial() {
        launch();
        waitFor(() -> emailForm().getVisibility() == View.VISIBLE);

        submit("not an email");
        assertEquals(splash.getString(R.string.MSG_INVALID_DATA), ShadowToast.getTextOfLatestToast());

        // A lowercase serial is accepted and stored upper-cased.
        submit("abcd-1234-efgh-5678");
        ActivationManager activation = ActivationManager.getInstance();
        assertEquals("ABCD-1234-EFGH-5678", activation.getFormattedSerial());
        waitFor(() -> !activation.isBusy());
        waitFor(() -> splash.timer == null);
        assertEquals(View.VISIBLE, emailForm().getVisibility());
    }

    @Test
    public void offlineShowsAToastAndCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the offline case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        waitFor(() -> splash.isFinishing());
        assertEquals(splash.getString(R.string.TEXT_CONNECT_2_INTERNET), ShadowToast.getTextOfLatestToast());
    }
}
