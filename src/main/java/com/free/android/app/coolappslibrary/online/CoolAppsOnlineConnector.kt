/*
 * Fetches text from a URL on a background thread and hands it to a callback. The vararg params are
 * joined into the URL by CoolAppsPathFactory, and the request uses the method given at
 * construction. The response body is read whole. On an I/O failure the callback receives null, so
 * callers must handle that case.
 */
package com.free.android.app.coolappslibrary.online

import android.os.AsyncTask
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class CoolAppsOnlineConnector(
    private val requestMethod: String,
    private val callback: (result: String?) -> Unit
) : AsyncTask<String, String, String?>() {

    /**
     * The first param is the base address and the rest are query parts. The connection and reader
     * are released in finally whether reading succeeded or not, and a failure to close is only
     * printed.
     */
    override fun doInBackground(vararg params: String): String? {
        val path = CoolAppsPathFactory.create(params)
        Log.w(CoolAppsKeys.TAG, path)
        var connection: HttpURLConnection? = null
        var reader: BufferedReader? = null
        try {
            val url = URL(path)
            connection = url.openConnection() as HttpURLConnection
            connection.readTimeout = CoolAppsKeys.READ_TIMEOUT
            connection.connectTimeout = CoolAppsKeys.CONNECTION_TIMEOUT
            connection.requestMethod = requestMethod
            connection.connect()

            // HttpURLConnection throws IOException when reading the body of an error status, so
            // such responses also end as null.
            reader = BufferedReader(InputStreamReader(connection.inputStream))
            val text = reader.readText()

            return text

        } catch (e: IOException) {
            e.printStackTrace()

            return null
        } finally {
            connection?.disconnect()
            try {
                reader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        //will be called in Main Thread, after doInBackground()
        Log.w(CoolAppsKeys.TAG, "LINK = ***$result***")
        // result is null whenever doInBackground caught an IOException.
        callback(result)
    }
}
