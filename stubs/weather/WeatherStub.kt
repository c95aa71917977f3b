// Stand-in for the three servers the app reads and that can't be reached here: open-meteo's forecast
// and geocoding services and ipinfo's IP location. A JDK HTTP server on loopback answers from
// places.tsv beside this file; install() routes https requests for those hosts to it, once per JVM.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.net.UnknownHostException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object WeatherStub {
  private val HOSTS = setOf("api.open-meteo.com", "geocoding-api.open-meteo.com", "ipinfo.io")

  class Place(val name: String, val latitude: Double, val longitude: Double, val celsius: Double, val humidity: Double, val windMs: Double, val code: Int)

  val places: List<Place> by lazy {
    File("stubs/weather/places.tsv").readLines().drop(1).filter { it.isNotBlank() }.map {
      val f = it.split('\t')
      Place(f[0], f[1].toDouble(), f[2].toDouble(), f[3].toDouble(), f[4].toDouble(), f[5].toDouble(), f[6].toInt())
    }
  }

  fun place(name: String) = places.firstOrNull { it.name.equals(name, ignoreCase = true) }

  /** The place the IP-location answer is for, by name; null (the default) answers no place. Kept JVM-wide. */
  var ipPlace: String?
    get() = System.getProperty("weatherstub.ip")
    set(value) { if (value == null) System.clearProperty("weatherstub.ip") else System.setProperty("weatherstub.ip", value) }

  /** Starts the server and routes the three hosts to it; later calls, from any class loader, do nothing. */
  fun install(): Unit = synchronized(System::class.java) {
    if (System.getProperty("weatherstub.port") != null) return
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { ex -> ex.use { answer(it) } }
    server.start()
    val port = server.address.port
    URL.setURLStreamHandlerFactory { protocol ->
      if (protocol != "https") null else object : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
          if (u.host !in HOSTS) throw UnknownHostException(u.host)
          return URL("http", InetAddress.getLoopbackAddress().hostAddress, port, "/" + u.host + u.file).openConnection()
        }
      }
    }
    System.setProperty("weatherstub.port", port.toString())
  }

  private fun answer(ex: HttpExchange) {
    val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
      .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val body: JsonObject? = when (ex.requestURI.path) {
      "/geocoding-api.open-meteo.com/v1/search" -> geocode(query["name"] ?: "")
      "/api.open-meteo.com/v1/forecast" -> forecast(query)
      "/ipinfo.io/json" -> ipLocation()
      else -> null
    }
    val bytes = (body ?: buildJsonObject { put("error", true) }).toString().toByteArray()
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
    ex.responseBody.write(bytes)
  }

  private fun geocode(name: String) = buildJsonObject {
    val found = place(name.trim()) ?: return@buildJsonObject
    put("results", buildJsonArray {
      add(buildJsonObject { put("name", found.name); put("latitude", found.latitude); put("longitude", found.longitude) })
    })
  }

  private fun forecast(query: Map<String, String>): JsonObject? {
    // Missing or unreadable coordinates give a 404 with only error true here, where open-meteo
    // answers 400 with a reason.
    val lat = query["latitude"]?.toDoubleOrNull() ?: return null
    val lon = query["longitude"]?.toDoubleOrNull() ?: return null
    // Values come from the nearest listed place rather than the asked coordinates. The current
    // list in the query is ignored, and temperature stays Celsius even when temperature_unit asks
    // otherwise, unlike open-meteo.
    val p = places.minBy { (it.latitude - lat) * (it.latitude - lat) + (it.longitude - lon) * (it.longitude - lon) }
    return buildJsonObject {
      put("latitude", p.latitude); put("longitude", p.longitude)
      put("current", buildJsonObject {
        put("temperature_2m", p.celsius)
        put("relative_humidity_2m", p.humidity)
        // open-meteo gives km/h unless asked for m/s
        put("wind_speed_10m", if (query["wind_speed_unit"] == "ms") p.windMs else p.windMs * 3.6)
        put("weather_code", p.code)
      })
    }
  }

  private fun ipLocation() = buildJsonObject {
    // Without a set place this answers an empty object, while ipinfo always reports at least the
    // caller's ip.
    val p = ipPlace?.let { place(it) } ?: return@buildJsonObject
    put("city", p.name)
    put("loc", "${p.latitude},${p.longitude}")
  }
}
