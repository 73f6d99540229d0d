/*
 * Starts the same augmented reality screen under a separate activity class, building intents that
 * carry a sight, a list of sights and optionally a tour id.
 */
package com.quadatec.futurehistory.sight.ar.ui;

import android.content.Context;
import android.content.Intent;

import app.model.Sight;

import java.util.ArrayList;
import java.util.Collections;

public class AugmentedRealityActivityLandscape extends AugmentedRealityActivity {
    public static Intent createIntentWithTour(Context context, Sight target, int tourId) {
        Intent intent = AugmentedRealityActivity.createIntent(context, Collections.singletonList(target), target);
        // setClass retargets the base factory's intent, keeping its sight and sights extras.
        intent.setClass(context, AugmentedRealityActivityLandscape.class);
        intent.putExtra("tourId", tourId);
        return intent;
    }

    public static Intent createLandscapeIntent(Context context, ArrayList<Sight> sights, Sight target) {
        Intent intent = new Intent(context, AugmentedRealityActivityLandscape.class);
        intent.putExtra("sight", target);
        // The list is stored as passed, without the copy createIntent makes.
        intent.putExtra("sights", sights);
        return intent;
    }
}
