/*
 * Runs Updates.check against a local HttpServer whose one route returns whatever manifest holds
 * when the request arrives, so each test swaps the JSON between calls.
 */
package com.example.planckweather.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Updates.check against a manifest served on loopback; the app's own versionCode is 1. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
  private var manifest = ""
  /**
   * Port 0 lets the system pick a free port; url reads it back once the server has started.
   */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/update.json") { ex ->
      val body = manifest.toByteArray()
      ex.sendResponseHeaders(200, body.size.toLong())
      ex.responseBody.use { it.write(body) }
    }
    start()
  }
  private val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}/update.json"

  @After fun stop() = server.stop(0)

  private fun check(platform: String) = runBlocking { Updates.check(ApplicationProvider.getApplicationContext<Context>(), url, platform) }

  @Test fun offersAHigherVersionForThePlatform() {
    manifest = """{"android": {"versionCode": 2, "versionName": "1.1", "url": "a.apk"},
      "wear": {"versionCode": 3, "versionName": "1.2", "url": "w.apk", "notes": "x"}}"""
    assertEquals(Update("1.2", "w.apk"), check("wear"))
    // phone reads the android entry; an entry is offered only when its versionCode is above the
    // app's 1, and a platform with no entry gives null.
    assertEquals(Update("1.1", "a.apk"), check("phone"))
    manifest = """{"android": {"versionCode": 1, "versionName": "1.0", "url": "a.apk"}}"""
    assertNull(check("android"))
    assertNull(check("wear"))
  }

  @Test fun nullOnBadJsonOrNoServer() {
    // Truncated JSON and a refused connection both give null rather than an exception.
    manifest = """{"android": {"versionCode": "#"""
    assertNull(check("android"))
    server.stop(0)
    assertNull(check("android"))
  }
}
