// Stand-in for the DratarexPay server (pay.example), its realtime socket (wallet.example) and the
// company registry (brasilapi.com.br), for tests and local runs; not the real service.
// All state lives in memory; every answer is computed from it. Data: registry.json beside this file.
package br.com.dratarex.stubs

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.netty.channel.EventLoopGroup
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.Normalizer
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.cos
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

class StandIn private constructor(httpPort: Int, socketPort: Int) : Closeable {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val http = HttpServer.create(InetSocketAddress(loopback, httpPort), 0)
    val apiUrl = "http://127.0.0.1:${http.address.port}"
    private val ioPort = if (socketPort != 0) socketPort else ServerSocket(0, 0, loopback).use { it.localPort }
    val realtimeUrl = "http://127.0.0.1:$ioPort"
    private val io = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"; port = ioPort; socketConfig.isReuseAddress = true
    })

    private class Fail(val status: Int, val body: JSONObject) : RuntimeException(body.toString())
    private class Moved(val location: String)
    private class Provider(val id: String, val name: String, val color: String)
    private class Store(val id: String, val name: String, val pos: MutableList<Pair<String, String>>)
    private class Account(val id: String, val provider: Provider, val holder: String, val type: String, val stores: MutableList<Store>) {
        val pixKey = UUID.randomUUID().toString(); var storeId = ""; var posId = ""; var posName = ""
    }
    private class Item(val id: String, var name: String, var kind: String, var price: BigDecimal, var fixed: Boolean)
    private class Pix(val id: String, val user: User, val account: Account, val requestId: String, val amount: BigDecimal,
                      val description: String, val items: JSONArray, val created: OffsetDateTime, val txid: String) {
        var status = "pending"; var verified: OffsetDateTime? = null; var endToEnd = ""; var resourceId = ""
    }
    private class User(val id: String, val name: String, val email: String, val color: Int) {
        var merchant = LinkedHashMap<String, Any>(); var revision = 1; var deviceKey: PublicKey? = null
        val accounts = mutableListOf<Account>(); val catalog = mutableListOf<Item>()
        val payments = mutableListOf<Pix>(); val cancelledRequests = mutableSetOf<String>()
    }
    private class Session(val id: String, val csrf: String, var challenge: String) {
        var user: User? = null; var unlocked = false; var bankReturn: JSONObject? = null
        val expires: OffsetDateTime = now().plusHours(12)
    }
    private class Login(val challenge: String) { var code = ""; var user: User? = null }
    private class BankFlow(val user: User, val provider: Provider, val accountId: String, val code: String)

    private val providers = listOf(Provider("mercado_pago", "Mercado Pago", "#00B1EA"), Provider("banco_exemplo", "Banco Exemplo", "#1E88E5"))
    private val users = listOf(User("user-ana", "Ana Souza", "ana@bomdia.example", 0xE57373), User("user-bruno", "Bruno Lima", "bruno@lima.example", 0x64B5F6))
    private val sessions = HashMap<String, Session>()
    private val logins = HashMap<String, Login>()
    private val bankFlows = HashMap<String, BankFlow>()
    private val registry by lazy { JSONObject(File("stubs/br/com/dratarex/stubs/registry.json").readText()) }
    private var seq = 0

    init {
        seed(users[0], "Padaria Bom Dia LTDA", "PJ", linkedMapOf("name" to "Padaria Bom Dia", "document" to "11222333000181",
            "cep" to "01310100", "street" to "Avenida Paulista", "number" to "1000", "complement" to "Loja 2", "district" to "Bela Vista",
            "city" to "São Paulo", "state" to "SP", "service_apps" to JSONArray(listOf("ifood"))),
            Item(next("item"), "Pão francês (kg)", "product", BigDecimal("18.90"), true), Item(next("item"), "Bolo de cenoura", "product", BigDecimal("32.00"), true),
            Item(next("item"), "Encomenda personalizada", "service", BigDecimal("50.00"), false))
        seed(users[1], "Bruno Lima", "PF", linkedMapOf("name" to "Bruno Lima Consertos", "document" to "52998224725", "cep" to "20040002",
            "street" to "Avenida Rio Branco", "number" to "156", "complement" to "", "district" to "Centro", "city" to "Rio de Janeiro",
            "state" to "RJ", "service_apps" to JSONArray()), Item(next("item"), "Ajuste de barra", "service", BigDecimal("25.00"), false))
        http.createContext("/") { serve(it) }
        http.start()
        io.addConnectListener { client ->
            // Only joins the user's room: an event emitted here would reach the client in another shape.
            val sid = cookie(client.handshakeData.httpHeaders.get("Cookie"))
            synchronized(this) { sessions[sid]?.user }?.let { client.joinRoom("user:" + it.id) }
        }
        io.start()
    }

    private fun seed(user: User, holder: String, type: String, merchant: LinkedHashMap<String, Any>, vararg items: Item) {
        user.merchant = merchant; user.catalog += items
        user.accounts += Account("mp-" + user.id.removePrefix("user-"), providers[0], holder, type, newStores(user))
    }

    private fun newStores(user: User) = mutableListOf(Store(next("store"), "${user.merchant["name"]} · Matriz", mutableListOf(next("pos") to "Caixa 1")))
    private fun next(prefix: String) = "$prefix-${++seq}"

    /** Plays the payer: the pending Pix becomes approved and `pix.confirmed` goes to its owner's sockets. */
    fun pay(intentId: String): JSONObject = synchronized(this) {
        val pix = users.flatMap { it.payments }.firstOrNull { it.id == intentId } ?: fail(404, "Pix desconhecido.")
        if (status(pix) != "pending") fail(409, "Este Pix não está pendente.")
        val at = now()
        pix.status = "approved"; pix.verified = at
        // Builds the time part of the end-to-end id from São Paulo local time, unlike the Pix
        // rules, which take that date and time in UTC.
        pix.endToEnd = "E10573521" + at.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")) + token(8).uppercase().filter(Char::isLetterOrDigit).padEnd(11, '0').take(11)
        pix.resourceId = (10_000_000_000L + SecureRandom().nextInt(Int.MAX_VALUE)).toString()
        io.getRoomOperations("user:" + pix.user.id).sendEvent("pix.confirmed", mapOf("version" to 1, "intentId" to pix.id, "accountId" to pix.account.id))
        intent(pix)
    }

    /** GETs a stand-in page (Google sign-in, bank authorization) like a browser and returns its redirect target. */
    fun browse(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        try {
            check(connection.responseCode == 302) { "$url answered ${connection.responseCode}" }
            return connection.getHeaderField("Location")
        } finally { connection.disconnect() }
    }

    override fun close() {
        http.stop(0)
        // netty's own shutdown waits a 2 s quiet period per event loop group: end them without one first.
        listOf("bossGroup", "workerGroup").forEach { name ->
            (SocketIOServer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(io) as EventLoopGroup).shutdownGracefully(0, 1, TimeUnit.SECONDS)
        }
        io.stop()
    }

    private fun setProperties() {
        System.setProperty("dratarex.api", apiUrl)
        System.setProperty("dratarex.realtime", realtimeUrl)
        System.setProperty("dratarex.brasilapi", apiUrl)
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private val SP = ZoneId.of("America/Sao_Paulo")
        private val DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
        private val LABELS = mapOf("pending" to "Pendente", "approved" to "Recebido", "cancelled" to "Cancelado")
        private fun now() = OffsetDateTime.now(SP).truncatedTo(ChronoUnit.SECONDS)
        private fun iso(time: OffsetDateTime) = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(time)
        private fun token(bytes: Int = 32) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { SecureRandom().nextBytes(it) })
        private fun enc(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
        private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
        private fun fail(status: Int, error: String, vararg extra: Pair<String, Any>): Nothing = throw Fail(status, obj("error" to error, *extra))
        private fun money(value: BigDecimal) = value.setScale(2, RoundingMode.HALF_UP).toPlainString()
        private fun decimal(raw: String): BigDecimal? = raw.trim().let { if (it.contains(',')) it.replace(".", "").replace(',', '.') else it }
            .toBigDecimalOrNull()?.takeIf { it.scale() <= 2 }
        private fun form(raw: String?) = raw.orEmpty().split('&').filter(String::isNotEmpty).associate {
            val (key, value) = (it.split('=', limit = 2) + "")
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
        private fun cookie(header: String?) = header.orEmpty().split(';').map(String::trim).firstOrNull { it.startsWith("session=") }?.substringAfter('=')
        private fun png(rgb: Int): ByteArray {
            val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 48) for (y in 0 until 48) image.setRGB(x, y, if (hypot(x - 23.5, y - 23.5) < 16) 0xFFFFFF else rgb)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
        private fun emv(id: String, value: String) = id + "%02d".format(value.length) + value
        private fun ascii(value: String, max: Int) = Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("[^A-Za-z0-9 ]"), "").trim().take(max)
        private fun crc16(text: String): String {
            var crc = 0xFFFF
            for (byte in text.toByteArray(Charsets.US_ASCII)) {
                crc = crc xor ((byte.toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
                crc = crc and 0xFFFF
            }
            return "%04X".format(crc)
        }

        /** Starts both servers on free ports and points the app's hosts (system properties) at them. */
        fun start(): StandIn = StandIn(0, 0).also { it.setProperties() }

        /** Runs the stand-in alone: `StandIn [httpPort [socketPort]]`; prints the three settings and blocks. */
        @JvmStatic
        fun main(args: Array<String>) {
            StandIn(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 0).setProperties()
            listOf("dratarex.api", "dratarex.realtime", "dratarex.brasilapi").forEach { println("-D$it=${System.getProperty(it)}") }
            Thread.currentThread().join()
        }
    }

    private fun serve(exchange: HttpExchange) {
        val (status, type, bytes) = try {
            when (val out = synchronized(this) { route(Call(exchange)) }) {
                is ByteArray -> Triple(200, "image/png", out)
                is Moved -> { exchange.responseHeaders.add("Location", out.location); Triple(302, "text/plain; charset=utf-8", ByteArray(0)) }
                else -> Triple(200, JSON, out.toString().toByteArray())
            }
        } catch (failure: Fail) {
            Triple(failure.status, JSON, failure.body.toString().toByteArray())
        } catch (error: Exception) {
            Triple(500, JSON, obj("error" to error.toString()).toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private inner class Call(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path
        val query = form(exchange.requestURI.rawQuery)
        val body = if (method == "POST") form(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        var args = listOf<String>()
        val session: Session by lazy {
            cookie(exchange.requestHeaders.getFirst("Cookie"))?.let(sessions::get) ?: Session(token(), token(), token()).also {
                sessions[it.id] = it
                exchange.responseHeaders.add("Set-Cookie", "session=${it.id}; Path=/; HttpOnly; Max-Age=43200")
            }
        }

        /** Matches "METHOD /segments" where a star segment matches anything and lands in [args]. */
        fun on(spec: String): Boolean {
            val (wantMethod, wantPath) = spec.split(' ')
            val want = wantPath.split('/'); val got = path.split('/')
            if (wantMethod != method || want.size != got.size || want.indices.any { want[it] != "*" && want[it] != got[it] }) return false
            args = want.indices.filter { want[it] == "*" }.map { got[it] }
            return true
        }
        fun field(key: String) = body[key].orEmpty()
        fun param(key: String) = query[key].orEmpty()
        fun user(): User = session.user ?: fail(401, "Entre novamente para continuar.", "login_required" to true)
        fun unlocked(): User = user().also { if (!session.unlocked) fail(403, "Desbloqueie o aplicativo para continuar.", "unlock_required" to true) }
    }

    private fun route(c: Call): Any {
        // Looks up only the companies listed in registry.json and needs the path segment to match
        // the stored cnpj exactly, unlike BrasilAPI, which queries the public CNPJ registry.
        if (c.on("GET /api/cnpj/v1/*")) return registry.getJSONArray("companies").let { all -> (0 until all.length()).map(all::getJSONObject) }
            .firstOrNull { it.getString("cnpj") == c.args[0] } ?: fail(404, "CNPJ não encontrado.")
        // Redirects at once without showing an account choice or a consent screen, unlike a real
        // Google sign-in page. A login_hint or user that matches no seeded id or email silently
        // falls back to the first seeded user. The code is a fresh random token held in the Login.
        if (c.on("GET /stub/google")) {
            val login = logins[c.param("state")] ?: fail(404, "Acesso desconhecido.")
            val hint = c.param("login_hint").ifBlank { c.param("user") }
            login.user = users.firstOrNull { it.id == hint || it.email == hint } ?: users[0]
            login.code = token()
            return Moved("br.com.dratarex.pay://oauth/callback#code=${login.code}&state=${enc(c.param("state"))}")
        }
        // Redirects at once with the flow's own code, or with whatever error parameter was passed
        // in, without the login and authorization page a real bank shows; the flow is removed only
        // later, by the exchange.
        if (c.on("GET /stub/bank")) {
            val flow = bankFlows[c.param("state")] ?: fail(404, "Autorização desconhecida.")
            val result = if (c.param("error").isBlank()) "code=${flow.code}" else "error=${enc(c.param("error"))}"
            return Moved("https://checkout.example/app/bancos/${flow.provider.id}/callback?state=${enc(c.param("state"))}&$result")
        }
        if (c.on("POST /stub/pay/*")) return pay(c.args[0])
        if (c.on("GET /api/android/banks/*/logo")) return png((providers.firstOrNull { it.id == c.args[0] } ?: fail(404, "Banco desconhecido.")).color.drop(1).toInt(16))
        if (!c.path.startsWith("/api/android/")) fail(404, "Rota desconhecida.")
        val s = c.session
        if (c.method == "POST" && c.exchange.requestHeaders.getFirst("X-CSRFToken") != s.csrf) fail(403, "Sessão expirada. Tente novamente.")
        return when {
            c.on("GET /api/android/session") -> obj("authenticated" to (s.user != null), "user_id" to s.user?.id.orEmpty(), "name" to s.user?.name.orEmpty(),
                "email" to s.user?.email.orEmpty(), "unlocked" to s.unlocked, "expires_at" to iso(s.expires), "csrf" to s.csrf).apply {
                if (s.user != null && !s.unlocked) put("unlock_challenge", s.challenge)
                s.bankReturn?.let { put("bank_return", it); s.bankReturn = null }
            }
            c.on("GET /api/android/bootstrap") -> obj("schema_version" to 1, "pix_expiry_minutes" to 15, "realtime" to realtimeUrl)
            c.on("POST /api/android/login/start") -> {
                if (c.field("challenge").isBlank() || c.field("state").isBlank()) fail(400, "Acesso inválido.")
                logins[c.field("state")] = Login(c.field("challenge"))
                obj("browser_url" to "$apiUrl/stub/google?state=${enc(c.field("state"))}")
            }
            c.on("POST /api/android/login/exchange") -> {
                val login = logins[c.field("state")]
                signIn(s, login?.takeIf { it.code.isNotEmpty() && it.code == c.field("code") && pkce(c.field("verifier"), it.challenge) })
            }
            c.on("POST /api/android/login/complete") -> {
                val login = logins[c.field("state")] ?: fail(410, "Este acesso expirou. Entre novamente.")
                signIn(s, login.takeIf { it.user != null && pkce(c.field("verifier"), it.challenge) })
            }
            c.on("POST /api/android/logout") -> {
                sessions.remove(s.id)
                c.exchange.responseHeaders.add("Set-Cookie", "session=; Path=/; HttpOnly; Max-Age=0")
                obj("ok" to true)
            }
            c.on("POST /api/android/device/enroll") -> {
                val key = runCatching { KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(c.field("public_key")))) }
                c.user().deviceKey = key.getOrElse { fail(400, "Chave do aparelho inválida.") }
                obj("ok" to true)
            }
            c.on("POST /api/android/unlock") -> unlock(c, s)
            c.on("GET /api/android/dashboard") -> dashboard(c.unlocked())
            c.on("GET /api/android/profile/photo") -> png(c.user().color)
            c.on("POST /api/android/payments/pix") -> createPix(c, c.unlocked())
            c.on("POST /api/android/payments/pix/cancel-attempt") -> {
                val user = c.unlocked(); val requestId = c.field("creation_request_id")
                val pix = user.payments.firstOrNull { it.requestId == requestId }
                if (pix == null) { user.cancelledRequests += requestId; obj("cancelled" to true) }
                else { if (status(pix) == "pending") pix.status = "cancelled"; obj("cancelled" to (pix.status == "cancelled"), "intent" to intent(pix)) }
            }
            c.on("GET /api/android/payments/history") -> {
                val all = c.unlocked().payments.asReversed().takeIf { c.param("method") in listOf("", "pix") }.orEmpty()
                val start = if (c.param("before").isBlank()) 0 else all.indexOfFirst { it.id == c.param("before") } + 1
                val page = all.drop(start).take(20)
                obj("items" to JSONArray(page.map(::intent)), "next" to if (start + 20 < all.size) page.last().id else "")
            }
            c.on("GET /api/android/payments/watch") -> c.unlocked().let { user ->
                val ids = c.param("ids").split(',').toSet()
                obj("items" to JSONArray(user.payments.filter { it.id in ids }.map(::intent)))
            }
            c.on("GET /api/android/payments/*") -> intent(pix(c.unlocked(), c.args[0]))
            c.on("POST /api/android/payments/*/discard") -> pix(c.unlocked(), c.args[0]).let { pix ->
                if (status(pix) == "pending") pix.status = "cancelled"
                intent(pix).put("message", if (pix.status == "cancelled") "Pix cancelado." else "O banco já confirmou este pagamento.")
            }
            c.on("POST /api/android/banks/*/connect") -> {
                val user = c.unlocked(); val provider = providers.firstOrNull { it.id == c.args[0] } ?: fail(404, "Banco indisponível.")
                val accountId = c.field("account_id")
                if (accountId.isNotBlank() && user.accounts.none { it.id == accountId && it.provider == provider }) fail(404, "Conta desconhecida.")
                val state = token()
                bankFlows[state] = BankFlow(user, provider, accountId, token())
                obj("state" to state, "authorization_url" to "$apiUrl/stub/bank?state=$state")
            }
            c.on("POST /api/android/banks/*/exchange") -> bankExchange(c, s, c.unlocked())
            c.on("POST /api/android/banks/*/remove") -> c.unlocked().let { user ->
                if (!user.accounts.removeIf { it.id == c.args[0] }) fail(404, "Conta desconhecida.")
                obj("ok" to true)
            }
            c.on("GET /api/android/merchant/banks/*") -> storesJson(account(c.unlocked(), c.args[0]))
            c.on("POST /api/android/merchant/banks/*/setup") -> setup(c, c.unlocked())
            c.on("POST /api/android/merchant") -> saveMerchant(c, c.unlocked())
            c.on("POST /api/android/addresses/cep") -> {
                c.unlocked()
                val cep = c.field("value").filter(Char::isDigit)
                val found = addresses().firstOrNull { it.getString("cep") == cep } ?: fail(404, "CEP não encontrado. Preencha o endereço manualmente.")
                obj("cep_verified" to true, "fields" to addressFields(found))
            }
            c.on("POST /api/android/addresses/location") -> {
                c.unlocked()
                val lat = c.field("lat").toDoubleOrNull() ?: fail(400, "Localização inválida.")
                val lon = c.field("lon").toDoubleOrNull() ?: fail(400, "Localização inválida.")
                val km = { a: JSONObject -> 111.2 * hypot(a.getDouble("lat") - lat, (a.getDouble("lon") - lon) * cos(Math.toRadians(lat))) }
                val nearest = addresses().minBy(km)
                obj("fields" to addressFields(nearest)).apply {
                    if (km(nearest) > 5) put("message", "Endereço mais próximo encontrado a ${km(nearest).toInt()} km. Confira todos os campos.")
                }
            }
            c.on("POST /api/android/catalog") -> saveItem(c, c.unlocked())
            c.on("POST /api/android/catalog/*/remove") -> c.unlocked().let { user ->
                if (!user.catalog.removeIf { it.id == c.args[0] }) fail(404, "Item não encontrado.")
                obj("message" to "Item removido.")
            }
            c.on("GET /api/android/ledger") -> ledger(c, c.unlocked())
            c.on("POST /api/android/receipts/*") -> receipt(pix(c.unlocked(), c.args[0]))
            else -> fail(404, "Rota desconhecida.")
        }
    }

    private fun pkce(verifier: String, challenge: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())) == challenge

    private fun signIn(session: Session, login: Login?): JSONObject {
        if (login?.user == null) return obj("authenticated" to false)
        logins.values.remove(login)
        session.user = login.user; session.unlocked = false; session.challenge = token()
        return obj("authenticated" to true)
    }

    private fun unlock(c: Call, session: Session): JSONObject {
        val user = c.user()
        when (c.field("method")) {
            "pin" -> Unit
            "device" -> {
                val key = user.deviceKey ?: fail(403, "Cadastre a biometria neste aparelho primeiro.")
                val valid = runCatching {
                    Signature.getInstance("SHA256withECDSA").run {
                        initVerify(key); update(session.challenge.toByteArray(Charsets.US_ASCII)); verify(Base64.getDecoder().decode(c.field("signature")))
                    }
                }.getOrDefault(false)
                if (!valid) fail(403, "Não foi possível confirmar a biometria. Use seu PIN.")
                session.challenge = token()
            }
            else -> fail(400, "Forma de desbloqueio desconhecida.")
        }
        session.unlocked = true
        return obj("message" to "Aplicativo desbloqueado.")
    }

    private fun status(pix: Pix): String {
        if (pix.status == "pending" && now().isAfter(pix.created.plusMinutes(15))) pix.status = "cancelled"
        return pix.status
    }

    private fun pix(user: User, id: String) = user.payments.firstOrNull { it.id == id } ?: fail(404, "Pagamento não encontrado.")
    private fun account(user: User, id: String) = user.accounts.firstOrNull { it.id == id } ?: fail(404, "Conta desconhecida.")

    private fun intent(pix: Pix) = obj("intent_id" to pix.id, "method" to "pix", "account_id" to pix.account.id, "amount" to money(pix.amount),
        "description" to pix.description, "qr_code" to brCode(pix), "created_at" to iso(pix.created), "expires_at" to iso(pix.created.plusMinutes(15)),
        "server_time" to iso(now()), "queue_state" to "ready", "payment" to obj("status" to status(pix), "method" to "pix"))

    /** Pix copy-and-paste text (EMV BR Code): static key of the account, amount, merchant, city, txid and CRC16. */
    private fun brCode(pix: Pix): String {
        val merchant = pix.user.merchant
        val payload = emv("00", "01") + emv("01", "12") + emv("26", emv("00", "br.gov.bcb.pix") + emv("01", pix.account.pixKey)) +
            emv("52", "0000") + emv("53", "986") + emv("54", money(pix.amount)) + emv("58", "BR") +
            emv("59", ascii(merchant["name"]?.toString().orEmpty().ifBlank { pix.user.name }, 25)) +
            emv("60", ascii(merchant["city"]?.toString().orEmpty().ifBlank { "Sao Paulo" }, 15)) + emv("62", emv("05", pix.txid)) + "6304"
        return payload + crc16(payload)
    }

    private fun createPix(c: Call, user: User): JSONObject {
        val requestId = c.field("request_id")
        user.payments.firstOrNull { requestId.isNotBlank() && it.requestId == requestId }?.let { return intent(it) }
        if (requestId in user.cancelledRequests) fail(409, "Esta tentativa foi cancelada. Gere um novo Pix.")
        val account = user.accounts.firstOrNull { it.id == c.field("account_id") } ?: fail(400, "Escolha a conta que vai receber.")
        val amount = decimal(c.field("amount"))?.takeIf { it.signum() > 0 } ?: fail(400, "Informe um valor maior que zero.")
        val items = runCatching { JSONArray(c.field("items").ifBlank { "[]" }) }.getOrElse { fail(400, "Itens da venda inválidos.") }
        val txid = "DTX" + UUID.randomUUID().toString().replace("-", "").take(22)
        return intent(Pix(UUID.randomUUID().toString(), user, account, requestId, amount, c.field("description"), items, now(), txid).also { user.payments += it })
    }

    private fun dashboard(user: User): JSONObject {
        val today = user.payments.filter { status(it) == "approved" && it.verified!!.toLocalDate() == LocalDate.now(SP) }
        return obj(
            "accounts" to JSONArray(user.accounts.map {
                obj("id" to it.id, "name" to it.provider.name, "holder_name" to it.holder, "account_type" to it.type, "provider" to it.provider.id,
                    "receivable" to true, "reconnect" to false, "logo_url" to "$apiUrl/api/android/banks/${it.provider.id}/logo", "brand_color" to it.provider.color)
            }),
            "providers" to JSONArray(providers.map {
                obj("id" to it.id, "name" to it.name, "enabled" to true, "capabilities" to obj("pix" to true),
                    "logo_url" to "$apiUrl/api/android/banks/${it.id}/logo", "brand_color" to it.color)
            }),
            "merchant" to JSONObject(user.merchant), "merchant_revision" to user.revision, "receipt_readiness" to readiness(user),
            "catalog" to JSONArray(user.catalog.map { obj("id" to it.id, "name" to it.name, "kind" to it.kind, "price" to money(it.price), "fixed_price" to it.fixed) }),
            "summary" to obj("count" to today.size, "total" to money(today.sumOf { it.amount })),
            "avatar_available" to true,
        )
    }

    private fun readiness(user: User) = obj("ready" to (user.merchant["name"].toString().isNotBlank() && user.merchant["document"].toString().isNotBlank()))

    private fun saveMerchant(c: Call, user: User): JSONObject {
        if (c.field("revision").isNotBlank() && c.field("revision") != user.revision.toString()) fail(409, "O cadastro mudou em outro aparelho. Confira e salve novamente.")
        if (c.field("name").isBlank()) fail(400, "Informe o nome do negócio para salvar.")
        val merchant = LinkedHashMap<String, Any>()
        listOf("name", "document", "cep", "street", "number", "complement", "district", "city", "state").forEach { merchant[it] = "" }
        (c.body - "revision").forEach { (key, value) ->
            merchant[key] = when (key) {
                "service_apps" -> runCatching { JSONArray(value) }.getOrDefault(JSONArray())
                "document" -> value.filter(Char::isLetterOrDigit).uppercase()
                "cep" -> value.filter(Char::isDigit)
                else -> value
            }
        }
        merchant.putIfAbsent("service_apps", JSONArray())
        user.merchant = merchant; user.revision++
        return obj("merchant" to JSONObject(merchant), "revision" to user.revision, "receipt_readiness" to readiness(user), "message" to "Negócio salvo.")
    }

    private fun storesJson(account: Account) = obj("sync_pending" to false, "pos_name" to account.posName, "store_id" to account.storeId, "pos_id" to account.posId,
        "stores" to JSONArray(account.stores.map { store ->
            obj("id" to store.id, "name" to store.name, "pos" to JSONArray(store.pos.map { obj("id" to it.first, "name" to it.second) }))
        }))

    private fun setup(c: Call, user: User): JSONObject {
        val account = account(user, c.args[0])
        if (c.field("revision").isNotBlank() && c.field("revision") != user.revision.toString()) fail(409, "O cadastro mudou. Salve novamente.")
        val store = if (c.field("store_id").isBlank()) Store(next("store"), user.merchant["name"].toString().ifBlank { "Loja" }, mutableListOf()).also { account.stores += it }
            else account.stores.firstOrNull { it.id == c.field("store_id") } ?: fail(400, "Loja desconhecida.")
        val posName = c.field("pos_name").ifBlank { "Caixa" }
        val index = store.pos.indexOfFirst { it.first == c.field("pos_id") }
        if (c.field("pos_id").isNotBlank() && index < 0) fail(400, "Caixa desconhecido.")
        val pos = (if (index < 0) next("pos") else c.field("pos_id")) to posName
        if (index < 0) store.pos += pos else store.pos[index] = pos
        account.storeId = store.id; account.posId = pos.first; account.posName = posName
        return storesJson(account)
    }

    private fun bankExchange(c: Call, session: Session, user: User): JSONObject {
        val flow = bankFlows[c.field("state")]?.takeIf { it.user == user && it.provider.id == c.args[0] } ?: fail(400, "Autorização bancária inválida ou expirada.")
        bankFlows.remove(c.field("state"))
        if (c.field("error").isNotBlank() || c.field("code") != flow.code) {
            session.bankReturn = obj("state" to c.field("state"), "result" to "erro")
            fail(400, "A autorização não foi concluída no banco.")
        }
        val account = if (flow.accountId.isNotBlank()) account(user, flow.accountId)
            else Account(next(flow.provider.id), flow.provider, user.merchant["name"].toString().ifBlank { user.name },
                if (user.merchant["document"].toString().length == 14) "PJ" else "PF", newStores(user)).also { user.accounts += it }
        session.bankReturn = obj("state" to c.field("state"), "result" to "conectado")
        return obj("ok" to true, "account_id" to account.id)
    }

    private fun addresses() = registry.getJSONArray("addresses").let { all -> (0 until all.length()).map(all::getJSONObject) }
    private fun addressFields(entry: JSONObject) = obj(*listOf("cep", "street", "district", "city", "state").map { it to entry.getString(it) }.toTypedArray())

    private fun saveItem(c: Call, user: User): JSONObject {
        val name = c.field("name").trim().ifBlank { fail(400, "Informe o nome do item.") }
        val kind = c.field("kind").ifBlank { "product" }.also { if (it !in listOf("product", "service")) fail(400, "Tipo de item inválido.") }
        val price = decimal(c.field("price").ifBlank { "0" })?.takeIf { it.signum() >= 0 } ?: fail(400, "Preço inválido.")
        val fixed = c.body["fixed_price"]?.let { it in listOf("true", "1", "on", "yes") } ?: (kind == "product")
        if (c.field("id").isBlank()) user.catalog += Item(next("item"), name, kind, price, fixed)
        else (user.catalog.firstOrNull { it.id == c.field("id") } ?: fail(404, "Item não encontrado.")).apply {
            this.name = name; this.kind = kind; this.price = price; this.fixed = fixed
        }
        return obj("message" to "Item salvo.")
    }

    private fun ledger(c: Call, user: User): JSONObject {
        val from = runCatching { LocalDate.parse(c.param("from")) }.getOrNull()
        val to = runCatching { LocalDate.parse(c.param("to")) }.getOrNull()
        val amount = c.param("amount").takeIf(String::isNotBlank)?.let { decimal(it) ?: BigDecimal.ONE.negate() }
        val matching = user.payments.asReversed().filter { pix ->
            val day = pix.created.toLocalDate()
            (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to)) && c.param("method") in listOf("", "pix") &&
                c.param("brand").isBlank() && (amount == null || pix.amount.compareTo(amount) == 0) &&
                (c.param("status").isBlank() || status(pix) == c.param("status"))
        }
        val offset = c.param("offset").toIntOrNull()?.coerceAtLeast(0) ?: 0
        val page = matching.drop(offset).take(20)
        return obj("entries" to JSONArray(page.map(::entry)), "has_more" to (offset + page.size < matching.size),
            "next_offset" to offset + page.size, "brands" to JSONArray())
    }

    private fun entry(pix: Pix): JSONObject {
        val approved = status(pix) == "approved"
        val fee = pix.amount.multiply(BigDecimal("0.0099")).setScale(2, RoundingMode.HALF_UP)
        val details = if (approved) obj("fees_pending" to false, "mercado_pago_fee" to money(fee), "nahagipay_fee" to "0.00",
            "seller_net" to money(pix.amount - fee), "commission_confirmed" to true, "notice" to "Tarifa Pix de 0,99% cobrada pelo banco.")
            else obj("fees_pending" to true, "notice" to "Tarifas calculadas quando o banco confirmar o pagamento.")
        return obj("id" to pix.id, "amount" to money(pix.amount), "status" to pix.status, "status_label" to LABELS[pix.status], "method" to "pix",
            "date" to pix.created.format(DAY), "description" to pix.description, "verified_at" to pix.verified?.format(DAY).orEmpty(),
            "sale_details" to details, "technical" to technical(pix))
    }

    private fun technical(pix: Pix) = obj("transaction_id" to pix.txid).apply { if (pix.endToEnd.isNotEmpty()) put("end_to_end_id", pix.endToEnd) }

    private fun receipt(pix: Pix): JSONObject {
        if (status(pix) != "approved") fail(409, "O recibo fica disponível quando o banco confirmar o pagamento.")
        val merchant = pix.user.merchant
        val document = merchant["document"].toString()
        val items = (0 until pix.items.length()).mapNotNull { pix.items.optJSONObject(it) }.map { line ->
            val quantity = decimal(line.optString("quantity", "1")) ?: BigDecimal.ONE
            val unit = decimal(line.optString("unit_price").ifBlank { line.optString("price") })
            obj("name" to line.optString("name").ifBlank { line.optString("title") }, "quantity" to quantity.stripTrailingZeros().toPlainString(),
                "unit_price" to unit?.let(::money).orEmpty(), "subtotal" to (decimal(line.optString("subtotal")) ?: unit?.multiply(quantity))?.let(::money).orEmpty())
        }
        return obj("receipt" to obj(
            "merchant" to obj("name" to merchant["name"], "pos_name" to pix.account.posName, "document" to document,
                "document_type" to if (document.length == 11) "cpf" else "cnpj", "store_id" to pix.account.storeId, "pos_id" to pix.account.posId),
            "payment" to obj("amount" to money(pix.amount), "status" to pix.status, "verified_at" to pix.verified!!.format(DAY),
                "provider" to pix.account.provider.id, "date" to pix.created.format(DAY), "method" to "pix", "description" to pix.description,
                "technical" to technical(pix)),
            "items" to JSONArray(items), "provider_name" to pix.account.provider.name, "provider_resource_id" to pix.resourceId,
        ))
    }
}
