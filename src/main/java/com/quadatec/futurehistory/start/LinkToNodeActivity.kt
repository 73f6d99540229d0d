package com.quadatec.futurehistory.start

import android.app.Activity
import android.os.Bundle

/** Opens the sight of an internal "/node/<id>" text link: the app goes through the loader to that sight. */
class LinkToNodeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(StartActivity.createSightIntent(this, intent.getIntExtra("sightId", -1)))
        finish()
    }
}
