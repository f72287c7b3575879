/*
 * Stamps a camera photo with the current location and time, then lets the user share, edit or save
 * it. initPicture checks permissions and starts the camera, which writes to Tmp_photo.png. Later,
 * savePhotoToGallery has generateBitmap read that file. getStringsToDraw builds one line per
 * chosen item from the Location and the shared geoModel, and DrawingTools draws them before the
 * PNG is written and shown in previewPhoto. The preview's edit button opens showEditDialog, which
 * rewrites geoModel's address fields and calls savePhotoToGallery again. A stamped image appears
 * only once the camera has written the temporary photo.
 */
package com.quanoria.android.apps.gps.coordinates.drawing

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.application.ApplicationContext
import com.quanoria.android.apps.gps.coordinates.model.GeoModel
import com.quanoria.android.apps.gps.coordinates.objects.FileTool
import com.quanoria.android.apps.gps.coordinates.objects.OneToast
import com.quanoria.android.apps.gps.coordinates.objects.PermissionUtils
import com.quanoria.android.apps.gps.coordinates.objects.TimeConverter
import com.quanoria.android.apps.gps.coordinates.settings.SettingsTools
import java.io.File
import java.io.FileOutputStream

class DrawingController(private val activity: Activity, private val geoModel: GeoModel) {

    /**
     * Request code handed to startActivityForResult, so the camera's result reaches the activity
     * tagged with this value.
     */
    val requestTakePhoto = 12344

