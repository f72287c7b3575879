/*
 * Hosts the app's single screen and routes every bottom-tab, drawer, toolbar-menu and view click
 * through handleClick to MainViewRouter, DrawingController or the current fragments, usually
 * behind an interstitial check. Fixes arrive through LocationCallbacks from LocationCoordinator.
 * Each fix updates lastLocation and cacheModel, refreshes the main fragment and pushes the shown
 * coordinates to the wear data layer. Address lookups fill geoModel, which saveData combines with
 * the last fix to store a named location. The lifecycle methods start and stop the coordinator,
 * and TimerCoordinator stops location updates some time after onStop unless onResume comes first.
 */
package com.quanoria.android.apps.gps.coordinates.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Address
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.quanoria.android.apps.ads.AdvertViewer
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.application.ApplicationContext
import com.quanoria.android.apps.gps.coordinates.database.LocationData
import com.quanoria.android.apps.gps.coordinates.database.LocationDataDatabase
import com.quanoria.android.apps.gps.coordinates.drawing.DrawingController
import com.quanoria.android.apps.gps.coordinates.helpers.CoolAppsHelper
import com.quanoria.android.apps.gps.coordinates.helpers.GuideController
import com.quanoria.android.apps.gps.coordinates.helpers.LocationCallbacks
import com.quanoria.android.apps.gps.coordinates.helpers.LocationCoordinator
import com.quanoria.android.apps.gps.coordinates.helpers.TimerCoordinator
import com.quanoria.android.apps.gps.coordinates.model.GeoModel
import com.quanoria.android.apps.gps.coordinates.objects.LanguageTools
import com.quanoria.android.apps.gps.coordinates.objects.OneToast
import com.quanoria.android.apps.gps.coordinates.objects.PermissionUtils
import com.quanoria.android.apps.gps.coordinates.settings.SettingsTools
import com.quanoria.android.apps.gps.coordinates.view.FragmentHolder
import com.quanoria.android.apps.gps.coordinates.wear.CloseListenerService
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView

