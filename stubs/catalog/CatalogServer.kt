// Stand-in for the apps catalog server that the coolapps library reads (not reachable here):
// a small HTTP server on a free loopback port that answers every GET with the JSON catalog
// file. The library reads its address from the system property "coolapps.address".
package catalog

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class CatalogServer(private val catalogFile: File) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val address: String get() = "http://${server.address.hostString}:${server.address.port}"

    fun start(): CatalogServer {
        server.createContext("/") { exchange ->
            val body = catalogFile.readBytes()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("coolapps.address", address)
        return this
    }

    fun stop() {
        System.clearProperty("coolapps.address")
        server.stop(0)
    }
}
