/*
 * Lets the user edit a working copy of the sight filter. onCreate copies the repository's current
 * filter into filterState and builds a view model around that same object. onViewCreated binds the
 * views, fills the controls from filterState and then attaches listeners. Each control change
 * updates filterState and calls refresh, which re-runs filterSights and updates the activity
 * title, the reset button and the empty-result snackbar. applyFilter passes filterState to
 * setFilter and closes the activity. Reset clears the working copy and rebuilds the controls. The
 * hosting activity must be a FilterActivity, because it is cast to one in several places.
 */
package app.filter;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.common.ui.ToolbarIconButton;
import com.quadatec.futurehistory.filter.FilterActivity;
import com.quadatec.futurehistory.taunusstein.R;
import com.google.android.material.snackbar.Snackbar;

import de.bjornson.custom.TypefaceTextView;
import de.bjornson.custom.views.WrappingLinesLayout;

import io.apptik.widget.MultiSlider;

import java.util.HashMap;

import app.config.BuildFlavor;
import app.sight.AppSettings;
import app.sight.SightsManager;
import app.sight.TaxonomyModel;

public class FilterFragment extends Fragment {
    /**
     * Taken from the hosting FilterActivity's getTourCatalog. It supplies the year bounds, media
     * counts, the sights in view and the filtered sights.
     */
    private SightsManager filterRepository;

    private FilterViewModel viewModel;

    private RecyclerView authorList;
    private FilterAuthorAdapter authorAdapter;
    private NestedScrollView scrollView;
    private LinearLayout categoriesWrapper;
    private WrappingLinesLayout flowLayout;
    private MultiSlider yearSlider;
    private TypefaceTextView yearRangeText;
    private ToolbarIconButton resetButton;
    private Button applyButton;

    private View categoriesToggle;
    private TextView categoriesTitle;
    private TextView categoriesToggleIcon;

    private View authorsToggle;
    private TextView authorsTitle;
    private TextView authorsToggleIcon;

    private FilterCategoryAdapter categoryAdapter;

    /**
     * A copy of the repository's filter, so edits here do not change filterRepository.filter
     * unless applyFilter passes it to setFilter. The same object is handed to the view model
     * factory, so the fragment and the view model share it.
     */
    private FilterState filterState;
    /**
     * An empty value makes updateTitle fall back to the map-area wording.
     */
    private String locationName;

    /**
     * flag indicating whether the empty warning has been shown
     */
    private boolean emptyWarningShown;

