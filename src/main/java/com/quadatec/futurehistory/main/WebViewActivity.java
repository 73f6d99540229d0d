/*
 * Shows either a web address or an HTML string in a WebView under a toolbar title, both carried as
 * intent extras built by the two static factories. onCreate reads "title" and then checks "url"
 * before "html". In HTML mode a MailToWebViewClient takes over link handling and JavaScript is
 * enabled.
 */
package com.quadatec.futurehistory.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadatec.futurehistory.taunusstein.R;

import app.base.BaseToolbarActivity;

import util.HtmlFormatter;

public class WebViewActivity extends BaseToolbarActivity {

    public static Intent createHtmlIntent(Context mContext, String title, String html) {
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("html", html);

        return intent;
    }

    public static Intent createUrlIntent(Context mContext, String title, String url) {
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // A missing title extra leaves the empty string, so fromHtml never receives null from this
        // path.
        String title = "";
        if (getIntent().hasExtra("title"))
            title = getIntent().getStringExtra("title");

        super.setToolbarTitle(HtmlFormatter.fromHtml(title));

        final WebView webView = findViewById(R.id.webview);
        // The url extra wins when an intent carries both, and an intent with neither leaves the
        // web view empty.
        if (getIntent().hasExtra("url")) {
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(getIntent().getStringExtra("url"));
        } else if (getIntent().hasExtra("html")) {

            webView.setWebViewClient(new MailToWebViewClient(this));

            String html = getIntent().getStringExtra("html");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
        }
    }

    // Hands mailto links to a mail app and loads every other link in the web view.
    public class MailToWebViewClient extends WebViewClient {
        Activity activity;

        MailToWebViewClient(Activity activity) {
            this.activity = activity;
        }

        /**
         * Both branches return true, so this client handles every navigation itself instead of
         * leaving any to the WebView's default loading.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto:")) {
                // The parsed mailto URI supplies the recipient, subject, cc and body for an
                // ACTION_SEND intent that goes to another app.
                MailTo mt = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // EXTRA_EMAIL and EXTRA_CC expect arrays of addresses, so the recipients are wrapped.
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                // A mailto URI without a cc field puts null under EXTRA_CC rather than an array
                // holding null.
                i.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                activity.startActivity(i);
                view.reload();
                return true;
            } else {
                view.loadUrl(url);
                return true;
            }
        }
    }
}
