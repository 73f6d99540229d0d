package app.sight;

import android.util.SparseArray;

import app.config.LocationTracker;
import app.filter.FilterState;
import app.hotspot.SightMapper;
import app.logging.Logs;
import app.map2.SightMarkerItem;
import app.model.Sight;
import app.model.SightCluster;
import app.model.Tour;

import billing.BillingSkuCache;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages all sights, filtering and counting
 * singleton pattern, use SightsManager.getInstance()
 *
 */
public class SightsManager {
	
	/**
	 * volatile so the double-checked lookup in getInstance() never sees a partly built instance
	 * from another thread.
	 */
	private volatile static SightsManager instance;
	
	private final HashMap<Integer, Sight> sightsById = new HashMap<>();
	private final List<Sight> sightsInView = new ArrayList<>(); // sub-set, all sights in current view
	public List<Sight> filteredSights = new ArrayList<>(); // sub-set of sightsInView
	public List<SightCluster> clusters = new ArrayList<>(); // clusters of filteredSights
	public SparseArray<SightMarkerItem> markers = new SparseArray<>();
	
	public LocationTracker locationTracker;
	
	private SightComparator comparator;
	private SightCounter counter;
	private TourPreferences prefs;
	private SightApi api;
	private SightsListener listener;
	private boolean initialized;
	
	private Tour selectedTour;
	public FilterState filter;
	public boolean filterSet;
	public String query = "";

	/**
	 * SingletonGuard is private, so code outside this class can only pass null, which throws.
	 */
	public SightsManager(SingletonGuard guard) {
		if (guard == null) {
			throw new RuntimeException("SightsManager is a Singleton, use SightsManager.getInstance()!");
		}
	}

	public static SightsManager getInstance() {
		if (instance == null) {
			synchronized (SightsManager.class) {
				if (instance == null) {
					instance = new SightsManager(new SingletonGuard());
				}
			}
		}
		return instance;
	}

	/**
	 * Only the first call takes effect. Later calls keep the first prefs and api, and the filter
	 * is not reset.
	 */
	public void init(TourPreferences prefs, SightApi api) {
		if (initialized) {
			return;
		}
		initialized = true;
		this.prefs = prefs;
		this.api = api;
		this.filter = new FilterState();
		if (comparator == null) {
			comparator = new SightComparator();
		}
		counter = SightCounter.INSTANCE;
	}

	public void setListener(SightsListener _listener) {
		listener = _listener;
	}

