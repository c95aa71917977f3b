// Stand-in for the Wear Tiles library (androidx.wear.tiles), which no registry reached here serves.
// Only the members this project calls; the builders keep what they are given so that a tile can be
// read back. TileService.getUpdater records update requests, standing in for the watch's tile host.
package androidx.wear.tiles

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.wear.protolayout.ResourceBuilders
import androidx.wear.protolayout.TimelineBuilders
import com.google.common.util.concurrent.ListenableFuture

abstract class TileService : Service() {
  abstract fun onTileRequest(requestParams: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile>

  abstract fun onTileResourcesRequest(requestParams: RequestBuilders.ResourcesRequest): ListenableFuture<ResourceBuilders.Resources>

  /** The tile host's binding is not rebuilt here: it calls the request methods directly. */
  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    @JvmStatic fun getUpdater(@Suppress("UNUSED_PARAMETER") context: Context) = TileUpdater()
  }
}

class TileUpdater {
  /**
   * Only appends the class to the shared list, and the context passed to getUpdater is ignored;
   * the library's updater instead asks the watch's tile host to fetch a new tile through
   * onTileRequest.
   */
  fun requestUpdate(tileService: Class<out TileService>) {
    synchronized(requests) { requests += tileService }
  }

  companion object {
    /** Every update request in order, as the tile host received them. */
    val requests = mutableListOf<Class<out TileService>>()
  }
}

object RequestBuilders {
  class TileRequest {
    class Builder { fun build() = TileRequest() }
  }

  class ResourcesRequest {
    class Builder { fun build() = ResourcesRequest() }
  }
}

object TileBuilders {
  class Tile(val resourcesVersion: String, val freshnessIntervalMillis: Long, val tileTimeline: TimelineBuilders.Timeline?) {
    class Builder {
      private var resourcesVersion = ""
      private var freshnessIntervalMillis = 0L
      private var tileTimeline: TimelineBuilders.Timeline? = null
      fun setResourcesVersion(version: String) = apply { resourcesVersion = version }
      fun setFreshnessIntervalMillis(millis: Long) = apply { freshnessIntervalMillis = millis }
      fun setTileTimeline(timeline: TimelineBuilders.Timeline) = apply { tileTimeline = timeline }
      fun build() = Tile(resourcesVersion, freshnessIntervalMillis, tileTimeline)
    }
  }
}
