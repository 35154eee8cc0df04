/*
 * Starts the DJI SDK in two phases. attachBaseContext records whether the native helper installed,
 * and onCreate loads DjiBootstrap by reflection and calls start(Application) only when it did.
 * Progress and errors go through emit(), which updates the volatile lastStatus and broadcasts
 * inside this package. A screen can read the latest value or listen for changes. sdkRegistered and
 * productConnected are shared flags declared here but never set by this class.
 */
package com.priratra.arcadastral

import android.app.Application
import android.content.Context
import android.content.Intent
import com.cySdkyc.clx.Helper

/**
 * Installs the DJI helper in attachBaseContext() before the SDK bootstrap
 * is started in onCreate().
 */
class MiniFlightApplication : Application() {
    companion object {
        const val ACTION_STATUS = "com.priratra.arcadastral.STATUS"
        const val EXTRA_STATUS = "status"

        /**
         * A reader that missed the broadcast can still get the last emitted message from here.
         */
        @Volatile
        var lastStatus: String = "Starting application…"

        @Volatile
        var sdkRegistered: Boolean = false

        @Volatile
        var productConnected: Boolean = false
    }

    private var helperReady = false

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Without a base context the install is skipped and helperReady stays false, so onCreate
        // emits the initial status.
        if (base == null) {
            return
        }
        // Throwable is caught so native load errors such as UnsatisfiedLinkError become a status
        // message instead of a crash.
        try {
            Helper.install(this)
            helperReady = true
            lastStatus = "DJI Helper loaded. Starting SDK…"
        } catch (t: Throwable) {
            helperReady = false
            lastStatus = "DJI MSDK native helper failed on this Android device.\n" +
                    "${t.javaClass.simpleName}: ${t.message ?: "No detail"}"
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Do not touch bootstrap here. DJI Helper was not installed successfully.
        if (!helperReady) {
            emit(lastStatus)
            return
        }

        // Load and start the SDK bootstrap by reflection.
        try {
            // DjiBootstrap needs a no-arg constructor and a public start(Application) method, or
            // this throws and is reported below.
            val bootstrapClass = Class.forName("com.priratra.arcadastral.DjiBootstrap")
            val bootstrap = bootstrapClass.getDeclaredConstructor().newInstance()
            val start = bootstrapClass.getMethod("start", Application::class.java)
            start.invoke(bootstrap, this)
        } catch (t: Throwable) {
            // Reflection wraps failures, e.g. an exception inside start arrives as
            // InvocationTargetException. Following the chain to its last cause reports the real
            // error.
            val root = generateSequence(t) { it.cause }.last()
            emit(
                "DJI SDK initialization unavailable on this device.\n" +
                        "${root.javaClass.simpleName}: ${root.message ?: "No detail"}"
            )
        }
    }

    /**
     * setPackage limits delivery to receivers in this app. lastStatus is set first so it matches
     * what was broadcast.
     */
    fun emit(message: String) {
        lastStatus = message
        sendBroadcast(
            Intent(ACTION_STATUS)
                .setPackage(packageName)
                .putExtra(EXTRA_STATUS, message)
        )
    }
}
