/*
 * Drives the whole app under Robolectric and prints what each surface shows, asserting nothing.
 * init seeds WeatherStub and an optional city or GPS fix before the rule launches MainActivity.
 * start() answers a location prompt if one comes and waits for loading to end. It then prints the
 * watch screen's semantics tree, the tile's layout tree and the short and long complication texts.
 */
package com.example.planckweather

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import androidx.wear.tiles.RequestBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.LongTextComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import com.example.planckweather.core.Settings
import com.example.planckweather.wear.MainActivity
import com.example.planckweather.wear.ReadoutComplicationService
import com.example.planckweather.wear.ReadoutTileService
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.WeatherStub

/**
 * Starts the app as a watch would, with the weather stand-in running, and prints what the watch
 * screen, the Tile and the Complication show: `mvn -Pstart test -Dcity=Oslo`, or, without a city,
 * `-Dlat=59.9 -Dlon=10.7` for a location fix (the location permission is granted when asked).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w240dp-h8000dp") // a tall round screen composes the whole list at once
class Start {
  private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

  /**
   * Runs before the rule property below is initialised, so the city and the fix are in place
   * before MainActivity starts.
   */
  init {
    WeatherStub.install()
    System.getProperty("city")?.let { Settings(app).city = it }
    val lat = System.getProperty("lat")?.toDouble()
    val lon = System.getProperty("lon")?.toDouble()
    if (lat != null && lon != null) {
      val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() }
      shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }
  }

  @get:Rule val rule = createAndroidComposeRule<MainActivity>()

  /**
   * Counts the screen as loading while any indeterminate progress indicator is in the tree.
   */
  private fun loading() = rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()

  @Test fun start() {
    val activity = shadowOf(rule.activity)
    // Stops at whichever comes first, the reading loaded or a permission request; waitUntil throws
    // after 60 s.
    rule.waitUntil(60_000) { !loading() || activity.lastRequestedPermission != null }
    // Robolectric only records the request, so this grants coarse location and delivers the result
    // by hand, reporting every requested permission as granted.
    activity.lastRequestedPermission?.let { request ->
      shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
      val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
      rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted) }
    }
    // Returns at once when no prompt came, as loading had already ended.
    rule.waitUntil(60_000) { !loading() }

    println("== Watch screen")
    // A toggleable node prints a (•) or ( ) marker and its children's texts, where its label sits;
    // a text node prints its text without visiting its children; any other node recurses.
    fun show(node: SemanticsNode) {
      val checked = node.config.getOrNull(SemanticsProperties.ToggleableState)
      val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
      val children = node.children.flatMap { it.config.getOrNull(SemanticsProperties.Text) ?: emptyList() }.joinToString(" ")
      when {
        checked != null -> println((if (checked == ToggleableState.On) "(•) " else "( ) ") + children)
        text != null -> println(text)
        else -> node.children.forEach(::show)
      }
    }
    show(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())

    println("== Tile")
    val tileService = Robolectric.buildService(ReadoutTileService::class.java).create().get()
    // awaitOnMain idles the main looper, where the tile's work resumes.
    val tile = tileService.onTileRequest(RequestBuilders.TileRequest.Builder().build()).awaitOnMain()
    // Walks Box and Column contents and prints each Text with its size and a bold mark; spacers
    // and other elements print nothing.
    fun show(element: LayoutElementBuilders.LayoutElement): Unit = when (element) {
      is LayoutElementBuilders.Box -> element.contents.forEach(::show)
      is LayoutElementBuilders.Column -> element.contents.forEach(::show)
      is LayoutElementBuilders.Text -> println(element.text + "  [" + element.fontStyle?.size?.value + " sp" +
        (if (element.fontStyle?.weight == LayoutElementBuilders.FONT_WEIGHT_BOLD) ", bold]" else "]"))
      else -> Unit
    }
    tile.tileTimeline?.layout?.let(::show)

    println("== Complication")
    val complications = Robolectric.buildService(ReadoutComplicationService::class.java).create().get()
    // Each type is requested with complication id 0 inside runBlocking, since
    // onComplicationRequest suspends.
    for (type in listOf(ComplicationType.SHORT_TEXT, ComplicationType.LONG_TEXT)) {
      @Suppress("DEPRECATION")
      val data: ComplicationData? = runBlocking { complications.onComplicationRequest(ComplicationRequest(0, type, false)) }
      // A short text's null title is dropped by listOfNotNull, so only its text prints.
      fun ComplicationData.text() = when (this) {
        is ShortTextComplicationData -> listOfNotNull(title?.getTextAt(app.resources, Instant.now()), text.getTextAt(app.resources, Instant.now())).joinToString(" ")
        is LongTextComplicationData -> text.getTextAt(app.resources, Instant.now()).toString()
        else -> toString()
      }
      println("$type: " + (data?.text() ?: "(no data)"))
    }
  }
}
