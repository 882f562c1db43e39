// Stand-in for the online-mode licence server that utils/OnlineAuthService calls at
// https://auth.example/api/verify.php. It always refuses: a known feature gets success true with
// feature_allowed false and a deny_reason, anything else success false. It serves TLS on
// 127.0.0.1:443 with the key and certificate in stubs/auth.p12 (CN auth.example, SANs auth.example
// and update-server.example, so UpdateStub serves with it too), which the JVM trusts through
// -Djavax.net.ssl.trustStore; auth.example reaches 127.0.0.1 through the host table stubs/hosts
// (-Djdk.net.hosts.file). Port 443 needs root, as in CI.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object LicenceStub {
    private const val PASSWORD = "stubpass"
    private var server: HttpsServer? = null

    /** TLS with the stand-ins' key and certificate from stubs/auth.p12. */
    val tls: SSLContext by lazy {
        val keys = KeyStore.getInstance("PKCS12").apply {
            File("stubs/auth.p12").inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
        SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD.toCharArray()) }.keyManagers, null, null)
        }
    }

    /** Starts the stand-in once; a port 443 already bound is taken as the same stand-in run by another start. */
    @Synchronized
    fun start() {
        if (server != null) return
        server = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        } catch (e: BindException) {
            println("LicenceStub: 127.0.0.1:443 is already bound, using the server there")
            return
        }.apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/api/verify.php") { ex ->
                val request = Gson().fromJson(ex.requestBody.reader().readText(), JsonObject::class.java)
                val deviceId = ex.requestHeaders.getFirst("X-Device-Id") ?: request?.get("device_id")?.asString ?: ""
                val feature = request?.get("feature")?.asString ?: ""
                val reply = if (ex.requestMethod == "POST" && feature == "music_online") mapOf(
                    "success" to true, "message" to "设备未授权",
                    "data" to mapOf(
                        "device_id" to deviceId, "music_online" to false, "is_authorized" to false,
                        "auth_result" to false, "welfare_mode" to false, "feature_allowed" to false,
                        "available_features" to emptyList<String>(), "deny_reason" to "该设备($deviceId)未开通在线音乐"
                    )
                ) else mapOf("success" to false, "message" to "未知功能: $feature")
                val body = Gson().toJson(reply).toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "licence-stub").apply { isDaemon = true } }
            start()
        }
    }
}
