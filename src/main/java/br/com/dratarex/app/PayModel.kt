/*
 * Holds one PayState flow for the payment app. At construction it seeds that flow from the cached
 * session, dashboard and payment rows in SecureStore, then starts a full load through PayApi. Most
 * user actions go through operation: it sets busy and runs the work through runOperation. load
 * rebuilds the session, Android config, dashboard and history, and wipes per-user caches on
 * sign-out or a change of user. Background jobs (connection recovery, Pix reconciliation, summary
 * refresh and the payment monitor) each keep a Job handle so a second start is skipped while one
 * is active. Login and bank returns enter through callback, which compares stored state values in
 * constant time before any exchange call.
 */
package br.com.dratarex.app

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.OffsetDateTime

class PayModel(application: Application) : AndroidViewModel(application) {
    /**
     * One vault instance is shared by the API client, the pending-login helper and every
     * PaymentStore call below, so they all see the same stored keys.
     */
    val vault = SecureStore(application)
    val api = PayApi(vault)
    /**
     * The helper gets the vault's read and write functions, so its pending flag lives in the same
     * store and can outlive this view model.
     */
    private val googleLogin = PendingGoogleLogin(vault::read, vault::write)
    /**
     * Parsed once at construction; a missing or unreadable cache becomes an empty JSONObject,
     * which then fails the authenticated check below.
     */
    private val savedSession = runCatching { JSONObject(vault.read("session_cache")) }.getOrDefault(JSONObject())
    /**
     * The cache is usable only when authenticated is true and expires_at parses to a future
     * instant; a parse failure counts as unusable. For example, an expiry one minute in the past
     * starts the state unloaded with an empty session.
     */
    private val cacheUsable = savedSession.optBoolean("authenticated") && runCatching {
        OffsetDateTime.parse(savedSession.optString("expires_at")).toInstant().toEpochMilli() > System.currentTimeMillis()
    }.getOrDefault(false)
    /**
     * The cached dashboard is trusted only together with a usable session, so a stale dashboard is
     * never shown to a signed-out user.
     */
    private val initialDashboard = if (cacheUsable) runCatching {
        JSONObject(vault.read("dashboard_cache"))
    }.getOrDefault(JSONObject()) else JSONObject()
    /**
     * With a usable cache the state starts as loaded with cached data, so the UI can render before
     * the first network load finishes.
     */
    internal val mutable = MutableStateFlow(
        PayState(
            loaded = cacheUsable,
            session = if (cacheUsable) savedSession else JSONObject(),
            dashboard = initialDashboard,
            payments = if (cacheUsable) PaymentStore.rows(vault) else emptyList(),
            magicLinkSent = googleLogin.pending,
        )
    )
    /**
     * A login or bank return that arrived while busy; recoverGoogleLogin replays it once its own
     * busy period ends, and a newer URI overwrites an older one.
     */
    internal var queuedCallback: Uri? = null
    private var reconcileJob: Job? = null
    private var recoveryJob: Job? = null
    /**
     * Gates realtime start in load and keeps the recovery loop running; setForeground is the only
     * writer shown.
     */
    private var appForeground = false
    private var summaryRefresh: Job? = null
    /**
     * Cached per user: businessEditor reuses it while the session user_id matches storeEditorUser.
     */
    private var storeEditor: MerchantViewModel? = null
    private var storeEditorUser = ""

    /**
     * Returns the same editor for the same user, so initial is used only when a new editor is
     * built. When the user changes, the old editor is cancelled before a new one replaces it.
     */
    internal fun businessEditor(initial: Map<String, String>): MerchantViewModel {
        val user = mutable.value.session.optString("user_id")
        if (storeEditor == null || storeEditorUser != user) {
            storeEditor?.viewModelScopeCancel()
            storeEditor = MerchantViewModel(api, initial)
            storeEditorUser = user
        }
        return storeEditor!!
    }

    /**
     * The dashboard is copied through a string round trip so the object held by the current state
     * is not changed in place. A null merchant or receipt_readiness removes that key, because
     * org.json put with null removes the mapping.
     */
    internal fun applyMerchant(response: JSONObject) {
        val dashboard = JSONObject(mutable.value.dashboard.toString())
        dashboard.put("merchant", response.optJSONObject("merchant"))
        dashboard.put("merchant_revision", response.optInt("revision"))
        dashboard.put("receipt_readiness", response.optJSONObject("receipt_readiness"))
        vault.write("dashboard_cache", dashboard.toString())
        mutable.value = mutable.value.copy(dashboard = dashboard)
    }
    /**
     * Foreground starts realtime and a session check; background closes realtime and stops
     * recovery, which also ends because appForeground turns false.
     */
    fun setForeground(value: Boolean) {
        appForeground = value
        if (value) {
            realtime.start()
            recoverConnection()
        } else {
            realtime.close()
            recoveryJob?.cancel()
        }
    }