    fun initPicture(lastLocation: Location?) {
        // Without a location there is nothing to stamp, so the camera is never started.
        if (lastLocation == null) OneToast.show(R.string.noDataShare)
        else {
            val permissionsAndroidQ = arrayListOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )
            // Both permissions must be granted and the photo folder must exist or be created; if
            // either fails, the permissions are requested instead, so a folder that cannot be
            // created also leads to the permission prompt.
            if (PermissionUtils.checkPermissions(activity, permissionsAndroidQ) && FileTool.createFolders(
                    FileTool.path
                )
            ) takePhoto()
            else PermissionUtils.askForPermissions(
                activity, PermissionUtils.STORAGE_AND_CAMERA_PERMISSION, arrayListOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            )
        }
    }

    private fun takePhoto() {
        var takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // resolveActivity returns null when no app handles image capture, and then nothing
        // happens; a null share URI likewise skips the camera.
        takePictureIntent.resolveActivity(activity.packageManager)?.also {
            // The camera writes its full-size picture to this file, which generateBitmap later
            // reads by the path FileTool.path plus "Tmp_photo.png".
            val photo = File(FileTool.path, "Tmp_photo.png")
            val photoURI = FileTool.parseUriToShare(Uri.fromFile(photo), activity)
            if (photoURI != null) {
                takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                try {
                    activity.startActivityForResult(takePictureIntent, requestTakePhoto)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Builds the stamped picture, writes it as Picture.png and previews it; any exception is
     * logged and not rethrown, so callers see no failure.
     */
    fun savePhotoToGallery(lastLocation: Location?) = try {
        val fileName = "Picture.png"

        val path = File(FileTool.path + fileName)

        // The stream is closed on every path, also when there is nothing to write or writing fails.
        FileOutputStream(path).use { out ->
            if (lastLocation != null) {
                // Null when no preferences are available or the temporary photo cannot be decoded,
                // and then nothing is compressed and no preview appears.
                val resultingImage = generateBitmap(lastLocation)

                // Save and compress an image, as the PNG that its name and the share say it is
                resultingImage?.let {
                    // PNG is lossless, so the quality value 85 does not change the output.
                    it.compress(Bitmap.CompressFormat.PNG, 85, out)

                    previewPhoto(lastLocation, it)
                }
            } else Unit
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }

    /**
     * Both the text lines and their paint come from preferences, so without SharedPreferences this
     * returns null.
     */
    private fun generateBitmap(lastLocation: Location): Bitmap? {
        var drawableArrayList: ArrayList<DrawingModel>? = null

        ApplicationContext.sharedPreferences?.let {
            drawableArrayList = getStringsToDraw(it, lastLocation)
        }

        return drawableArrayList?.let {
            // Merge an image and strings
            DrawingTools.writeTextOnDrawable(FileTool.path + "Tmp_photo.png", it)
        }
    }

    /**
     * Turns the ids chosen in settings into text lines that all share one Paint, in ascending id
     * order; unknown ids and missing address fields add nothing.
     */
    private fun getStringsToDraw(sharedPreferences: SharedPreferences, lastLocation: Location): ArrayList<DrawingModel> {
        val values = ArrayList<DrawingModel>()

        // Set values order in defined from Settings
        val preferences = sharedPreferences.getStringSet(
            "photoData2",
            setOf("1", "2", "3", "4", "5", "6", "7")
        ) ?: emptySet()

        // Prepare Paint-tools
        val paint: Paint = DrawingTools.preparePaint(
            sharedPreferences,
            Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL),
            DrawingTools.convertDpToPixel(DrawingTools.DEFAULT_TEXT_SIZE, activity)
        )

        // Add to values
        val preferencesList = ArrayList(preferences)
        // The ids are sorted as strings, which matches numeric order only for single digits like
        // the seven defaults; for {"7","1"} the lines become LAT, LONG, then time and date.
        preferencesList.sort()
        preferencesList.forEach {
            // toIntOrNull turns a non-numeric id into null, which no branch matches, so that id is
            // skipped.
            when (it.toIntOrNull()) {
                1 -> {
                    // Id 1 yields two lines, latitude then longitude, in whatever format
                    // convertLatLng returns.
                    val dec = SettingsTools.convertLatLng(lastLocation.latitude, lastLocation.longitude)
                    values.add(DrawingModel("${dec.first} (LAT)", paint))
                    values.add(DrawingModel("${dec.second} (LONG)", paint))
                }
                // Null address fields are skipped rather than drawn as empty lines.
                2 -> geoModel.city?.let { values.add(DrawingModel(it, paint)) }
                3 -> geoModel.street?.let { values.add(DrawingModel(it, paint)) }
                4 -> geoModel.country?.let { values.add(DrawingModel(it, paint)) }
                5 -> geoModel.state?.let { values.add(DrawingModel(it, paint)) }
                6 -> geoModel.postcode?.let { values.add(DrawingModel(it, paint)) }
                7 -> values.add(
                    DrawingModel(
                        ("${TimeConverter.getTime(System.currentTimeMillis())} ${TimeConverter.getDate(
                            System.currentTimeMillis()
                        )}"), paint
                    )
                )
            }
        }

        return values
    }

    private fun previewPhoto(lastLocation: Location, resultingImage: Bitmap) {
        // A dialog cannot be shown on a finishing activity, so the preview is dropped.
        if (activity.isFinishing) return

        val dialogView = View.inflate(activity, R.layout.preview_photo, null)
        val preview = dialogView.findViewById<ImageView>(R.id.dialog_image_view)
        preview.setImageBitmap(resultingImage)

        val dialog = AlertDialog.Builder(activity)
        dialog.setView(dialogView)
        // Share sends Picture.png as written by savePhotoToGallery; Edit opens the address dialog;
        // Save copies the file via FileTool and shows a toast only when that call returns true.
        dialog.setPositiveButton(activity.getString(R.string.sharePlain)) { _, _ ->
            shareImage()
        }
        dialog.setNegativeButton(activity.getString(R.string.edit)) { _, _ ->
            showEditDialog(lastLocation)
        }
        dialog.setNeutralButton(activity.getString(R.string.save)) { _, _ ->
            if (FileTool.savePhoto(activity, FileTool.getPathUri("Picture.png")))
                OneToast.show(R.string.imageSaved)
        }
        dialog.show()
    }

    private fun shareImage() = try {
        val intent = Intent(Intent.ACTION_SEND)

        intent.type = "image/png"
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.myLocalization))
        // The file URI is converted so another app can be given access;
        // FLAG_GRANT_READ_URI_PERMISSION below lets the chosen app read it.
        val resultantUri: Uri? = FileTool.parseUriToShare(
            FileTool.getPathUri("Picture.png"),
            activity
        )
        intent.putExtra(Intent.EXTRA_STREAM, resultantUri)

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.chooser)))
    } catch (e: NullPointerException) {
        e.printStackTrace()
    }


    /**
     * Edit addresses and postCode before photo will be created
     */
    private fun showEditDialog(lastLocation: Location) {
        // custom dialog
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.edit_values_layout)

        // Cancel leaves geoModel unchanged and regenerates the picture from the same temporary
        // photo.
        val cancelButton = dialog.findViewById<Button>(R.id.cancelEditButton)
        cancelButton.setOnClickListener {
            dialog.dismiss()
            savePhotoToGallery(lastLocation)
        }
        val saveButton = dialog.findViewById<Button>(R.id.saveButton)
        // Save writes the edited texts into the shared geoModel, so later pictures and any other
        // holder of it see them; state is not editable here, and counter is reset to 0 before
        // regenerating.
        saveButton.setOnClickListener {
            geoModel.street = dialog.findViewById<EditText>(R.id.editStreet).text.toString()
            geoModel.city = dialog.findViewById<EditText>(R.id.editCity).text.toString()
            geoModel.country = dialog.findViewById<EditText>(R.id.editCountry).text.toString()
            geoModel.postcode =
                dialog.findViewById<EditText>(R.id.editPostCodeNumber).text.toString()
            geoModel.counter = 0
            dialog.dismiss()
            savePhotoToGallery(lastLocation)
        }

        // The fields are filled from geoModel only after the listeners are set; a null field shows
        // as blank.
        dialog.findViewById<EditText>(R.id.editStreet).setText(geoModel.street)
        dialog.findViewById<EditText>(R.id.editCity).setText(geoModel.city)
        dialog.findViewById<EditText>(R.id.editCountry).setText(geoModel.country)
        dialog.findViewById<EditText>(R.id.editPostCodeNumber).setText(geoModel.postcode)
        // The dialog is shown only while the activity is not finishing.
        if (!activity.isFinishing) dialog.show()
    }
}
