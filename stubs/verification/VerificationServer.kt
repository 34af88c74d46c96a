// Stand-in for the purchase verification server that Store.verifyPurchases posts to (the maker's
// server, not to be had here). It listens on 127.0.0.1 only, reads the posted JSON array of orders
// and answers each order with isValid false, unless a test's own call to markValid() accepted it.
package verification

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class VerificationServer {
    private val validOrders = HashSet<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/verifications"

    init {
        server.createContext("/v1/verifications") { exchange ->
            val orders = JSONArray(exchange.requestBody.bufferedReader().readText())
            val answers = JSONArray()
            for (i in 0 until orders.length()) {
                val orderId = orders.getJSONObject(i).getString("orderId")
                answers.put(JSONObject().put("orderId", orderId).put("isValid", synchronized(validOrders) { orderId in validOrders }))
            }
            val body = answers.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun markValid(orderId: String) {
        synchronized(validOrders) { validOrders.add(orderId) }
    }

    fun stop() = server.stop(0)
}
