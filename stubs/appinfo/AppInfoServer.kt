// Stand-in for the platform's app-info service, which can't be had here: an HTTP server on 127.0.0.1 that answers
// every request with the AppInfo JSON built from its arguments. As a stand-in for a licence server it always
// refuses: every answer marks the app expired (expireStart 0).
package appinfo

import com.obrevan.hello.AppInfo
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object AppInfoServer {
    /** Serves on 127.0.0.1:port (0 takes a free port); the server's address tells which. */
    fun start(port: Int, version: String, size: Long, note: String, url: String): HttpServer {
        val info = AppInfo(version, size, note, url, isDeleted = false, isDisabled = false, expireStart = 0, expireEnd = 0)
        val body = Moshi.Builder().build().adapter(AppInfo::class.java).toJson(info).toByteArray()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }
}

fun main(args: Array<String>) {
    val server = AppInfoServer.start(args[0].toInt(), args[1], args[2].toLong(), args[3], args[4])
    println("app info service on http://127.0.0.1:${server.address.port}/")
}
