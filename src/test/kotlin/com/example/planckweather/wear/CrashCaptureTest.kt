/*
 * Checks that creating MainActivity installs a crash handler that writes the uncaught error to
 * CrashLog and then passes it on to the handler in place before. The recording handler must be set
 * before create(), and the finally block restores the original so later tests keep it.
 */
package com.example.planckweather.wear

import com.example.planckweather.core.CrashLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashCaptureTest {
  @Test fun anUncaughtExceptionIsWrittenAndHandedOn() {
    val before = Thread.getDefaultUncaughtExceptionHandler()
    val handedOn = mutableListOf<Throwable>()
    Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn += error }
    try {
      val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
      val error = IllegalStateException("boom")
      Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), error)

      val text = CrashLog.read(activity)!!
      // The log begins with the app name and its versionName.
      assertTrue(text, text.startsWith("Planck Weather 1.0 on "))
      assertTrue(text, "Thread: worker\n" in text && "java.lang.IllegalStateException: boom" in text)
      assertEquals(listOf<Throwable>(error), handedOn)
      CrashLog.clear(activity)
      assertNull(CrashLog.read(activity))
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before)
    }
  }
}
