/*
 * Shows the metadata of one sight passed in the intent: title, teaser, an optional author,
 * category, tag and license lists, and credits for the base image and an optional overlay image.
 * onCreate reads the sight and then bindViews fills every view once. Term lists are resolved
 * through the AppSettings taxonomy tables into HTML, where known license names become links. The
 * helpers then attach LinkMovementMethod so those anchors respond to taps. The audio player base
 * class gets the same sight through getMedia.
 */
package com.quadatec.futurehistory.sight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.TextView;

import com.quadatec.futurehistory.taunusstein.R;

import com.quadatec.futurehistory.sight.audio.AudioPlayerActivity;

import app.config.BuildFlavor;
import app.model.Sight;
import app.sight.AppSettings;

import util.HtmlFormatter;

import java.util.HashMap;
import java.util.List;

public class SightInfoActivity extends AudioPlayerActivity {

    private Sight sight;

    /**
     * Fixed by the build flavor when the activity is created, it decides whether the author rows
     * are shown.
     */
    private final boolean showAuthor = !BuildFlavor.isAuthorHidden();

    /**
     * Joins the names for the given ids from the taxonomy table taxonomyId with ", ". Names with
     * a known license URL become links. Ids missing from the table are skipped. A null table or
     * list yields empty text.
     */
    private Spanned buildLinksText(int taxonomyId, List<Integer> taxonomyList) {
        HashMap<Integer, String> taxonomy = AppSettings.getInstance().getTermMap(taxonomyId);

        String text = "";
        if (taxonomy != null && taxonomyList != null) {
            int size = taxonomyList.size();
            for (int i = 0; i < size; i++) {
                String name = taxonomy.get(taxonomyList.get(i));

                if (name != null) {
                    // The separator goes in only before a name that was found, so skipped ids
                    // leave no stray commas. For example, ids [4, 9] with only 4 in the table give
                    // just the name for 4.
                    if (!text.isEmpty()) {
                        text += ", ";
                    }

                    // getLicenseUrl is only called with a non-null name, which matters because a
                    // switch on a null String throws.
                    String url = getLicenseUrl(name);

                    if (url == null) {
                        text += name;
                    } else {
                        text += "<a href=\"" + url + "\">" + name + "</a>";
                    }
                }
            }
        }

        return HtmlFormatter.fromHtml(text);
    }

    private String getLicenseUrl(String license) {
        // Matching is exact and case-sensitive, and any other spelling falls to the default and is
        // shown as plain text.
        switch (license) {
            case "Creative Commons BY":
                return "https://creativecommons.org/licenses/by/3.0/de/";
            case "Creative Commons BY-SA":
                return "https://creativecommons.org/licenses/by-sa/3.0/de/";
            case "Creative Commons BY-SA-NC":
                return "https://creativecommons.org/licenses/by-nc-sa/3.0/de/";
            default:
                return null;
        }
    }

    public static Intent createIntent(Context mContext, Sight sight) {
        Intent intent = new Intent(mContext, SightInfoActivity.class);
        intent.putExtra("sight", sight);

        return intent;
    }

    private void setHtmlText(int resId, Spanned text) {
        TextView textView = findViewById(resId);
        textView.setText(text);

        // Clickable plus LinkMovementMethod makes the anchor spans produced by fromHtml open their
        // URLs on tap.
        findViewById(resId).setClickable(true);

        MovementMethod movementMethod = LinkMovementMethod.getInstance();
        textView.setMovementMethod(movementMethod);
    }

    private void setTextClickable(int resId, String text) {
        // The text is set as a plain String, so it holds no link spans, but it is given the same
        // clickable setup as the HTML fields.
        TextView textView = findViewById(resId);
        textView.setText(text);

        findViewById(resId).setClickable(true);

        MovementMethod movementMethod = LinkMovementMethod.getInstance();
        textView.setMovementMethod(movementMethod);
    }

    private void setSourceLink(int resId, String text, String url) {
        // Without a source URL the credit text is shown plain.
        if (url == null || url.isEmpty()) {
            setTextClickable(resId, text);
            return;
        }

        // With a URL but no text, the URL itself becomes the visible link text, so a credit never
        // shows as an empty link.
        if (text == null || text.isEmpty()) {
            text = url;
        }

        TextView textView = findViewById(resId);

        findViewById(resId).setClickable(true);
        // Both values go straight into the anchor markup, so any HTML they contain is parsed along
        // with it.
        textView.setText(HtmlFormatter.fromHtml("<a href=\"" + url + "\">" + text + "</a>"));

        MovementMethod movementMethod = LinkMovementMethod.getInstance();
        textView.setMovementMethod(movementMethod);
    }

    private void bindViews() {
        super.setToolbarTitle(sight.getDisplayTitle(this, getTourCatalog()));

        // The teaser is fetched in the language the catalog picks for this sight.
        String language = getTourCatalog().resolveLanguage(sight);
        Spanned shortText = HtmlFormatter.fromHtml(sight.getTeaser(language));

        ((TextView) findViewById(R.id.sight_info_short_text)).setText(shortText);

        // When the flag is off these views keep whatever visibility the layout gives them.
        if (showAuthor) {
            setTextClickable(R.id.sight_info_author, sight.getUserName());
            findViewById(R.id.sight_info_author).setVisibility(View.VISIBLE);
            findViewById(R.id.sight_info_author_title).setVisibility(View.VISIBLE);
        }

        // The term ids pair categories with table 6, tags with 3 and both image licenses with 5.
        setHtmlText(R.id.sight_info_category, buildLinksText(6, sight.getCategories()));
        setHtmlText(R.id.sight_info_tags, buildLinksText(3, sight.getTags()));
        setHtmlText(R.id.sight_info_license, buildLinksText(5, sight.getBaseImage().getLicense()));
        setSourceLink(R.id.sight_info_source, sight.getBaseImage().getCopyright(), sight.getBaseImage().getImageSourceUrl());
        setTextClickable(R.id.sight_info_image_author, sight.getBaseImage().getAuthor());

        if (!sight.hasOverlayImage()) {
            findViewById(R.id.sight_info_overlay).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sight_info_overlay).setVisibility(View.VISIBLE);

            setTextClickable(R.id.sight_info_overlay_author, sight.getOverlayImage().getAuthor());
            setHtmlText(R.id.sight_info_overlay_license, buildLinksText(5, sight.getOverlayImage().getLicense()));

            findViewById(R.id.sight_info_overlay_source).setVisibility(View.VISIBLE);

            if (sight.getOverlayImage().getCopyright().isEmpty()) {
                findViewById(R.id.sight_info_overlay_source).setVisibility(View.GONE);
                findViewById(R.id.sight_info_overlay_source_title).setVisibility(View.GONE);
            } else {
                findViewById(R.id.sight_info_overlay_source).setVisibility(View.VISIBLE);
                findViewById(R.id.sight_info_overlay_source_title).setVisibility(View.VISIBLE);

                setSourceLink(R.id.sight_info_overlay_source, sight.getOverlayImage().getCopyright(), sight.getOverlayImage().getImageSourceUrl());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sight_info);

        // The sight must be read before bindViews, which dereferences it throughout.
        sight = (Sight) getIntent().getSerializableExtra("sight");

        bindViews();
    }

    @Override
    public Sight getMedia() {
        return sight;
    }
}
