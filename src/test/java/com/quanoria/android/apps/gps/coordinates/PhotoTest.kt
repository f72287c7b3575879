/*
 * Runs the photo flow end to end: the floating button needs a fix, asks for a permission and
 * starts a camera capture into a FileProvider file. The preview dialog that follows can then be
 * shared, edited or saved. Native graphics mode is needed so the drawn bitmap has real pixels to
 * count.
 */
package com.quanoria.android.apps.gps.coordinates

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageView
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
        val activity = Host.launch().get()
        Host.act(activity, "fab")
        assertEquals(activity.getString(R.string.noDataShare), Host.toast())

        Host.fix(52.2297, 21.0122)
        Host.act(activity, "fab")
        // 80 is the photo's permission request code; acting "allow" grants it and lets the capture
        // start.
        assertEquals(80, shadowOf(activity).lastRequestedPermission.requestCode)
        Host.act(activity, "allow")
        val capture = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        assertEquals("content://com.quanoria.android.apps.gps.coordinates.application.GenericFileProvider/pictures/Tmp_photo.png",
            capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString())
        Host.act(activity, "camera")

        val preview = Host.dialog()!!.findViewById<ImageView>(R.id.dialog_image_view)
        val drawn = (preview.drawable as android.graphics.drawable.BitmapDrawable).bitmap
        // Samples every second pixel in each direction, a quarter of the image, and counts pure
        // white ones; more than 100 means the coordinate text was drawn on the picture.
        val white = (0 until drawn.height step 2).sumOf { y -> (0 until drawn.width step 2).count { x -> drawn.getPixel(x, y) == Color.WHITE } }
        assertTrue("text pixels: $white", white > 100)

        Host.act(activity, "button1")
        val share = Host.startedActivity()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", share.type)
        val shared = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val picture = activity.contentResolver.openInputStream(shared)!!.use { BitmapFactory.decodeStream(it) }
        // The shared file decodes to a picture 800 pixels wide.
        assertEquals(800, picture.width)

        // edit: the address fields, then the picture is made again
        Host.act(activity, "fab")
        Host.act(activity, "camera")
        Host.act(activity, "button2")
        Host.dialog()!!.findViewById<EditText>(R.id.editCity).setText("Warsaw")
        Host.act(activity, "saveButton")
        // After the address edit is saved, the preview dialog is shown again with its image.
        assertTrue(Host.dialog()!!.findViewById<ImageView>(R.id.dialog_image_view) != null)
        Host.act(activity, "button3")
        assertEquals(activity.getString(R.string.imageSaved), Host.toast())
    }
}
