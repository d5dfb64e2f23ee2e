/*
 * Backend stand-in for the charity's web site that the app reaches at Network().mainUrl (the
 * system property "apl.mainUrl"). Written from the app's own calls: the same paths, bodies,
 * token/cookie handshake and CryptLib credentials, answering from its own State.
 * Bank pages answer "not paid"; only markPaid (a test's own call) pays. SMS are kept in sentSms.
 *
 *   val server = Backend.start(0); System.setProperty("apl.mainUrl", server.url); ... server.stop()
 */
package ir.calvinor.apl.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import ir.calvinor.apl.Utils.CryptLib
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList

class HttpError(val code: Int, val body: JsonObject) : RuntimeException(body.toString())

class Upload(val name: String, val type: String, val bytes: ByteArray)

class Reply(val code: Int, val type: String, val body: ByteArray, val headers: List<Pair<String, String>> = emptyList())

/** One request as the handlers see it: path groups, body fields (form, JSON or multipart) and files. */
class Call(val groups: List<String>, val headers: Headers, val params: Map<String, String>, val files: Map<String, Upload>) {
    fun p(k: String) = params[k] ?: ""
    fun has(k: String) = params.containsKey(k)
    fun g(i: Int) = groups[i]
    fun gi(i: Int) = groups.getOrNull(i)?.toIntOrNull() ?: 0
    lateinit var user: User
}

enum class Guard { NONE, CSRF, MEMBER }

class Route(val method: String, val re: Regex, val guard: Guard, val fn: (Call) -> Any)