	private boolean isAnySkuOwned(List<String> skus) {
		for (String sku : skus) {
			if (BillingSkuCache.INSTANCE.isOwned(sku)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads all sights within given bounds from the server, adds them to the SightsManager,
	 * and calls listener.onLoaded()
	 * sightsInView are only computed based on `viewBounds`, drawable sights are loaded inside
	 * `queryBounds`
	 */
	public void loadSightsInBounds(final LatLngBounds viewBounds, LatLngBounds queryBounds) {
		// Sights are only added to sightsById, never removed. A sight already known by id is
		// replaced.
		api.fetchSightsInBounds(queryBounds, new ApiClient.ArrayCallback() {
			@Override
			public void onSuccess(JSONArray array) {
				for (int i = 0, l = array.length(); i < l; i++) {
					try {
						JSONObject obj = array.getJSONObject(i);
						SightMapper mapper = new SightMapper();
						Sight sight = mapper.map(obj);
						addSight(sight);
					} catch (JSONException e) {
						e.printStackTrace();
						// On the first entry that fails to parse, the remaining entries are
						// skipped. Sights added before it stay added, and the view is still
						// updated below.
						break;
					}
				}
				// The order matters: the distances and the filter both read sightsInView, so it
				// must be recomputed first.
				updateSightsInView(viewBounds);
				// locationTracker might be null when changing configuration
				if (locationTracker != null && locationTracker.isLocated()) locationTracker.updateDistances(sightsInView);
				applyCurrentFilter();
				notifyLoaded();
			}

			@Override
			public void onError(String error) {
				// On error or no network the listener is not called and all lists keep their
				// previous contents.
				Logs.log("[SightsManager]: handleError()");
			}

			@Override
			public void onNoNetwork() {
				Logs.log("[SightsManager]: handleNoNetworkException");
			}
		});
	}

	private void notifyLoaded() {
		if (listener != null) {
			listener.onLoaded();
		}
	}

	/**
	 * Sorts the filtered sights, or takes the order of the selected tour if one is set
	 * @param notifyListener if true, the listener is told when the order has changed
	 */
	public void sortSights(boolean notifyListener) {
		// With an empty list there is nothing to reorder and the listener is never told.
		if (filteredSights.size() == 0) return;
		List<Sight> oldSights = new ArrayList<>(filteredSights);
		
		if (selectedTour != null) {
			filteredSights.clear();
			filteredSights.addAll(selectedTour.getSights());
		} else {
			Collections.sort(filteredSights, comparator);
		}
		
		// List.equals compares position by position, so a pure reordering counts as a change.
		boolean sightsChanged = !oldSights.equals(filteredSights);
		if (listener != null && sightsChanged && notifyListener) {
			listener.onChanged();
		}
	}

	/**
	 * Add or overwrite a sight in the list of all sights
	 */
	public void addSight(Sight sight) {
		sightsById.put(sight.getSightId(), sight);
	}

	/**
	 * Notify the controller that the search filter has changed. Will narrow the sights list
	 * from the model to a subset based on language, queryBounds and filters.
	 * It is recommended to call this after loadSightsInBounds() and after setting a filter setting.
	 * @return true if the sights which have been shown before have changed, false otherwise
	 */
	public boolean applyCurrentFilter() {
		return filterSights(filter);
	}

	/**
	 * Sets new filter and notifies the controller about it. Will narrow the sights list
	 * from the model to a subset based on language, queryBounds and filters.
	 * It is recommended to call this after loadSightsInBounds()
	 */
	public void setFilter(FilterState filter) {
		// The manager keeps its own FilterState object, and the values are copied into it. The
		// caller's object is not held.
		this.filter.copyFrom(filter);
		applyCurrentFilter();
		// Set only after filtering has run.
		filterSet = true;
	}

	/**
	 * Fills the filtered sights with the sights fitting the given filter
	 * @param filter
	 * @return true if the filtered sights have changed, false otherwise
	 */
	public boolean filterSights(FilterState filter) {
		// The change check below ignores order: same size and every new sight already present
		// means unchanged.
		List<Sight> oldSights = new ArrayList<>(filteredSights);
		filteredSights.clear();
		
		// A selected tour replaces the view-based selection entirely. The filter flags are not
		// applied to it.
		if (selectedTour != null) {
			filteredSights.addAll(selectedTour.getSights());
		}
		else {
			for (int i = 0, l = sightsInView.size(); i < l; i++) {
				Sight sight = sightsInView.get(i);
				String lang = resolveLanguage(sight);
				// Sights are checked against the image and audio flags first. The audio flag uses
				// the language from resolveLanguage().
				if (filter.withImageSlider && !sight.hasOverlayImage()) continue;
				if (filter.withAudio && !sight.hasAudio(lang)) continue;
				if (filter.matches(sight, lang)) filteredSights.add(sight);
			}
		}
		
		boolean changed = false;
		if (oldSights.size() != filteredSights.size()) {
			changed = true;
		} else {
			for (Sight sight : filteredSights) {
				if (!oldSights.contains(sight)) {
					changed = true;
					break;
				}
			}
		}
		
		if (changed) {
			// Sorting and clustering run only when membership changed. A sortSights(false) call
			// never notifies the listener.
			sortSights(false);
			rebuildClusters();
		}
		return changed;
	}

	/**
	 * Sets all sights inside the given bounds to "inView"
	 * @param bounds
	 * @return true if the sights in view have changed
	 */
	public boolean updateSightsInView(LatLngBounds bounds) {
		List<Sight> oldSights = new ArrayList<>(sightsInView);
		sightsInView.clear();
		// A sight is in view only if it lies inside bounds and either has no tour SKUs or at least
		// one of them is owned.
		for (int i = 0, l = sightsById.size(); i < l; i++) {
			Sight sight = getAllSights().get(i);
			if (bounds.contains(new LatLng(sight.latitude, sight.longitude)) && (sight.getTourSkus().isEmpty() || isAnySkuOwned(sight.getTourSkus()))) {
				sightsInView.add(sight);
			}
		}
		// Order-sensitive, like sortSights(). The order follows the HashMap iteration order of
		// sightsById.
		return !oldSights.equals(sightsInView);
	}

	/**
	 * Returns a map of the sightsInView, matching the "author" field with the number of sights
	 */
	public HashMap<String, Integer> countByAuthor() {
		HashMap<String, Integer> ret = new HashMap<>();
		for (int i = 0, l = sightsInView.size(); i < l; i++) {
			// Grouped by getUserName(). A null user name becomes its own key.
			String author = sightsInView.get(i).getUserName();
			if (ret.containsKey(author)) {
				ret.put(author, ret.get(author) + 1);
			} else {
				ret.put(author, 1);
			}
		}
		// places with 0 items are not in counter
		for (String author : filter.authors) {
			if (!ret.containsKey(author)) {
				ret.put(author, 0);
			}
		}
		return ret;
	}

	/**
	 * Returns a map of the sightsInView, matching the category IDs with the number of sights
	 */
	public HashMap<Integer, Integer> countByCategoryId() {
		HashMap<Integer, Integer> ret = new HashMap<>();
		for (int i = 0, l = sightsInView.size(); i < l; i++) {
			// A sight is counted once per category id in its list. A sight listing category 7 twice
			// adds 2 to category 7.
			for (int j = 0, k = sightsInView.get(i).getCategories().size(); j < k; j++) {
				int categoryId = sightsInView.get(i).getCategories().get(j);
				if (ret.containsKey(categoryId)) {
					int newValue = ret.get(categoryId) + 1;
					ret.put(categoryId, newValue);
				} else {
					ret.put(categoryId, 1);
				}
			}
		}
		return ret;
	}

	public int countWithAudio() {
		int result = 0;
		for (int i = 0, l = sightsInView.size(); i < l; i++) {
			Sight sight = sightsInView.get(i);
			// Audio is counted only in the sight's resolved language, not in any language.
			String lang = resolveLanguage(sight);
			if (sight.hasAudio(lang)) {
				result++;
			}
		}
		return result;
	}

	public int countWithVideo() {
		int result = 0;
		for (int i = 0, l = sightsInView.size(); i < l; i++) {
			Sight sight = sightsInView.get(i);
			String lang = resolveLanguage(sight);
			if (sight.hasVideo(lang)) {
				result++;
			}
		}
		return result;
	}

	public int countWithImageSlider() {
		return counter.countWithImageSlider(sightsInView);
	}

	public int countWithImage360() {
		return counter.countWithImage360(sightsInView);
	}

	public int countFeatured() {
		return counter.countFeatured(sightsInView);
	}

	public int countSightsInView() {
		return sightsInView.size();
	}

	/** The earliest base image year of the sights in view (0 when none is in view). */
	public int getMinYear() {
		int year = Integer.MAX_VALUE;
		for (Sight sight : sightsInView) year = Math.min(year, sight.getBaseImageYear());
		return sightsInView.isEmpty() ? 0 : year;
	}

	/** The latest base image year of the sights in view (0 when none is in view). */
	public int getMaxYear() {
		int year = Integer.MIN_VALUE;
		for (Sight sight : sightsInView) year = Math.max(year, sight.getBaseImageYear());
		return sightsInView.isEmpty() ? 0 : year;
	}

	public Sight getSightById(int id) {
		return sightsById.get(id);
	}

	private void saveFixedTourId(int tourId) {
		// The fixed tour is the selected tour, or -1 when none is selected.
		prefs.setFixedTourId(tourId);
	}

	public void setSortMode(SightComparator.SortOrder sortMode) {
		// Does nothing when the order is unchanged. Otherwise the sights are resorted and the
		// listener is notified if the order moved.
		if (sortMode == comparator.sortOrder) return;
		comparator.sortOrder = sortMode;
		sortSights(true);
	}

	public void setSelectedTour(Tour _selectedTour) {
		selectedTour = _selectedTour;
		// Only a non-null tour refilters here. After clearing, filteredSights keeps the old
		// tour's sights until applyCurrentFilter() runs.
		if (selectedTour != null) {
			saveFixedTourId(selectedTour.getTourId());
			applyCurrentFilter();
		} else {
			saveFixedTourId(-1);
		}
	}

	public SightApi getApi() {
		return api;
	}

	public List<Sight> getAllSights() {
		// Returns a new list on each call, in HashMap iteration order. Changing it does not touch
		// sightsById.
		return new ArrayList<Sight>(sightsById.values());
	}

	/**
	 * Will rebuild the "clusters" variable from the filtered sights.
	 *
	 * The clusters store the following sights:
	 * The sights which have the same latitude/longitude are grouped in a cluster.
	 * Sights which have nearly the same coordinates are also stored in the same cluster.
	 * --> A "cluster" denotes a position on the map where at least one sight is present
	 */
	private void rebuildClusters() {
		// Greedy grouping: the first remaining sight becomes the reference, and only sights near
		// that reference join. Example: A at lat 0, B at 0.000020, C at 0.000040. B joins A, while
		// C gets its own cluster because 0.000040 is not below 0.000030.
		clusters.clear();
		List<Sight> clusterTmpArray = new ArrayList<>(filteredSights);
		int total = clusterTmpArray.size();
		for (int i = 0; i < total; ) {
			SightCluster currentCluster = new SightCluster();
			Sight referenceSight = clusterTmpArray.get(i);
			currentCluster.setPosition(new LatLng(referenceSight.latitude, referenceSight.longitude));
			currentCluster.addSight(referenceSight);
			i++;
			for (int j = i; j < total; j++) { // start after the reference sight
				Sight secondarySight = clusterTmpArray.get(j);
				// sights this close to the reference sight share its cluster
				if (Math.abs(secondarySight.latitude - referenceSight.latitude) < 0.000030 && Math.abs(secondarySight.longitude - referenceSight.longitude) < 0.0000650) {
					currentCluster.addSight(secondarySight);
					// Works on a copy so filteredSights keeps its sorted order.
					clusterTmpArray.remove(j);
					total--;
					// After the removal, the next sight has shifted into index j, so j is stepped
					// back to check it.
					j--;
				}
			}
			clusters.add(currentCluster);
		}
	}

	/** Finds the cluster whose sightIds contains the primary key of the given markerItem */
	private int findClusterIndex(SightMarkerItem marker, List<SightCluster> clusterArray) {
		// Returns the first cluster holding a sight whose marker in markers equals the given one,
		// or -1 if none does.
		int clusterCount = clusterArray.size();
		for (int idxCluster = 0; idxCluster < clusterCount; idxCluster++) {
			SightCluster cluster = clusterArray.get(idxCluster);
			List<Sight> sightArray = cluster.getSights();
			for (Sight sight : sightArray) {
				if (marker.equals(markers.get(sight.getSightId()))) return idxCluster;
			}
		}
		return -1;
	}

	public SightCluster getClusterForMarker(SightMarkerItem marker) {
		int idxCluster = findClusterIndex(marker, clusters);
		return idxCluster != -1 ? clusters.get(idxCluster) : null;
	}

	public SightCluster getClusterForSight(Sight activeSight) {
		return SightCluster.findForSight(clusters, activeSight);
	}

	/**
	 * Gets the most preferred language for a sight, in the following order:
	 * 1. Language of the selected tour, if one is set
	 * 2. The user selected language, if the sight has it
	 * 3. English, if the sight has it
	 * 4. The source language of the sight
	 * @param sight Sight for which we want the language
	 */
	public String resolveLanguage(Sight sight) {
		// The selected tour's language wins even when the sight has no title in it.
		if (selectedTour != null) {
			return selectedTour.getLanguage();
		}
		String lang = prefs.getLanguage();
		if (sight.hasTitle(lang)) {
			return lang;
		} else {
			if (sight.hasTitle("en")) {
				lang = "en";
			} else {
				lang = sight.getSourceLanguage();
			}
		}
		return lang;
	}

	public interface SightsListener {
		public void onLoaded();
		public void onChanged();
	}

	/** SingletonGuard is to prevent the user from dereferencing the constructor */
	private static class SingletonGuard {}

	public interface SightLoadCallback {
		public void onSuccess();
		public void onError();
		public void onNoNetwork();
	}

	public void loadSightById(int sightId, final SightLoadCallback callback) {
		// The fetched sight goes only into sightsById. sightsInView, filteredSights and clusters
		// are not recomputed here.
		api.fetchSight(sightId, new ApiClient.ObjectCallback() {
			@Override
			public void onSuccess(JSONObject obj) {
				SightMapper sightMapper = new SightMapper();
				Sight sight = sightMapper.map(obj);
				addSight(sight);
				callback.onSuccess();
			}

			@Override
			public void onError(String error) {
				callback.onError();
			}

			@Override
			public void onNoNetwork() {
				callback.onNoNetwork();
			}
		});
	}
	
}
