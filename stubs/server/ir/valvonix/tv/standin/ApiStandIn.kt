// Stand-in for the streaming site's API (…/wp-json/ef-tv/v1/), which cannot be had here: a small
// working server over HTTPS on localhost, started in-process by the tests and the start command.
// Its catalogue and users come from standin-catalog.json; it pages, filters and searches the
// catalogue and keeps tokens, sessions, progress, comments, watchlist, notifications, requests and
// tickets per user in memory. Every user is unpaid: only grantSubscription, a test's own
// in-process call, makes one paid; no route, option or setting does.
package ir.valvonix.tv.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class ApiStandIn private constructor(private val catalog: JSONObject) {
    private class User(val id: Long, val username: String, val password: String, val displayName: String) {
        @Volatile var paid = false
    }

    private class Session(val id: String, val user: User, val device: String, val method: String, val loginAt: String)

    private class Pairing(val deviceCode: String, val userCode: String, val expiresAtMs: Long) {
        @Volatile var approvedFor: User? = null
    }

    private class Comment(val id: Long, val postId: Long, val author: User, val content: String, val approved: Boolean)

    private val users = catalog.getJSONArray("users").objects().map {
        User(it.getLong("id"), it.getString("username"), it.getString("password"), it.getString("display_name"))
    }
    private val posts = catalog.getJSONArray("posts").objects()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val captchas = ConcurrentHashMap<String, String>()
    private val progress = ConcurrentHashMap<Long, MutableMap<String, JSONObject>>()
    private val watchlists = ConcurrentHashMap<Long, MutableSet<Long>>()
    private val comments = mutableListOf<Comment>()
    private val notifications = ConcurrentHashMap<Long, MutableList<JSONObject>>()
    private val requests = ConcurrentHashMap<Long, MutableList<JSONObject>>()
    private val tickets = ConcurrentHashMap<Long, MutableList<JSONObject>>()
    private val ids = AtomicLong(1000)
    private lateinit var server: HttpsServer

    /** Seconds a device code lives; a test may shorten it. */
    @Volatile var pairingLifetimeSeconds = 600

    /** "localhost:PORT", what a user types into the server-domain field. */
    val domain: String get() = "localhost:${server.address.port}"
    val base: String get() = "https://$domain/wp-json/ef-tv/v1/"

    /** A test's own in-process grant: the one way a user becomes paid. */
    fun grantSubscription(username: String) {
        users.first { it.username == username }.paid = true
    }

    /** What the captcha image shows, read as a person would read it. */
    fun captchaText(captchaId: String): String? = captchas[captchaId]

    fun watchlistOf(username: String): Set<Long> = watchlists[user(username).id].orEmpty().toSet()

    fun progressOf(username: String, postId: Long): List<JSONObject> =
        progress[user(username).id].orEmpty().values.filter { it.getLong("post_id") == postId }

    fun ticketsOf(username: String): List<JSONObject> = tickets[user(username).id].orEmpty().toList()

    /** The launches the app reported, each with the username of the session it sent, if any. */
    val launches = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()

    /** Ends every session of the user, as signing out everywhere on the site would. */
    fun revokeSessions(username: String) {
        sessions.values.removeIf { it.user.username == username }
    }

    fun hasSession(token: String) = sessions.containsKey(token)

    private fun user(username: String) = users.first { it.username == username }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private fun json(value: JSONObject, status: Int = 200) = Reply(status, value.toString().toByteArray())

    private fun start() {
        val keyStore = createKeyStore()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        val context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.executor = Executors.newCachedThreadPool { Thread(it, "api-stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange -> respond(exchange) }
        server.start()
        // The harness, not the app, makes this JVM trust the certificate made above.
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    /** A certificate for localhost, made at start with the JDK's keytool. */
    private fun createKeyStore(): KeyStore {
        val dir = Files.createTempDirectory("api-stand-in").toFile()
        val file = File(dir, "server.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", String(PASSWORD), "-keypass", String(PASSWORD),
        ).redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }.also { dir.deleteRecursively() }
    }

    private fun respond(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (fail: Fail) {
            json(JSONObject().put("code", fail.code).put("message", fail.message), fail.status)
        } catch (error: Exception) {
            json(JSONObject().put("code", "server_error").put("message", error.toString()), 500)
        }
        if (System.getenv("STANDIN_LOG") != null) System.err.println("stand-in ${exchange.requestMethod} ${exchange.requestURI} -> ${reply.status}")
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val rawPath = exchange.requestURI.rawPath
        val query = parseQuery(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (rawPath.startsWith("/media/")) return media(rawPath.removePrefix("/media/"))
        if (rawPath == "/verify") return verify(parseQuery(body).ifEmpty { query })
        if (!rawPath.startsWith(API)) throw Fail(404, "not_found", "مسیر پیدا نشد.")
        val path = rawPath.removePrefix(API).trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val input = if (body.isBlank()) JSONObject() else JSONObject(body)
        val token = exchange.requestHeaders.getFirst("X-EF-TV-Token")
        fun session() = token?.let(sessions::get) ?: throw Fail(401, "invalid_token", "نشست معتبر نیست.")
        return when {
            path == listOf("config") -> json(config())
            path == listOf("telemetry", "launch") -> {
                launches += input.put("username", token?.let(sessions::get)?.user?.username)
                json(JSONObject().put("status", "ok"))
            }
            path == listOf("app", "update") -> json(update())
            path == listOf("auth", "device", "start") -> json(startPairing())
            path == listOf("auth", "device", "poll") -> pollPairing(input.optString("device_code"), input)
            path == listOf("auth", "captcha") -> json(captcha())
            path == listOf("auth", "password") -> json(passwordLogin(input))
            path == listOf("auth", "refresh") -> json(JSONObject().put("access_token", token).put("expires_at", expiry()).also { session() })
            path == listOf("auth", "logout") -> { sessions.remove(session().id); json(JSONObject().put("status", "ok")) }
            path == listOf("me") -> session().let { json(JSONObject().put("user", userJson(it.user)).put("session_limit", SESSION_LIMIT)) }
            path == listOf("sessions") -> json(JSONObject().put("sessions", sessionsOf(session())))
            path.size == 2 && path[0] == "sessions" && method == "DELETE" -> deleteSession(session(), path[1])
            path == listOf("home") -> json(home(session().user))
            path == listOf("tabs") -> json(JSONObject().put("tabs", JSONArray(catalog.getJSONArray("tabs").objects().map(::tabJson))))
            path == listOf("progress", "continue") -> json(continueWatching(session().user, query["limit"]?.toIntOrNull() ?: 24))
            path.size == 2 && path[0] == "browse" -> json(browse(session().user, path[1], query))
            path == listOf("genres") -> json(catalog.getJSONObject("genres").also { session() })
            path == listOf("search") -> json(search(session().user, query))
            path == listOf("advanced-search", "options") -> json(advancedOptions().also { session() })
            path == listOf("advanced-search") -> json(advancedSearch(session().user, query))
            path.size == 2 && path[0] == "content" -> json(detail(session().user, post(path[1])))
            path.size == 3 && path[0] == "content" && path[2] == "comments" && method == "POST" ->
                json(addComment(session().user, post(path[1]), input))
            path.size == 3 && path[0] == "content" && path[2] == "comments" ->
                json(commentsPage(session().user, post(path[1]).getLong("id"), query["page"]?.toIntOrNull() ?: 1, query["per_page"]?.toIntOrNull() ?: 20))
            path == listOf("progress") -> progressRoute(session().user, method, query, input)
            path[0] == "panel" -> panel(session().user, method, path.drop(1), input)
            else -> throw Fail(404, "not_found", "مسیر پیدا نشد.")
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun expiry() = java.time.Instant.now().plusSeconds(30L * 24 * 3600).toString()

    private fun config() = JSONObject()
        .put("api_version", "1")
        .put("pairing_url", "https://$domain/verify")
        .put("home_limit", 20)
        .put("offline_downloads_enabled", true)
        .put("offline_entitlement_refresh_hours", 168)
        .put("api_domains", JSONArray().put(domain))

    private fun update(): JSONObject {
        val update = catalog.getJSONObject("update")
        return JSONObject(update.toString()).put("apk_url", "https://$domain/media/update.apk")
    }

    // ---- sign-in ----

    private fun startPairing(): JSONObject {
        val userCode = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        val pairing = Pairing(UUID.randomUUID().toString(), userCode, System.currentTimeMillis() + pairingLifetimeSeconds * 1000L)
        pairings[pairing.deviceCode] = pairing
        return JSONObject()
            .put("device_code", pairing.deviceCode)
            .put("user_code", userCode)
            .put("verification_url", "https://$domain/verify")
            .put("verification_url_complete", "https://$domain/verify?user_code=$userCode")
            .put("expires_in_seconds", pairingLifetimeSeconds)
            .put("polling_interval_seconds", 2)
    }

    /** The verification route a phone uses: a signed-in user approves the code on the TV. */
    private fun verify(form: Map<String, String>): Reply {
        val user = users.firstOrNull { it.username == form["username"] && it.password == form["password"] }
            ?: throw Fail(401, "invalid_credentials", "نام کاربری یا رمز عبور اشتباه است.")
        val pairing = pairings.values.firstOrNull { it.userCode.equals(form["user_code"].orEmpty().trim(), ignoreCase = true) }
            ?.takeIf { it.expiresAtMs > System.currentTimeMillis() }
            ?: throw Fail(400, "invalid_code", "کد اتصال معتبر نیست.")
        pairing.approvedFor = user
        return Reply(200, "دستگاه تأیید شد.".toByteArray(), "text/plain; charset=utf-8")
    }

    private fun pollPairing(deviceCode: String, input: JSONObject): Reply {
        val pairing = pairings[deviceCode] ?: throw Fail(400, "invalid_device_code", "کد دستگاه معتبر نیست.")
        if (pairing.expiresAtMs <= System.currentTimeMillis()) {
            pairings.remove(deviceCode)
            throw Fail(400, "expired", "زمان کد اتصال تمام شد.")
        }
        val user = pairing.approvedFor
            ?: return json(JSONObject().put("status", "authorization_pending").put("retry_after", 2), 202)
        pairings.remove(deviceCode)
        return json(newSession(user, input.optString("device_name", "Android TV"), "device").put("status", "authorized"))
    }

    private fun captcha(): JSONObject {
        val text = (1..4).map { "0123456789".random() }.joinToString("")
        val id = UUID.randomUUID().toString()
        captchas[id] = text
        val image = BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(240, 240, 240)
            fillRect(0, 0, 120, 44)
            color = Color(20, 20, 20)
            font = Font(Font.MONOSPACED, Font.BOLD, 30)
            drawString(text, 18, 32)
            dispose()
        }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return JSONObject().put("captcha_id", id).put("image_base64", Base64.getEncoder().encodeToString(bytes))
    }

    private fun passwordLogin(input: JSONObject): JSONObject {
        // A captcha answers once, right or wrong.
        val expected = captchas.remove(input.optString("captcha_id"))
        if (expected == null || expected != input.optString("captcha_code")) throw Fail(400, "invalid_captcha", "کد امنیتی اشتباه است.")
        val user = users.firstOrNull { it.username.equals(input.optString("username"), ignoreCase = true) && it.password == input.optString("password") }
            ?: throw Fail(401, "invalid_credentials", "نام کاربری یا رمز عبور اشتباه است.")
        return newSession(user, input.optString("device_name", "Android TV"), "password")
    }

    private fun newSession(user: User, device: String, method: String): JSONObject {
        val session = Session(UUID.randomUUID().toString(), user, device, method, java.time.Instant.now().toString())
        sessions[session.id] = session
        return JSONObject()
            .put("access_token", session.id)
            .put("expires_at", expiry())
            .put("session_limit", SESSION_LIMIT)
            .put("login_method", method)
            .put("user", userJson(user))
    }

    private fun userJson(user: User) = JSONObject()
        .put("id", user.id)
        .put("display_name", user.displayName)
        .put("username", user.username)
        .put("membership", if (user.paid) "vip" else "free")
        .put("can_play", user.paid)
        .put("subscription_remaining_days", if (user.paid) 30 else 0)
        .put("subscription_expires_at", if (user.paid) expiry() else "")
        .put("session_count", sessions.values.count { it.user == user })

    private fun sessionsOf(current: Session) = JSONArray(
        sessions.values.filter { it.user == current.user }.sortedBy { it.loginAt }.map {
            JSONObject().put("session_id", it.id).put("current", it.id == current.id).put("device", it.device)
                .put("ip", "localhost").put("login_at", it.loginAt)
        },
    )

    private fun deleteSession(current: Session, id: String): Reply {
        val target = sessions[id]?.takeIf { it.user == current.user } ?: throw Fail(404, "not_found", "نشست پیدا نشد.")
        sessions.remove(target.id)
        return json(JSONObject().put("status", "ok"))
    }

    // ---- catalogue ----

    private fun post(id: String): JSONObject =
        posts.firstOrNull { it.getLong("id").toString() == id } ?: throw Fail(404, "not_found", "محتوا پیدا نشد.")

    private fun postsById(ids: JSONArray) = (0 until ids.length()).map { post(ids.get(it).toString()) }

    private fun card(user: User, post: JSONObject): JSONObject {
        val id = post.getLong("id")
        return JSONObject()
            .put("id", id)
            .put("title", post.getString("title"))
            .put("type", post.getString("type"))
            .put("poster", "")
            .put("backdrop", "")
            .put("excerpt", post.optString("excerpt"))
            .put("year", post.optString("year"))
            .put("imdb", post.optString("imdb"))
            .put("genres", post.optJSONArray("genres") ?: JSONArray())
            .put("is_private", false)
            .put("can_play", user.paid)
            .put("dubbed", post.getJSONArray("versions").objects().any { it.getString("title").contains("دوبله") })
            .put("subtitled", post.getJSONArray("versions").objects().any { it.optBoolean("subtitle") })
            .put("update_text", post.optString("update_text"))
    }

    private fun cards(user: User, list: List<JSONObject>) = JSONArray(list.map { card(user, it) })

    private fun home(user: User) = JSONObject().put(
        "rows",
        JSONArray(
            catalog.getJSONArray("rows").objects().map { row ->
                JSONObject().put("key", row.getString("key")).put("title", row.getString("title")).put("source", "home")
                    .put("items", cards(user, postsById(row.getJSONArray("ids"))))
            },
        ),
    )

    private fun tabJson(tab: JSONObject) = JSONObject().put("key", tab.getString("key")).put("title", tab.getString("title"))
        .put("term_id", tab.getLong("term_id")).put("slug", tab.getString("slug")).put("background", "")

    private fun filterOptions(values: Collection<String>, labels: Map<String, String> = emptyMap()) =
        JSONArray(values.distinct().sorted().map { JSONObject().put("value", it).put("label", labels[it] ?: it) })

    private fun genreLabels() = catalog.getJSONObject("genres").let { genres ->
        (genres.getJSONArray("film").objects() + genres.getJSONArray("series").objects()).associate { it.getString("value") to it.getString("label") }
    }

    /** The posts a browse key names: a home row, a tab, or "genre-TYPE-VALUE". */
    private fun browseSource(key: String): Pair<String, List<JSONObject>> {
        catalog.getJSONArray("rows").objects().firstOrNull { it.getString("key") == key }?.let {
            return it.getString("title") to postsById(it.getJSONArray("ids"))
        }
        catalog.getJSONArray("tabs").objects().firstOrNull { it.getString("key") == key }?.let { tab ->
            return tab.getString("title") to posts.filter { post ->
                (!tab.has("type") || post.getString("type") == tab.getString("type")) &&
                    (!tab.has("country") || post.optString("country") == tab.getString("country"))
            }
        }
        if (key.startsWith("genre-")) {
            val (type, genre) = key.removePrefix("genre-").split('-', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            return (genreLabels()[genre] ?: genre) to posts.filter { post ->
                post.getString("type") == type && post.getJSONArray("genres").toString().contains("\"$genre\"")
            }
        }
        throw Fail(404, "not_found", "فهرست پیدا نشد.")
    }

    private fun sorted(list: List<JSONObject>, sort: String?) = when (sort) {
        "imdb" -> list.sortedByDescending { it.optString("imdb").toDoubleOrNull() ?: 0.0 }
        "title" -> list.sortedBy { it.getString("title") }
        else -> list.sortedByDescending { it.optString("year") }
    }

    private fun page(user: User, list: List<JSONObject>, page: Int, perPage: Int): JSONObject {
        val size = perPage.coerceIn(1, 50)
        val pages = ((list.size + size - 1) / size).coerceAtLeast(1)
        val current = page.coerceIn(1, pages)
        return JSONObject().put("items", cards(user, list.drop((current - 1) * size).take(size))).put("page", current).put("pages", pages)
    }

    private fun browse(user: User, key: String, query: Map<String, String>): JSONObject {
        val (title, source) = browseSource(key)
        val genre = query["genre"].orEmpty()
        val year = query["year"].orEmpty()
        val minImdb = query["min_imdb"]?.toDoubleOrNull() ?: 0.0
        val filtered = source.filter { post ->
            (genre.isBlank() || post.getJSONArray("genres").toString().contains("\"$genre\"")) &&
                (year.isBlank() || post.optString("year") == year) &&
                (post.optString("imdb").toDoubleOrNull() ?: 0.0) >= minImdb
        }
        return page(user, sorted(filtered, query["sort"]), query["page"]?.toIntOrNull() ?: 1, query["per_page"]?.toIntOrNull() ?: 20)
            .put("key", key)
            .put("title", title)
            .put("genres", filterOptions(source.flatMap { p -> p.getJSONArray("genres").let { a -> (0 until a.length()).map(a::getString) } }, genreLabels()))
            .put("years", filterOptions(source.map { it.optString("year") }))
    }

    private fun matches(post: JSONObject, text: String) =
        text.isBlank() || post.getString("title").contains(text, ignoreCase = true) || post.optString("excerpt").contains(text, ignoreCase = true)

    private fun search(user: User, query: Map<String, String>): JSONObject {
        val text = query["q"].orEmpty().trim()
        if (text.length < 2) throw Fail(400, "short_query", "حداقل دو حرف وارد کنید.")
        return page(user, posts.filter { matches(it, text) }, query["page"]?.toIntOrNull() ?: 1, 20)
    }

    private fun advancedOptions() = JSONObject()
        .put("genres", filterOptions(genreLabels().keys, genreLabels()))
        .put("countries", catalog.getJSONArray("countries"))
        .put("years", filterOptions(posts.map { it.optString("year") }))

    private fun advancedSearch(user: User, query: Map<String, String>): JSONObject {
        val genres = query["genres"].orEmpty().split(',').filter { it.isNotBlank() }
        val countries = query["countries"].orEmpty().split(',').filter { it.isNotBlank() }
        val type = query["type"] ?: "all"
        val fromYear = query["from_year"]?.toIntOrNull() ?: 0
        val toYear = query["to_year"]?.toIntOrNull() ?: Int.MAX_VALUE
        val minImdb = query["min_imdb"]?.toDoubleOrNull() ?: 0.0
        val found = posts.filter { post ->
            val year = post.optString("year").toIntOrNull() ?: 0
            matches(post, query["q"].orEmpty().trim()) &&
                (type == "all" || post.getString("type") == type) &&
                genres.all { post.getJSONArray("genres").toString().contains("\"$it\"") } &&
                (countries.isEmpty() || post.optString("country") in countries) &&
                year in fromYear..toYear &&
                (post.optString("imdb").toDoubleOrNull() ?: 0.0) >= minImdb &&
                (query["status"] ?: "all").let { it == "all" || post.optString("status") == it }
        }
        return page(user, sorted(found, query["sort"]), query["page"]?.toIntOrNull() ?: 1, query["per_page"]?.toIntOrNull() ?: 20)
            .put("title", "نتایج جست‌وجوی پیشرفته")
    }

    private fun variants(post: JSONObject, season: Int, episode: Int) = JSONArray(
        post.getJSONArray("versions").objects().map { version ->
            val number = version.getInt("number")
            val media = "https://$domain/media/${post.getLong("id")}-$season-$episode-$number"
            val downloadable = version.optBoolean("downloadable")
            JSONObject()
                .put("number", number)
                .put("key", "v$number")
                .put("title", version.getString("title"))
                .put("kind", if (version.optBoolean("subtitle")) "subtitled" else "original")
                .put("labels", JSONArray())
                .put("badges", JSONArray())
                .put("inferred", false)
                .put("audio_language", "fa")
                .put("subtitle_mode", if (version.optBoolean("subtitle")) "soft" else "none")
                .put("subtitle_url", if (version.optBoolean("subtitle")) "$media.srt" else "")
                .put("subtitle_type", if (version.optBoolean("subtitle")) "srt" else JSONObject.NULL)
                .put("available", true)
                .put("downloadable", downloadable)
                .put(
                    "qualities",
                    JSONArray(
                        listOf("720", "480").map { quality ->
                            JSONObject().put("label", "${quality}p").put("quality", quality).put("note", "")
                                .put("url", "$media-$quality.wav").put("mime_type", "audio/wav").put("file_extension", "wav")
                                .put("downloadable", downloadable)
                        },
                    ),
                )
        },
    )

    private fun detail(user: User, post: JSONObject): JSONObject {
        val id = post.getLong("id")
        val seasons = post.optJSONArray("seasons")?.objects().orEmpty()
        val playback = JSONObject()
            .put("type", post.getString("type"))
            .put("offline_downloads", true)
            .put("film_versions", if (seasons.isEmpty()) variants(post, 0, 0) else JSONArray())
            .put(
                "seasons",
                JSONArray(
                    seasons.map { season ->
                        val number = season.getInt("number")
                        JSONObject().put("number", number).put("title", "فصل $number").put(
                            "episodes",
                            JSONArray(
                                (1..season.getInt("episodes")).map { episode ->
                                    JSONObject().put("number", episode).put("title", "قسمت $episode").put("description", "")
                                        .put("variants", variants(post, number, episode)).put("requires_variant_choice", false)
                                        .put("key", "s${number}e$episode").put("order", episode)
                                },
                            ),
                        )
                    },
                ),
            )
        return card(user, post)
            .put("description", post.optString("excerpt"))
            .put("content_url", "https://$domain/content/$id")
            .put("can_play", user.paid)
            .put("locked_reason", if (user.paid) JSONObject.NULL else "برای تماشا اشتراک فعال لازم است.")
            .put("playback", if (user.paid) playback else JSONObject.NULL)
            .put("in_watchlist", id in watchlists[user.id].orEmpty())
            .put(
                "meta",
                JSONObject().put("status", post.optString("status")).put("age_rating", "+13")
                    .put("genres", JSONArray(post.getJSONArray("genres").let { a -> (0 until a.length()).map { genreLabels()[a.getString(it)] ?: a.getString(it) } }))
                    .put("countries", JSONArray(listOf(post.optString("country"))))
                    .put("duration", post.optString("duration")).put("language", "فارسی").put("director", post.optString("director"))
                    .put("actors", post.optJSONArray("actors") ?: JSONArray()).put("collection", "").put("collection_url", "").put("collection_id", 0),
            )
    }

    // ---- comments ----

    private fun commentJson(user: User, comment: Comment) = JSONObject().put("id", comment.id).put("parent", 0)
        .put("author", comment.author.displayName).put("avatar", "").put("date", "1403/09/25").put("content", comment.content)
        .put("mine", comment.author == user)

    private fun commentsPage(user: User, postId: Long, page: Int, perPage: Int): JSONObject {
        val visible = synchronized(comments) { comments.filter { it.postId == postId && it.approved }.sortedByDescending { it.id } }
        val size = perPage.coerceIn(1, 50)
        val pages = ((visible.size + size - 1) / size).coerceAtLeast(1)
        return JSONObject()
            .put("items", JSONArray(visible.drop((page - 1) * size).take(size).map { commentJson(user, it) }))
            .put("page", page).put("pages", pages).put("total", visible.size).put("comments_open", true)
    }

    /** Comments with a link wait for review; others are approved at once. */
    private fun addComment(user: User, post: JSONObject, input: JSONObject): JSONObject {
        val content = input.optString("content").trim()
        if (content.length < 2) throw Fail(400, "short_comment", "متن دیدگاه خیلی کوتاه است.")
        val approved = !content.contains("http")
        val comment = Comment(ids.incrementAndGet(), post.getLong("id"), user, content, approved)
        synchronized(comments) { comments += comment }
        return JSONObject()
            .put("status", if (approved) "approved" else "pending")
            .put("message", if (approved) "دیدگاه شما منتشر شد." else "دیدگاه شما پس از بررسی منتشر می‌شود.")
            .put("item", commentJson(user, comment))
    }

    // ---- progress ----

    private fun progressKey(item: JSONObject) =
        "${item.getLong("post_id")}:${item.optInt("season_no")}:${item.optString("episode_key").ifBlank { item.optInt("episode_no").toString() }}:${item.optInt("version_no")}"

    private fun progressRoute(user: User, method: String, query: Map<String, String>, input: JSONObject): Reply {
        val saved = progress.getOrPut(user.id) { ConcurrentHashMap() }
        val postId = query["post_id"]?.toLongOrNull()
        return when (method) {
            "POST" -> {
                post(input.getLong("post_id").toString())
                val duration = input.optLong("duration_ms")
                val position = input.optLong("position_ms").coerceIn(0, duration.coerceAtLeast(0))
                val percent = if (duration > 0) position * 100.0 / duration else 0.0
                val item = JSONObject()
                    .put("post_id", input.getLong("post_id")).put("item_type", input.optString("item_type"))
                    .put("season_no", input.optInt("season_no")).put("episode_no", input.optInt("episode_no"))
                    .put("episode_key", input.optString("episode_key")).put("version_no", input.optInt("version_no"))
                    .put("position_ms", position).put("duration_ms", duration).put("percent", percent)
                    .put("completed", input.optBoolean("completed") || percent >= 95.0)
                    .put("updated_at", System.nanoTime())
                val key = progressKey(item)
                // A finished item stays finished unless the player asks for a reset (a replay).
                val previous = saved[key]
                if (previous != null && previous.optBoolean("completed") && !item.getBoolean("completed") && !input.optBoolean("reset_progress")) {
                    return json(JSONObject().put("status", "kept"))
                }
                saved[key] = item
                json(JSONObject().put("status", "ok"))
            }
            "DELETE" -> {
                saved.values.removeIf { it.getLong("post_id") == postId }
                json(JSONObject().put("status", "ok"))
            }
            else -> json(JSONObject().put("items", JSONArray(saved.values.filter { it.getLong("post_id") == postId }.sortedByDescending { it.getLong("updated_at") })))
        }
    }

    private fun continueWatching(user: User, limit: Int): JSONObject {
        val latest = progress[user.id].orEmpty().values.sortedByDescending { it.getLong("updated_at") }.distinctBy { it.getLong("post_id") }
        val items = latest.filterNot { it.getBoolean("completed") }.take(limit).map { item ->
            card(user, post(item.getLong("post_id").toString())).put("progress", item)
        }
        return JSONObject().put("items", JSONArray(items))
    }

    // ---- panel ----

    private fun panel(user: User, method: String, path: List<String>, input: JSONObject): Reply {
        val ok = JSONObject().put("status", "ok")
        val saved = watchlists.getOrPut(user.id) { ConcurrentHashMap.newKeySet() }
        val inbox = notifications.getOrPut(user.id) {
            catalog.getJSONArray("notifications").objects().map { JSONObject(it.toString()).put("id", ids.incrementAndGet().toString()).put("read", false) }
                .toMutableList()
        }
        val userTickets = tickets.getOrPut(user.id) { mutableListOf() }
        return when {
            path == listOf("watchlist") -> json(
                JSONObject().put("items", JSONArray(saved.map { id -> post(id.toString()).let { JSONObject().put("id", id).put("title", it.getString("title")).put("type", it.getString("type")).put("poster", "") } })),
            )
            path.size == 2 && path[0] == "watchlist" -> {
                val id = post(path[1]).getLong("id")
                if (method == "DELETE") saved.remove(id) else saved.add(id)
                json(ok)
            }
            path == listOf("notifications") -> json(JSONObject().put("items", JSONArray(inbox.toList())))
            path == listOf("notifications", "read") -> {
                inbox.firstOrNull { it.getString("id") == input.optString("id") }?.put("read", true) ?: throw Fail(404, "not_found", "اعلان پیدا نشد.")
                json(ok)
            }
            path == listOf("requests") && method == "POST" -> {
                if (input.optString("title").isBlank()) throw Fail(400, "missing_title", "نام فیلم یا سریال را وارد کنید.")
                requests.getOrPut(user.id) { mutableListOf() } += JSONObject().put("title", input.optString("title")).put("type", input.optString("type"))
                json(ok)
            }
            path == listOf("tickets") && method == "POST" -> {
                if (input.optString("subject").isBlank() || input.optString("message").isBlank()) throw Fail(400, "missing_fields", "موضوع و متن تیکت را وارد کنید.")
                userTickets += JSONObject().put("id", ids.incrementAndGet()).put("subject", input.optString("subject"))
                    .put("department", input.optString("department")).put("status", "باز")
                    .put("messages", JSONArray().put(JSONObject().put("author", user.displayName).put("message", input.optString("message"))))
                json(ok)
            }
            path == listOf("tickets") -> json(JSONObject().put("items", JSONArray(userTickets.toList())))
            path.size == 2 && path[0] == "tickets" && method == "POST" -> {
                val ticket = userTickets.firstOrNull { it.getLong("id").toString() == path[1] } ?: throw Fail(404, "not_found", "تیکت پیدا نشد.")
                ticket.getJSONArray("messages").put(JSONObject().put("author", user.displayName).put("message", input.optString("message")))
                json(ok)
            }
            else -> throw Fail(404, "not_found", "مسیر پیدا نشد.")
        }
    }

    // ---- media ----

    /** A generated tone (WAV, 4 kHz mono 8-bit, 10 minutes) for every quality, its subtitle, and the update APK. */
    private fun media(name: String): Reply = when {
        name.endsWith(".wav") -> Reply(200, tone(600), "audio/wav")
        name.endsWith(".srt") -> {
            val post = post(name.substringBefore('-'))
            Reply(200, "1\n00:00:00,000 --> 00:00:02,500\n${post.getString("title")}\n".toByteArray(), "application/x-subrip")
        }
        name == "update.apk" -> Reply(200, updateApk(), "application/vnd.android.package-archive")
        else -> throw Fail(404, "not_found", "فایل پیدا نشد.")
    }

    private fun tone(seconds: Int): ByteArray {
        val rate = 4_000
        val samples = rate * seconds
        val out = ByteArrayOutputStream(44 + samples)
        fun int(value: Int) = out.write(byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte()))
        fun short(value: Int) = out.write(byteArrayOf(value.toByte(), (value shr 8).toByte()))
        out.write("RIFF".toByteArray()); int(36 + samples); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); int(16); short(1); short(1); int(rate); int(rate); short(1); short(8)
        out.write("data".toByteArray()); int(samples)
        for (i in 0 until samples) out.write(128 + (sin(2 * PI * 440 * i / rate) * 40).toInt())
        return out.toByteArray()
    }

    private fun updateApk(): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("META-INF/VERSION"))
            zip.write(catalog.getJSONObject("update").toString().toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    companion object {
        private const val API = "/wp-json/ef-tv/v1/"
        private const val SESSION_LIMIT = 3
        private val PASSWORD = "stand-in".toCharArray()

        /** Starts a server with a fresh state, from the catalogue file on the class path. */
        fun start(): ApiStandIn {
            val text = ApiStandIn::class.java.getResourceAsStream("/standin-catalog.json")!!.readBytes().toString(Charsets.UTF_8)
            return ApiStandIn(JSONObject(text)).also { it.start() }
        }
    }

    fun stop() = server.stop(0)
}