    /**
     * The name is stored under the same key that onCreate reads back.
     */
    public static FilterFragment newInstance(String locationName) {
        final FilterFragment fragment = new FilterFragment();

        Bundle args = new Bundle();
        args.putString("customMapLocationName", locationName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        filterRepository = ((FilterActivity) getActivity()).getTourCatalog();
        // The copy constructor gives filterState its own lists, so adding or removing categories
        // and authors here leaves the repository's filter unchanged.
        filterState = new FilterState(filterRepository.filter);
        FilterViewModelFactory factory = new FilterViewModelFactory(BuildFlavor.getFlavorUtils(), filterState,
                ((FilterActivity) requireActivity()).getTourCatalog(), AppSettings.getInstance());
        viewModel = new ViewModelProvider(this, factory).get(FilterViewModel.class);
        // Bundle.getString with a default returns "" when the key is absent or holds null, so
        // locationName is never null afterwards.
        locationName = getArguments().getString("customMapLocationName", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart follows onViewCreated, so the views refresh needs are already bound. Each start
        // recomputes the filtered sights and the title.
        refresh();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((FilterActivity) getActivity()).onFilterViewCreated();

        // The order matters: populateFilters uses the slider, adapters and flow layout that
        // bindViews assigns. Listeners are attached afterwards, so setting the initial slider
        // values does not call onYearRangeChanged.
        bindViews(view);
        populateFilters();
        bindListeners();

        updateResetVisibility();
    }

    private void bindViews(@NonNull View view) {
        scrollView = view.findViewById(R.id.filter_scrollview);
        resetButton = view.findViewById(R.id.filter_reset);
        applyButton = view.findViewById(R.id.filter_button_apply);

        // The year range container is shown only when isCategoryFilterEnabled is true.
        if (viewModel.isCategoryFilterEnabled()) {
            view.findViewById(R.id.filter_year_range_container).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.filter_year_range_container).setVisibility(View.GONE);
        }

        yearSlider = view.findViewById(R.id.filter_year_seekbar);
        yearRangeText = view.findViewById(R.id.filter_year_range);

        // Each category tile change is routed to onCategoryChanged, which edits
        // filterState.categoryIds.
        categoryAdapter = new FilterCategoryAdapter(this::onCategoryChanged);
        final RecyclerView categoryRecyclerView = view.findViewById(R.id.filter_categories_rv);
        categoryRecyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        categoryRecyclerView.setAdapter(categoryAdapter);

        categoriesWrapper = view.findViewById(R.id.filter_categories_wrapper_layout);
        flowLayout = view.findViewById(R.id.filter_functions_layout);
        categoriesToggle = view.findViewById(R.id.filter_categories_toggle);
        categoriesTitle = view.findViewById(R.id.filter_categories_title);
        categoriesToggleIcon = view.findViewById(R.id.filter_categories_toggle_icon);

        authorsToggle = view.findViewById(R.id.filter_authors_toggle);
        // The author views and adapter are bound only in this branch. Otherwise authorsTitle,
        // authorAdapter and authorList stay null, which is why updateTitle and populateFilters
        // check the same flag before using them.
        if (viewModel.isCategoryFilterEnabled()) {
            authorsTitle = view.findViewById(R.id.filter_authors_title);
            authorsToggleIcon = view.findViewById(R.id.filter_authors_toggle_icon);
            authorAdapter = new FilterAuthorAdapter(this::onAuthorChanged);
            authorList = view.findViewById(R.id.filter_authors_rv);
            authorList.setLayoutManager(new GridLayoutManager(requireContext(), 2));
            authorList.setAdapter(authorAdapter);
        } else {
            // Without the category filter, the authors section is hidden and toggleSection flips
            // the categories wrapper's visibility, showing it if it was not visible. The expand
            // icon is then hidden, and bindListeners attaches no click listener to that toggle, so
            // the section cannot be toggled.
            authorsToggle.setVisibility(View.GONE);
            toggleSection(categoriesWrapper, categoriesToggleIcon, categoriesToggle);
            categoriesToggleIcon.setVisibility(View.GONE);
        }
    }

    private void bindListeners() {
        applyButton.setOnClickListener(v -> FilterFragment.this.onApplyClicked(v));

        yearSlider.setOnThumbValueChangeListener((multiSlider, thumb, thumbIndex, value) -> FilterFragment.this
                .onYearThumbChanged(multiSlider, thumb, thumbIndex, value));

        resetButton.setOnClickListener((v) -> FilterFragment.this.onResetClick(v));

        // The categories toggle becomes clickable only when the category filter is enabled. The
        // authors toggle listener is always attached, but that view is hidden otherwise.
        if (viewModel.isCategoryFilterEnabled()) {
            categoriesToggle.setOnClickListener(FilterFragment.this::onCategoriesToggleClick);
        }
        authorsToggle.setOnClickListener(FilterFragment.this::onAuthorsToggleClick);
    }

    /**
     * Sets the initial filter states
     */
    private void populateFilters() {
        updateTitle();

        // The slider bounds come from the repository's year range. updateYearSlider then places
        // the thumbs from filterState and may reset its years.
        if (viewModel.isAuthorFilterEnabled()) {
            yearSlider.setMax(filterRepository.getMaxYear());
            yearSlider.setMin(filterRepository.getMinYear());
            updateYearSlider();
        }

        categoryAdapter.setCategories(viewModel.getCategoryFilters());

        // Clearing first means a second call, as on reset, replaces the three checkboxes rather
        // than adding more.
        flowLayout.removeAllViews();

        // Each checkbox is inflated with no parent and labelled through sight_filter_category,
        // combining a feature name with the repository's count of sights that have it.
        AppCompatCheckBox audioCheckBox = (AppCompatCheckBox) View.inflate(getContext(), R.layout.sight_filter_check_box, null);
        flowLayout.addView(audioCheckBox);

        final int audioCount = filterRepository.countWithAudio();
        audioCheckBox.setChecked(filterState.withAudio);
        audioCheckBox.setText(getString(R.string.sight_filter_category, getString(R.string.sight_filter_with_audio), audioCount));
        // The listener is attached after setChecked, so applying the initial state does not call
        // onAudioChecked and refresh.
        audioCheckBox.setOnCheckedChangeListener((cb, b) -> FilterFragment.this.onAudioChecked(cb, b));
        audioCheckBox.setContentDescription(getString(R.string.a11y_sight_filter_audio, audioCount));

        AppCompatCheckBox videoCheckBox = (AppCompatCheckBox) View.inflate(getContext(), R.layout.sight_filter_check_box, null);
        flowLayout.addView(videoCheckBox);
        final int videoCount = filterRepository.countWithVideo();
        videoCheckBox.setChecked(filterState.withVideo);
        videoCheckBox.setText(getString(R.string.sight_filter_category, getString(R.string.sight_filter_with_video), videoCount));
        videoCheckBox.setOnCheckedChangeListener((cb, b) -> FilterFragment.this.onVideoChecked(cb, b));
        videoCheckBox.setContentDescription(getString(R.string.a11y_sight_filter_video, videoCount));

        final int sightWithImageCount = filterRepository.countWithImageSlider();
        AppCompatCheckBox hasImagesCheckbox = (AppCompatCheckBox) View.inflate(getContext(), R.layout.sight_filter_check_box, null);
        flowLayout.addView(hasImagesCheckbox);
        hasImagesCheckbox.setChecked(filterState.withImageSlider);
        hasImagesCheckbox.setText(getString(R.string.sight_filter_category, getString(R.string.sight_filter_with_image_slider), sightWithImageCount));
        hasImagesCheckbox.setOnCheckedChangeListener((cb, b) -> FilterFragment.this.onImageSliderChecked(cb, b));

        // authorAdapter exists only when the category filter is enabled, which is why it is
        // checked here.
        if (viewModel.isCategoryFilterEnabled()) {
            authorAdapter.setAuthors(viewModel.getAuthorFilters());
        }
    }

    private void onCategoryChanged(FilterCategoryUiModel categoryFilter) {
        if (categoryFilter.isActive()) {
            // add does not check for an existing entry.
            filterState.categoryIds.add(categoryFilter.getId());
        } else {
            // Boxing the id makes List.remove(Object) remove the first matching value. remove(int)
            // would treat the id as an index.
            filterState.categoryIds.remove(Integer.valueOf(categoryFilter.getId()));
        }

        refresh();
    }

    private void onAuthorChanged(FilterAuthorUiModel authorFilter) {
        if (authorFilter.isActive()) {
            // Removing by name deletes only the first equal entry.
            filterState.authors.add(authorFilter.getName());
        } else {
            filterState.authors.remove(authorFilter.getName());
        }

        refresh();
    }

    private void onAudioChecked(CompoundButton checkbox, boolean isChecked) {
        filterState.withAudio = isChecked;
        refresh();
    }

    private void onVideoChecked(CompoundButton checkbox, boolean isChecked) {
        filterState.withVideo = isChecked;
        refresh();
    }

    private void onImageSliderChecked(CompoundButton checkbox, boolean isChecked) {
        filterState.withImageSlider = isChecked;
        refresh();
    }

    /**
     * Update screen to match current filter state
     */
    private void refresh() {
        // filterSights must run first, because updateTitle and updateEmptyWarning read the
        // resulting filteredSights.
        filterRepository.filterSights(filterState);

        updateTitle();
        updateResetVisibility();
        updateEmptyWarning();
    }

    /**
     * Sets the title to the number of sights and updates the section titles
     */
    private void updateTitle() {
        final String location;
        if (locationName.isEmpty()) {
            location = getString(R.string.sight_filter_within_map_area);
        } else {
            location = locationName;
        }

        final String title;
        // The applied-filter wording is used only when the filtered count differs from the in-view
        // count. Example: 40 sights in view and 12 filtered give a title containing "40" and "12".
        // If both are 40, only "40" appears.
        if (filterRepository.filteredSights.size() != filterRepository.countSightsInView()) {
            title = getString(R.string.sight_filter_title_with_applied_filter, location,
                    String.valueOf(filterRepository.countSightsInView()),
                    String.valueOf(filterRepository.filteredSights.size()));
        } else {
            title = getString(R.string.sight_filter_title, location,
                    String.valueOf(filterRepository.countSightsInView()));
        }
        requireActivity().setTitle(title);

        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.sight_filter_categories));
        // isCategoryFilter records whether any media flag or category was added. If none was, the
        // no-category text is appended, giving the categories label followed by " | " and that
        // text.
        boolean isCategoryFilter = false;

