package com.quadatec.futurehistory.filter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quadatec.futurehistory.taunusstein.R;

import app.base.BaseToolbarActivity;
import app.filter.FilterFragment;

public class FilterActivity extends BaseToolbarActivity {

    public static Intent newIntent(Context mContext) {
        return new Intent(mContext, FilterActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide fragmentContainer, which the transaction below fills with the
        // filter fragment.
        setContentView(R.layout.fragment_container);

        // The fragment gets the location name (the catalog's query) from the base activity.
        FilterFragment fragment = FilterFragment.newInstance(this.getTourCatalog().query);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    /**
     * The toolbar comes with the fragment's layout, so it is set up once that view is in place.
     */
    public void onFilterViewCreated() {
        findAndSetupToolbar();
    }
}
