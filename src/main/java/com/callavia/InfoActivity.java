/*
 * Shows a string resource as an HTML page in a WebView, filled once in onCreate.
 */
package com.callavia;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** InfoActivity
 *  The FAQ page.
 */
public class InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        WebView webView = (WebView) findViewById(R.id.webview);
        // With a null base URL the page loads as about:blank, so relative links in the string have
        // nothing to resolve against.
        webView.loadDataWithBaseURL(null, getString(R.string.dialog_faq), "text/html", "utf-8", null);
    }
}
