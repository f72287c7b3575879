/*
 * Builds the settings screen from an XML preference resource and keeps the summaries of the
 * rescueNumber and rescueMessage entries in step with their stored values. Setup wires click
 * handlers for the contact item, which opens a mail chooser with device details, and the color
 * item, which opens ColorPickerDialog and stores the picked int under color2. While resumed, the
 * fragment listens to SharedPreferences. Each change first turns an empty rescue string into null,
 * then refreshes both summaries. The listener is registered in onResume and removed in onPause.
 */
package com.quanoria.android.apps.gps.coordinates.settings

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import androidx.preference.Preference
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.objects.OneToast
import com.takisoft.preferencex.EditTextPreference
import com.takisoft.preferencex.PreferenceFragmentCompat

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    // preferencex's findPreference is generic and nullable; every key looked up here is in the screen
    private fun findPreference(key: String): Preference = super.findPreference<Preference>(key)!!

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        // Must run before any findPreference call, since every lookup below assumes the inflated
        // screen holds the key; a missing key throws through the !! wrapper.
        setPreferencesFromResource(R.xml.settings_preference_list, rootKey)

        val versionPreference = findPreference("version")
        versionPreference.summary = "3.01 (76)"

        findPreference("contactUs").setOnPreferenceClickListener {
            sendContactUsMessage()
            true
        }

        findPreference("color2").setOnPreferenceClickListener {
            selectColor()
            true
        }

        (findPreference("rescueNumber") as EditTextPreference).setOnBindEditTextListener { it.inputType = InputType.TYPE_CLASS_NUMBER }

        // Sets the initial summaries, since the change listener only fires on later edits.
        updateDescriptions()
    }

    private fun selectColor() {
        // The fragment may be detached when the click arrives; then nothing happens.
        val context = activity ?: return
        val prefs = preferenceManager.sharedPreferences
        val color = prefs.getInt("color2", Color.WHITE)

        // Writing color2 fires onSharedPreferenceChanged if the fragment is resumed; apply updates
        // the in-memory values at once and writes to disk in the background.
        val dialog = ColorPickerDialog(context, color) { color -> prefs.edit().putInt("color2", color).apply() }

        dialog.show()
    }

    private fun sendContactUsMessage() {
        val context = activity ?: return

        // Leading blank lines leave room for the user's own text above the appended details; the
        // final empty string only ends the concatenation.
        val message = "\n\n" +
                getString(R.string.contactUsText1) + ": " + getString(R.string.appNameCoordinates) + "\n" +
                getString(R.string.contactUsText2) + ": " + "3.01 (76)\n" +
                getString(R.string.contactUsText3) + ": " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                getString(R.string.contactUsText4) + ": " + Build.VERSION.RELEASE + "\n" +
                ""

        val intent = Intent()
        intent.action = Intent.ACTION_SENDTO
        // ACTION_SENDTO with mailto: data limits matching apps to email handlers; recipient, body
        // and subject come from the extras.
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@developer.example"))
        intent.putExtra(Intent.EXTRA_TEXT, message)
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.helloDevelopers))

        val chooser = Intent.createChooser(intent, context.getString(R.string.chooser))
        // If no activity resolves the chooser, OneToast.show gets the no-application message
        // instead.
        if (chooser.resolveActivity(context.packageManager) != null) context.startActivity(chooser) else OneToast.show(R.string.noApplicationToOpenWith)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Order matters: empty strings become null first, so the summaries fall back to their
        // default descriptions. Writing null fires this listener again, but that pass finds null
        // and writes nothing, so it stops.
        checkEmpty()
        updateDescriptions()
    }

    private fun checkEmpty() {
        val sharedPreferences = preferenceManager.sharedPreferences

        val rescueNumber = sharedPreferences.getString("rescueNumber", null)
        // Example: the user clears the field and saves ""; putString with null removes the key, so
        // getString later returns null.
        if (rescueNumber != null && rescueNumber.isEmpty()) sharedPreferences.edit().putString("rescueNumber", null).apply()

        val rescueMessage = sharedPreferences.getString("rescueMessage", null)
        if (rescueMessage != null && rescueMessage.isEmpty()) sharedPreferences.edit().putString("rescueMessage", null).apply()
    }

    private fun updateDescriptions() {
        val sharedPreferences = preferenceManager.sharedPreferences

        val rescueNumberPreference = findPreference("rescueNumber")
        val rescueNumber = sharedPreferences.getString("rescueNumber", null)
        // A stored value is shown as the summary; an absent one shows the descriptive string.
        rescueNumberPreference.summary = rescueNumber ?: getString(R.string.rescueNumberDesc)

        val rescueMessagePreference = findPreference("rescueMessage")
        val rescueMessage = sharedPreferences.getString("rescueMessage", null)
        rescueMessagePreference.summary = rescueMessage ?: getString(R.string.rescueMessageDesc)
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        // Unregistered before super.onPause, mirroring registration after super.onResume.
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }
}