class Backend private constructor(val state: State, port: Int) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = mutableListOf<Route>()
    private class Session(val token: String, val at: Long)
    private val sessions = mutableMapOf<String, Session>()
    private val issuedTimes = mutableMapOf<String, Long>()
    private val crypt = CryptLib()

    /** "http://127.0.0.1:PORT/", to be set as the system property apl.mainUrl. */
    val url: String get() = "http://127.0.0.1:${http.address.port}/"
    /** Every SMS the site would have sent, oldest first. */
    val sentSms: MutableList<Sms> = CopyOnWriteArrayList()
    /** Called for each SMS as it is "sent" (main() prints them). */
    var smsListener: ((Sms) -> Unit)? = null
    /** SMS Retriever app hash appended on its own line to each SMS when not empty. */
    var smsAppHash = ""
    /** status.version_update_required; an installed versionCode lower than this is blocked. */
    var requiredVersion: Int = state.settings.get("version_update_required").asInt
    /** Replies wait while this is closed: a test holds them until its screen has drawn its first frame. */
    @Volatile var gate = java.util.concurrent.CountDownLatch(0)
    /** Paths (as the app asks for them, e.g. "mobile/blogs") that answer a server error while listed here. */
    val failing: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** How long an issued token time stays acceptable inside `key`. */
    var tokenTimeLifeMs = 10 * 60_000L

    init {
        contentRoutes(); accountRoutes(); memberRoutes(); shopRoutes(); paymentRoutes()
        http.createContext("/") { ex -> handle(ex) }
        http.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        http.start()
    }

    fun stop() = http.stop(0)

    companion object {
        @JvmStatic @JvmOverloads
        fun start(port: Int = 0, seed: String = "/seed.json") = Backend(State.load(seed), port)
    }

    // ------------------------------------------------------------ routing

    fun route(method: String, pattern: String, guard: Guard = Guard.NONE, fn: (Call) -> Any) {
        routes.add(Route(method, Regex(pattern), guard, fn))
    }
    fun get(pattern: String, fn: (Call) -> Any) = route("GET", pattern, Guard.NONE, fn)
    fun post(pattern: String, guard: Guard, fn: (Call) -> Any) = route("POST", pattern, guard, fn)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            gate.await()
            val path = ex.requestURI.rawPath.removePrefix("/")
            if (path in failing) throw HttpError(500, j("message" to "Server Error"))
            synchronized(this) { dispatch(ex.requestMethod, path, ex.requestHeaders, body) }
        } catch (e: HttpError) {
            json(e.code, e.body)
        } catch (e: Exception) {
            e.printStackTrace()
            json(500, j("message" to e.toString()))
        }
        reply.headers.forEach { ex.responseHeaders.add(it.first, it.second) }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun dispatch(method: String, path: String, headers: Headers, body: ByteArray): Reply {
        val route = routes.firstOrNull { it.method == method && it.re.matches(path) }
            ?: return json(404, j("message" to "Not Found"))
        val groups = route.re.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
        val (params, files) = parseBody(headers.getFirst("Content-Type") ?: "", body)
        val call = Call(groups, headers, params, files)
        if (route.guard != Guard.NONE) checkCsrf(headers)
        if (route.guard == Guard.MEMBER) call.user = member(call)
        return when (val r = route.fn(call)) {
            is Reply -> r
            is JsonObject -> json(200, r)
            else -> json(200, el(r) as JsonObject)
        }
    }

    // ------------------------------------------------------------ token, CSRF and member credentials

    /** GET mobile/token: a fresh CSRF token and session as cookies, the encrypted server time as body. */
    internal fun token(): Reply {
        val token = newToken(); val session = newToken()
        val now = System.currentTimeMillis()
        sessions[session] = Session(token, now)
        var t = now.toString()
        while (issuedTimes.containsKey(t)) t = (t.toLong() + 1).toString()
        issuedTimes[t] = now
        return Reply(200, "text/plain; charset=utf-8", enc(t).toByteArray(), listOf(
            "Set-Cookie" to "XSRF-TOKEN=${URLEncoder.encode(token, "UTF-8")}; Path=/",
            "Set-Cookie" to "laravel_session=$session; Path=/; HttpOnly"))
    }

    private fun checkCsrf(headers: Headers) {
        val cookies = (headers["Cookie"] ?: emptyList()).flatMap { it.split(";") }
            .map { it.trim().split("=", limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
        val session = sessions[cookies["laravel_session"] ?: ""]
        val token = headers.getFirst("X-XSRF-TOKEN") ?: ""
        if (session == null || session.token != token || System.currentTimeMillis() - session.at > 2 * 3_600_000L)
            throw HttpError(419, j("message" to "CSRF token mismatch."))
    }

    enum class KeyCheck { OK, BAD_USER, BAD_SECRET, STALE }

    /** Checks username/key (and key2 when asked) the way Helpers/Network.kt builds them. */
    fun checkMember(c: Call, withKey2: Boolean = false): Pair<KeyCheck, User?> {
        val name = dec(c.p("username")) ?: return KeyCheck.BAD_USER to null
        val user = state.findUser(name) ?: return KeyCheck.BAD_USER to null
        val inner = dec(c.p("key")) ?: return KeyCheck.BAD_SECRET to user
        val pair = pair(dec(inner, user.secret)) ?: return KeyCheck.BAD_SECRET to user
        if (pair[0] != user.secret) return KeyCheck.BAD_SECRET to user
        if (!fresh(pair[1])) return KeyCheck.STALE to user
        if (withKey2) {
            val pair2 = pair(dec(c.p("key2"))) ?: return KeyCheck.BAD_SECRET to user
            if (pair2[0] != user.secret) return KeyCheck.BAD_SECRET to user
            if (!fresh(pair2[1])) return KeyCheck.STALE to user
        }
        return KeyCheck.OK to user
    }

    fun member(c: Call): User {
        val (check, user) = checkMember(c)
        if (check != KeyCheck.OK) throw unauthenticated()
        return user!!
    }

    fun unauthenticated() = HttpError(401, j("result" to false, "message" to "اعتبار نشست شما به پایان رسیده است، دوباره وارد شوید.", "errors" to listOf("unauthenticated")))

    private fun fresh(t: String): Boolean {
        val at = issuedTimes[t] ?: return false
        return System.currentTimeMillis() - at <= tokenTimeLifeMs
    }

    private fun pair(text: String?): List<String>? {
        if (text == null) return null
        return try {
            val arr = JsonParser().parse(text).asJsonArray
            if (arr.size() == 2) listOf(arr[0].asString, arr[1].asString) else null
        } catch (e: Exception) { null }
    }

    fun enc(text: String): String = crypt.encrypt(text)
    fun dec(text: String, key: String? = null): String? =
        try { if (key == null) crypt.decrypt(text) else crypt.decrypt(text, key) } catch (e: Exception) { null }

    /** The stored secret handed to the app (it keeps it as the account password). */
    fun issuedSecret(u: User) = enc(u.secret)

    // ------------------------------------------------------------ what tests call

    /** Marks a payment paid, as the bank's callback would; mode = donation|order|aid|event|card. Returns the return link. */
    @Synchronized
    fun markPaid(mode: String, id: Int): String {
        val p = payable(mode, id) ?: throw IllegalArgumentException("no $mode payment $id")
        if (!p.paid) {
            p.paid = true
            p.at = System.currentTimeMillis()
            paidEffects(mode, p)
        }
        return returnLink(mode, id)
    }

    /** The calvinor:// link the bank page sends the app back with, for the payment as it stands. */
    @Synchronized
    fun returnLink(mode: String, id: Int): String {
        val p = payable(mode, id) ?: throw IllegalArgumentException("no $mode payment $id")
        val e = { s: String -> URLEncoder.encode(s, "UTF-8").replace("+", "%20") }
        return "calvinor://$mode/${if (p.paid) "true" else "0"}/${p.resNum}/${e(state.money(amountOf(mode, p)))}/${e(jDateTime(p.at))}" +
            if (mode == "order") "/${p.id}" else ""
    }

    /** A staff answer on a ticket, as the site's panel would add it. */
    @Synchronized
    fun replyToTicket(ticketId: Int, message: String, staffName: String = "پشتیبانی") {
        val t = state.tickets.first { it.id == ticketId }
        t.messages.add(TicketMessage().apply {
            id = state.nextId(); writer = "REPLIER"; fullName = staffName; this.message = message; at = System.currentTimeMillis()
        })
        t.status = 1
    }

    fun sms(mobile: String, text: String) {
        val s = Sms(mobile, if (smsAppHash.isEmpty()) text else "$text\n$smsAppHash")
        sentSms.add(s)
        smsListener?.invoke(s)
    }

    /** Absolute URL for a stored path such as "img/x.png" or "uploads/12-a.jpg". */
    fun abs(path: String) = if (path.isEmpty() || path.startsWith("http")) path else url + path
}

// ---------------------------------------------------------------- JSON and body helpers

fun j(vararg kv: Pair<String, Any?>): JsonObject = JsonObject().apply { kv.forEach { add(it.first, el(it.second)) } }

fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject().apply { v.forEach { (k, x) -> add(k.toString(), el(x)) } }
    is Iterable<*> -> JsonArray().apply { v.forEach { add(el(it)) } }
    else -> JsonPrimitive(v.toString())
}

