/*
 * Hosts the upgrade web page. It posts the caller's e-mail, request id and code to a fixed
 * endpoint in a WebView, then returns a result when page script calls one of two JavaScript
 * bridges. paymentDone ends with RESULT_OK and paymentCanceled with RESULT_CANCELED, which
 * MainActivity reads for request code 1.
 */
package com.ellarix.ilearnmore_campus.main;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.custom_view.CustomWebViewClient;

public class NarcisServerActivity extends Activity {

    private static final String PP_BASE_URL = "http://payment.example/ILMPP.aspx";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_narcis_server);
		
		WebView webView = (WebView) findViewById(R.id.wvBrowser);
		if (webView != null) {
			webView.setWebViewClient(new CustomWebViewClient());
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setJavaScriptEnabled(true);
            // Page script reaches these as window objects named paymentDone and paymentCanceled,
            // and ends the activity by calling performClick on one of them.
            webView.addJavascriptInterface(new PaymentDoneBridge(), "paymentDone");
            webView.addJavascriptInterface(new PaymentCanceledBridge(), "paymentCanceled");
        }

        String email = null;
        String requestID = null;
        String factor = null;
        // Get Activity Parameters here
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            email = extras.getString("email");
            requestID = extras.getString("RequestID");
            factor = extras.getString("Factor");

            // The e-mail is sent Base64-encoded, while RequestID and Factor are appended as they
            // are; the string is posted as a form-style body.
            String postData = "email=" + Base64.encodeToString(email.getBytes(), Base64.DEFAULT) +
                              "&RequestID=" + requestID +
                              "&Factor=" + factor;

            webView.postUrl(PP_BASE_URL, postData.getBytes());
        }
	}

    /**
     * The result is set before finish() so the caller's onActivityResult receives it.
     */
    final void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    public final class PaymentDoneBridge {
        @JavascriptInterface
        public final void performClick() {
            finishWithResult(RESULT_OK);
        }
    }

    public final class PaymentCanceledBridge {
        @JavascriptInterface
        public final void performClick() {
            finishWithResult(RESULT_CANCELED);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

}
