// Stand-in for the app's remote config server and for the IP lookup service (ip-api.com/json):
// a loopback HTTP server that serves `config` and `files/<name>` from a directory and answers a
// request for any path ending in /json, also when sent as a proxy request, with the caller's
// address. Its port also accepts the TCP connects of the VPN engine stand-ins.
package configserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object ConfigServer {
    fun start(port: Int, dir: File): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = when {
                path.endsWith("/json") ->
                    "{\"query\":\"${exchange.remoteAddress.address.hostAddress}\"}".toByteArray()
                path == "/config" || path.startsWith("/files/") ->
                    File(dir, path.removePrefix("/")).takeIf { it.isFile }?.readBytes()
                else -> null
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
        return server
    }
}

// Arguments: port (default 8089) and data directory (default stubs/server); the server thread
// keeps the JVM running.
fun main(args: Array<String>) {
    ConfigServer.start(args.getOrNull(0)?.toInt() ?: 8089, File(args.getOrNull(1) ?: "stubs/server"))
}
