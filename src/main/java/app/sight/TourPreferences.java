/*
 * Keeps the app's tour and sight settings in preferences through the inherited put and get
 * helpers. Each setting is stored under a fixed key, or under a prefix joined with a sight id, a
 * tour id or a URL. Besides flags and counters, it holds a response cache per URL with its save
 * time, the last map bounds as four floats, and an ordered list of tour ids to download, stored as
 * one semicolon-joined string. The constructor calls init before anything else, and reads fall
 * back to defaults when a key is unset.
 */
package app.sight;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.Sight;
import app.model.Tour;
import app.preferences.PreferencesHelper;

public class TourPreferences extends PreferencesHelper {

    public TourPreferences(Context context) {
        this.init(context);
    }

    private void setUrlLoadTime(String url, long time) {
        // The whole URL, query string included, is part of the key, so each distinct URL has its
        // own time and cache entry.
        this.putLong("URL_LOAD_TIME_" + url, time);
    }

    private long getUrlLoadTime(String url) {
        return this.getLong("URL_LOAD_TIME_" + url, 0);
    }

    public boolean hasShownOnBoardingEyeMenu() {
        return this.getBoolean("preferencesHasShownOnBoardingEyeMenu", false);
    }

    public boolean hasShownVideoInfo(int sightId) {
        return this.getBoolean("HAS_SHOWN_VIDEO_INFO_" + sightId, false);
    }

    public void incrementRatingCount() {
        // The count starts from 0 when unset, so the first call stores 1.
        this.putInt("SETTING_RATING_COUNT", this.getRatingCount() + 1);
    }

    public boolean isRemindCanceled() {
        return this.getBoolean("SETTING_REMIND_CANCELED", false);
    }

    public boolean isRemindMode() {
        return this.getBoolean("SETTING_REMIND_MODE", false);
    }

    public void clearDownloadedTourChanged(int tourId) {
        // There is no separator between prefix and id: tour 12 uses DOWNLOADED_TOUR_CHANGED_AT12,
        // the same key setDownloadedTourChangedAt writes.
        this.remove("DOWNLOADED_TOUR_CHANGED_AT" + tourId);
    }

    public void removeTourIdToDownload(int tourId) {
        List<Integer> tourIds = getTourIdsToDownload();
        if (tourIds.contains(tourId)) {
            // The cast selects remove(Object), which removes the value 3; remove(int) would
            // instead remove the entry at position 3.
            tourIds.remove((Integer)tourId);
            // Written back only when an id was removed, so [5, 3] without 3 stores 5.
            this.putString("TOUR_IDS_TO_DOWNLOAD", TextUtils.join(";", tourIds));
        }
    }

    public void setFixedTourData(Sight sight) {
        this.putInt("FIXED_TOUR_DATA_" + sight.getSightId(), sight.getRank());
    }

    public void setRemindCanceled(boolean remindCanceled) {
        this.putBoolean("SETTING_REMIND_CANCELED", remindCanceled);
        if (!remindCanceled) {
            // Turning reminders back on records the time in seconds, unlike the millisecond load
            // times that saveCache writes.
            this.putLong("SETTING_LAST_REMIND_TIME", System.currentTimeMillis() / 1000);
        }
    }

    public void setRemindMode(boolean remindMode) {
        this.putBoolean("SETTING_REMIND_MODE", remindMode);
    }

    public void saveCache(String url, String data) {
        this.putString("CACHE_" + url, data);
        // Stored in milliseconds, on the same clock that getCacheIfFresh compares against.
        this.setUrlLoadTime(url, System.currentTimeMillis());
    }

    public void setFixedTourId(int tourId) {
        this.putInt("FIXED_TOUR_ID", tourId);
    }

    public void set360PanoramaInfoShown(int sightId, boolean isShown) {
        this.putBoolean("HAS_SHOWN_360_PANORAMA_INFO_" + sightId, isShown);
    }

    public void setOnBoardingEyeMenuShown(boolean isShown) {
        this.putBoolean("preferencesHasShownOnBoardingEyeMenu", isShown);
    }

    public void setVideoInfoShown(int sightId, boolean isShown) {
        this.putBoolean("HAS_SHOWN_VIDEO_INFO_" + sightId, isShown);
    }