@Suppress("ComplexMethod")
class MainActivity : AppCompatActivity(),
        LocationCallbacks,
        View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener,
        BottomNavigationView.OnNavigationItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private var advertViewer: AdvertViewer? = null
    private var database: LocationDataDatabase? = null
    /**
     * Most recent fix, null until the first onLocationChanged; the maps, SMS, share and picture
     * actions receive it even while it is still null.
     */
    private var lastLocation: Location? = null
    private var locationCoordinator: LocationCoordinator? = null
    private val geoModel = GeoModel()
    /**
     * Request code passed to startResolutionForResult; onActivityResult matches it to restart the
     * coordinator after the location-settings dialog closes.
     */
    private val gpsConnectionKey = 367
    /**
     * Latest latitude, longitude and accuracy, handed to the main fragment on each fix and when
     * the main tab opens. Accuracy is only overwritten by fixes that carry one, so a fix without
     * accuracy keeps the previous value.
     */
    private val cacheModel = CacheModel()
    private val coolAppsHelper: CoolAppsHelper = CoolAppsHelper(this)
    /**
     * Built during field initialisation, so the close time is read once per activity instance.
     * When the counter fires it stops location updates; onStop starts it, and onResume and
     * onDestroy stop it.
     */
    private val timerCoordinator = TimerCoordinator(SettingsTools.getCloseTime() / 1000) {
        locationCoordinator?.stop()
    }
    /**
     * Shared with the router and guide controller; mainFragment and recycleFragment may be null,
     * so every use goes through ?.
     */
    private val fragmentHolder: FragmentHolder = FragmentHolder()
    private val drawingController = DrawingController(this, geoModel)
    private val mainViewRouter = MainViewRouter(this, fragmentHolder)
    private val guideController = GuideController(this, this, fragmentHolder)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        setSupportActionBar(findViewById(R.id.toolbar))
        advertViewer = AdvertViewer.getAdvertViewer(this, R.id.adContainer)
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(
                this
        )
        // The listener is set first so that this selection reaches onNavigationItemSelected and
        // opens the main tab.
        findViewById<BottomNavigationView>(R.id.navigation).setSelectedItemId(
                R.id.tab_main
        )
        // Without a tint list the icons keep their own drawable colours.
        findViewById<BottomNavigationView>(R.id.navigation).itemIconTintList = null
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        mainViewRouter.setSosSize()
        database = LocationDataDatabase.getDatabase(this)
        recreateLocationController()
        mainViewRouter.initRateThisApp()
        coolAppsHelper.initCoolApps()

        // Run on every create, so the settings prompt can appear on each launch or recreate.
        showGpsDialog(this)
        // Any failure to start the service is printed and ignored, so onCreate still reaches
        // checkFirstTime.
        try {
            startService(Intent(this, CloseListenerService::class.java))
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        guideController.checkFirstTime()
    }

    /**
     * The old coordinator is stopped before the new one is built, so two never deliver fixes at
     * once. The field is only assigned once start() has returned.
     */
    private fun recreateLocationController() {
        locationCoordinator?.stop()
        locationCoordinator = null
        val coordinator = LocationCoordinator(this, this)
        coordinator.start()
        locationCoordinator = coordinator
    }

    @Suppress("ComplexMethod")
    private fun handleClick(id: Int?) {
        when (id) {
            R.id.tab_main -> mainViewRouter.openMain(cacheModel)
            R.id.tab_saved_locations -> mainViewRouter.openRecycle(advertViewer)
            R.id.tab_settings -> mainViewRouter.openSettings()
            // Drawer entries only select a bottom tab, which re-enters onNavigationItemSelected
            // and then this method with the tab id.
            R.id.draw_settings -> findViewById<BottomNavigationView>(R.id.navigation).setSelectedItemId(
                    R.id.tab_settings
            )
            R.id.draw_saved_pos -> findViewById<BottomNavigationView>(R.id.navigation).setSelectedItemId(
                    R.id.tab_saved_locations
            )
            R.id.goto_maps -> advertViewer?.checkInterstitial {
                mainViewRouter.goToMaps(
                        lastLocation,
                        getString(R.string.myLocalization)
                )
            }
            R.id.fab -> advertViewer?.checkInterstitial { drawingController.initPicture(lastLocation) }
            R.id.action_add_location -> advertViewer?.checkInterstitial { saveToDatabase() }
            R.id.action_delete -> advertViewer?.checkInterstitial {
                fragmentHolder.recycleFragment?.initDialogToDeleteAllLocations()
            }
            R.id.action_share -> advertViewer?.checkInterstitial {
                fragmentHolder.recycleFragment?.preShareKml(
                        this
                )
            }
            R.id.share_app -> advertViewer?.checkInterstitial { mainViewRouter.shareApp() }
            R.id.more_app -> advertViewer?.checkInterstitial { mainViewRouter.moreApps() }
            R.id.rate_us -> advertViewer?.checkInterstitial { mainViewRouter.rateUs() }
            R.id.draw_help -> tutorialClick()
            R.id.draw_sms -> advertViewer?.checkInterstitial {
                mainViewRouter.sendSmsData(lastLocation)
            }
            R.id.draw_share -> advertViewer?.checkInterstitial {
                mainViewRouter.sendCoordinates(lastLocation)
            }
            R.id.draw_picture -> advertViewer?.checkInterstitial { drawingController.initPicture(lastLocation) }
            android.R.id.home -> {
                // Given an empty action only for the ad check; the drawer opens regardless, even
                // when advertViewer is null.
                advertViewer?.checkInterstitial { }
                findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(GravityCompat.START)
            }
            R.id.tab_sos -> {
                // goBackToOld runs at once, while the SMS is only sent from inside the
                // interstitial callback.
                mainViewRouter.goBackToOld()
                advertViewer?.checkInterstitial { mainViewRouter.sendSmsData(lastLocation) }
            }
        }
    }

    private fun tutorialClick() {
        // Selecting the main tab first and posting the tour 500 ms later means the tour starts
        // after the tab switch, not in the same call.
        findViewById<BottomNavigationView>(R.id.navigation).setSelectedItemId(R.id.tab_main)
        Handler().postDelayed({
            guideController.startTour()
        }, 500)
    }

    /**
     * Asks Play services whether device settings satisfy a default request, with setAlwaysShow so
     * the prompt is offered. Success does nothing, and RESOLUTION_REQUIRED shows the system
     * dialog. Every other status code is ignored.
     */
    private fun showGpsDialog(activity: Activity) {
        if (activity.isFinishing) return
        val locationRequest = LocationRequest.create()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(
                locationRequest
        ).setAlwaysShow(true)
        // Registering the listener with the activity scopes it to the activity's lifecycle, so no
        // callback arrives after it stops.
        LocationServices
                .getSettingsClient(activity)
                .checkLocationSettings(builder.build())
                .addOnCompleteListener(activity) { task ->
                    try {
                        task.getResult(ApiException::class.java)
                    } catch (ex: ApiException) {
                        when (ex.statusCode) {
                            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                                try {
                                    (ex as ResolvableApiException).startResolutionForResult(
                                            activity, gpsConnectionKey
                                    )
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
    }

    /**
     * Runs before onCreate, so preferences come from ApplicationContext. Missing preferences or a
     * true "first4" flag, the default, choose setFirstLang; otherwise the saved locale is applied.
     */
    override fun attachBaseContext(newBase: Context) {
        val sharedPreferences = ApplicationContext.getSharedPreferences()
        val first = sharedPreferences == null || sharedPreferences.getBoolean("first4", true)
        if (first) {
            super.attachBaseContext(LanguageTools.setFirstLang(newBase))
        } else {
            super.attachBaseContext(LanguageTools.setLocale(newBase))
        }
    }

    override fun onStart() {
        super.onStart()
        // Asked on every start; the answer comes to onRequestPermissionsResult, which starts the
        // coordinator once permission is held.
        PermissionUtils.askForLocationPermissions(this, PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE)
    }

    /**
     * Every field is overwritten, with null where the Address lacks that part, so parts from an
     * earlier address never mix with the new one.
     */
    override fun onAddressChange(address: Address) {
        geoModel.city = address.locality
        geoModel.country = address.countryName
        geoModel.street = address.thoroughfare
        geoModel.streetNumber = address.subThoroughfare
        geoModel.state = address.adminArea
        geoModel.postcode = address.postalCode
    }

    override fun onBackPressed() {
        // An open drawer absorbs the first back press; otherwise the activity finishes and the
        // cool-apps view is opened on the drawer layout.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            finish()
            coolAppsHelper.openCoolApps(findViewById(R.id.drawer_layout))
        }
    }

    @Suppress("ComplexMethod")
    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        toolbar?.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.baseline_menu_white_24)
        }
    }

    @Suppress("NestedBlockDepth")
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE -> {
                if (PermissionUtils.checkLocationPermission(this)) {
                    locationCoordinator?.start()
                }
            }
            PermissionUtils.STORAGE_AND_CAMERA_PERMISSION -> {
                // After a storage and camera grant the picture flow is retried with the last fix.
                if (PermissionUtils.checkPermissions(
                        this,
                        arrayListOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA
                        )
                    )
                ) {
                    drawingController.initPicture(lastLocation)
                }
            }
        }
        // The saved-locations fragment receives every result, whatever its code, after the cases
        // above.
        fragmentHolder.recycleFragment?.checkPermissions(grantResults, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result but a cancel saves the photo with the current last fix, not the fix from when
        // the camera opened.
        if (requestCode == drawingController.requestTakePhoto) {
            if (resultCode != Activity.RESULT_CANCELED) {
                drawingController.savePhotoToGallery(lastLocation)
            }
        } else if (requestCode == gpsConnectionKey) {
            // The coordinator restarts whatever the user chose in the settings dialog.
            locationCoordinator?.start()
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == "language4") {
            // Recreating reruns attachBaseContext, so the new language is applied. The listener is
            // only registered between onResume and onPause, so changes made while paused are not
            // seen here.
            recreate()
        }

        if (
            key == "distanceInterval" ||
            key == "timeInterval"
        ) {
            // Interval changes replace the running coordinator with a freshly built one.
            recreateLocationController()
        }
    }

    override fun onLocationChanged(location: Location) {
        // Once the counter passes 10 an address lookup runs and the counter drops to 0, then the
        // increment makes it 1. From then on a lookup happens on every 11th fix.
        if (geoModel.counter > 10) {
            locationCoordinator?.updateAddress(location)
            geoModel.counter = 0
        }
        geoModel.counter++

        lastLocation = location

        if (location.hasAccuracy()) {
            cacheModel.accuracy = location.accuracy.toDouble()
        }
        cacheModel.lat = location.latitude
        cacheModel.lng = location.longitude
        fragmentHolder.mainFragment?.updateData(cacheModel)
        updateWearApp()
    }

    private fun updateWearApp() {
        // Sends the texts currently shown by the main fragment, so the watch gets the same
        // formatting. With no main fragment the ?. chain yields null, and toString() turns it into
        // the string "null".
        val putDataMapReq = PutDataMapRequest.create("/data")
        val dataMap = putDataMapReq.dataMap

        dataMap.putString(
                "/latitude_mobile_app",
                fragmentHolder.mainFragment?.requireView()?.findViewById<TextView?>(
                        R.id.latitude_text
                )?.text.toString()
        )
        dataMap.putString(
                "/longitude_mobile_app",
                fragmentHolder.mainFragment?.requireView()?.findViewById<TextView?>(
                        R.id.longitude_text
                )?.text.toString()
        )
        dataMap.putString(
                "/latitude_minutes_mobile_app",
                fragmentHolder.mainFragment?.requireView()?.findViewById<TextView?>(
                        R.id.convertedLatitude_text
                )?.text.toString()
        )
        dataMap.putString(
                "/longitude_minutes_mobile_app",
                fragmentHolder.mainFragment?.requireView()?.findViewById<TextView?>(
                        R.id.convertedLongitude_text
                )?.text.toString()
        )
        // The timestamp makes each request differ from the last, so an unchanged position is still
        // delivered as a change.
        dataMap.putLong("date", System.currentTimeMillis())
        ApplicationContext.getWearClient()?.putDataItem(
                putDataMapReq.asPutDataRequest()
        )
    }

    private fun showDialog(context: Activity, location: Location) {
        // The EditText sits in a FrameLayout so its FrameLayout margins take effect inside the
        // dialog. The finishing check comes only after the views are built, just before showing.
        val editText = EditText(context).apply {
            isSingleLine = true
            layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = context.resources.getDimensionPixelSize(R.dimen.dialog_margin)
                rightMargin = context.resources.getDimensionPixelSize(R.dimen.dialog_margin)
            }
        }
        val container = FrameLayout(context).apply {
            addView(editText)
        }
        if (context.isFinishing) return
        AlertDialog
                .Builder(context)
                .setTitle(R.string.enterName)
                .setView(container)
                .setPositiveButton(R.string.ok) { _, _ ->
                    saveData(location, editText.text.toString())
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    private fun saveData(location: Location, text: String) {
        // Accuracy and altitude are null when the fix lacks them. The address parts come from the
        // latest lookup, which may belong to an earlier fix. The time stored is the save time, and
        // an empty name is stored as null.
        val data = LocationData(
                location.latitude,
                location.longitude,
                if (location.hasAccuracy()) location.accuracy else null,
                if (location.hasAltitude()) location.altitude else null,
                System.currentTimeMillis(),
                geoModel.city, geoModel.street, geoModel.streetNumber, geoModel.state, geoModel.country, geoModel.postcode,
                text.takeIf { text.isNotEmpty() }
        )
        database?.add(data)
        OneToast.show(R.string.locationSaved)
    }

    private fun saveToDatabase() {
        // Copied to a local so the null check and showDialog see the same value, since a mutable
        // property cannot be smart-cast.
        val copy = lastLocation
        if (copy == null) {
            OneToast.show(R.string.noDataSave)
        } else {
            showDialog(this, copy)
        }
    }

    override fun onDestroy() {
        mainViewRouter.stopWearApp()
        database?.close()
        advertViewer?.onDestroy()
        // Stopping the counter here means a close timer started in onStop cannot fire after
        // destruction.
        timerCoordinator.stopCounter()
        // Updates end with the activity, so a finished or recreated one gets no more fixes.
        locationCoordinator?.stop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        advertViewer?.onResume()
        // Cancels a close timer started in onStop, then resumes updates; pairs with the listener
        // removal in onPause.
        timerCoordinator.stopCounter()
        locationCoordinator?.start()
        val sh = ApplicationContext.getSharedPreferences()
        sh?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        advertViewer?.onPause()
        val sharedPreferences = ApplicationContext.getSharedPreferences()
        sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onStop() {
        // Updates keep running after the activity leaves the screen until this counter fires or
        // onResume cancels it.
        timerCoordinator.startCounter()
        super.onStop()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // While the guide is active the selection is refused, and false leaves the item
        // unselected.
        if (guideController.checkGuide()) return false

        handleClick(item.itemId)
        // Posted so the checked state is set after the current selection handling has finished.
        Handler().post { item.isChecked = true }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (guideController.checkGuide()) return false

        handleClick(item.itemId)
        return true
    }

    override fun onClick(v: View?) {
        // Same guide check as the menu paths; a null view passes a null id, which handleClick
        // ignores.
        if (guideController.checkGuide()) return

        handleClick(v?.id)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // Items in this menu reach handleClick through onOptionsItemSelected.
        inflater.inflate(R.menu.menu, menu)
        return true
    }
}
