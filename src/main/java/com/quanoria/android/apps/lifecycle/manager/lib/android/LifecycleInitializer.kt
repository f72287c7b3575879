/*
 * Builds the one LifecycleManager from the application context during androidx.startup and stores
 * it in LifecycleManager.instance, with no initializer dependencies.
 */
package com.quanoria.android.apps.lifecycle.manager.lib.android

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.startup.Initializer

class LifecycleInitializer : Initializer<LifecycleManager> {

    override fun create(context: Context): LifecycleManager {
        Log.d("halo_lifecycle_lib", arrayOf<Any>("LifecycleManagerImpl.initialize").joinToString(" "))

        // A second create call throws IllegalArgumentException instead of replacing the stored
        // manager.
        require(LifecycleManager.instance == null) { "already initialized" }
        return LifecycleManager(context.applicationContext as Application).apply { LifecycleManager.instance = this }
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf()
}
