/*
 * Drives the paid-upgrade flow from the main menu to the payment page and back. Setup opens
 * MainActivity, taps its last drawer entry, and captures the intent it starts for a result. It
 * then builds NarcisServerActivity from that intent, and the shadowed WebView records the form
 * POST instead of loading a page. Each test invokes one of the page's JavaScript bridges to
 * simulate a finished or cancelled payment, hands the result code back to MainActivity, and checks
 * the registry and the activation singleton. A ServiceStub acting as proxy is started before every
 * test and stopped after it.
 */
package com.ellarix.ilearnmore_campus.main;

import static com.ellarix.ilearnmore_campus.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.RegistryPrefs;
import com.ellarix.ilearnmore_campus.database.ActivationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import servicestub.ServiceStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NarcisServerActivityTest.PostRecordingWebView.class)
public class NarcisServerActivityTest {

    /** Keeps what the payment page was posted; the page itself is a billing host. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        String postedUrl;
        String postedData;

        /**
         * Replaces the real post so no page loads. The body bytes are decoded with the platform
         * charset so they can be compared as a string, and both fields stay null if the activity
         * never posts.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData);
        }
    }

    private ServiceStub server;
    private RegistryPrefs registry;
    private ActivationManager activation;
    private MainActivity main;
    private ShadowActivity.IntentForResult upgrade;
    private NarcisServerActivity payment;
    private WebView page;

    @Before
    public void openThePaymentPage() {
        // The e-mail must be stored before MainActivity starts, because the expected POST body is
        // built from it.
        registry = new RegistryPrefs(RuntimeEnvironment.getApplication());
        registry.putString("EMailKey", "learner@example.com");
        AppTestSupport.behindLicence();
        activation = ActivationManager.getInstance();
        server = ServiceStub.start();
        server.useAsProxy();

        main = Robolectric.setupActivity(MainActivity.class);
        AppTestSupport.idle();
        main.findViewById(R.id.llMenuButton).performClick();
        AppTestSupport.idle();
        ListView drawer = main.findViewById(R.id.drawer_list_main);
        // The upgrade entry is the drawer's last row, so its position is the count minus one.
        shadowOf(drawer).performItemClick(drawer.getCount() - 1);
        upgrade = shadowOf(main).getNextStartedActivityForResult();
        payment = Robolectric.buildActivity(NarcisServerActivity.class, upgrade.intent).setup().get();
        page = payment.findViewById(R.id.wvBrowser);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Delivers the payment screen's result code to MainActivity under the same intent, with no
     * data, as the system would after the screen finishes.
     */
    private void returnToMain() {
        assertTrue(payment.isFinishing());
        shadowOf(main).receiveResult(upgrade.intent, shadowOf(payment).getResultCode(), null);
    }

    @Test
    public void paidUpgradeReactivatesAndTheRefusedLicenceKeepsDemoMode() {
        assertEquals(1, upgrade.requestCode);
        assertEquals(1, registry.getInt("Upgrade", 0));
        PostRecordingWebView posted = Shadow.extract(page);
        assertEquals("http://payment.example/ILMPP.aspx", posted.postedUrl);
        // Base64.DEFAULT wraps lines and ends with a newline, so the expected body carries that
        // newline right after the encoded e-mail.
        assertEquals("email=" + Base64.encodeToString("learner@example.com".getBytes(), Base64.DEFAULT)
                + "&RequestID=" + activation.getDisplaySerial()
                + "&Factor=" + upgrade.intent.getStringExtra("Factor"), posted.postedData);

        ((NarcisServerActivity.PaymentDoneBridge) shadowOf(page).getJavascriptInterface("paymentDone")).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        returnToMain();
        // MainActivity does not finish at once on receiving the result, so the test polls until it
        // does.
        waitFor(() -> main.isFinishing());

        assertEquals(SplashActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The stub refuses the new activation, so the Upgrade flag is cleared, the refusal is
        // stored and the activation is flagged, which leaves the app in demo mode.
        assertEquals(0, registry.getInt("Upgrade", 1));
        assertEquals("Refused", registry.getString("Activation", ""));
        assertTrue(activation.isFlagged());
    }

    @Test
    public void cancelledUpgradeIsReported() {
        ((NarcisServerActivity.PaymentCanceledBridge) shadowOf(page).getJavascriptInterface("paymentCanceled")).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        returnToMain();

        // A cancel only shows a toast, and MainActivity stays open.
        assertEquals(main.getString(R.string.MSG_UPGRADE_CANCELED), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