    /**
     * Runs on realtime reconnect and after recovery, and refetches Pix history so events missed
     * while disconnected are merged. At most one run at a time. The result is dropped if the
     * signed-in user changed or signed out while the request was in flight.
     */
    private fun reconcilePix() {
        if (!mutable.value.session.optBoolean("authenticated") || reconcileJob?.isActive == true) return
        val account = mutable.value.session.optString("user_id")
        reconcileJob = viewModelScope.launch {
            try {
                val response = api.call("/api/android/payments/history?method=pix")
                if (mutable.value.session.optString("user_id") == account &&
                    mutable.value.session.optBoolean("authenticated")) {
                    updatePayments(
                        PaymentStore.merge(
                            vault, response.optJSONArray("items").rows(), true
                        )
                    )
                }
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                // Mantém o histórico atual.
            }
        }
    }
    /**
     * Built lazily on first use. Verified events flow into updatePayment, connection changes into
     * the realtime flag, and reconnects into reconcilePix.
     */
    internal val realtime by lazy {
        PixRealtime(
            vault = vault,
            api = api,
            scope = viewModelScope,
            onVerified = ::updatePayment,
            onConnected = { connected -> mutable.value = mutable.value.copy(realtime = connected) },
            onReconnected = ::reconcilePix,
        )
    }
    internal var paymentMonitor: Job? = null
    val state: StateFlow<PayState> = mutable.asStateFlow()
    /**
     * Listens for the app's payment-updated broadcast and rereads rows from the vault.
     * updatePayments sets offline to false, so the offline extra is applied afterwards to set it
     * back to true.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!mutable.value.session.optBoolean("authenticated")) return
            updatePayments(PaymentStore.rows(vault))
            if (intent?.getBooleanExtra("offline", false) == true) {
                mutable.value = mutable.value.copy(offline = true)
            }
        }
    }

    init {
        // RECEIVER_NOT_EXPORTED keeps the receiver from accepting this action from other apps.
        ContextCompat.registerReceiver(
            application, receiver,
            IntentFilter("br.com.dratarex.app.PAYMENT_UPDATED"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // The first load runs through operation, so busy is true until it finishes and other
        // operations are ignored meanwhile.
        refresh()
    }

    /**
     * Order matters: session first, then Android config, dashboard and history, and only then
     * realtime and the payment monitor, which depend on the session just set.
     */
    suspend fun load() {
        coroutineScope {
            // The config request runs in parallel with the session call and is awaited later.
            val bootstrap = async { PayModelBootstrapRequest(this@PayModel)() }
            // Only an IOException falls back to the cached session, and only while that cache is
            // authenticated and unexpired; it then marks the state offline. Any other failure, or
            // an unusable cache, propagates out of load.
            val session = try { api.call("/api/android/session") } catch (error: IOException) {
                val cached = runCatching { JSONObject(vault.read("session_cache")) }.getOrDefault(JSONObject())
                if (!cached.optBoolean("authenticated")) throw error
                val valid = runCatching {
                    OffsetDateTime.parse(cached.optString("expires_at")).toInstant().toEpochMilli() > System.currentTimeMillis()
                }.getOrDefault(false)
                if (!valid) throw error
                mutable.value = mutable.value.copy(offline = true)
                cached
            }
            // Read before session_cache is overwritten below. A blank cached user counts as no
            // change: cached u1 with new u2 gives true, while a blank cache with new u2 gives
            // false.
            val userChanged = runCatching {
                JSONObject(vault.read("session_cache"))
            }.getOrDefault(JSONObject()).let {
                it.optString("user_id").isNotBlank() &&
                    it.optString("user_id") != session.optString("user_id")
            }
            // Signed out: every cache and draft key is wiped, background watchers stop, and the
            // payment and account views are reset.
            if (!session.optBoolean("authenticated")) {
                vault.write("session_cache", "")
                vault.write("dashboard_cache", "")
                vault.write("payments_history", "")
                vault.write("pix_active", "")
                vault.write("pix_draft", "")
                vault.write("draft_pix", "")
                vault.write("draft_card", "")
                vault.write("draft_debit", "")
                PaymentWatchService.stop(getApplication())
                realtime.close(); paymentMonitor?.cancel()
                mutable.value = mutable.value.copy(
                    accountId = "", dashboard = JSONObject(), payments = emptyList(),
                    payment = JSONObject(), paymentFinished = "",
                )
            } else {
                // A different user on the same device gets the same wipe except the session cache,
                // which is overwritten just below.
                if (userChanged) {
                    PaymentWatchService.stop(getApplication())
                    realtime.close(); paymentMonitor?.cancel()
                    vault.write("payments_history", "")
                    vault.write("pix_active", ""); vault.write("pix_draft", "")
                    vault.write("draft_pix", ""); vault.write("draft_card", "")
                    vault.write("draft_debit", ""); vault.write("dashboard_cache", "")
                    mutable.value = mutable.value.copy(
                        accountId = "", dashboard = JSONObject(), payments = emptyList(),
                        payment = JSONObject(), paymentFinished = "",
                    )
                }
                // csrf and bank_return are stripped before caching; the full session, including
                // them, still goes into the state.
                vault.write("session_cache", JSONObject(session.toString()).apply {
                    remove("csrf")
                    remove("bank_return")
                }.toString())
            }
            // loaded is set before the dashboard fetch so screens that need only the session can
            // render early.
            mutable.value = mutable.value.copy(loaded = true, session = session)
            // If the fresh config is null, the cached one is used; only schema_version 1 is stored
            // and applied, so any other version leaves the current android value unchanged.
            val androidConfig = bootstrap.await() ?: runCatching {
                JSONObject(vault.read("bootstrap_cache"))
            }.getOrDefault(JSONObject())
            if (androidConfig.optInt("schema_version") == 1) {
                vault.write("bootstrap_cache", androidConfig.toString())
                mutable.value = mutable.value.copy(android = androidConfig)
            }
            // History is requested before the dashboard call so the two requests overlap.
            val initialHistory = async { PayModelHistoryRequest(session, this@PayModel)() }
            // The dashboard is fetched only for an authenticated, unlocked session; a failed fetch
            // falls back to the cached dashboard, or to empty.
            val dashboard = if (!session.optBoolean("authenticated") || !session.optBoolean("unlocked")) JSONObject()
            else try {
                api.call("/api/android/dashboard")
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                runCatching { JSONObject(vault.read("dashboard_cache")) }.getOrDefault(JSONObject())
            }
            // An empty dashboard is not written, so a locked session does not wipe the cached one.
            if (session.optBoolean("authenticated") && dashboard.length() > 0) vault.write("dashboard_cache", dashboard.toString())
            mutable.value = mutable.value.copy(session = session, dashboard = dashboard)
            val bankReturn = session.optJSONObject("bank_return")
            val expectedBankState = vault.read("bank_state")
            // The bank return is accepted only if its state equals the stored bank_state, compared
            // in constant time. Both bank keys are then cleared, so the same return is handled
            // once.
            if (bankReturn != null && expectedBankState.isNotBlank() &&
                MessageDigest.isEqual(
                    bankReturn.optString("state").toByteArray(),
                    expectedBankState.toByteArray(),
                )) {
                vault.write("bank_pending", "")
                vault.write("bank_state", "")
                val result = bankReturn.optString("result")
                // Only the results conectado and ok count as success; any other value shows the
                // retry message.
                val success = result in listOf("conectado", "ok")
                screen("Contas")
                message(
                    if (success) {
                        "Conta conectada. Confira a preparação da loja em Meu negócio."
                    } else {
                        "A autorização não foi concluída. Tente conectar novamente."
                    },
                )
            }
            // Everything below needs a signed-in user.
            if (!session.optBoolean("authenticated")) return@coroutineScope
            // Cached rows are shown first; server history then replaces them. If that step fails,
            // the state is marked offline but keeps the cached rows.
            val cachedPayments = PaymentStore.rows(vault)
            updatePayments(cachedPayments)
            try {
                val history = initialHistory.await()
                    ?: throw IOException("Histórico pendente de atualização")
                updatePayments(PaymentStore.merge(vault, history.optJSONArray("items").rows(), true))
                mutable.value = mutable.value.copy(historyNext = history.optString("next"))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(offline = true)
            }
            // Realtime starts only in the foreground; resumePayment starts the monitor only if
            // pending payments exist.
            if (appForeground) realtime.start()
            resumePayment()
        }
    }

