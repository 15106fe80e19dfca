// Stand-in for the app's API backend, which can't be reached here: HTTPS on 127.0.0.1:61980 that
// answers HEAD and GET with the files of the folder it is given (404 for others) and keeps the
// requests it answered. Its key and certificate, for the code's host names: stubs/backend.p12.
package backend

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ApiBackend(private val folder: File) {
    data class Answered(val method: String, val path: String, val userAgent: String?)

    val answered: MutableList<Answered> = CopyOnWriteArrayList()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 61980), 0)

    init {
        val password = "backend".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/backend.p12").inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            answered.add(Answered(exchange.requestMethod, path, exchange.requestHeaders.getFirst("User-Agent")))
            val file = File(folder, path)
            if (!file.isFile) {
                exchange.sendResponseHeaders(404, -1)
            } else if (exchange.requestMethod == "HEAD") {
                exchange.sendResponseHeaders(200, -1)
            } else {
                val body = file.readBytes()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
