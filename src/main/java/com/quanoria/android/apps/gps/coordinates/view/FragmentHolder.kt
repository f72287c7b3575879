/*
 * Holds the three tab fragments and the id of the last shown tab, which starts at the main tab;
 * clear() drops the fragment references but leaves that id as it is.
 */
package com.quanoria.android.apps.gps.coordinates.view

import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.main.MainFragment
import com.quanoria.android.apps.gps.coordinates.recycler.RecycleFragment
import com.quanoria.android.apps.gps.coordinates.settings.SettingsFragment

class FragmentHolder {
    var recycleFragment: RecycleFragment? = null
    var settingsFragment: SettingsFragment? = null
    var mainFragment: MainFragment? = null
    var oldFragmentId: Int = R.id.tab_main

    fun clear() {
        mainFragment = null
        settingsFragment = null
        recycleFragment = null
    }
}
