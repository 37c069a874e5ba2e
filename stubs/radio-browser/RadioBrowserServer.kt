package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the radio-browser server, which no machine here reaches: an HTTP server on loopback
 * that answers the station search StationLogoResolver sends by filtering stations.json beside this
 * file, and serves the favicons that it lists (solid-colour placeholders in logos/).
 */
object RadioBrowserServer {
    private val folder = File("stubs/radio-browser")

    /** The base URL of the one server of this JVM, started on first use on a free port. */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://${server.address.address.hostAddress}:${server.address.port}"
        server.createContext("/json/stations/search") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val name = query["name"].orEmpty().lowercase(Locale.ROOT)
            val stations = JSONArray(File(folder, "stations.json").readText())
            val found = (0 until stations.length()).map(stations::getJSONObject)
                .filter { it.getString("name").lowercase(Locale.ROOT).contains(name) }
                .filter { station -> query["countrycode"]?.equals(station.getString("countrycode"), ignoreCase = true) ?: true }
                .filter { query["hidebroken"] != "true" || it.getInt("lastcheckok") == 1 }
                .let { list -> if (query["order"] == "clickcount") list.sortedBy { it.getInt("clickcount") } else list }
                .let { list -> if (query["reverse"] == "true") list.reversed() else list }
                .take(query["limit"]?.toInt() ?: Int.MAX_VALUE)
                .map { JSONObject(it.toString()).put("favicon", base + it.getString("favicon")) }
            send(exchange, 200, JSONArray(found).toString().toByteArray())
        }
        server.createContext("/logos/") { exchange ->
            val file = File(folder, exchange.requestURI.path)
            if (file.isFile) send(exchange, 200, file.readBytes()) else send(exchange, 404, ByteArray(0))
        }
        server.start()
        base
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
