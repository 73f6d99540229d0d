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

        // The fragment gets the filter list from the tour catalog held by the base activity.
        FilterFragment fragment = FilterFragment.newInstance(this.getTourCatalog().filters);

        getSupportFragmentManager().beginTransaction().r(R.id.fragmentContainer, fragment).h();
    }
}
