// Stand-in for the app's backend at https://payments.example/android_api/: it serves on 127.0.0.1
// and, inside this JVM, points https://payments.example at itself.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLStreamHandler

class Backend(accounts: Map<String, String>, contact: Map<String, String>) {
    private val orders = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/android_api/") { ex ->
            val form = ex.requestBody.reader().readText().split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val known = accounts.any { (user, password) -> user == form["username"] && password == form["password"] }
            val amount = form["request_money"]
            val (status, body) = when (ex.requestURI.path.substringAfterLast('/')) {
                "get_support.php" -> if (known) 200 to JSONObject(contact).toString() else 403 to ""
                "tez_upi.php" -> if (known && (amount?.toDoubleOrNull() ?: 0.0) > 0) {
                    val page = "https://payments.example/android_api/pay.php?order=${orders.size}"
                    orders += amount!!
                    200 to JSONObject(mapOf("status" to "true", "result" to mapOf("payment_url" to page))).toString()
                } else 200 to """{"status":"false"}"""
                "pay.php" -> orders.getOrNull(ex.requestURI.query.orEmpty().substringAfter("order=").toIntOrNull() ?: -1)
                    ?.let { 200 to "<html><body>Amount: $it, unpaid</body></html>" } ?: (404 to "")
                else -> 404 to ""
            }
            ex.sendResponseHeaders(status, 0)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        port = server.address.port
    }

    fun stop() = server.stop(0)

    companion object {
        private var port = 0

        init {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) = URL("http", "127.0.0.1", port, u.file).openConnection()
                }
            }
        }
    }
}
