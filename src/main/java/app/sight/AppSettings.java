/*
 * Holds taxonomy term names keyed by term id, with one map for each vocabulary id from 2 to 6,
 * filled from a JSON array of term objects. loadTaxonomy first tries the cached copy that prefs
 * reports as fresh within an hour. Only when that is missing or fails to parse does it fetch from
 * the api, save the raw array under the same cache key, parse it and report through the stored
 * listener. setPrefs must run before either load method, since both read prefs. loadCachedTaxonomy
 * parses any cached copy regardless of age and reports to no one.
 */
package app.sight;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class which holds the taxonomy terms, loaded from the cache or the server.
 */
public class AppSettings implements TaxonomyModel {

    /**
     * How long a cached taxonomy is used without asking the server.
     */
    private static final long cacheDuration = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS); // 1h

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed object.
     */
    private volatile static AppSettings instance;

    private TourPreferences prefs;
    /**
     * Replaced on every loadTaxonomy call; clearListener nulls it so that a pending fetch reports
     * to nobody.
     */
    private AppSettings.TaxonomyCallback listener;

    public interface TaxonomyCallback {
        public void onSuccess();
        public void onError();
        public void onNoNetwork();
    }

    /**
     * Each map goes from term id to name. The fields are final, so references returned by
     * getTermMap stay valid across reloads while their contents are cleared and refilled.
     */
    private final HashMap<Integer, String> termsLevel2 = new HashMap<Integer, String>();
    private final HashMap<Integer, String> termsLevel3 = new HashMap<Integer, String>();
    private final HashMap<Integer, String> termsLevel4 = new HashMap<Integer, String>();
    private final HashMap<Integer, String> termsLevel5 = new HashMap<Integer, String>();
    private final HashMap<Integer, String> termsLevel6 = new HashMap<Integer, String>();

    /**
     * Outside callers can only pass null, since SingletonGuard is private, so they get an Error.
     */
    public AppSettings(SingletonGuard guard) {
        if (guard == null) {
            throw new Error("AppSettings is a Singleton, use AppSettings.getInstance()!");
        }
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings(new SingletonGuard());
                }
            }
        }

        return instance;
    }

    /**
     * All five maps are cleared first, so a reload replaces terms rather than merging them. A bad
     * entry is skipped alone; for example, a term with id "12", vocabulary "3" and name "X" puts
     * 12 to X in termsLevel3, while vocabulary "7" finds no map and is dropped.
     */
    private void parseTerms(JSONArray termsList) {
        termsLevel2.clear();
        termsLevel3.clear();
        termsLevel4.clear();
        termsLevel5.clear();
        termsLevel6.clear();

        for (int i = 0, l = termsList.length(); i < l; i++) {
            try {
                JSONObject term = termsList.getJSONObject(i);

                // The US number format reads "1,234" as 1234, and intValue truncates, so "12.9"
                // becomes 12.
                int termId = NumberFormat.getNumberInstance(Locale.US).parse(term.getString("Begriff-ID")).intValue();
                int vocabId = NumberFormat.getNumberInstance(Locale.US).parse(term.getString("Vokabular-ID")).intValue();

                String name = term.getString("name");
                HashMap<Integer, String> map = getTermMap(vocabId);
                if (map != null) {
                    map.put(termId, name);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the live map, so a caller's changes alter the stored terms; ids outside 2 to 6 give
     * null.
     */
    public HashMap<Integer, String> getTermMap(int vocabId) {
        switch (vocabId) {
            case 2:
                return termsLevel2;
            case 3:
                return termsLevel3;
            case 4:
                return termsLevel4;
            case 5:
                return termsLevel5;
            case 6:
                return termsLevel6;
            default:
                return null;
        }
    }

    @Override
    public HashMap<Integer, String> getMap(int vocabularyId) {
        return getTermMap(vocabularyId);
    }

    public void setPrefs(TourPreferences prefs) {
        this.prefs = prefs;
    }

    public void loadTaxonomy(TaxonomyCallback listener, SightApi api) {
        this.listener = listener;

        // A null result, or a cached string that is not a JSON array, falls through to the network
        // fetch.
        String cacheTaxonomy = prefs.getCacheIfFresh("fh_view_taxonomy.json", cacheDuration);
        if (cacheTaxonomy != null) {
            try {
                JSONArray jsonArray = new JSONArray(cacheTaxonomy);
                parseTerms(jsonArray);
                if (this.listener != null) this.listener.onSuccess();
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        api.fetchTaxonomy(new ApiClient.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                // The raw server array is cached before parsing, so entries skipped by parseTerms
                // are still kept in the cache.
                prefs.saveCache("fh_view_taxonomy.json", jsonArray.toString());
                parseTerms(jsonArray);

            // The listener is read when the callback fires, so a later loadTaxonomy or
            // clearListener changes who is told.
            if (AppSettings.this.listener != null) AppSettings.this.listener.onSuccess();
            }

            @Override
            public void onError(String error) {
            if (AppSettings.this.listener != null) AppSettings.this.listener.onError();
            }

            @Override
            public void onNoNetwork() {
            if (AppSettings.this.listener != null) AppSettings.this.listener.onNoNetwork();
            }
        });
    }

    public void loadCachedTaxonomy() {
        String cacheTaxonomy = prefs.getCache("fh_view_taxonomy.json");
        if (cacheTaxonomy != null) {
            try {
                JSONArray jsonArray = new JSONArray(cacheTaxonomy);
                parseTerms(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearListener() {
        listener = null;
    }

    /** SingletonGuard is to prevent the user from dereferencing the constructor */
    private static class SingletonGuard {}

}
