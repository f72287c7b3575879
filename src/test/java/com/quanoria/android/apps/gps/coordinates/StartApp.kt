package com.quanoria.android.apps.gps.coordinates

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command (README): Android is the app's host, here Robolectric. Launches MainActivity
 * as the launcher does, location permission granted, hands the fixes of -Dfix to the GPS provider,
 * does the user's actions of -Dtap, then prints what the screen shows and writes a screenshot.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppHost::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHost {
    @Test
    fun run() {
        // the activity showing now: a language change recreates it, and the controller follows
        val controller = Host.launch(firstRun = System.getProperty("firstRun") == "true")
        System.getProperty("fix").orEmpty().split(' ', ';').filter { it.isNotBlank() }.forEach {
            val (lat, lng) = it.split(',').map(String::toDouble)
            Host.fix(lat, lng)
        }
        System.getProperty("tap").orEmpty().split(' ').filter { it.isNotBlank() }.forEach { action ->
            val toast = ShadowToast.getLatestToast()
            Host.act(controller.get(), action)
            Thread.sleep(300) // what the app does on its own threads (database, address, catalog)
            Host.frames(controller.get(), 500)
            println("> $action" + (ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { "   toast: ${Host.toast()}" } ?: ""))
            Host.startedActivity()?.let { started ->
                println("  started: ${describe(started)}")
                // Android opens the app's own screens: the "more apps" screen, say
                if (started.component?.packageName == Host.app.packageName) {
                    val opened = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup().get()
                    Thread.sleep(500)
                    Host.idle()
                    Host.screenTexts(opened.window.decorView).forEach { println("    $it") }
                }
            }
        }
        val activity = controller.get()
        println("== screen")
        Host.screenTexts(activity.window.decorView).forEach { println(it) }
        Host.dialog()?.let { dialog ->
            println("== dialog")
            Host.screenTexts(dialog.window!!.decorView).forEach { println(it) }
        }
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        Host.dialog()?.window?.decorView?.let { dialog ->
            val canvas = Canvas(bitmap)
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val file = File(System.getProperty("screenshot", "target/screenshot.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: $file")
    }

    private fun describe(intent: Intent): String = "$intent " + (intent.extras?.keySet()?.associateWith {
        intent.extras!!.get(it).let { value -> if (value is Intent) describe(value) else if (value is Array<*>) value.toList() else value }
    } ?: "")
}
