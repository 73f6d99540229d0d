/*
 * Runs an introduction tutorial as a swipeable ViewPager of pages built from a TutorialViewModel,
 * with a dot indicator and skip/finish, next and previous buttons. onCreate reads the scenario
 * type from the launching intent, builds the view model and then wires the views. Every page
 * change reaches updatePageControls through the PagerIndicator, which the pager feeds as its page
 * change listener. The skip button, next on the last page and back on the first page all go
 * through exitTutorial. It marks the tutorial complete and then either finishes or opens the
 * welcome screen and finishes once that screen returns.
 */
package com.quadatec.futurehistory.tutorial

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.base.BaseToolbarActivity
import app.di.DependencyFactory
import app.tutorial.PageTransformer
import com.quadatec.futurehistory.start.StartActivity
import com.quadatec.futurehistory.taunusstein.R
import com.quadatec.futurehistory.tutorial.ui.PagerIndicator
import com.quadatec.futurehistory.welcome.WelcomeActivity
import com.google.android.material.button.MaterialButton
import tutorial.ScenarioType
import tutorial.TutorialContent
import tutorial.TutorialViewModel

class IntroductionTutorialActivity : BaseToolbarActivity() {

    private lateinit var viewModel: TutorialViewModel
    private lateinit var viewPager: ViewPager
    private lateinit var skipAndCloseButton: MaterialButton
    private lateinit var nextPageButton: ImageButton
    private lateinit var previousPageButton: ImageButton
    /**
     * Registered as a property initializer so it exists before the activity starts, as the result
     * API requires. Only a RESULT_OK from the welcome screen opens the start screen, and any other
     * result just closes the tutorial.
     */
    private val welcomeLauncher: ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            startActivity(StartActivity.createIntent(this))
        }
        // The welcome screen has moved on to the start (or was left): the tutorial is done.
        finish()
    }

    private fun announcePageChange(pager: ViewPager, pagerPosition: Int) {
        // Pager positions are zero-based, so the spoken page is one higher: position 0 is read as
        // page 1 of imageCount.
        pager.announceForAccessibility(pager.resources.getString(
                R.string.a11y_intro_tutorial_pager_indicator, pagerPosition + 1, viewModel.imageCount))
    }

    private fun exitTutorial() {
        viewModel.completeTutorial()
        // The welcome screen is shown only in the scenario without a deep link and only when
        // nothing sits beneath this activity in its task. Otherwise finishing returns to whatever
        // launched the tutorial.
        if (viewModel.scenarioType == ScenarioType.WITHOUT_DEEPLINK && isTaskRoot) {
            openWelcome()
        } else {
            finish()
        }
    }

    /**
     * Compares against the adapter's count minus two. With 5 adapter pages, next advances from
     * items 0 to 2, and on items 3 and 4 it exits instead. The adapter must already be set, as
     * setUpViews does.
     */
    private fun hasNextPage() = viewPager.currentItem < viewPager.adapter!!.count - 2

    private fun hasPreviousPage() = viewPager.currentItem > 0

    private fun setUpViews() {
        val adapter = TutorialPagerAdapter(viewModel.scenario, supportFragmentManager)
        val indicator = findViewById<PagerIndicator>(R.id.tutorial_slide_indicator).apply {
            setPageCount(viewModel.imageCount)
        }
        viewPager = findViewById<ViewPager>(R.id.pager).apply {
            this.adapter = adapter
            setPageTransformer(true, PageTransformer())
            addOnPageChangeListener(indicator)
        }
        skipAndCloseButton = findViewById<MaterialButton>(R.id.tutorial_skip_or_done_button).apply {
            setOnClickListener {
                exitTutorial()
            }
        }
        nextPageButton = findViewById<ImageButton>(R.id.tutorial_pager_next_button).apply {
            setOnClickListener {
                goToNextPage()
            }
        }
        previousPageButton = findViewById<ImageButton>(R.id.tutorial_pager_previous_button).apply {
            setOnClickListener { goToPreviousPage() }
        }
        // The indicator fired its first page selection inside setPageCount, before this listener
        // was attached, so the first page's controls are set by hand here.
        updatePageControls(0)
        indicator.pageSelectedListener = object : PagerIndicator.PageSelectedListener {
            override fun onPageSelected(position: Int) {
                announcePageChange(viewPager, position)
                updatePageControls(position)
            }
        }
    }

    private fun openWelcome() {
        welcomeLauncher.launch(WelcomeActivity.createIntent(this))
    }

    private fun goToNextPage() {
        if (hasNextPage()) {
            viewPager.currentItem = viewPager.currentItem + 1
        } else {
            exitTutorial()
        }
    }

    private fun goToPreviousPage() {
        if (hasPreviousPage()) {
            viewPager.currentItem = viewPager.currentItem - 1
        }
    }

    private fun updatePageControls(pagerPosition: Int) {
        // A position equal to imageCount lies past the last counted image, so selecting it ends
        // the tutorial and skips the button updates.
        if (pagerPosition == viewModel.imageCount) {
            exitTutorial()
            return
        }
        // On the last image the skip button turns into a finish button, and both it and the next
        // button announce completion.
        if (pagerPosition == viewModel.imageCount - 1) {
            skipAndCloseButton.text = getString(R.string.intro_tutorial_finish_button_text)
            skipAndCloseButton.contentDescription = getString(R.string.a11y_intro_tutorial_completed)
            nextPageButton.contentDescription = getString(R.string.a11y_intro_tutorial_completed)
        } else {
            skipAndCloseButton.text = getString(R.string.intro_tutorial_skip_button_text)
            skipAndCloseButton.contentDescription = getString(R.string.a11y_intro_tutorial_skip)
            nextPageButton.contentDescription = getString(R.string.a11y_intro_tutorial_next_page)
        }
        // GONE removes the previous button from the layout on the first page, matching
        // hasPreviousPage.
        previousPageButton.visibility = if (pagerPosition == 0) View.GONE else View.VISIBLE
    }

    override fun onBackPressed() {
        // Back on the first page leaves the tutorial and marks it complete. On later pages it
        // steps back one page instead of closing.
        if (viewPager.currentItem == 0) {
            exitTutorial()
        } else viewPager.currentItem = viewPager.currentItem - 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra must be present, as createIntent guarantees, because the cast is to a non-null
        // type.
        val scenarioType = intent.getSerializableExtra(KEY_SCENARIO_TYPE) as ScenarioType
        val player = DependencyFactory.createTutorialViewModelFactory(this, TutorialContent(resources, scenarioType))
        val viewModel = ViewModelProvider(this, player).get(TutorialViewModel::class.java)

        // Stored before setUpViews, which reads scenario and imageCount from it. ViewModelProvider
        // hands back the same instance when the activity is recreated.
        this.viewModel = viewModel
        setContentView(R.layout.activity_introduction_tutorial)
        setUpViews()
    }

    override fun onPostResume() {
        super.onPostResume()
        enableImmersiveMode()
    }

    companion object {

        private const val KEY_SCENARIO_TYPE = "scenarioType"

        /**
         * Builds the intent that onCreate expects, with the scenario type carried as a
         * serializable extra under KEY_SCENARIO_TYPE.
         */
        fun createIntent(packageContext: Context, scenarioType: ScenarioType) =
                Intent(packageContext, IntroductionTutorialActivity::class.java).apply {
                    putExtra(KEY_SCENARIO_TYPE, scenarioType)
                }
    }
}
