// Stand-in for the app's call server, which can't be had here: a small working replacement
// for the calls the app makes (GET /call/poll, POST /call/end) plus POST /call/offer for
// the calling side. Users are known by bearer token; signals live in memory.
// By itself: CallServerKt PORT TOKEN... (README); the tests and the start command run it in-process.
package callserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class CallServer(
    port: Int,
    tokens: Collection<String>,
    private val now: () -> Long = { System.currentTimeMillis() },
) : AutoCloseable {
    private class Call(val caller: String, val callee: String, var offer: JSONObject) {
        var ended = false
    }

    private val users = tokens.toSet()
    private val signals = ArrayList<Pair<String, JSONObject>>()
    private val calls = HashMap<String, Call>()
    private var lastId = 0L
    private val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Each request as "METHOD /path?query", oldest first. */
    val requests = CopyOnWriteArrayList<String>()
    val port: Int get() = http.address.port
    val base: String get() = "http://127.0.0.1:$port"

    init {
        http.createContext("/call/poll") { serve(it, "GET") { user, _ -> poll(user, it.requestURI.query) } }
        http.createContext("/call/offer") { serve(it, "POST") { user, body -> offer(user, body) } }
        http.createContext("/call/end") { serve(it, "POST") { user, body -> end(user, body) } }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun serve(ex: HttpExchange, method: String, handle: (String, JSONObject?) -> Pair<Int, JSONObject>) {
        requests.add("${ex.requestMethod} ${ex.requestURI}")
        val (code, body) = try {
            val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            when {
                user == null || user !in users -> 401 to error("unauthorized")
                ex.requestMethod != method -> 405 to error("method not allowed")
                else -> {
                    val text = ex.requestBody.bufferedReader().readText()
                    synchronized(this) { handle(user, if (method == "POST") JSONObject(text) else null) }
                }
            }
        } catch (e: Exception) {
            400 to error(e.message ?: "bad request")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun poll(user: String, query: String?): Pair<Int, JSONObject> {
        val after = query?.split("&")?.firstOrNull { it.startsWith("after_id=") }
            ?.substringAfter("=")?.toLong() ?: 0L
        val mine = signals.filter { it.first == user }.map { it.second }
        val pending = calls.values.filter { it.callee == user && !it.ended }
            .maxByOrNull { it.offer.getLong("id") }?.offer
        return 200 to JSONObject()
            .put("signals", JSONArray(mine.filter { it.getLong("id") > after }))
            .put("last_id", mine.maxOfOrNull { it.getLong("id") } ?: 0L)
            .put("pending_offer", pending ?: JSONObject.NULL)
    }

    private fun offer(user: String, body: JSONObject?): Pair<Int, JSONObject> {
        val req = body!!
        val callee = req.getString("to")
        val callId = req.getString("call_id")
        if (callee !in users) return 404 to error("unknown callee")
        // A call's caller may offer again (a restart, say) until it ends.
        val call = calls[callId]
        if (call != null && (call.ended || call.caller != user || call.callee != callee)) {
            return 409 to error("call exists")
        }
        val offer = signal(callee, "offer", callId, req.getLong("conversation_id"),
            req.optString("from_user_name"), req.optBoolean("video"), req.optJSONObject("payload") ?: JSONObject())
        if (call == null) calls[callId] = Call(user, callee, offer) else call.offer = offer
        return 200 to JSONObject().put("id", offer.getLong("id"))
    }

    private fun end(user: String, body: JSONObject?): Pair<Int, JSONObject> {
        val req = body!!
        val call = calls[req.getString("call_id")] ?: return 404 to error("unknown call")
        val other = when (user) {
            call.caller -> call.callee
            call.callee -> call.caller
            else -> return 403 to error("not in this call")
        }
        if (!call.ended) {
            call.ended = true
            val o = call.offer
            signal(other, "end", o.getString("call_id"), req.optLong("conversation_id", o.getLong("conversation_id")),
                o.getString("from_user_name"), o.getBoolean("video"),
                JSONObject().put("reason", req.optString("reason", "ended")))
        }
        return 200 to JSONObject().put("ok", true)
    }

    private fun signal(
        to: String, type: String, callId: String, conversationId: Long,
        from: String, video: Boolean, payload: JSONObject,
    ): JSONObject {
        val row = JSONObject()
            .put("id", ++lastId)
            .put("type", type)
            .put("call_id", callId)
            .put("conversation_id", conversationId)
            .put("from_user_name", from)
            .put("video", video)
            .put("created_at", utc.format(Date(now())))
            .put("payload", payload)
        signals.add(to to row)
        return row
    }

    private fun error(message: String) = JSONObject().put("error", message)
}

fun main(args: Array<String>) {
    val server = CallServer(args[0].toInt(), args.drop(1))
    println("call server on ${server.base}, users: ${args.drop(1).joinToString()}")
}
