/*
 * Single activity that draws the Compose UI from PayModel's state and passes intents and lifecycle
 * events to the model. App picks the home, login or device-unlock screen from the session's
 * authenticated and unlocked flags. One-shot effects, such as opening the browser, playing the
 * payment sound or dropping a stale device key, run in LaunchedEffect blocks keyed on state
 * fields, so each fires once per new value. The unlock helpers enter by PIN or device signature,
 * post to the unlock route and then refresh the model, which moves the UI to Home.
 */
package br.com.dratarex.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The app's start: hosts PayModel, draws the screens and joins the browser, deep links and the device lock. */
class MainActivity : FragmentActivity() {
    // The factory is bound to this activity's Application: the shared default one keeps the first
    // Application it saw, which a test host replaces between runs.
    val model: PayModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }
    /**
     * Compose state that is true between onStart and onStop; only this class can change it.
     */
    var foreground by mutableStateOf(false)
        private set
    /**
     * Loaded from the vault's "theme" key in onCreate. Because it is Compose state, toggling it
     * recomposes MaterialTheme with the other colour scheme.
     */
    private var dark by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dark = model.vault.read("theme") == "dark"
        // savedInstanceState is null only on a fresh launch. After a rotation the same launch
        // intent comes back, and handling its link again would repeat the callback.
        if (savedInstanceState == null) model.callback(intent?.data)
        setContent {
            val orange = Color(0xFFFF4F00)
            MaterialTheme(if (dark) darkColorScheme(primary = orange) else lightColorScheme(primary = orange)) {
                Surface(Modifier.fillMaxSize()) { App() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        model.callback(intent.data)
    }

    override fun onStart() {
        super.onStart()
        foreground = true
        model.setForeground(true)
    }

    override fun onResume() {
        super.onResume()
        model.checkBankReturn()
    }

    override fun onStop() {
        foreground = false
        model.setForeground(false)
        super.onStop()
    }

    fun toggleTheme() {
        dark = !dark
        // Stored as "dark" or "light". onCreate treats any other value as light, including the
        // empty value of an unset key.
        model.vault.write("theme", if (dark) "dark" else "light")
    }

    @Composable
    private fun App() {
        val state by model.state.collectAsState()
        val user = state.session.optString("user_id")
        // Keyed on browserUrl, so each new URL opens the browser once. browserOpened is then
        // called to report that the link was handed off.
        LaunchedEffect(state.browserUrl) {
            state.browserUrl?.let {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                model.browserOpened()
            }
        }
        LaunchedEffect(state.paymentFinished) {
            // A new non-blank paymentFinished plays the sound once. Recompositions that keep the
            // same value do not replay it.
            if (state.paymentFinished.isNotBlank()) playPaymentCelebrationSound(model, state, this@MainActivity)
        }
        // The biometric key belongs to the user who enrolled it: signing out drops it.
        LaunchedEffect(user, state.loaded) {
            // Waiting for state.loaded keeps a session that is not fetched yet, whose user_id also
            // reads blank, from dropping the key. Example: after sign-out, user_id is "" while
            // device_key_user still names a user, so the key is removed and the marker emptied.
            if (state.loaded && user.isBlank() && model.vault.read("device_key_user").isNotBlank()) {
                // A failure to remove the key is ignored, so the marker is still cleared.
                runCatching { NativeDevice.remove() }
                model.vault.write("device_key_user", "")
            }
        }
        when {
            // Home needs both flags. An authenticated but locked session shows DeviceAccess, and a
            // signed-out one shows the login.
            state.session.optBoolean("authenticated") && state.session.optBoolean("unlocked") -> Home(state)
            else -> Box(Modifier.fillMaxSize()) {
                if (!state.session.optBoolean("authenticated")) TechnologyLogin(model, this@MainActivity, state, dark, ::toggleTheme)
                else DeviceAccess(this@MainActivity, state.loaded && !state.busy)
                Notice(model, state, Modifier.align(Alignment.BottomCenter).windowInsetsPadding(WindowInsets.safeDrawing))
            }
        }
    }

    @Composable
    private fun Home(state: PayState) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Receber is the start screen, so it gets no back button.
                if (state.screen != "Receber") IconButton({ model.back() }, content = ComposableSingletonsPayUi.backIcon)
                Box(Modifier.weight(1f).padding(start = 8.dp)) { ComposableSingletonsPayUi.brandLogo() }
                IconButton({ model.screen("Ajustes") }, content = ComposableSingletonsPayUi.settingsIcon)
            }
            Notice(model, state)
            Box(Modifier.weight(1f)) {
                // Any screen name not listed here, Receber included, shows ReceiveMethods.
                when (state.screen) {
                    "Pagamento" -> PaymentScreen(model, this@MainActivity, state)
                    "Contas" -> AccountsScreen(model, state)
                    "Extrato" -> ProfessionalStatement(model, this@MainActivity, state)
                    "Meu negócio" -> BusinessScreen(model, this@MainActivity, state)
                    "Ajustes" -> SettingsScreen(model, this@MainActivity, state, dark)
                    else -> ReceiveMethods(model, this@MainActivity, state)
                }
            }
            // Only four screens have a bar entry, so no item is selected while Pagamento or
            // Ajustes is shown.
            NavigationBar {
                listOf(
                    "Receber" to R.drawable.ic_home, "Contas" to R.drawable.ic_person,
                    "Extrato" to R.drawable.ic_receipt_long, "Meu negócio" to R.drawable.ic_storefront,
                ).forEach { (screen, icon) ->
                    NavigationBarItem(
                        selected = state.screen == screen, onClick = { model.screen(screen) },
                        icon = { Symbol(icon, null) }, label = { Text(screen) },
                    )
                }
            }
        }
    }

    /** The model's message, closed with its icon. */
    @Composable
    private fun Notice(model: PayModel, state: PayState, modifier: Modifier = Modifier) {
        // A blank message draws nothing. The close button sets the message to "", which removes
        // the row.
        if (state.message.isBlank()) return
        // Any kind other than "error" uses the secondary container colour.
        val error = state.messageKind == "error"
        Row(
            modifier.fillMaxWidth().padding(8.dp)
                .background(if (error) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer)
                .padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(state.message, Modifier.weight(1f))
            IconButton({ model.message("") }, content = ComposableSingletonsPayUi.closeNoticeIcon)
        }
    }

    /**
     * Reads the state's current value directly rather than collecting it, so it works outside
     * composition.
     */
    private fun userId() = model.state.value.session.optString("user_id")

    /** "pin" or "device" when the choice is remembered, else "". */
    fun accessChoice(): String = if (rememberAccessChoice()) model.vault.read("access_choice") else ""

    fun rememberAccessChoice(): Boolean = model.vault.read("access_remember") == "on"

    fun rememberAccessChoice(value: Boolean) {
        model.vault.write("access_remember", if (value) "on" else "off")
        // Turning remembering off also forgets the stored method, so accessChoice returns "" until
        // a new choice is saved.
        if (!value) model.vault.write("access_choice", "")
    }

    fun hasAccessPin(): Boolean = LocalAccessPin(model.vault).exists(userId())

    /**
     * enter returns "" on success and a problem text otherwise. On success unlock runs and done is
     * never called, so done only hears about failures.
     */
    fun enterWithPin(pin: String, create: Boolean, rememberChoice: Boolean, done: (String) -> Unit) {
        val user = userId()
        lifecycleScope.launch {
            val problem = try {
                // 600,000 hash rounds: off the main thread.
                withContext(Dispatchers.Default) { LocalAccessPin(model.vault).enter(user, pin, create) }
                    .also { if (it.isEmpty()) unlock("pin", mapOf(), rememberChoice) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled lifecycleScope ends the coroutine
                // instead of reporting it as a PIN problem.
                throw error
            } catch (error: Exception) {
                // Any other failure, whether from enter or from the unlock request, becomes the
                // problem text. The fixed text is used when the exception has no message.
                error.message ?: "Não foi possível entrar com o PIN."
            }
            if (problem.isNotEmpty()) done(problem)
        }
    }

    fun requestDeviceAccess(automatic: Boolean = false, rememberChoice: Boolean = rememberAccessChoice()) {
        val user = userId()
        // The automatic path only uses a key already enrolled for this user.
        if (automatic && model.vault.read("device_key_user") != user) return
        lifecycleScope.launch {
            try {
                // The first use for this user enrolls a new key and sends its public key to the
                // server. The user is recorded as the key's owner only after that call returns
                // without throwing.
                if (model.vault.read("device_key_user") != user) {
                    model.api.call("/api/android/device/enroll", mapOf("public_key" to NativeDevice.enroll(this@MainActivity)))
                    model.vault.write("device_key_user", user)
                }
                // Signs the session's unlock_challenge. The signature then travels to the server
                // through unlock.
                NativeDevice.authenticate(
                    this@MainActivity,
                    model.state.value.session.optString("unlock_challenge"),
                    onSuccess = { signature ->
                        lifecycleScope.launch {
                            try {
                                unlock("device", mapOf("signature" to signature), rememberChoice)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                model.message(error.message.orEmpty(), "error")
                            }
                        }
                    },
                    onFailure = { model.message(it, "error") },
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                model.message(error.message ?: "Não foi possível usar a proteção do celular.", "error")
            }
        }
    }

    /**
     * If call throws, the method is not remembered and the model is not refreshed; the exception
     * reaches the caller's catch. Example: method "device" with a signature field posts the
     * signature plus method=device.
     */
    private suspend fun unlock(method: String, fields: Map<String, String>, rememberChoice: Boolean) {
        model.api.call("/api/android/unlock", fields + ("method" to method))
        if (rememberChoice) model.vault.write("access_choice", method)
        model.refresh()
    }

    /** Opens one of the service's information pages in the browser. */
    fun openInformation(path: String) {
        // The path is appended to the API origin by plain string concatenation, with no separator
        // added.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(model.api.origin + path)))
    }

    /** Opens WhatsApp's link with the receipt as text; false when the receipt is refused or nothing opens the link. */
    fun sendReceiptMessage(receipt: JSONObject, phone: String): Boolean {
        // ReceiptText can throw for a receipt it rejects. In that case the message is shown and
        // false is returned before any intent is built.
        val text = try {
            ReceiptText.message(ReceiptText.fromJson(receipt))
        } catch (error: Exception) {
            model.message(error.message ?: "Comprovante indisponível.", "error")
            return false
        }
        return try {
            // The receipt text is URL-encoded into the text parameter, while phone is inserted as
            // given.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phone?text=${Uri.encode(text)}")))
            true
        } catch (_: ActivityNotFoundException) {
            model.message("Nenhum aplicativo abre o WhatsApp neste aparelho.", "error")
            false
        }
    }
}
