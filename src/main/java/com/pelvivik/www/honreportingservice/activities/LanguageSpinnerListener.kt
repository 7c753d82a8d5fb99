/*
 * Saves and applies the language chosen in the login screen's spinner.
 */
package com.pelvivik.www.honreportingservice.activities

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.pelvivik.www.honreportingservice.helpers.Configuration

class LanguageSpinnerListener(
    private val activity: LoginActivity,
    private val spinner: Spinner
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

        // The spinner position indexes Configuration.availableLanguages, so that list must be in
        // the same order as the spinner entries.
        activity.selectedLocale =
            Configuration.availableLanguages[spinner.selectedItemPosition].locale

        val currentLocale = activity.sharedPref.getString("defaultLanguage", null)
        // Skips the write when the choice equals the default language and nothing is saved yet.
        // This way the first automatic selection does not store or re-apply the default. Once a
        // value is saved, every selection is written and applied.
        if (activity.selectedLocale != activity.defaultLanguage.locale || currentLocale != null) {
            val editor: SharedPreferences.Editor = activity.sharedPref.edit()
            editor.putString("defaultLanguage", activity.selectedLocale)
            // commit writes synchronously, so the value is stored before setLocale runs.
            editor.commit()
            activity.setLocale(activity.selectedLocale)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }
}
