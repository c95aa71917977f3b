/*
 * Launches MainActivity with no saved city or location and no IP place, so the screen must ask for
 * coarse location before it can load. allowLocation answers that request, and each test then waits
 * for the text the screen settles on.
 */
package com.example.planckweather.wear

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.WeatherStub

/** No city and no saved location: the screen asks for the location permission first. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
  init {
    WeatherStub.install()
    WeatherStub.ipPlace = null
  }

  @get:Rule val rule = createAndroidComposeRule<MainActivity>()

  private fun allowLocation() {
    rule.waitUntil(20_000) { shadowOf(rule.activity).lastRequestedPermission != null }
    val request = shadowOf(rule.activity).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
    // Robolectric only records the request, so the test grants coarse location itself and delivers
    // the result on the UI thread.
    shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
    rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted) }
  }

  /**
   * Matches part of a node's text, so the start of a header or an error is enough.
   */
  private fun waitFor(text: String) = rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

  @Test fun loadsForTheFixOnceAllowed() {
    val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.0; longitude = 31.2; time = System.currentTimeMillis() }
    shadowOf(rule.activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    allowLocation()
    // The header reads Here, the name given when the Geocoder names no place.
    waitFor("☀️ Here")
  }

  @Test fun showsTheErrorWithoutAFix() {
    allowLocation()
    waitFor("Couldn't find your location")
  }
}
