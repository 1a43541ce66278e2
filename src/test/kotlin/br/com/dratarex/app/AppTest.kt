package br.com.dratarex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.platform.app.InstrumentationRegistry
import br.com.dratarex.stubs.DeviceStandIns
import br.com.dratarex.stubs.StandIn
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity against the in-process stand-in, which starts before the activity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    class StandInRule : ExternalResource() {
        lateinit var standIn: StandIn
        override fun before() {
            standIn = StandIn.start()
            DeviceStandIns.install()
        }
        override fun after() = standIn.close()
    }

    @get:Rule(order = 0) val server = StandInRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    val standIn get() = server.standIn
    val activity get() = compose.activity
    val state get() = activity.model.state.value

    /** Waits for the condition; on a time-out the texts on the screen tell what was shown instead. */
    fun waitFor(timeout: Long = 20_000, condition: () -> Boolean) = try {
        compose.waitUntil(timeout, condition)
    } catch (error: ComposeTimeoutException) {
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        throw AssertionError("Not shown in time. On screen: $texts; message: ${state.message}", error)
    }

    fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the first clickable node showing this text. */
    fun tap(text: String) {
        waitFor { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        runCatching { node.performScrollTo() } // only inside a scrolling column
        node.performClick()
    }

    /** The URL of the next ACTION_VIEW the app started (the browser). */
    fun nextBrowserUrl(): String {
        var url: String? = null
        waitFor { url = shadowOf(activity).nextStartedActivity?.dataString; url != null }
        return url!!
    }

    /** Hands a link to the app as the system does when the browser returns to it. */
    fun deepLink(url: String) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Signs in through the stand-in's Google page and the deep link; ends on the device lock. */
    fun signIn() {
        tap("Continuar com Google")
        deepLink(standIn.browse(nextBrowserUrl()))
        waitFor { state.session.optBoolean("authenticated") }
        waitForText("Usar biometria ou senha")
    }

    /** Creates the PIN, or enters it when it exists, and unlocks; ends with the dashboard loaded. */
    fun unlock(pin: String = "123456") {
        val create = !activity.hasAccessPin()
        tap(if (create) "Criar seu PIN" else "Entrar")
        if (create) tap("Criar PIN de 6 dígitos") else tap("Entrar com meu PIN")
        typePin(pin)
        if (create) {
            tap("Continuar")
            typePin(pin)
            tap("Confirmar e entrar")
        } else tap("Entrar")
        waitFor { state.session.optBoolean("unlocked") && state.dashboard.length() > 0 && !state.busy }
    }

    fun typePin(pin: String) = pin.forEach { tap(it.toString()) }
}
