/*
 * Shows a sight's teaser and body text as HTML in a WebView, with the sight's display title in the
 * toolbar. The sight comes from the intent and is returned by getMedia.
 */
package com.quadatec.futurehistory.sight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import app.model.Sight;

import com.quadatec.futurehistory.sight.audio.AudioPlayerActivity;
import com.quadatec.futurehistory.taunusstein.R;

public class SightTextActivity extends AudioPlayerActivity {
    private static final String EXTRA_SIGHT = "sight";

    private Sight sight;

    public static Intent createIntent(Context context, Sight sight) {
        Intent intent = new Intent(context, SightTextActivity.class);
        intent.putExtra(EXTRA_SIGHT, sight);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sight_detail_text);
        sight = (Sight) getIntent().getSerializableExtra(EXTRA_SIGHT);
        bindViews();
    }

    private void bindViews() {
        updateTitle();
        loadHtmlContent();
    }

    private void updateTitle() {
        super.setToolbarTitle(sight.getDisplayTitle(this, getTourCatalog()));
    }

    private void loadHtmlContent() {
        // The catalog picks the language, and the teaser and text are read in that language.
        final String loc = getTourCatalog().resolveLanguage(sight);
        final String teaser = sight.getTeaser(loc);
        final String text = sight.getText(loc);
        // Fixed viewport and style header; the teaser and text are appended after it.
        String html = "<meta name='viewport' content='initial-scale=1.0; maximum-scale=1.0' /> <style>body {padding: 16px; -webkit-text-size-adjust: none; font-family: -apple-system; font-size: 21px; color: black; line-height: 27px;}</style>";
        final boolean hasTeaser = !teaser.isEmpty();
        if (hasTeaser) {
            html += teaser;
        }
        // The horizontal rule is added only together with a non-empty text. When the teaser is
        // empty, the page starts with the rule.
        if (!text.isEmpty()) {
            html += "<hr/>";
            html += text;
        }
        final WebView webView = findViewById(R.id.sight_text_web_view);
        // The HTML is loaded with the base URL "app:html" and no history URL.
        webView.loadDataWithBaseURL("app:html", html, "text/html; charset=utf-8", "UTF-8", null);
    }

    @Override
    public Sight getMedia() {
        return sight;
    }
}
