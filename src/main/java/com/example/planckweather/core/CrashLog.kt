package com.example.planckweather.core

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Last-crash capture: an uncaught-exception handler writes the stack trace plus device/app info to a
 * local file, then passes the crash on to the previously installed handler.
 */
object CrashLog {
    private fun file(context: Context) = File(context.filesDir, "last_crash.txt")

    fun install(context: Context) {
        // The application context is kept so the handler holds no Activity.
        val appContext = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val versionName = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
                // Overwrites the file, so only the latest crash is kept.
                file(appContext).writeText(
                    "Planck Weather $versionName on ${Build.MANUFACTURER} ${Build.MODEL}, " +
                        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
                        "Thread: ${thread.name}\n\n${error.stackTraceToString()}",
                )
            }
            // Runs even if writing failed, because runCatching swallows those errors. When no
            // earlier handler exists, nothing further is called.
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Null when no crash has been recorded or it was cleared.
     */
    fun read(context: Context): String? =
        file(context).takeIf { it.exists() }?.readText()

    fun clear(context: Context) {
        file(context).delete()
    }
}