    /**
     * Refetches the dashboard after payment status changes. It is skipped when signed out or when
     * a refresh is already running, and its result is discarded if the account changed in the
     * meantime.
     */
    fun refreshDailySummary() {
        if (!mutable.value.session.optBoolean("authenticated")) return
        if (summaryRefresh?.isActive == true) return
        val account = mutable.value.session.optString("user_id")
        summaryRefresh = viewModelScope.launch {
            try {
                val response = api.call("/api/android/dashboard")
                if (mutable.value.session.optString("user_id") != account ||
                    !mutable.value.session.optBoolean("authenticated")) return@launch
                vault.write("dashboard_cache", response.toString())
                mutable.value = mutable.value.copy(dashboard = response)
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                // Manter o último resumo confirmado.
            }
        }
    }

    fun refresh() {
        operation { load() }
    }
    /**
     * Loops until the session is confirmed or the app leaves the foreground; only one loop runs at
     * a time.
     */
    fun recoverConnection() {
        if (!appForeground || recoveryJob?.isActive == true) return
        recoveryJob = viewModelScope.launch {
            var attempt = 0
            while (appForeground) {
                // Waits while another operation is busy. The same check is repeated after the
                // session call, because an operation may have started while that call was in
                // flight.
                if (mutable.value.busy) { delay(500); continue }
                try {
                    // A pending login is handled first. AUTHENTICATED ends the loop because
                    // recoverGoogleLogin has already run load; PENDING retries every 3 seconds;
                    // any other result falls through to a plain session check.
                    if (googleLogin.pending) {
                        when (recoverGoogleLogin()) {
                            LoginProgress.AUTHENTICATED -> return@launch
                            LoginProgress.PENDING -> { delay(3_000); continue }
                            else -> Unit
                        }
                    }
                    val session = api.call("/api/android/session")
                    if (mutable.value.busy) { delay(500); continue }
                    val target = mutable.value.session
                    // The same session means the same authenticated flag and user_id; then the
                    // state is patched and realtime restarted, without a full load.
                    val sameSession = target.optBoolean("authenticated") == session.optBoolean("authenticated") &&
                        target.optString("user_id") == session.optString("user_id")
                    if (sameSession) {
                        if (session.optBoolean("authenticated")) {
                            vault.write("session_cache", JSONObject(session.toString()).apply {
                                remove("csrf")
                                remove("bank_return")
                            }.toString())
                        }
                        mutable.value = mutable.value.copy(loaded = true, session = session)
                        if (session.optBoolean("authenticated")) {
                            realtime.close()
                            realtime.start()
                            resumePayment()
                            reconcilePix()
                            refreshDailySummary()
                        }
                    } else {
                        // Any change of user or of sign-in state goes through the full load, so
                        // caches are wiped as load decides.
                        load()
                    }
                    // Only messages whose problem code starts with NP-NET- are cleared on
                    // recovery; other messages stay.
                    val offline = mutable.value.problemCode.startsWith("NP-NET-")
                    mutable.value = mutable.value.copy(
                        offline = false,
                        message = if (offline) "" else mutable.value.message,
                        problemCode = if (offline) "" else mutable.value.problemCode,
                    )
                    return@launch
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Any other failure marks the state offline and waits before retrying:
                    // attempts 0 to 3 wait 5, 10, 20 and 40 seconds, and from attempt 4 on the 80
                    // seconds is capped to 60.
                    mutable.value = mutable.value.copy(offline = true)
                    // Espera crescente entre tentativas, até um minuto.
                    val wait = minOf(60_000L, (1L shl minOf(attempt, 4)) * 5_000L)
                    attempt++
                    delay(wait)
                }
            }
        }
    }

