/*
 * Serves POSTed JSON on a loopback port picked at start, and its init block sets the system
 * property svip.server to that URL, so anything reading the property afterwards finds this server.
 * Each request is answered by its action from svip_server.json and accounts kept per deviceId. A
 * missing deviceId gives code 1, and an unknown action or failed parse gives 9999. An account
 * becomes subscribed only through subscribe().
 */
package stubs

import com.auth0.jwt.JWT
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stand-in for the SVIP server, which these machines can't reach: one URL on 127.0.0.1 taking POSTed
 * JSON whose action says what is asked, answered from svip_server.json and the accounts it keeps by
 * device id. It answers unpaid: a user is a subscriber only after a test's own call to subscribe().
 * Starting it points the SDK at it through the system property svip.server. One built with
 * appsActive false answers every login as for an app that is not Active (status 0).
 */
class SvipServer(private val appsActive: Boolean = true) : AutoCloseable {
    class Account {
        var uid = 0
        var token = ""
        var subject = ""
        var subsed = false
        var expire = 0L
        @Transient
        val orders = mutableListOf<String>()
    }

    private val data = InputStreamReader(javaClass.getResourceAsStream("/svip_server.json")!!).use {
        JsonParser.parseReader(it).asJsonObject
    }
    private val accounts = ConcurrentHashMap<String, Account>()
    private val uids = AtomicInteger(1000)
    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        http.createContext("/") { exchange -> answer(exchange) }
        http.start()
        System.setProperty("svip.server", "http://127.0.0.1:${http.address.port}/")
    }

    fun account(deviceId: String): Account? = accounts[deviceId]

    fun subscribe(deviceId: String, days: Int) {
        val account = accounts.getOrPut(deviceId) { Account() }
        account.subsed = true
        account.expire = System.currentTimeMillis() / 1000 + days * 86400L
    }

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            val req = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            handle(req)
        } catch (e: Exception) {
            code(9999)
        }
        val bytes = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun handle(req: JsonObject): JsonObject {
        val deviceId = req.get("deviceId")?.asString ?: ""
        if (deviceId == "") return code(1)
        val action = req.get("action")?.asString
        if (action == "cancel_account") {
            accounts.remove(deviceId)
            return code(0)
        }
        val account = accounts.getOrPut(deviceId) { Account() }
        when (action) {
            "login" -> {
                val app = data.getAsJsonObject("apps").getAsJsonObject(req.get("packageName").asString)
                    ?.takeIf { appsActive }
                return JsonObject().apply {
                    add("app", app ?: JsonObject().apply { addProperty("status", 0) })
                    add("user", gson.toJsonTree(account))
                    add("apps", data.get("appRows"))
                    add("subsLink", data.get("subsLink"))
                }
            }
            "register_device" -> register(account)
            "bind_order" -> req.getAsJsonArray("orderIds").forEach { account.orders.add(it.asString) }
            "sign_in" -> {
                register(account)
                account.subject = JWT.decode(req.get("idToken").asString).subject
            }
            "logout" -> {
                accounts[deviceId] = Account()
                return code(0)
            }
            "check_purchase" -> {}
            else -> return code(9999)
        }
        return code(0).apply {
            add("user", gson.toJsonTree(account))
            if (action == "check_purchase" || action == "sign_in") add("subsLink", data.get("subsLink"))
        }
    }

    private fun register(account: Account) {
        if (account.uid == 0) {
            account.uid = uids.incrementAndGet()
            account.token = UUID.randomUUID().toString()
        }
    }

    private fun code(code: Int) = JsonObject().apply { addProperty("code", code) }

    override fun close() {
        http.stop(0)
    }
}
