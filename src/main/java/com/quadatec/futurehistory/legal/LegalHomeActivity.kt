/*
 * Runs the legal consent screen. It sets the title and a description that includes the app name,
 * and it links the terms and privacy texts to the view model's use cases. It passes the tracking
 * checkbox state to the view model, and agreeing saves the choices, returns RESULT_OK and closes
 * the screen. The view model must be assigned in onCreate before any of these handlers can run.
 */
package com.quadatec.futurehistory.legal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.base.BaseToolbarActivity
import app.di.DependencyFactory
import legal.LegalViewModel
import com.quadatec.futurehistory.taunusstein.R
import com.google.android.material.button.MaterialButton

class LegalHomeActivity : BaseToolbarActivity() {

    private lateinit var viewModel: LegalViewModel

    /**
     * Only a CheckBox with the legal_home_checkbox id is handled, and any other view passed in is
     * ignored.
     */
    fun onCheckboxClicked(view: View) {
        if (view is CheckBox && view.id == R.id.legal_home_checkbox) {
            val isChecked = view.isChecked
            viewModel.updateAppTrackingEnabled(isChecked)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_home)

        /*
         * Viewmodel
         */
        val factory = DependencyFactory.createLegalViewModelFactory(this)
        // ViewModelProvider keeps the LegalViewModel scoped to this activity, so it survives
        // configuration changes.
        viewModel = ViewModelProvider(this, factory)[LegalViewModel::class.java]

        /*
         * View
         */
        setTitle(R.string.legal_home_screen_title)

        // The app_name string is passed as the format argument for the description's placeholder.
        val descriptionText = resources.getString(R.string.legal_home_screen_description, resources.getString(R.string.app_name))
        val descriptionTextView: TextView = findViewById(R.id.legal_home_description_textview)
        descriptionTextView.text = descriptionText

        findViewById<MaterialButton>(R.id.legal_home_agree_button).setOnClickListener {
            acceptTerms()
        }
        findViewById<TextView>(R.id.legal_home_terms_of_use_textview).setOnClickListener {
            viewModel.getTermsOfServiceUseCase().openLink()
        }
        findViewById<TextView>(R.id.legal_home_privacy_policy_textview).setOnClickListener {
            viewModel.getPrivacyPolicyUseCase().openLink()
        }
    }

    /***
     * Method to accept the terms
     */
    private fun acceptTerms() {
        // The choices are saved before the result is set and the activity finishes; the empty
        // Intent carries no extras, only RESULT_OK.
        viewModel.saveLegalChoices()
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

}
