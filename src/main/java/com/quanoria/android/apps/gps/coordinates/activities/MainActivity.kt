/*
 * Shows the device's live GPS fix (raw coordinates, converted coordinates and accuracy) and sends
 * toolbar, drawer and click actions to helper objects, most of them wrapped in
 * advertViewer.checkInterstitial. LocationCoordinator calls back into onLocationChanged and
 * onAddressChange, which fill lastLocation and geocodeHelper. Sharing, maps, SMS, photo and save
 * actions then read those two. Lifecycle methods share the coordinator with timerCoordinator:
 * onStop starts a countdown whose expiry stops location updates, and onResume cancels it and
 * restarts updates. While guideController.checkGuide() returns true, clicks, menu items and drawer
 * items are consumed without running their action.
 */
package com.quanoria.android.apps.gps.coordinates.activities

import android.Manifest
import android.app.Activity
import android.arch.persistence.room.Room
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.quanoria.android.apps.ads.AdvertViewer
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.database.AppDatabase
import com.quanoria.android.apps.gps.coordinates.drawing.DrawingController
import com.quanoria.android.apps.gps.coordinates.helpers.CloseListenerService
import com.quanoria.android.apps.gps.coordinates.helpers.CoolAppsHelper
import com.quanoria.android.apps.gps.coordinates.helpers.GeocodeHelper
import com.quanoria.android.apps.gps.coordinates.helpers.GuideController
import com.quanoria.android.apps.gps.coordinates.helpers.LanguageChangeHelper
import com.quanoria.android.apps.gps.coordinates.helpers.LocationCallbacks
import com.quanoria.android.apps.gps.coordinates.helpers.LocationCoordinator
import com.quanoria.android.apps.gps.coordinates.helpers.TimerCoordinator
import com.quanoria.android.apps.gps.coordinates.model.Address
import com.quanoria.android.apps.gps.coordinates.model.LocationModel
import com.quanoria.android.apps.gps.coordinates.objects.LanguageTools
import com.quanoria.android.apps.gps.coordinates.objects.OneToast
import com.quanoria.android.apps.gps.coordinates.objects.PermissionUtils
import com.quanoria.android.apps.gps.coordinates.objects.SettingsTools
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.android.synthetic.main.main_activity.*

