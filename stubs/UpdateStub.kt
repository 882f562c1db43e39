package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Stands in for the update server that the About screen asks: https://update-server.example
 * (stubs/hosts points the name at 127.0.0.2, port 443; TLS with LicenceStub's key and certificate). GET /tools/updates.json serves the data file
 * stubs/updates.json (popupConfigs and updates for com.ellatix.fqmusic), GET /tools/update.apk the
 * tiny file stubs/update.apk that its downloadUrl names. Not started = the server is unreachable.
 */
object UpdateStub {
    val data = File("stubs/updates.json")
    private val apk = File("stubs/update.apk")

    /** While set, the APK is sent half and the rest only once this is counted down. */
    var apkGate: CountDownLatch? = null
    private var server: HttpsServer? = null

    /** Serves [json] (by default the data file) until [stop]. */
    fun start(json: String = data.readText()) {
        stop()
        server = HttpsServer.create(InetSocketAddress("127.0.0.2", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(LicenceStub.tls)
            createContext("/tools/updates.json") { send(it, "application/json; charset=utf-8", json.toByteArray()) }
            createContext("/tools/update.apk") { send(it, "application/vnd.android.package-archive", apk.readBytes()) }
            start()
        }
    }

    fun stop() {
        apkGate?.countDown()
        apkGate = null
        server?.stop(0)
        server = null
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { out ->
            val gate = if (type.endsWith("archive")) apkGate else null
            val first = if (gate != null) body.size / 2 else body.size
            out.write(body, 0, first)
            out.flush()
            gate?.await(10, TimeUnit.SECONDS)
            out.write(body, first, body.size - first)
        }
    }
}
