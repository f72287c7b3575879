package com.quanoria.android.apps.gps.coordinates

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import catalog.CatalogServer
import com.squareup.picasso.PicassoProvider
import com.google.android.material.navigation.NavigationView
import com.quanoria.android.apps.gps.coordinates.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The host's part, as Android plays it for a user: start the app, hand GPS fixes to the platform
 * location provider, tap what the user taps and read what the screen shows. The tests and the
 * start command (StartApp) both drive the app through it.
 */
object Host {

    private var catalogServer: CatalogServer? = null
    private val startTime = System.currentTimeMillis()
    private var fixTime = startTime

    val app get() = RuntimeEnvironment.getApplication()

    /** Starts MainActivity from the launcher, location permission granted, catalog served here. */
    fun launch(firstRun: Boolean = false, grantLocation: Boolean = true): ActivityController<MainActivity> {
        if (catalogServer == null) catalogServer = CatalogServer(File("stubs/catalog/catalog.json")).start()
        if (grantLocation) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        // the system's app chooser, and the providers the platform creates when the app starts
        val chooser = ComponentName("android", "com.android.internal.app.ChooserActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(app.packageManager).addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture") // the phone's camera app
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        if (!firstRun) PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstTimeKey", false).apply()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        idle()
        return controller
    }

    /** Lets the screen run its animations (drawer, list) for the given time, frame by frame. */
    fun frames(activity: Activity, millis: Long = 1000) {
        val root = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        repeat((millis / 16).toInt()) {
            root.draw(canvas)
            idle(16)
        }
    }

    /** Waits for what the app does on its own threads (database, catalog) to reach the screen. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("not reached in 5 s")
    }

    fun idle(millis: Long = 0) {
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A GPS fix from the platform provider; each comes ten seconds after the one before. */
    fun fix(latitude: Double, longitude: Double, accuracy: Float? = 5f, altitude: Double? = null) {
        fixTime += 10_000
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy?.let { this.accuracy = it }
            altitude?.let { this.altitude = it }
            time = fixTime
            elapsedRealtimeNanos = (fixTime - startTime) * 1_000_000
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }

    private fun idOf(name: String): Int =
        app.resources.getIdentifier(name, "id", app.packageName).takeIf { it != 0 }
            ?: app.resources.getIdentifier(name, "id", "android")

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * One user action: "name" taps the view, menu, tab or drawer item of that id (in the open
     * dialog first), "text:A_text" taps the row or item that shows "A text", "long:name"
     * long-presses, "type:text" types into the dialog's field, "swipe:row" swipes a saved row
     * away, "scroll" scrolls the lists to their end, "touch" touches the middle of the screen,
     * "home" and "back" press those keys, "wait:ms" lets time pass, "allow" answers the
     * permission request as the system dialog's Allow does, "camera" plays the camera app.
     */
    fun act(activity: Activity, action: String) {
        val word = action.substringBefore(':')
        val arg = action.substringAfter(':')
        when (word) {
            "home" -> shadowOf(activity).clickMenuItem(android.R.id.home)
            "touch" -> activity.window.decorView.let { root ->
                val time = SystemClock.uptimeMillis()
                for (event in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                    root.dispatchTouchEvent(MotionEvent.obtain(time, time, event, root.width / 2f, root.height / 2f, 0))
                }
            }
            "back" -> activity.onBackPressed()
            "wait" -> idle(arg.toLong())
            "allow" -> shadowOf(activity).lastRequestedPermission.let { ask ->
                shadowOf(app).grantPermissions(*ask.requestedPermissions)
                activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
            }
            "camera" -> {
                // the camera app writes a plain picture to the file behind the given uri and returns
                val capture = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                    .last { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }.intent
                val photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                app.contentResolver.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!
                    .use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
                shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
            }
            "type" -> findAll(dialog()!!.window!!.decorView, EditText::class.java).first().setText(arg)
            "long" -> activity.findViewById<View>(idOf(arg)).performLongClick()
            "swipe" -> swipe(activity.findViewById(R.id.recyclerView), arg.toInt())
            "scroll" -> findAll(activity.window.decorView, RecyclerView::class.java).filter { it.isShown }
                .forEach { it.scrollToPosition(it.adapter!!.itemCount - 1) }
            "text" -> tapText(activity, arg.replace('_', ' '))
            else -> {
                val id = idOf(action)
                val view = dialog()?.findViewById<View>(id) ?: activity.findViewById<View>(id)
                val drawer = activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id)
                when {
                    view != null -> view.performClick()
                    drawer != null -> activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
                    else -> shadowOf(activity).clickMenuItem(id)
                }
            }
        }
        idle()
    }

    /**
     * Taps the row or button that shows the text: a list item of a dialog, a preference. A list may
     * still be redrawing the row that just changed, so it waits until a shown row has the text.
     */
    private fun tapText(activity: Activity, text: String) {
        var row: TextView? = null
        waitFor {
            idle(16)
            val root = dialog()?.window?.decorView?.also { root ->
                val metrics = root.resources.displayMetrics // a dialog's list gets its rows when laid out
                root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST))
                root.layout(0, 0, root.measuredWidth, root.measuredHeight)
            } ?: activity.window.decorView
            row = findAll(root, TextView::class.java).firstOrNull { it.isShown && it.text.toString() == text }
            row != null
        }
        var view: View = row!!
        while (!view.isClickable) {
            val parent = view.parent as View
            if (parent is AdapterView<*>) {
                parent.performItemClick(view, parent.getPositionForView(view), 0)
                return
            }
            view = parent
        }
        view.performClick()
    }

    private fun swipe(list: RecyclerView, row: Int) {
        val item = list.getChildAt(row)
        val y = item.top + item.height / 2f
        var time = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
            time += 16
            idle(16)
        }
        send(MotionEvent.ACTION_DOWN, item.width - 10f)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, item.width - 10f - step * item.width / 10f)
        send(MotionEvent.ACTION_UP, 0f)
        idle(1000)
    }

    private fun <T : View> findAll(root: View, type: Class<T>): List<T> = when {
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { findAll(root.getChildAt(it), type) }
        else -> emptyList()
    }

    /** The texts the screen shows, in order, each with its view's id name. */
    fun screenTexts(root: View): List<String> = findAll(root, TextView::class.java)
        .filter { it.isShown && it.text.isNotEmpty() }
        .map { (if (it.id ushr 24 in 1..0x7f) app.resources.getResourceEntryName(it.id) + ": " else "") + it.text }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun startedActivity(): Intent? = shadowOf(app).nextStartedActivity
}