class MainActivity : AppCompatActivity(), LocationCallbacks, View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    // Request codes that onRequestPermissionsResult uses to tell the location permission reply
    // from the storage and camera reply.
    companion object {
        const val LOCATION_PERMISSION_REQUEST_CODE = 100
        const val STORAGE_PERMISSION_REQUEST_CODE = 80
    }

    // Null until onCreate; every use goes through ?. so calls made before then do nothing.
    private var advertViewer: AdvertViewer? = null
    // Built in onCreate and closed in onDestroy.
    private var database: AppDatabase? = null
    // Null until the first fix arrives; the helpers that receive it are passed null before then.
    private var lastLocation: Location? = null
    // Starts above the threshold of 10 so the very first fix triggers an address lookup.
    private var counter = 20
    private var locationCoordinator: LocationCoordinator? = null
    // Request code for the location-settings resolution dialog, matched again in onActivityResult.
    private val gpsConnectionKey = 367
    private val geocodeHelper = GeocodeHelper()
    private val languageChangHelper = LanguageChangeHelper()
    private val coolAppsHelper = CoolAppsHelper(this)
    // Fires after the delay from SettingsTools.getCloseTime(), read once at construction, and
    // stops location updates; it is started in onStop and cancelled in onResume and onDestroy.
    private val timerCoordinator = TimerCoordinator(SettingsTools.getCloseTime()) {
        locationCoordinator?.stop()
    }
    // These helpers receive the activity while it is being constructed, before onCreate runs.
    private val drawingController = DrawingController(this, geocodeHelper)
    private val mainViewRouter = MainViewRouter(this)
    private val guideController = GuideController(this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView for it to apply to the
        // inflated layout.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        setSupportActionBar(findViewById(R.id.toolbarMainActivity))
        advertViewer = AdvertViewer.getAdvertViewer(this, R.id.adContainer)
        database = Room.databaseBuilder(this, AppDatabase::class.java, "locationsDB").build()
        // Must follow setContentView, because initViews reaches the layout's views through
        // synthetic properties.
        initViews()
        initLocation()
        mainViewRouter.initRateThisApp()
        languageChangHelper.initValues()
        coolAppsHelper.initCoolApps()
        setTitle(R.string.app_name)
        guideController.checkFirstTime()
        // Asks the system to enable location if current settings cannot serve a location request.
        showGpsDialog(this)
        try {
            // A failure to start the service is only logged, so onCreate still completes.
            startService(Intent(this, CloseListenerService::class.java))
        } catch (ig: Throwable) {
            ig.printStackTrace()
        }
    }

    // A successful check does nothing; only RESOLUTION_REQUIRED shows the system dialog, and any
    // other status code is ignored. The dialog's answer returns through onActivityResult with
    // gpsConnectionKey.
    private fun showGpsDialog(activity: Activity) {
        // Skips the check when the activity is already finishing, since the listener is tied to
        // that activity.
        if (activity.isFinishing) {
            return
        }
        val builder = LocationSettingsRequest.Builder().addLocationRequest(LocationRequest.create())
        builder.setAlwaysShow(true)
        val result = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build())
        result.addOnCompleteListener(activity, object : OnCompleteListener<LocationSettingsResponse> {
            override fun onComplete(task: Task<LocationSettingsResponse>) {
                try {
                    // Throws ApiException when settings do not satisfy the request and returns
                    // normally when they do.
                    task.getResult(ApiException::class.java)
                } catch (ex: ApiException) {
                    when (ex.statusCode) {
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                            try {
                                val resolvableException = ex as ResolvableApiException
                                resolvableException.startResolutionForResult(activity, gpsConnectionKey)
                            } catch (ignored: Throwable) {
                                ignored.printStackTrace()
                            }

                    }
                }

            }
        })
    }

    // Long-press copying is attached to all eight coordinate and accuracy text views, labels
    // included.
    private fun initViews() {
        initDrawer()
        setLongClickCopier(latitudeInfo_text)
        setLongClickCopier(latitude_text)
        setLongClickCopier(convertedLatitude_text)
        setLongClickCopier(longitudeInfo_text)
        setLongClickCopier(longitude_text)
        setLongClickCopier(convertedLongitude_text)
        setLongClickCopier(accuracyText)
        setLongClickCopier(accuracyTextInfo)
    }

    // Runs before onCreate; the "first2" flag (default true) chooses LanguageTools.setFirstLang
    // for the first launch and setLocale afterwards, and the returned context becomes the base
    // context.
    override fun attachBaseContext(base: Context) {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(base)
        val firstLangCheck = defaultSharedPreferences.getBoolean("first2", true)
        if (!firstLangCheck) {
            super.attachBaseContext(LanguageTools.setLocale(defaultSharedPreferences, base))
        } else {
            super.attachBaseContext(LanguageTools.setFirstLang(defaultSharedPreferences, base))
        }
    }


    override fun onStart() {
        super.onStart()
        // Runs on every start; a grant arrives in onRequestPermissionsResult, which restarts
        // location updates.
        PermissionUtils.askForLocationPermissions(this, LOCATION_PERMISSION_REQUEST_CODE)
    }

    override fun onResume() {
        super.onResume()
        advertViewer?.onResume()
        // Cancels any shutdown countdown begun in onStop before updates are restarted.
        timerCoordinator.stopCounter()
        locationCoordinator?.start()
        // recreate() makes attachBaseContext run again, which applies a language changed
        // elsewhere.
        if (languageChangHelper.refreshRequired()) {
            recreate()
        }
    }

    private fun initLocation() {
        // The activity serves as both the context and the LocationCallbacks receiver.
        locationCoordinator = LocationCoordinator(this, this)
        locationCoordinator?.start()
    }

    // LocationCallbacks
    override fun onAddressChange(address: Address) {
        // Stored so that createLocationModel can read the address parts when a location is saved.
        geocodeHelper.setAddress(address)
    }

    override fun onBackPressed() {
        // An open drawer is closed first; only otherwise does back run its default action.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
            // Runs after super.onBackPressed(), so it is shown while the activity is already
            // finishing.
            coolAppsHelper.openCoolApps(constraintLayoutMain)
        }
    }

    // Puts a menu icon in the home position; the android.R.id.home case in onOptionsItemSelected
    // opens the drawer from it.
    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        toolbar?.title = resources.getString(R.string.app_name)
        toolbar?.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.baseline_menu_white_24)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST_CODE -> {
                // Only the first result is checked, which is the location permission requested in
                // onStart.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationCoordinator?.start()
                }
            }
            STORAGE_PERMISSION_REQUEST_CODE -> {
                // Rechecks both permissions instead of reading grantResults, then retries the
                // photo that asked for them.
                if (PermissionUtils.checkPermissions(this, arrayListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA))) {
                    drawingController.initPicture(lastLocation)
                }
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // The photo request code comes from drawingController; any result other than
            // RESULT_CANCELED saves the photo.
            requestCode == drawingController.getRequestTakePhoto() -> {
                if (resultCode != Activity.RESULT_CANCELED) {
                    drawingController.savePhotoToGallery(lastLocation)
                }
            }
            // Restarts updates whatever the user chose in the settings dialog.
            requestCode == gpsConnectionKey -> {
                locationCoordinator?.start()
            }

        }
    }

    override fun onLocationChanged(location: Location) {
        // Address lookups are throttled: fix 1 runs one (counter 20), then counter reads 1, 2, ...
        // and the next lookup happens when it exceeds 10, on fix 12, then 23, so one in every 11
        // fixes.
        if (counter > 10) {
            locationCoordinator?.updateAddress(location)
            counter = 0
        }
        counter++
        val lat = location.latitude
        val lon = location.longitude
        val acc = location.accuracy.toDouble()
        val accuracyString = SettingsTools.shortenAccuracy(acc)
        // Stored before the views update, so every action sees the newest fix.
        lastLocation = location
        val latLng = SettingsTools.convertLatLng(lat, lon)
        convertedLatitude_text.text = latLng.first
        convertedLongitude_text.text = latLng.second
        latitude_text.text = SettingsTools.shortenCoordinate(location.latitude)
        longitude_text.text = SettingsTools.shortenCoordinate(location.longitude)
        accuracyText.text = accuracyString
        // Called after the views are updated, on every fix.
        mainViewRouter.updateWearApp()

    }


    private fun initDrawer() {
        nav_view.setNavigationItemSelectedListener(this)
    }

    private fun goToSavedLocation() {
        // The places screen opens only from the rewarded-advert callback.
        advertViewer?.initRewardedAdvert {
            startActivity(Intent(this, PlacesActivity::class.java))
        }

    }

    // A missing fix yields zeros for latitude, longitude, accuracy and altitude; the timestamp is
    // the current time.
    private fun createLocationModel(name: String): LocationModel {
        return try {
            LocationModel(lastLocation?.latitude ?: 0.0,
                    lastLocation?.longitude ?: 0.0,
                    lastLocation?.accuracy ?: 0F,
                    lastLocation?.altitude ?: 0.0, System.currentTimeMillis(),
                    geocodeHelper.getCity(), geocodeHelper.getStreet(),
                    geocodeHelper.getBuildingNumber(), geocodeHelper.getState(),
                    geocodeHelper.getCountry(), geocodeHelper.getCountryPostal(),
                    name)
        } catch (ig: Throwable) {
            // If any geocode getter throws, the model keeps the same coordinates with empty
            // address fields, so saving still succeeds.
            LocationModel(lastLocation?.latitude ?: 0.0,
                    lastLocation?.longitude ?: 0.0,
                    lastLocation?.accuracy ?: 0F,
                    lastLocation?.altitude ?: 0.0, System.currentTimeMillis(),
                   "","","", "", "", "", name)

        }
    }

    private fun showDialog(activity: Activity) {
        val input = EditText(activity)
        input.setSingleLine(true)
        // The input is wrapped in a FrameLayout so that the margins in its LayoutParams have a
        // parent that applies them.
        val container = FrameLayout(activity)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = activity.resources.getDimensionPixelSize(R.dimen.dialog_margin)
        params.rightMargin = activity.resources.getDimensionPixelSize(R.dimen.dialog_margin)
        input.layoutParams = params
        container.addView(input)
        AlertDialog.Builder(activity).setTitle(R.string.enterName).setView(container)
                .setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->
                    val locationModel = createLocationModel(input.text.toString())
                    database?.add(locationModel)
                    // The toast is shown right after add, whatever add does with the model.
                    OneToast.show(R.string.location_saved)
                }.setNegativeButton(R.string.cancel, EmptyDialogClickListener).show()
    }

    private fun saveToDatabase() {
        // Saving needs at least one fix; without one only a toast is shown.
        if (lastLocation == null) {
            OneToast.show(R.string.nophoto)
            return
        }
        showDialog(this)
    }

    override fun onDestroy() {
        // Helpers are released before super.onDestroy().
        mainViewRouter.stopWearApp()
        database?.close()
        advertViewer?.onDestroy()
        timerCoordinator.stopCounter()
        locationCoordinator?.stop()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        advertViewer?.onPause()
    }

    override fun onStop() {
        // Starts the countdown that stops location updates unless onResume cancels it first.
        timerCoordinator.startCounter()
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        // Deferred with post because the toolbar's action views do not exist yet while the menu is
        // being inflated.
        Handler().post {
            guideController.setSmsView(findViewById(R.id.action_sms))
            guideController.setLocationView(findViewById(R.id.action_add_location))
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onClick(v: View) {
        // While the guide is active, the click is consumed and the action is skipped.
        if (guideController.checkGuide()) {
            return
        }
        when (v.id) {
            R.id.mapImage -> advertViewer?.checkInterstitial {
                mainViewRouter.goToMaps(lastLocation)
            }
            R.id.shareIcon -> advertViewer?.checkInterstitial {
                mainViewRouter.onSendCoordinates(lastLocation)
            }
            R.id.cameraImage -> advertViewer?.checkInterstitial {
                drawingController.initPicture(lastLocation)
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (guideController.checkGuide()) {
            // Returning true marks the item handled while the guide is active.
            return true
        }
        when (item.itemId) {
            R.id.action_sms -> {
                advertViewer?.checkInterstitial {
                    mainViewRouter.sendSmsData(lastLocation)
                }
            }

            android.R.id.home -> {
                // The advert check gets a no-op callback, and the drawer opens at once without
                // waiting for it.
                advertViewer?.checkInterstitial(EmptyCallback)
                drawer_layout?.openDrawer(GravityCompat.START)

            }

            R.id.action_add_location -> {
                advertViewer?.checkInterstitial {
                    saveToDatabase()
                }
            }
        }
        // Handled items also fall through to super, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        if (guideController.checkGuide()) {
            // Returns before closing the drawer, so the drawer stays open during the guide.
            return false
        }
        // The drawer closes before the chosen action runs.
        drawer_layout.closeDrawer(GravityCompat.START)
        when (menuItem.itemId) {
            R.id.draw_settings -> {
                advertViewer?.checkInterstitial {
                    startActivity(Intent(this, SettingsActivity::class.java))
                }
            }
            R.id.draw_saved_pos -> {
                advertViewer?.checkInterstitial {
                    goToSavedLocation()
                }
            }
            R.id.draw_picture -> {
                advertViewer?.checkInterstitial {
                    drawingController.initPicture(lastLocation)
                }
            }
            R.id.draw_share -> {
                advertViewer?.checkInterstitial {
                    mainViewRouter.onSendCoordinates(lastLocation)
                }
            }
            R.id.draw_sms -> {
                advertViewer?.checkInterstitial {
                    mainViewRouter.sendSmsData(lastLocation)
                }
            }
            R.id.draw_save_location -> {
                advertViewer?.checkInterstitial {
                    saveToDatabase()
                }
            }
            R.id.rate_us -> {
                advertViewer?.checkInterstitial {
                    mainViewRouter.rateUs()
                }
            }
            R.id.share_app -> {
                advertViewer?.checkInterstitial {
                    mainViewRouter.shareApp()
                }
            }
            R.id.more_app -> {
                advertViewer?.checkInterstitial {
                    mainViewRouter.moreApps()
                }
            }
            R.id.draw_help -> {
                advertViewer?.checkInterstitial {
                    guideController.startTour()
                }
            }
        }
        // Returns false for every item, so no drawer entry is shown as selected.
        return false
    }


    private fun setLongClickCopier(textView: TextView) {
        textView.setOnLongClickListener {
            (it as? TextView)?.let {
                mainViewRouter.copyText(it.text.toString())
            }
            // Returning true consumes the long press, so no other long-click handling follows.
            return@setOnLongClickListener true
        }
    }
}
