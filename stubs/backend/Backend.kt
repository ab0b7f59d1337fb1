// Stand-in for the 91Cric backend, which can't be reached here: an HTTPS server on this
// machine (port 443, as the app's URLs carry none) that serves the update JSON from a folder
// of files and records the notification statuses that UpdateStatus reports. The JVM settings
// -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=target/backend.p12 point the
// app's host names at it; keytool makes that certificate during the build (pom.xml).
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Backend(private val files: File, store: File = File("target/backend.p12"), port: Int = 443) {

    data class Status(val userId: String, val token: String, val type: Int)

    /** The last status reported for each NotifId. */
    val statuses: MutableMap<String, Status> = ConcurrentHashMap()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/api/Notification/UpdateStatus", ::updateStatus)
        server.createContext("/", ::serveFile)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun updateStatus(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val token = exchange.requestHeaders.getFirst("token")
        val userId = exchange.requestHeaders.getFirst("userid")
        val notifId = query["NotifId"]
        val type = query["Type"]?.toIntOrNull()
        when {
            token.isNullOrEmpty() || userId.isNullOrEmpty() -> answer(exchange, 401, """{"success":false,"message":"token and userid required"}""")
            notifId.isNullOrEmpty() || type == null -> answer(exchange, 400, """{"success":false,"message":"NotifId and Type required"}""")
            else -> {
                statuses[notifId] = Status(userId, token, type)
                answer(exchange, 200, """{"success":true}""")
            }
        }
    }

    private fun serveFile(exchange: HttpExchange) {
        val file = File(files, exchange.requestURI.path)
        if (file.isFile) answer(exchange, 200, file.readText()) else answer(exchange, 404, """{"message":"not found"}""")
    }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        println("backend: ${exchange.requestMethod} ${exchange.requestURI} userid=${exchange.requestHeaders.getFirst("userid")} -> $code")
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Serves the folder given as the first argument (default: the working directory). */
fun main(args: Array<String>) {
    Backend(File(args.getOrElse(0) { "." }))
    println("backend: serving on https://127.0.0.1:443")
}
