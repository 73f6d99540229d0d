/*
 * Holds sight filter criteria as public mutable fields: an inclusive year range where
 * Integer.MIN_VALUE and MAX_VALUE mean unbounded, required category ids, allowed authors and three
 * media flags. matches applies these criteria to one Sight. isFiltering reports whether anything
 * differs from the reset state, and getIconRes picks a drawable summarizing which kinds of
 * criteria are set. The copy constructor and copyFrom copy each field and copy the lists' elements
 * into this object's own lists, so a copy can be edited without touching the source lists.
 */
package app.filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quadatec.futurehistory.taunusstein.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Sight;

public class FilterState {
    public int minYear;
    public int maxYear;
    /**
     * In matches, a sight must carry every id in this list.
     */
    public List<Integer> categoryIds;
    /**
     * A non-empty list admits a sight whose user name equals any one entry.
     */
    public List<String> authors;
    public boolean withAudio;
    public boolean withVideo;
    public boolean withImageSlider;

    /**
     * The lists must exist before copyFrom, because copyFrom clears and fills this object's lists
     * instead of assigning new ones.
     */
    public FilterState(@NonNull FilterState other) {
        categoryIds = new ArrayList<>();
        authors = new ArrayList<>();
        copyFrom(other);
    }

    public FilterState() {
        reset();
    }

    /**
     * Either bound moved away from its extreme counts as a year range.
     */
    private boolean hasYearRange() {
        return minYear > Integer.MIN_VALUE || maxYear < Integer.MAX_VALUE;
    }

    public void resetMaxYear() {
        maxYear = Integer.MAX_VALUE;
    }

    public void resetMinYear() {
        minYear = Integer.MIN_VALUE;
    }

    public void copyFrom(FilterState otherFilter) {
        this.minYear = otherFilter.minYear;
        this.maxYear = otherFilter.maxYear;
        this.withAudio = otherFilter.withAudio;
        this.withVideo = otherFilter.withVideo;
        this.withImageSlider = otherFilter.withImageSlider;
        this.categoryIds.clear();
        this.categoryIds.addAll(otherFilter.categoryIds);
        this.authors.clear();
        this.authors.addAll(otherFilter.authors);
    }

    /**
     * @return the icon resource of the filter
     */
    @Nullable
    public Integer getIconRes() {
        if (!isFiltering()) {
            return null;
        }

        final boolean yearSet = hasYearRange();
        // withVideo does not count here. A filter with only withVideo set matches no branch below
        // and gets the check icon.
        final boolean categoriesSet = categoryIds.size() > 0 || withAudio || withImageSlider;
        final boolean authorsSet = authors.size() > 0;

        // Exactly one kind of criterion selects its own icon. Any combination of kinds falls
        // through to the check icon.
        if (yearSet && !categoriesSet && !authorsSet) {
            return R.drawable.ic_date_range_black_24dp;
        } else if (!yearSet && categoriesSet && !authorsSet) {
            // A single category uses its mapped icon when CategoryIconMapper returns one,
            // otherwise the label icon.
            if (categoryIds.size() == 1) {
                final Integer iconRes = CategoryIconMapper.iconResForCategory(categoryIds.get(0));
                if (iconRes != null) {
                    return iconRes;
                }
            }
            return R.drawable.ic_baseline_label_24;
        } else if (!yearSet && !categoriesSet && authorsSet) {
            return R.drawable.ic_baseline_group_24;
        }
        return R.drawable.ic_baseline_check_24;
    }

    /**
     * @return whether any of the criteria have been set
     */
    public boolean isFiltering() {
        return hasYearRange() || categoryIds.size() > 0 || authors.size() > 0 || withAudio || withVideo || withImageSlider;
    }

    /**
     * Tests whether a given sight matches the filter's criteria.
     *
     * @return true if the sight matches this filter
     */
    public boolean matches(@NonNull Sight sight, final String language) {
        // Both bounds are inclusive, and with the MIN_VALUE/MAX_VALUE defaults every year passes.
        if (sight.getBaseImageYear() < minYear) {
            return false;
        }

        if (sight.getBaseImageYear() > maxYear) {
            return false;
        }

        // The language is passed on, so media presence is judged per language.
        if (withAudio && !sight.hasAudio(language)) {
            return false;
        }

        if (withVideo && !sight.hasVideo(language)) {
            return false;
        }

        // Category ids combine with AND: one missing id rejects the sight. An empty list rejects
        // nothing.
        final int categoryFilterCount = categoryIds.size();
        for (int i = 0; i < categoryFilterCount; i++) {
            if (!sight.getCategories().contains(categoryIds.get(i))) {
                return false;
            }
        }

        // An empty list allows any author. Otherwise the result depends only on this author check,
        // since every earlier test has already passed.
        if (authors.size() > 0) {
            boolean authorIsInFilter = false;
            for (String author : authors) {
                if (sight.getUserName().equals(author)) {
                    authorIsInFilter = true;
                    break;
                }
            }
            return authorIsInFilter;
        }
        return true;
    }

    /**
     * New lists are assigned rather than cleared, so any list previously taken from this object
     * keeps its old contents.
     */
    public void reset() {
        minYear = Integer.MIN_VALUE;
        maxYear = Integer.MAX_VALUE;
        withAudio = false;
        withVideo = false;
        withImageSlider = false;
        categoryIds = new ArrayList<>();
        authors = new ArrayList<>();
    }
}
