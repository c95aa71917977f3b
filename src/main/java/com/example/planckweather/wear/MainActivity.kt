/*
 * Hosts the watch's screen: it loads one weather reading, shows it in every temperature unit, and
 * offers radio lists for clothing, top unit, bottom unit and alignment. Each choice is written to
 * Settings under WATCH_KEY and mirrored in local Compose state. It then calls
 * refreshTileAndComplication so the Tile and the Complication redraw from those same settings. The
 * reading is held as a nullable Result: null means still loading, a failure shows its message, and
 * a success fills the header and the per-unit rows. The permission launcher bumps a counter that
 * re-keys the load effect.
 */
package com.example.planckweather.wear

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.material.CircularProgressIndicator
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.ListHeader
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import androidx.wear.compose.material.ToggleChip
import androidx.wear.compose.material.ToggleChipDefaults
import androidx.wear.tiles.TileService
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester
import com.example.planckweather.core.Align
import com.example.planckweather.core.Clothing
import com.example.planckweather.core.CrashLog
import com.example.planckweather.core.Reading
import com.example.planckweather.core.Settings
import com.example.planckweather.core.TempUnit
import com.example.planckweather.core.Weather

/** Bare Wear activity hosting the Compose content. */
class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    CrashLog.install(this)
    setContent { WatchScreen() }
  }
}

@Composable
private fun WatchScreen() {
    val context = LocalContext.current
    // remember keeps one Settings instance across recompositions; the state below is seeded from
    // it once and then updated alongside each write.
    val settings = remember { Settings(context) }
    var clothing by remember { mutableStateOf(settings.clothing) }
    // A pair whose first is the top unit and second the bottom unit; after each setUnits call it
    // is read back from Settings.
    var units by remember { mutableStateOf(settings.units(WATCH_KEY)) }
    var align by remember { mutableStateOf(settings.align(WATCH_KEY, Align.CENTER)) }
    // Null until the first load finishes, then either the reading or the caught exception, which
    // the list below branches on.
    var reading by remember { mutableStateOf<Result<Reading>?>(null) }
    var permissionAsked by remember { mutableStateOf(0) } // bumped after the dialog; re-triggers the load effect

    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { permissionAsked++ }

    // Load a reading on open and again after the permission dialog. Without a city and without a
    // location fix, the first run asks for the location permission instead of loading.
    LaunchedEffect(permissionAsked) {
        // refreshLocation is only called when no city is set, and the dialog is only shown on the
        // first run. Example: with a blank city, no fix and a counter of 0, the dialog opens;
        // after the dialog the counter is 1, so the effect falls through and loads even without a
        // fix.
        if (settings.city.isBlank() && !Weather.refreshLocation(context) && permissionAsked == 0) {
            locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
            return@LaunchedEffect
        }
        // runCatching turns any exception from the fetch into a failed Result, so the error branch
        // shows its message instead of the screen crashing.
        reading = runCatching { Weather.reading(context) }
        refreshTileAndComplication(context) // let the Tile and Complication pick up the new reading
    }

    ScalingLazyColumn(modifier = Modifier.fillMaxWidth()) {
        // loaded is null both while loading and on failure, so the when checks reading first to
        // tell the two apart.
        val loaded = reading?.getOrNull()
        when {
            // First fetch hasn't returned.
            reading == null -> item { CircularProgressIndicator() }
            loaded == null -> item {
                Text(
                    text = reading?.exceptionOrNull()?.message ?: "Couldn't load",
                    style = MaterialTheme.typography.caption2,
                )
            }
            else -> {
                item { ListHeader { Text("${loaded.icon} ${loaded.place}") } }
                // One row per TempUnit entry, each formatting the same reading for the current
                // clothing; it recomposes when clothing changes.
                items(TempUnit.entries.size) { i ->
                    val u = TempUnit.entries[i]
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = u.format(loaded, clothing),
                            style = MaterialTheme.typography.title3,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = u.title,
                            style = MaterialTheme.typography.caption3,
                            color = MaterialTheme.colors.onSurfaceVariant
                        )
                    }
                }
            }
        }
        item { ListHeader { Text("Clothing") } }
        items(Clothing.entries.size) { i ->
            val c = Clothing.entries[i]
            Radio(c.title, clothing == c) {
                // Persists first, then updates the state that moves the radio check, then asks the
                // Tile and the Complication to re-render.
                settings.clothing = c; clothing = c
                refreshTileAndComplication(context)
            }
        }
        item { ListHeader { Text("Temperature units") } }
        items(TempUnit.entries.size) { i ->
            val u = TempUnit.entries[i]
            Radio(u.title, units.first == u) {
                // Keeps the current bottom unit and re-reads the pair from Settings rather than
                // building it locally, so the state matches what was stored.
                settings.setUnits(WATCH_KEY, u, units.second)
                units = settings.units(WATCH_KEY)
                refreshTileAndComplication(context)
            }
        }
        item { ListHeader { Text("Bottom unit") } }
        items(TempUnit.entries.size) { i ->
            val u = TempUnit.entries[i]
            // units.second holds the bottom unit of the stacked pair and is listed from the same TempUnit entries.
            Radio(u.title, units.second == u) {
                // Mirror of the top-unit row: keeps the top unit and replaces only the bottom one.
                settings.setUnits(WATCH_KEY, units.first, u)
                units = settings.units(WATCH_KEY)
                refreshTileAndComplication(context)
            }
        }
        item { ListHeader { Text("Alignment") } }
        items(Align.entries.size) { i ->
            val a = Align.entries[i]
            Radio(a.title, align == a) {
                // Alignment only affects the Tile layout; this screen stores it and requests a
                // refresh.
                settings.setAlign(WATCH_KEY, a); align = a
                refreshTileAndComplication(context)
            }
        }
    }
}

@Composable
private fun Radio(label: String, checked: Boolean, onClick: () -> Unit) {
    // onCheckedChange ignores the new checked value and just calls onClick, so tapping the row
    // that is already selected re-applies the same choice.
    ToggleChip(
        checked = checked,
        onCheckedChange = { onClick() },
        label = { Text(label, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        toggleControl = { Icon(ToggleChipDefaults.radioIcon(checked), null) },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Tell the Tile and the Complication to refresh, so they pick up the latest settings and reading. */
fun refreshTileAndComplication(context: Context) {
    // Both calls only request a refresh by service class; each service then reloads its own
    // reading and settings.
    TileService.getUpdater(context).requestUpdate(ReadoutTileService::class.java)
    ComplicationDataSourceUpdateRequester.create(
        context, ComponentName(context, ReadoutComplicationService::class.java)
    ).requestUpdateAll()
}

/**
 * Settings key shared by this screen, the Tile and the Complication, so all three read the same
 * units and alignment.
 */
const val WATCH_KEY = "watch"