        if (filterState.withAudio) {
            sb.append(" | ");
            sb.append(getString(R.string.sight_filter_with_audio));
            isCategoryFilter = true;
        }

        if (filterState.withVideo) {
            sb.append(" | ");
            sb.append(getString(R.string.sight_filter_with_video));
            isCategoryFilter = true;
        }

        if (filterState.withImageSlider) {
            sb.append(" | ");
            sb.append(getString(R.string.sight_filter_with_image_slider));
            isCategoryFilter = true;
        }

        // term map of the sight categories
        HashMap<Integer, String> categoryMap = AppSettings.getInstance().getTermMap(TaxonomyModel.TYPE_CATEGORY);
        // Ids missing from the term map add no name but still count as a selection, so the
        // no-category text is then left out. If the map is null, selected categories are ignored
        // in the title.
        if (categoryMap != null && filterState.categoryIds.size() > 0) {
            for (int cId : filterState.categoryIds) {
                if (categoryMap.containsKey(cId)) {
                    sb.append(" | ");
                    sb.append(categoryMap.get(cId));
                }
            }
            isCategoryFilter = true;
        }

        if (!isCategoryFilter) {
            sb.append(" | ");
            sb.append(getString(R.string.sight_filter_no_category_selected));
        }

        categoriesTitle.setText(sb.toString());

