/*
 * Tests Weather.reading and Weather.refreshLocation over WeatherStub, with Geocoder shadowed by
 * NamingGeocoder so each test picks the place name. reading prefers the saved city, then the saved
 * location, and otherwise throws with a message. refreshLocation returns whether it saved a
 * location, taken from a platform fix or else from the IP answer.
 */
package com.example.planckweather.core

import android.Manifest
import android.app.Application
import android.location.Address
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.example.planckweather.awaitOnMain
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.guava.future
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.location.Geocoder
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.WeatherStub

/** The watch's Geocoder: names every fix [locality], or nothing while that is null. */
@Implements(Geocoder::class)
class NamingGeocoder {
  /**
   * One Address carrying locality, or an empty list while it is null; the coordinates and
   * maxResults are ignored.
   */
  @Implementation fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
    listOfNotNull(locality?.let { name -> Address(Locale.UK).apply { locality = name } })

  companion object { var locality: String? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NamingGeocoder::class])
class WeatherTest {
  private val context = ApplicationProvider.getApplicationContext<Application>()
  private val settings = Settings(context)

  init {
    WeatherStub.install()
    // With no IP place, the IP fallback saves nothing unless a test sets one.
    WeatherStub.ipPlace = null
  }

  /**
   * The message that reading throws with; if reading succeeds, the !! fails the test.
   */
  private fun failure() = runCatching { runBlocking { Weather.reading(context) } }.exceptionOrNull()!!.message!!

  @Test fun readsTheSavedCityElseTheSavedLocation() {
    settings.city = "oslo"
    // oslo was saved but the reading names Oslo, and its temperature is in kelvin: -3.5 + 273.15.
    assertEquals(Reading(-3.5 + 273.15, 80.0, 4.0, "Oslo", 71), runBlocking { Weather.reading(context) })
    // A blank city passes over to the saved location and its stored name.
    settings.city = ""
    settings.lastLocation = Triple(30.1, 31.0, "Giza")
    assertEquals(Reading(24.0 + 273.15, 40.0, 3.5, "Giza", 0), runBlocking { Weather.reading(context) })
  }

  @Test fun failsWithoutAPlaceOrForAnUnknownCity() {
    // No city, no saved location and no IP place.
    assertTrue(failure().startsWith("Couldn't find your location."))
    settings.city = "Atlantis"
    assertEquals("Couldn't find Atlantis", failure())
  }

  // The fused client fails under Robolectric (no Play services), so the platform's fix is used.
  private fun refresh() = CoroutineScope(Dispatchers.IO).future { Weather.refreshLocation(context) }.awaitOnMain()

  @Test fun refreshLocationSavesThePlatformFixNamedByGeocoder() {
    assertFalse(refresh())
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 51.5; longitude = -0.125; time = System.currentTimeMillis() }
    shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    NamingGeocoder.locality = "Westminster"
    assertTrue(refresh())
    assertEquals(Triple(51.5, -0.125, "Westminster"), settings.lastLocation)
    NamingGeocoder.locality = null
    // A fix the Geocoder cannot name is still saved, as Here.
    assertTrue(refresh())
    assertEquals("Here", settings.lastLocation!!.third)
  }

  @Test fun refreshLocationFallsBackToTheIpPlace() {
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    settings.lastLocation = Triple(1.0, 2.0, "Earlier")
    assertFalse(refresh()) // the IP answer has no place
    assertEquals(Triple(1.0, 2.0, "Earlier"), settings.lastLocation)
    WeatherStub.ipPlace = "Reykjavik"
    assertTrue(refresh())
    // The IP place is saved with (approx.) appended, at WeatherStub's coordinates for it.
    assertEquals("Reykjavik (approx.)", settings.lastLocation!!.third)
    assertEquals(64.15, settings.lastLocation!!.first, 1e-4)
  }
}