    public void setLanguage(String langCode) {
        this.putString("LANGUAGE", langCode);
    }

    public void saveUserBounds(LatLngBounds bounds) {
        // A float keeps about seven significant digits, so coordinates read back can differ
        // slightly from those saved.
        this.putFloat("LAST_USER_BOUNDS_SW_LAT", (float)bounds.southwest.latitude);
        this.putFloat("LAST_USER_BOUNDS_SW_LNG", (float)bounds.southwest.longitude);
        this.putFloat("LAST_USER_BOUNDS_NE_LAT", (float)bounds.northeast.latitude);
        this.putFloat("LAST_USER_BOUNDS_NE_LNG", (float)bounds.northeast.longitude);
    }

    public void setDownloadedTourChangedAt(Tour tour) {
        this.putInt("DOWNLOADED_TOUR_CHANGED_AT" + tour.getId(), tour.getVersion());
    }

    public void addTourIdToDownload(int tourId) {
        List<Integer> tourIds = getTourIdsToDownload();
        // An existing id is moved to the front rather than duplicated: [5, 3] plus 3 gives [3, 5],
        // and plus 9 then gives [9, 3, 5].
        int index = tourIds.indexOf(tourId);
        if (index > -1) {
            tourIds.remove(index);
        }
        tourIds.add(0, tourId);
        this.putString("TOUR_IDS_TO_DOWNLOAD", TextUtils.join(";", tourIds));
    }

    public int getRatingCount() {
        return this.getInt("SETTING_RATING_COUNT", 0);
    }

    public long getLastRemindTime() {
        return this.getLong("SETTING_LAST_REMIND_TIME", 0);
    }

    public String getCache(String url) {
        return this.getString("CACHE_" + url, "");
    }

    public String getCacheIfFresh(String url, long maxAgeMs) {
        // A zero or negative maximum age turns the cache off, and the result is null.
        if (maxAgeMs <= 0) {
            return null;
        }
        long urlLoadTime = this.getUrlLoadTime(url);
        // A URL never saved has load time 0, so its age is the whole clock value and it counts as
        // stale. An entry saved 1000 ms ago with maxAgeMs 500 also returns null.
        if (System.currentTimeMillis() - urlLoadTime > maxAgeMs) {
            return null;
        }
        return this.getCache(url);
    }

    public int getFixedTourId() {
        // -1 means no fixed tour has been set.
        return this.getInt("FIXED_TOUR_ID", -1);
    }

    public String getLanguage() {
        return this.getString("LANGUAGE", null);
    }

    public LatLngBounds getUserBounds() {
        LatLngBounds userBounds = null;
        // Only the northeast latitude key is checked, since saveUserBounds writes all four keys
        // together.
        if (this.preferences.contains("LAST_USER_BOUNDS_NE_LAT")) {
            LatLng swLatLng = new LatLng(
                    this.getFloat("LAST_USER_BOUNDS_SW_LAT", 0),
                    this.getFloat("LAST_USER_BOUNDS_SW_LNG", 0));
            LatLng neLatLng = new LatLng(
                    this.getFloat("LAST_USER_BOUNDS_NE_LAT", 0),
                    this.getFloat("LAST_USER_BOUNDS_NE_LNG", 0));
            userBounds = new LatLngBounds(swLatLng, neLatLng);
        }
        return userBounds;
    }

    public List<Integer> getTourIdsToDownload() {
        String tourIdString = this.getString("TOUR_IDS_TO_DOWNLOAD", "");
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
        // addTourIdToDownload and removeTourIdToDownload add and remove entries.
        return new ArrayList<Integer>(Arrays.asList(split(tourIdString, ";")));
    }

    /** A flag the screens keep under their own key, such as a hint already shown. */
    public boolean getFlag(String key, boolean defaultValue) {
        // Callers choose the key, so it must not clash with the fixed keys this class uses, such
        // as SETTING_REMIND_MODE.
        return this.getBoolean(key, defaultValue);
    }

    public void setFlag(String key, boolean value) {
        this.putBoolean(key, value);
    }

    public boolean has360PanoramaInfoShown(int sightId) {
        return this.getBoolean("HAS_SHOWN_360_PANORAMA_INFO_" + sightId, false);
    }
}
