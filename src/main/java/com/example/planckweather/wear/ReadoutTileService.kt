/*
 * Builds the watch Tile. On each request it loads a reading and lays out a column with the place
 * header and one bold line per configured unit, or the error message if loading failed. Units,
 * clothing and alignment come from the same Settings keys that MainActivity writes, and the Tile
 * asks to be refreshed every 30 minutes. The work runs in a coroutine scope tied to the service,
 * is returned as the ListenableFuture the Tile API expects, and is cancelled in onDestroy.
 */
package com.example.planckweather.wear

import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.ColorBuilders
import androidx.wear.protolayout.DimensionBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.protolayout.ModifiersBuilders
import androidx.wear.protolayout.ResourceBuilders
import androidx.wear.protolayout.TimelineBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileBuilders
import androidx.wear.tiles.TileService
import com.example.planckweather.core.Align
import com.example.planckweather.core.Settings
import com.example.planckweather.core.Weather
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.guava.future

/**
 * Tile showing the readouts configured for the watch, refreshed every 30 minutes; shows
 * the error message when loading fails.
 */
class ReadoutTileService : TileService() {

  /**
   * SupervisorJob keeps one failed request from cancelling the scope for later requests;
   * Main.immediate skips the extra dispatch when already on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  override fun onTileRequest(requestParams: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile> =
    scope.future {
      val settings = Settings(this@ReadoutTileService)
      // Settings.stack turns the stored unit pair into the list of units to show; the size of that
      // list sets the font size below.
      val stack = Settings.stack(settings.units(WATCH_KEY))
      val result = runCatching { Weather.reading(this@ReadoutTileService) }

      val column = LayoutElementBuilders.Column.Builder()
        .setHorizontalAlignment(
          when (settings.align(WATCH_KEY, Align.CENTER)) {
            Align.START -> LayoutElementBuilders.HORIZONTAL_ALIGN_START
            Align.CENTER -> LayoutElementBuilders.HORIZONTAL_ALIGN_CENTER
            Align.END -> LayoutElementBuilders.HORIZONTAL_ALIGN_END
          },
        )
      // Both branches fill the same column. Example: with two units each line is 20sp, with a
      // single unit it is 26sp.
      result.fold(
        onSuccess = { r ->
          column.addContent(text("${r.icon} ${r.place}", 13f, GREY))
          column.addContent(spacer(6f))
          stack.forEach { unit ->
            column.addContent(
              text(unit.format(r, settings.clothing), if (stack.size > 1) 20f else 26f, WHITE, bold = true),
            )
            // Skip empty captions.
            if (unit.caption.isNotEmpty()) column.addContent(text(unit.caption, 11f, GREY))
          }
        },
        onFailure = { column.addContent(text(it.message ?: "Couldn't load", 12f, GREY)) },
      )

      // The Box expands to the whole tile, so the tap modifier opens the app from anywhere on it.
      val root = LayoutElementBuilders.Box.Builder()
        .setWidth(DimensionBuilders.expand())
        .setHeight(DimensionBuilders.expand())
        .setModifiers(openAppOnTap())
        .addContent(column.build())
        .build()

      TileBuilders.Tile.Builder()
        .setResourcesVersion(RESOURCES_VERSION)
        .setFreshnessIntervalMillis(30 * 60 * 1000L)
        .setTileTimeline(TimelineBuilders.Timeline.fromLayoutElement(root))
        .build()
    }

  override fun onTileResourcesRequest(requestParams: RequestBuilders.ResourcesRequest) =
    scope.future { ResourceBuilders.Resources.Builder().setVersion(RESOURCES_VERSION).build() }

  override fun onDestroy() {
    super.onDestroy()
    // Cancels any tile or resource request that is still loading when the service goes away.
    scope.cancel()
  }

  /**
   * Names this package and MainActivity, so a tap opens the settings screen.
   */
  private fun openAppOnTap(): ModifiersBuilders.Modifiers =
    ModifiersBuilders.Modifiers.Builder()
      .setClickable(
        ModifiersBuilders.Clickable.Builder()
          .setId("open")
          .setOnClick(
            ActionBuilders.LaunchAction.Builder()
              .setAndroidActivity(
                ActionBuilders.AndroidActivity.Builder()
                  .setPackageName(packageName)
                  .setClassName(MainActivity::class.java.name)
                  .build(),
              )
              .build(),
          )
          .build(),
      )
      .build()

  private companion object {
    const val RESOURCES_VERSION = "1"
    const val WHITE = 0xFFFFFFFF.toInt()
    const val GREY = 0xFFB0B0C8.toInt()

    // Every line of text is limited to one line; size is in sp, and bold is used only for the unit
    // readouts.
    fun text(s: String, size: Float, color: Int, bold: Boolean = false): LayoutElementBuilders.LayoutElement =
      LayoutElementBuilders.Text.Builder()
        .setText(s)
        .setMaxLines(1)
        .setFontStyle(
          LayoutElementBuilders.FontStyle.Builder()
            .setSize(DimensionBuilders.sp(size))
            .setColor(ColorBuilders.argb(color))
            .setWeight(if (bold) LayoutElementBuilders.FONT_WEIGHT_BOLD else LayoutElementBuilders.FONT_WEIGHT_NORMAL)
            .build(),
        )
        .build()

    // Height is in dp, unlike the text sizes, which are in sp.
    fun spacer(height: Float): LayoutElementBuilders.LayoutElement =
      LayoutElementBuilders.Spacer.Builder().setHeight(DimensionBuilders.dp(height)).build()
  }
}
