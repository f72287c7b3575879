/*
 * Hosts a legacy preference screen whose app bar comes from an AppCompatDelegate, so every
 * lifecycle step the delegate needs is forwarded to that one instance. onCreate installs the
 * delegate's view factory first, inflates the layout and toolbar, loads the preference XML, then
 * caches the six checkbox preferences in initWidgets. Between onResume and onPause it listens to
 * the default shared preferences: a language change rebuilds the activity, and a checkbox change
 * stores that checkbox's state under its own key. attachBaseContext passes the base context
 * through LanguageTools.setLocale with those same preferences.
 */
package com.quanoria.android.apps.gps.coordinates.activities

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.support.annotation.LayoutRes
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.Toolbar
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.objects.LanguageTools
import com.quanoria.android.apps.gps.coordinates.objects.OneToast

class SettingsActivity : PreferenceActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled by initWidgets and null until then; onSharedPreferenceChanged stores false for any
     * checkbox that is still null.
     */
    private var countryCheckBoxPreference: CheckBoxPreference? = null
    private var cityCheckBoxPreference: CheckBoxPreference? = null
    private var stateCheckBoxPreference: CheckBoxPreference? = null
    private var postCodeCheckBoxPreference: CheckBoxPreference? = null
    private var dateCheckBoxPreference: CheckBoxPreference? = null
    private var streetCheckBoxPreference: CheckBoxPreference? = null
    /**
     * Created lazily by the delegate getter and then reused, so onCreate, onPostCreate, onStop and
     * the other forwarded calls all reach the same delegate.
     */
    private var mDelegate: android.support.v7.app.AppCompatDelegate? = null

    /**
     * Get the Main Compat Delegate.
     *
     * @return AppCompatDelegate
     */
    private val delegate: android.support.v7.app.AppCompatDelegate?
        get() {
            // Passes no callback to AppCompatDelegate.create, so the activity adds no extra
            // handling of its own.
            if (mDelegate == null) {
                mDelegate = AppCompatDelegate.create(this, null)
            }

            return mDelegate
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        val delegate = delegate
        // The view factory has to be installed before super.onCreate and before any inflation, or
        // AppCompat cannot take part in inflating views.
        delegate?.installViewFactory()
        val delegate1 = delegate
        delegate1?.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)

        // Disable rotation
        super.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Set layout and toolbar
        setContentView(R.layout.settings_activity)
        // Must follow setContentView, because the toolbar is looked up in the freshly inflated
        // layout; before inflation findViewById would return null.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Load a Preferences File
        addPreferencesFromResource(R.xml.preferences)

        // Bind the checkbox preferences
        initWidgets()

        // Set the title
        val delegate2 = delegate
        delegate2?.setTitle(getString(R.string.action_settings))
    }

    /**
     * Runs before onCreate, so preferences are read from the raw base context, which is the only
     * Context available at this point.
     */
    override fun attachBaseContext(base: Context) {
        val sp = PreferenceManager.getDefaultSharedPreferences(base)
        super.attachBaseContext(LanguageTools.setLocale(sp, base))
    }

    /**
     * Only fires while the activity is resumed, since the listener is registered in onResume and
     * removed in onPause.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        val mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        when (key) {
            // Recreating re-runs attachBaseContext, which is how a newly chosen language reaches
            // this screen.
            KEY_PREF_SYNC_LANG -> recreate()
            // Example: unticking the country box triggers this branch with isChecked false, so
            // false is written to countryCheckboxPref; if the field is still null, false is
            // written as well.
            KEY_PREF_CHECKBOX_COUNTRY ->
                //Save the checkbox value
                mSharedPrefs.edit().putBoolean(KEY_PREF_CHECKBOX_COUNTRY, countryCheckBoxPreference?.isChecked
                        ?: false).apply()
            KEY_PREF_CHECKBOX_STATE ->
                //Save the checkbox value
                mSharedPrefs.edit().putBoolean(KEY_PREF_CHECKBOX_STATE, stateCheckBoxPreference?.isChecked
                        ?: false).apply()
            KEY_PREF_CHECKBOX_CITY ->
                //Save the checkbox value
                mSharedPrefs.edit().putBoolean(KEY_PREF_CHECKBOX_CITY, cityCheckBoxPreference?.isChecked
                        ?: false).apply()
            KEY_PREF_CHECKBOX_POSTCODE ->
                //Save the checkbox value
                mSharedPrefs.edit().putBoolean(KEY_PREF_CHECKBOX_POSTCODE, postCodeCheckBoxPreference?.isChecked
                        ?: false).apply()
            KEY_PREF_CHECKBOX_DATE ->
                //Save the checkbox value
                mSharedPrefs.edit().putBoolean(KEY_PREF_CHECKBOX_DATE, dateCheckBoxPreference?.isChecked
                        ?: false).apply()
            KEY_PREF_CHECKBOX_STREET ->
                //Save the checkbox value
                mSharedPrefs.edit().putBoolean(KEY_PREF_CHECKBOX_STREET, streetCheckBoxPreference?.isChecked
                        ?: false).apply()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with the removal in onPause, so the listener is never left
        // attached while the activity is in the background.
        preferenceManager
                .sharedPreferences
                .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        preferenceManager
                .sharedPreferences
                .unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    /**
     * Must run after addPreferencesFromResource: each key has to exist in that XML as a
     * CheckBoxPreference, because the unchecked casts throw on a missing key or on another
     * preference type.
     */
    private fun initWidgets() {
        //Country
        countryCheckBoxPreference = findPreference(KEY_PREF_CHECKBOX_COUNTRY) as CheckBoxPreference
        //City
        cityCheckBoxPreference = findPreference(KEY_PREF_CHECKBOX_CITY) as CheckBoxPreference
        //State
        stateCheckBoxPreference = findPreference(KEY_PREF_CHECKBOX_STATE) as CheckBoxPreference
        //PostCode
        postCodeCheckBoxPreference = findPreference(KEY_PREF_CHECKBOX_POSTCODE) as CheckBoxPreference
        //Date
        dateCheckBoxPreference = findPreference(KEY_PREF_CHECKBOX_DATE) as CheckBoxPreference
        //Street
        streetCheckBoxPreference = findPreference(KEY_PREF_CHECKBOX_STREET) as CheckBoxPreference

        //Set the title
        val delegate = delegate
        delegate?.setTitle(getString(R.string.action_settings))

        // Show the version when the version preference is clicked
        val myPref= findPreference(KEY_PREF_VERSION)
        // findPreference returns a platform type here, so a preference XML without the version key
        // would fail on this call.
        myPref.setOnPreferenceClickListener { preference ->
            when(preference.key){
                KEY_PREF_VERSION -> checkTheLatestVersion()
            }
            // Returning false reports the click as unhandled, so the preference's own default
            // click handling still runs.
            false
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val delegate = delegate
        delegate?.onPostCreate(savedInstanceState)
    }

    /**
     * Sends the layout to the delegate instead of the superclass, so it is placed in AppCompat's
     * content area where the Toolbar can work as the action bar.
     */
    override fun setContentView(@LayoutRes layoutResID: Int) {
        val delegate = delegate
        delegate?.setContentView(layoutResID)
    }

    override fun onPostResume() {
        super.onPostResume()
        val delegate = delegate
        delegate?.onPostResume()
    }

    override fun onStop() {
        super.onStop()
        val delegate = delegate
        delegate?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        val delegate = delegate
        delegate?.onDestroy()
    }

    /**
     * Set the Support ActionBar including its Toolbar
     */
    private fun setSupportActionBar(toolbar: Toolbar?) {
        val delegate = delegate
        delegate?.setSupportActionBar(toolbar)

        assert(toolbar != null)
        // If the layout has no toolbar, the delegate is given null and no back icon or click
        // handler is set.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24)
        }
        if (toolbar != null) {
            // The navigation arrow behaves exactly like the system back button.
            toolbar.setNavigationOnClickListener(){
                onBackPressed()
            }
        }
    }

    private fun checkTheLatestVersion(){
        // Shows a fixed text and does not look anything up.
        OneToast.show("2.17 (66)")
    }

    /**
     * These strings must match the keys used in the preference XML and in shared preferences; in
     * this class only the language, version and checkbox keys are read.
     */
    companion object {
        const val KEY_PREF_SYNC_FIRST = "first2"
        const val KEY_PREF_SYNC_POS = "position2"
        const val KEY_PREF_SYNC_LANG = "languagesPref2"
        const val KEY_PREF_SYNC_FINISH_TIME = "gpsAlive2"
        const val KEY_PREF_SYNC_TIME_INTERVAL = "time_interval"
        const val KEY_PREF_SYNC_DISTANCE_INTERVAL = "distance_interval"
        const val KEY_PREF_SYNC_COLOR = "color"
        const val KEY_PREF_SYNC_LOCATION_TYPE = "locationType"
        const val KEY_PREF_VERSION = "prefkeyversion"
        const val KEY_PREF_CHECKBOX_COUNTRY = "countryCheckboxPref"
        const val KEY_PREF_CHECKBOX_STATE = "stateCheckboxPref"
        const val KEY_PREF_CHECKBOX_CITY = "cityCheckboxPref"
        const val KEY_PREF_CHECKBOX_POSTCODE = "postCodeCheckboxPref"
        const val KEY_PREF_CHECKBOX_DATE = "dateCheckboxPref"
        const val KEY_PREF_CHECKBOX_STREET = "streetCheckboxPref"
    }
}