fun json(code: Int, o: JsonObject) = Reply(code, "application/json; charset=utf-8", o.toString().toByteArray())

fun fail(message: String, code: Int = 200) = HttpError(code, j("result" to false, "status" to false, "message" to message, "errors" to listOf(message)))

fun parseBody(type: String, body: ByteArray): Pair<Map<String, String>, Map<String, Upload>> {
    val params = mutableMapOf<String, String>(); val files = mutableMapOf<String, Upload>()
    val lower = type.lowercase()
    when {
        body.isEmpty() -> {}
        lower.startsWith("application/x-www-form-urlencoded") -> String(body, Charsets.UTF_8).split("&").filter { it.isNotEmpty() }.forEach {
            val kv = it.split("=", limit = 2)
            params[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        lower.startsWith("application/json") -> JsonParser().parse(String(body, Charsets.UTF_8)).asJsonObject.entrySet().forEach { (k, v) ->
            params[k] = if (v.isJsonPrimitive) v.asString else if (v.isJsonNull) "null" else v.toString()
        }
        lower.startsWith("multipart/form-data") -> {
            val boundary = type.substringAfter("boundary=").substringBefore(";").trim('"', ' ')
            multipart(body, boundary, params, files)
        }
    }
    return params to files
}

private fun indexOf(data: ByteArray, pat: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pat.size) {
        for (k in pat.indices) if (data[i + k] != pat[k]) continue@outer
        return i
    }
    return -1
}

/** Minimal multipart/form-data reader: text fields to params, file parts to files. */
private fun multipart(body: ByteArray, boundary: String, params: MutableMap<String, String>, files: MutableMap<String, Upload>) {
    val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val next = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
    var pos = indexOf(body, delim, 0)
    while (pos >= 0) {
        var start = pos + delim.size
        if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
        start += 2
        val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
        if (headEnd < 0) break
        val head = String(body, start, headEnd - start, Charsets.UTF_8).split("\r\n")
        val end = indexOf(body, next, headEnd + 4)
        if (end < 0) break
        val data = body.copyOfRange(headEnd + 4, end)
        val disposition = head.firstOrNull { it.lowercase().startsWith("content-disposition") } ?: ""
        val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: ""
        val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        val ctype = head.firstOrNull { it.lowercase().startsWith("content-type") }?.substringAfter(":")?.trim() ?: "application/octet-stream"
        if (filename != null) files[name] = Upload(filename, ctype, data) else params[name] = String(data, Charsets.UTF_8)
        pos = end + 2
    }
}

/** Runs the stand-in on its own: `main [port]` prints its URL, then each SMS it sends. */
fun main(args: Array<String>) {
    val server = Backend.start(args.firstOrNull()?.toInt() ?: 0)
    server.smsListener = { println(it) }
    println("Backend stand-in listening at ${server.url}")
}
