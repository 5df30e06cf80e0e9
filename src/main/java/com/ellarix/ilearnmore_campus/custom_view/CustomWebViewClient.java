package com.ellarix.ilearnmore_campus.custom_view;

import android.webkit.WebViewClient;

/**
 * Keeps the payment page and the pages it links to inside the app's WebView instead of a browser.
 */
public final class CustomWebViewClient extends WebViewClient {
}
