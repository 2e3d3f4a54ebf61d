/*
 * Shows one bundled HTML page from the app's assets in a WebView, chosen by the int extra
 * "screenType", and adds an optional "screenName" extra to the window title.
 */
package com.melnoza.melnoza;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HtmlActivity extends Activity {

    /**
     * Values for the screenType extra; a missing extra means TOS, and any other value loads
     * nothing.
     */
    public final static int TOS         = 0;
    public final static int PP          = 1;
    public final static int HELP        = 2;
    public final static int ABOUT_US    = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);

        String title = getIntent().getStringExtra("screenName");
        int type = getIntent().getIntExtra("screenType", TOS);
        // Example: screenName "Help" gives the title "Melnoza - Help"; a null or empty name keeps
        // the default title.
        if (title != null && !title.isEmpty()) {
            this.setTitle("Melnoza - " + title);
        }

        WebView webHtml = (WebView) findViewById(R.id.web_view);

        if (type == TOS) {
            webHtml.loadUrl("file:///android_asset/tos_html.htm");
        }
        else if (type == PP) {
            webHtml.loadUrl("file:///android_asset/pp_html.htm");
        }
        else if (type == HELP) {
            webHtml.loadUrl("file:///android_asset/help_html.htm");
        }
        else if (type == ABOUT_US) {
            webHtml.loadUrl("file:///android_asset/about_us_html.htm");
        }
    }
}
