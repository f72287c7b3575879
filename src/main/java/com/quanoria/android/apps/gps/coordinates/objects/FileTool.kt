/*
 * Builds and shares the app's temporary picture and KML file locations. Both folders sit under the
 * app's external files directory, so every path and URI here is null when there is no app context
 * or that directory is unavailable. A file URI from getPathUri or getKmlPathUri can be passed to
 * parseUriToShare to get a shareable form, or to savePhoto to copy the picture into the media
 * store.
 */
package com.quanoria.android.apps.gps.coordinates.objects

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.quanoria.android.apps.gps.coordinates.application.ApplicationContext
import java.io.File

object FileTool {

    const val IMAGE_FILE_NAME = "Picture.png"
    const val CLEAR_IMAGE_FILE_NAME = "Tmp_photo.png"
    const val KML_FILE_NAME = "Gps_data.kml"

    // Creates every missing folder of the path, one level at a time
    fun createFolders(path: String?): Boolean = path?.let { aPath ->
        StringBuilder("/").apply {
            // Trailing empty parts are dropped, and inner ones are skipped below; for "/a/b/" the
            // parts are "", "a", "b", so "/a/" and then "/a/b/" are checked.
            aPath.split('/').dropLastWhile { it.isEmpty() }.forEach { folder ->
                if (folder.isNotEmpty()) {
                    append(folder)
                    append("/")
                    // Existing folders are left alone, and the first failed mkdir returns false
                    // from the whole function, so deeper levels are never tried.
                    File(this.toString()).takeIf { !it.exists() }?.mkdir()?.apply {
                        if (!this) return false
                    }
                }
            }
        }.run { true }
    } ?: false

    private val filesDir
        get() = ApplicationContext.getAppContext()?.getExternalFilesDir(null)?.toString()

    /**
     * Ends with a slash so a file name can be appended directly, as the two URI helpers do.
     */
    val path: String?
        get() = filesDir?.plus("/tmp_pictures/")

    val kmlPath: String?
        get() = filesDir?.plus("/tmp_files/")

    fun getKmlPathUri(fileName: String): Uri? = kmlPath?.let { Uri.parse("file://$it$fileName") }

    fun getPathUri(fileName: String): Uri? = path?.let { Uri.parse("file://$it$fileName") }

    fun parseUriToShare(pathUri: Uri?, context: Activity): Uri? {
        // From API 24 the file URI becomes a content URI from the FileProvider registered under
        // the package name plus ".application.GenericFileProvider"; older versions get the file
        // URI back unchanged.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) pathUri?.let {
            pathUri.path?.let { path ->
                FileProvider.getUriForFile(context, "${context.applicationContext.packageName}.application.GenericFileProvider", File(path))
            }
        } else pathUri
    }

    /**
     * False for a null URI, a URI without a path, or any thrown error.
     */
    fun savePhoto(context: Context, pathUri: Uri?): Boolean = pathUri?.let {
        pathUri.path?.let { path ->
            try {
                File(path).run {
                    // The media store answers null when it stored nothing.
                    MediaStore.Images.Media.insertImage(context.contentResolver, absolutePath, name, name) != null
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                false
            }
        }
    } ?: false
}