        // authorsTitle is bound only when the category filter is enabled, so the authors summary
        // is built only then. An empty author list shows the no-author text.
        if (viewModel.isCategoryFilterEnabled()) {
            StringBuilder sbAuthors = new StringBuilder();

            sbAuthors.append(getString(R.string.sight_filter_authors));
            if (filterState.authors.size() > 0) {
                for (String author : filterState.authors) {
                    sbAuthors.append(" | ");
                    sbAuthors.append(author);
                }
            } else {
                sbAuthors.append(" | ");
                sbAuthors.append(getString(R.string.sight_filter_no_author_selected));
            }

            authorsTitle.setText(sbAuthors.toString());
        }
    }

    /**
     * Show or hide the reset button depending on whether anything is filtered
     */
    private void updateResetVisibility() {
        if (filterState.isFiltering()) {
            resetButton.setVisibility(View.VISIBLE);
        } else {
            resetButton.setVisibility(View.GONE);
        }
    }

    private void updateYearSlider() {
        MultiSlider.Thumb minSlider = yearSlider.getThumb(0);
        MultiSlider.Thumb maxSlider = yearSlider.getThumb(1);

        // setMin/setMax give both thumbs the slider's bounds, so the thumbs hold them.
        int minThumb = minSlider.getMin();
        int maxThumb = maxSlider.getMax();

        // A maxYear at or above the slider's upper bound, including the unbounded MAX_VALUE, is
        // reset to unbounded and the thumb sits at the bound. Example: with bounds 1850–2020,
        // maxYear 1990 puts the thumb at 1990, while maxYear 2020 becomes MAX_VALUE.
        if (filterState.maxYear < maxSlider.getMax()) {
            maxThumb = filterState.maxYear;
        } else {
            filterState.resetMaxYear();
        }
        // This mirrors the maximum: a minYear at or below the lower bound is reset to MIN_VALUE,
        // so a range touching an end of the slider does not count as a filter.
        if (filterState.minYear > minSlider.getMin()) {
            minThumb = filterState.minYear;
        } else {
            filterState.resetMinYear();
        }

        // A thumb is moved only when its value differs from the target.
        if (maxSlider.getValue() != maxThumb) {
            maxSlider.setValue(maxThumb);
        }
        if (minSlider.getValue() != minThumb) {
            minSlider.setValue(minThumb);
        }

        updateYearRangeText();
    }

    private void updateYearRangeText() {
        final MultiSlider.Thumb minSlider = yearSlider.getThumb(0);
        final MultiSlider.Thumb maxSlider = yearSlider.getThumb(1);

        yearRangeText.setText(getString(R.string.sight_filter_year_range, minSlider.getValue(), maxSlider.getValue()));
    }

    private void onYearRangeChanged(int thumbIndex, int newValue) {
        // Thumb 0 is the lower year. Any other index is treated as the upper year.
        if (thumbIndex == 0) {
            filterState.minYear = newValue;
        } else {
            filterState.maxYear = newValue;
        }

        // The new value passes through updateYearSlider, so dragging a thumb to an end of the
        // slider resets that side of the range before refresh filters the sights.
        updateYearSlider();
        updateYearRangeText();

        refresh();
    }

    private void onCategoriesToggleClick(View v) {
        toggleSection(categoriesWrapper, categoriesToggleIcon, categoriesToggle);
    }

    private void onAuthorsToggleClick(View v) {
        toggleSection(authorList, authorsToggleIcon, authorList);
    }

    /**
     * Toggle a section anchored to a toggle icon
     *
     * @param targetView the view to scroll to when the section is expanded
     */
    private void toggleSection(final View section, final TextView toggleIcon, final View targetView) {
        // Both GONE and INVISIBLE count as collapsed, so either state expands the section.
        if (section.getVisibility() != View.VISIBLE) {
            section.setVisibility(View.VISIBLE);
            toggleIcon.setText(R.string.material_icon_expand_less);
            // The Handler is bound to the current thread's looper. The scroll runs 100 ms later
            // instead of immediately, after the visibility change has had a chance to lay out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (targetView != null) {
                        // getY is the target's top relative to its parent.
                        scrollView.smoothScrollTo(0, (int) (targetView.getY()));
                    }
                }
            }, 100L);
        } else {
            section.setVisibility(View.GONE);
            toggleIcon.setText(R.string.material_icon_expand_more);
        }
    }

    private void applyFilter() {
        // filterState is handed to the repository first, then the activity closes.
        filterRepository.setFilter(filterState);
        requireActivity().finish();
    }

    private void onApplyClicked(View v) {
        applyFilter();
    }

    private void onYearThumbChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
        onYearRangeChanged(thumbIndex, value);
    }

    private void onResetClick(View v) {
        onResetClicked();
    }

    private void onResetClicked() {
        // reset gives filterState fresh empty lists and unbounded years. populateFilters rebuilds
        // the controls from that state, and refresh re-filters.
        filterState.reset();
        populateFilters();
        refresh();
    }

    /**
     * Show a warning message if there are no entries left by the current filter and the warning message has not been shown
     */
    private void updateEmptyWarning() {
        if (filterRepository.filteredSights.size() == 0) {
            if (!emptyWarningShown) {
                // The message is shown only once per run of empty results, guarded by
                // emptyWarningShown.
                Snackbar.make(applyButton, getString(R.string.sight_filter_no_entries_warning), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                emptyWarningShown = true;
            }
        } else {
            emptyWarningShown = false;
        }
    }
}
