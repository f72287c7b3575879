package com.quanoria.android.apps.gps.coordinates

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageView
import java.io.File
import com.quanoria.android.apps.gps.coordinates.objects.FileTool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest {

    @Test
    fun photoGetsTheCoordinatesAndCanBeEditedSharedAndSaved() {
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(Host.app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(Host.app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val activity = Host.launch().get()
        Host.act(activity, "fab")
        assertEquals(activity.getString(R.string.noDataShare), Host.toast())

        Host.fix(52.2297, 21.0122)
        Host.act(activity, "fab")
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(80, ask.requestCode)
        shadowOf(Host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(80, ask.requestedPermissions, intArrayOf(0, 0))
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)

        // the camera app writes its picture to the file behind the given uri
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://com.quanoria.android.apps.gps.coordinates.application.GenericFileProvider/pictures/Tmp_photo.png", output.toString())
        val photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        File(FileTool.path, FileTool.CLEAR_IMAGE_FILE_NAME).outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        Host.idle()

        val preview = Host.dialog()!!.findViewById<ImageView>(R.id.dialog_image_view)
        val drawn = (preview.drawable as android.graphics.drawable.BitmapDrawable).bitmap
        val white = (0 until drawn.height step 2).sumOf { y -> (0 until drawn.width step 2).count { x -> drawn.getPixel(x, y) == Color.WHITE } }
        assertTrue("text pixels: $white", white > 100)

        Host.act(activity, "button1")
        val share = Host.startedActivity()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", share.type)
        val shared = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val picture = activity.contentResolver.openInputStream(shared)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(800, picture.width)

        // edit: the address fields, then the picture is made again
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        Host.act(activity, "button2")
        Host.dialog()!!.findViewById<EditText>(R.id.editCity).setText("Warsaw")
        Host.act(activity, "saveButton")
        assertTrue(Host.dialog()!!.findViewById<ImageView>(R.id.dialog_image_view) != null)
        Host.act(activity, "button3")
        assertEquals(activity.getString(R.string.imageSaved), Host.toast())
    }
}