    /**
     * Sets busy directly instead of using operation, so callbacks arriving meanwhile are queued in
     * queuedCallback. The exchange lambda reports success from the authenticated field of each
     * response.
     */
    private suspend fun recoverGoogleLogin(): LoginProgress {
        mutable.value = mutable.value.copy(busy = true, magicLinkSent = true)
        val outcome = try {
            api.call("/api/android/session")
            googleLogin.complete { endpoint, body ->
                api.call(endpoint, body).optBoolean("authenticated")
            }.also {
                when (it) {
                    LoginProgress.AUTHENTICATED -> {
                        mutable.value = mutable.value.copy(
                            magicLinkSent = false, message = "", offline = false, problemCode = "",
                        )
                        load()
                    }
                    LoginProgress.EXPIRED -> {
                        mutable.value = mutable.value.copy(magicLinkSent = false)
                        message("O acesso anterior expirou. Continue com Google para entrar novamente.")
                    }
                    else -> Unit
                }
            }
        } catch (error: ApiFailure) {
            // Statuses 400, 403 and 410 end the pending login as expired and clear it; any other
            // ApiFailure is rethrown to the recovery loop's retry.
            if (error.status !in listOf(400, 403, 410)) throw error
            googleLogin.clear()
            mutable.value = mutable.value.copy(magicLinkSent = false)
            message("Não foi possível concluir o acesso anterior. Continue com Google novamente.")
            LoginProgress.EXPIRED
        } finally {
            // Busy is cleared before the queued callback is replayed, so the replayed call is not
            // queued again.
            mutable.value = mutable.value.copy(busy = false)
            queuedCallback?.also { queuedCallback = null; callback(it) }
        }
        return outcome
    }

    /**
     * Resumes a pending login unless restart is true; otherwise it starts a new one.
     */
    fun login(restart: Boolean = false) {
        if (googleLogin.pending && !restart) {
            recoverConnection()
            return
        }
        operation {
            api.call("/api/android/session")
            // The verifier and state are stored through begin before the start call, so the return
            // can be checked against them.
            val verifier = random()
            val state = random()
            googleLogin.begin(state, verifier)
            // The challenge is the unpadded URL-safe Base64 of the verifier's SHA-256, the S256
            // form of PKCE; only the challenge and state are sent here.
            val challenge = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
            )
            val response = api.call("/api/android/login/start", mapOf(
                "challenge" to challenge,
                "state" to state,
            ))
            // The UI opens browserUrl; browserOpened sets it back to null.
            mutable.value = mutable.value.copy(
                browserUrl = response.getString("browser_url"),
                magicLinkSent = true,
            )
        }
    }

    fun callback(uri: Uri?) {
        uri ?: return
        if (mutable.value.busy) {
            queuedCallback = uri
            return
        }
        // Aceita apenas retornos do domínio do app ou do esquema OAuth do aplicativo.
        val bankCallback = (uri.scheme == "https" && uri.host == "checkout.example" &&
            (uri.path == "/android/retorno" ||
                uri.path.orEmpty().matches(Regex("/app/bancos/[a-z][a-z0-9_]{1,40}/callback")))) ||
            (uri.scheme in listOf("br.com.dratarex.app", "br.com.dratarex.pay") &&
                uri.host == "oauth" && uri.path == "/callback")
        // Any URI outside the accepted forms is ignored silently.
        if (!bankCallback) return
        // Bank paths under /app/bancos/ carry their parameters in the query. The other forms carry
        // them in the fragment, which is re-parsed as a query string: a fragment state=abc&code=x
        // becomes ?state=abc&code=x.
        val privateCallback = uri.path.orEmpty().startsWith("/app/bancos/")
        val fragment = if (privateCallback) uri else Uri.parse("https://checkout.example/?${uri.fragment.orEmpty()}")
        val bankRoute = if (privateCallback) {
            // Splitting /app/bancos/demo_bank/callback gives empty, app, bancos, demo_bank and
            // callback, so index 3 is the route.
            uri.path.orEmpty().split('/').getOrNull(3).orEmpty()
        } else if (fragment.getQueryParameter("bank_oauth") != null) fragment.getQueryParameter("bank_oauth").orEmpty() else ""
        if (bankRoute.isNotBlank()) {
            val state = vault.read("bank_state")
            // The route must equal bank_pending and match the allowed pattern, and the returned
            // state must equal bank_state in constant time; otherwise nothing is exchanged.
            if (state.isBlank() || bankRoute != vault.read("bank_pending") ||
                !bankRoute.matches(Regex("[a-z][a-z0-9_]{1,40}")) ||
                !MessageDigest.isEqual(
                    fragment.getQueryParameter("state").orEmpty().toByteArray(),
                    state.toByteArray(),
                )) {
                message("O retorno não corresponde à conexão iniciada neste aparelho.")
                return
            }
            // The finally block clears both bank keys even when the exchange fails, so a second
            // delivery of the same return fails the check above.
            operation {
                try {
                    api.call("/api/android/banks/$bankRoute/exchange", mapOf(
                        "state" to state,
                        "code" to (fragment.getQueryParameter("code")
                            ?: fragment.getQueryParameter("mp_code").orEmpty()),
                        "error" to (fragment.getQueryParameter("error")
                            ?: fragment.getQueryParameter("mp_error").orEmpty()),
                    ))
                    load()
                    screen("Receber"); message("Conta conectada", "success")
                } finally {
                    vault.write("bank_state", "")
                    vault.write("bank_pending", "")
                }
            }
            return
        }
        // A bank marker without a route only triggers a reload, and only when the state matches.
        if (fragment.getQueryParameter("bank") != null) {
            val expected = vault.read("bank_state")
            if (expected.isNotBlank() &&
                MessageDigest.isEqual(fragment.getQueryParameter("state").orEmpty().toByteArray(), expected.toByteArray())) {
                refresh()
                return
            }
            message("Não foi possível confirmar o retorno do banco."); return
        }
        val returned = fragment.getQueryParameter("state") ?: ""
        val expected = vault.read("state")
        // With no stored state and no pending login, the return is ignored without a message.
        if (expected.isEmpty() && !googleLogin.pending) return
        // A matching state hands the code to the login helper; a mismatch, or an empty stored
        // state while a login is pending, shows the mismatch message.
        if (expected.isNotEmpty() &&
            MessageDigest.isEqual(returned.toByteArray(), expected.toByteArray())) {
            val code = fragment.getQueryParameter("code") ?: ""
            operation {
                val progress = googleLogin.exchange(code, expected) { endpoint, body ->
                    api.call(endpoint, body).optBoolean("authenticated")
                }
                if (progress == LoginProgress.AUTHENTICATED) {
                    mutable.value = mutable.value.copy(magicLinkSent = false)
                    load()
                }
            }
            return
        }
        message("O retorno não corresponde ao acesso iniciado neste aparelho.")
    }

    /**
     * A generic save: posts fields, reloads everything, shows the server message or Salvo., and
     * runs done last, after load.
     */
    fun submit(
        route: String,
        fields: Map<String, String> = emptyMap(),
        done: (JSONObject) -> Unit = {},
    ) {
        operation {
            val response = api.call("/api/android/$route", fields)
            load()
            message(response.optString("message", "Salvo."), "success")
            done(response)
        }
    }

    /**
     * Local watchers, drafts and payment views are cleared before the server logout. If that call
     * throws, clearSession, load and the screen change are skipped.
     */
    fun logout() {
        operation {
            storeEditor?.viewModelScopeCancel(); storeEditor = null; storeEditorUser = ""
            FloatingAccessService.stop(getApplication())
            vault.write("floating_access", "off")
            PaymentWatchService.stop(getApplication())
            realtime.close(); paymentMonitor?.cancel()
            vault.write("pix_active", "")
            vault.write("pix_draft", "")
            mutable.value = mutable.value.copy(
                accountId = "", payments = emptyList(), payment = JSONObject(), paymentFinished = "",
            )
            api.call("/api/android/logout", emptyMap())
            vault.clearSession()
            load()
            screen("Receber")
        }
    }

    /**
     * Reloads while a bank connection is pending, so load can see the server's bank_return. It
     * does nothing while busy.
     */
    fun checkBankReturn() {
        if (vault.read("bank_pending").isNotBlank() && !mutable.value.busy) refresh()
    }

    fun back() {
        screen("Receber")
    }

    fun screen(value: String) {
        mutable.value = mutable.value.copy(screen = value)
    }

    /**
     * Stores the payment as the active Pix, merges it into history, opens its screen and starts
     * monitoring.
     */
    fun trackPayment(data: JSONObject) {
        vault.write("pix_active", data.toString())
        mutable.value = mutable.value.copy(payment = data)
        updatePayments(PaymentStore.merge(vault, listOf(data)))
        screen("Pagamento")
        resumePayment()
    }

    /**
     * Shows an existing payment without storing it as the active Pix.
     */
    fun openPayment(data: JSONObject) {
        mutable.value = mutable.value.copy(payment = data, screen = "Pagamento")
        resumePayment()
    }

    fun updatePayment(data: JSONObject) {
        updatePayments(PaymentStore.merge(vault, listOf(data)))
    }

    /**
     * Runs as a CANCELLING operation tagged with the intent id, so the UI can mark that payment. A
     * status other than cancelled keeps the payment open and resumes monitoring.
     */
    fun discardPayment(data: JSONObject = mutable.value.payment) {
        operation(PixOperation.CANCELLING, data.optString("intent_id")) {
            val response = api.call("/api/android/payments/${data.getString("intent_id")}/discard", emptyMap())
            updatePayment(response)
            val discarded = response.optJSONObject("payment")?.optString("status") == "cancelled"
            if (discarded) {
                clearPayment()
                message(if (data.optString("method") == "pix") "Pix cancelado" else "Cobrança descartada", "success")
            } else {
                mutable.value = mutable.value.copy(payment = response)
                message(response.optString("message", "O banco está conferindo o pagamento."), "info")
                resumePayment()
            }
        }
    }
    /**
     * Pages backwards through Pix history using the next cursor; a blank cursor ends the work
     * without a request.
     */
    fun loadMorePayments() {
        operation {
            val cursor = mutable.value.historyNext
            if (cursor.isBlank()) return@operation
            val response = api.call("/api/android/payments/history?method=pix&before=${Uri.encode(cursor)}")
            updatePayments(
                PaymentStore.merge(
                    vault, response.optJSONArray("items").rows(), true
                )
            )
            mutable.value = mutable.value.copy(historyNext = response.optString("next"))
        }
    }

    /**
     * Starts the watch service for the first pending row, then a single monitor loop. The loop
     * ends when nothing is pending or the user signs out.
     */
    fun resumePayment() {
        if (!mutable.value.session.optBoolean("authenticated")) return
        val active = PaymentStore.rows(vault).firstOrNull { PaymentStore.pending(it) }
        active?.let { PaymentWatchService.start(getApplication(), it) }
        if (paymentMonitor?.isActive == true) return
        paymentMonitor = viewModelScope.launch {
            var failures = 0
            while (mutable.value.session.optBoolean("authenticated")) {
                val pending = PaymentStore.rows(vault).filter(PaymentStore::pending)
                    .map { it.optString("intent_id") }
                if (pending.isEmpty()) return@launch
                try {
                    // While the watch service runs, the monitor only rereads the vault instead of
                    // polling.
                    if (PaymentWatchService.running) {
                        updatePayments(PaymentStore.rows(vault))
                    } else {
                        // Ids are sent 100 per request with 2.1 seconds between requests: 250
                        // pending ids make three requests of 100, 100 and 50.
                        pending.chunked(100).forEachIndexed { index, ids ->
                            if (index > 0) delay(2_100)
                            val response = api.call("/api/android/payments/watch?ids=${ids.joinToString(",")}")
                            updatePayments(PaymentStore.merge(vault, response.optJSONArray("items").rows()))
                        }
                    }
                    failures = 0
                } catch (error: CancellationException) { throw error } catch (_: Exception) {
                    failures = minOf(failures + 1, 8)
                    mutable.value = mutable.value.copy(offline = true)
                }
                // The next round waits 6 seconds after success; after failures it waits 4 seconds
                // per failure, with failures capped at 8, so 1 gives 4 s, 7 gives 28 s and 8 gives
                // the 30 s cap.
                delay(if (failures == 0) 6_000L else minOf(failures * 4_000L, 30_000L))
            }
        }
    }

    /**
     * Replaces the payment list and derives the dependent fields from it. A finished payment is
     * chosen only when none is already shown: the first approved row not yet marked seen.
     */
    private fun updatePayments(items: List<JSONObject>) {
        val current = mutable.value; var finished = current.paymentFinished
        if (finished.isBlank()) {
            finished = items.firstOrNull {
                it.optJSONObject("payment")?.optString("status") == "approved" &&
                    !PaymentStore.marked(vault, "seen", it.optString("intent_id"))
            }?.optString("intent_id").orEmpty()
        }
        // The open payment is swapped for its fresh row with the same intent id, if present.
        val active = items.firstOrNull { it.optString("intent_id") == current.payment.optString("intent_id") }
            ?: current.payment
        // The offset is taken from the first row's server_time: a server time 5 seconds ahead of
        // the device gives +5000 ms. A parse failure keeps the old offset.
        val serverOffset = items.firstOrNull()?.optString("server_time")?.let { value ->
            runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() - System.currentTimeMillis() }.getOrDefault(current.serverOffset)
        } ?: current.serverOffset
        val previous = current.payments.associate { it.optString("intent_id") to it.optJSONObject("payment")?.optString("status") }
        // A status change on any intent, or a new intent with a non-null status, triggers a
        // summary refresh.
        val paymentsChanged = items.any { item ->
            previous[item.optString("intent_id")] != item.optJSONObject("payment")?.optString("status")
        }
        mutable.value = current.copy(
            payments = items, payment = active, offline = false, paymentFinished = finished,
            serverOffset = serverOffset,
        )
        if (paymentsChanged) refreshDailySummary()
    }

    /**
     * Marking the payment seen stops updatePayments from picking it as finished again.
     */
    fun finishPayment() {
        PaymentStore.claim(vault, "seen", mutable.value.paymentFinished)
        mutable.value = mutable.value.copy(paymentFinished = "")
        updatePayments(PaymentStore.rows(vault))
        screen("Receber")
    }

    /**
     * Only the state is reset; pix_active in the vault is left as is.
     */
    fun clearPayment() {
        mutable.value = mutable.value.copy(
            payment = JSONObject(),
            screen = "Receber",
        )
    }

    fun creationAttemptCancelled() {
        mutable.value = mutable.value.copy(
            message = "Tentativa cancelada. Você pode iniciar outro Pix.",
            offline = false,
            problemCode = "",
            messageKind = "success",
        )
    }

    fun message(value: String, kind: String = "info") {
        mutable.value = mutable.value.copy(message = value, messageKind = kind)
    }

    fun browserOpened() {
        mutable.value = mutable.value.copy(browserUrl = null)
    }

    /**
     * Returns the saved receivable account for this user, else the first receivable one, else
     * null.
     */
    fun selectedAccount(): JSONObject? {
        val receivers = mutable.value.dashboard.optJSONArray("accounts").rows().filter { it.optBoolean("receivable") }
        val saved = vault.read("pix_account_${mutable.value.session.optString("user_id")}")
        return receivers.firstOrNull { it.optString("id") == saved } ?: receivers.firstOrNull()
    }

    fun selectAccount(id: String) {
        val user = mutable.value.session.optString("user_id")
        vault.write("pix_account_$user", id)
    }

    /**
     * Ignored while busy or when the id is not among the dashboard's accounts.
     */
    fun openAccount(id: String) {
        if (mutable.value.busy) return
        if (mutable.value.dashboard.optJSONArray("accounts").rows().any { it.optString("id") == id }) {
            mutable.value = mutable.value.copy(accountId = id, message = "", problemCode = "")
        }
    }

    /**
     * The account view stays open while a disconnection is in progress.
     */
    fun dismissAccount() {
        if (mutable.value.bankDisconnectingId.isBlank()) mutable.value = mutable.value.copy(accountId = "")
    }

    /**
     * Only a receivable account is selected for receiving; the account view then closes and the
     * receive screen opens.
     */
    fun receiveFromAccount(id: String) {
        if (mutable.value.busy) return
        val account = mutable.value.dashboard.optJSONArray("accounts").rows()
            .firstOrNull { it.optString("id") == id } ?: return
        if (!account.optBoolean("receivable")) return
        selectAccount(id)
        mutable.value = mutable.value.copy(accountId = "", screen = "Receber")
    }

    fun connectBank(provider: JSONObject, accountId: String = "") {
        operation { PayModelConnectBank(provider, this, accountId)() }
    }

    /**
     * Marks the account as disconnecting and passes the request and a confirmation step to
     * completeBankDisconnection.
     */
    fun disconnectBank(id: String) {
        operation {
            val account = mutable.value.dashboard.optJSONArray("accounts").rows()
                .firstOrNull { it.optString("id") == id } ?: return@operation
            mutable.value = mutable.value.copy(bankDisconnectingId = id)
            completeBankDisconnection(
                request = { PayModelDisconnectBank(this, id)() },
                onConfirmed = {
                    val current = mutable.value
                    val dashboard = JSONObject(current.dashboard.toString())
                    val accounts = current.dashboard.optJSONArray("accounts").rows().filterNot {
                        it.optString("id") == id
                    }
                    dashboard.put("accounts", JSONArray(accounts))
                    vault.write("dashboard_cache", dashboard.toString())
                    val selectedKey = "pix_account_${current.session.optString("user_id")}"
                    if (vault.read(selectedKey) == id) vault.write(selectedKey, "")
                    mutable.value = current.copy(
                        accountId = "",
                        dashboard = dashboard,
                        payment = if (current.payment.optString("account_id") == id) JSONObject() else current.payment,
                        screen = "Receber",
                    )
                    val name = account.optString("name").ifBlank { "Banco" }
                    message("$name desconectado.", "success")
                },
            )
        }
    }

    /**
     * 32 random bytes encode to 43 URL-safe characters with no padding.
     */
    private fun random(): String =
        Base64.encodeToString(
            ByteArray(32).also { SecureRandom().nextBytes(it) },
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )

    /**
     * Drops the call while busy instead of queueing it. Otherwise it sets busy with its kind and
     * payment id, clears any message and problem code, and runs the work through runOperation.
     */
    fun operation(
        pixOperation: PixOperation = PixOperation.NONE,
        paymentIntentId: String = "",
        work: suspend () -> Unit,
    ) {
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(
            busy = true, busyKind = pixOperation, busyPaymentId = paymentIntentId,
            message = "", problemCode = "",
        )
        viewModelScope.launch { runOperation(work) }
    }

    override fun onCleared() {
        storeEditor?.viewModelScopeCancel()
        realtime.close(); paymentMonitor?.cancel()
        // Wrapped in runCatching because unregistering a receiver that is not registered throws.
        runCatching { getApplication<Application>().unregisterReceiver(receiver) }
        super.onCleared()
    }
}
