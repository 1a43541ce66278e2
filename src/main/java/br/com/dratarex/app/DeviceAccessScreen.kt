/*
 * Renders a lock screen that lets the user into the app with either a six-digit PIN or the
 * device's own authentication, using a small state machine held in Compose state. A string step
 * moves between a cover, a chooser shared by "choice" and "device", and a PIN pad. The activity's
 * stored access choice decides where the cover's main button and the automatic start lead. PIN
 * entry takes one pass for an existing PIN, or two matching passes when creating one, before the
 * digits go to activity.enterWithPin, whose callback ends the loading state. Leaving the
 * foreground, the system back gesture and the Voltar button each clear the typed digits and return
 * to the cover.
 */
package br.com.dratarex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Entry screen composable; automaticReady gates only the automatic routing effect, and every other
 * transition is driven by the buttons below.
 */
@Composable
fun DeviceAccess(activity: MainActivity, automaticReady: Boolean) {
    // Keying the flow state on this id makes remember rebuild step, PIN buffers, creating, showPin
    // and rememberChoice whenever the session's user changes, so one user's half-typed PIN never
    // carries over to another.
    val userId = activity.model.state.value.session.optString("user_id")
    // Holds one of "cover", "choice", "device" or "pin"; the else branch of the layout treats any
    // step other than "choice" or "device" as the PIN pad.
    var step by remember(userId) { mutableStateOf("cover") }
    var pin by remember(userId) { mutableStateOf("") }
    // During creation, keeps the first entry while the user types the confirmation; it stays empty
    // when unlocking with an existing PIN.
    var firstPin by remember(userId) { mutableStateOf("") }
    var creating by remember(userId) { mutableStateOf(false) }
    // loading, error and revealed are not keyed on userId, so they survive a user change and are
    // reset only by the code paths that set them.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var revealed by remember { mutableStateOf(false) }
    var showPin by remember(userId) { mutableStateOf(false) }
    // Starts from the persisted preference and is written back through
    // activity.rememberAccessChoice each time the switch changes.
    var rememberChoice by remember(userId) { mutableStateOf(activity.rememberAccessChoice()) }

    // Reset the flow whenever the app leaves the foreground
    LaunchedEffect(activity.foreground) {
        // Clears the typed digits and error and returns to the cover; creating, showPin and
        // loading are left as they were.
        if (!activity.foreground) {
            pin = ""
            firstPin = ""
            step = "cover"
            error = ""
        }
    }

    // Step is read but is not a key, so returning to the cover alone does not rerun this; it runs
    // again only when the user id, foreground flag or automaticReady changes.
    LaunchedEffect(userId, activity.foreground, automaticReady) {
        if (activity.foreground && automaticReady && step == "cover") {
            // A stored "pin" choice opens the pad directly, and a stored "device" choice starts
            // device authentication; any other value leaves the user on the cover.
            when (activity.accessChoice()) {
                "pin" -> { creating = !activity.hasAccessPin(); step = "pin" }
                "device" -> {
                    step = "device"
                    activity.requestDeviceAccess(true, true)
                }
            }
        }
    }

    // Every change to pin cancels the previous run and starts over, so revealed stays true until
    // 600 ms after the latest keystroke. On first composition pin is empty, lastIndex is -1, and
    // nothing is shown.
    LaunchedEffect(pin) {
        revealed = true
        delay(600)
        revealed = false
    }

    // Disabled on the cover, so the system handles back there, and disabled while a PIN submission
    // is pending, so the flow cannot be abandoned mid-request.
    BackHandler(enabled = step != "cover" && !loading) {
        step = "cover"; pin = ""; firstPin = ""; error = ""
    }

    // The same orange is reused as the button text colour and as the checked thumb colour in
    // RememberChoice.
    val orange = Color(0xFFFF4F00)
    Box(Modifier.fillMaxSize().background(orange)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The cover puts the mascot above a fixed stack of buttons. Every other step puts a
            // scrollable centred column above the Voltar button.
            if (step == "cover") {
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // Caps the usable width at 620dp, then sizes the lock box at 56% of it,
                    // clamped to 240..400dp. A 360dp screen gives 201.6dp, which is raised to
                    // 240dp. An 800dp screen is capped to 620dp and gives 347.2dp. The mascot is
                    // drawn at 76% of the box.
                    val width = maxWidth.coerceAtMost(620.dp)
                    val lockSize = (width * 0.56f).coerceIn(240.dp, 400.dp)
                    val mascotSize = lockSize * 0.76f

                    Box(Modifier.size(lockSize), contentAlignment = Alignment.Center) {
                        Image(
                            painter = painterResource(R.drawable.setup_pin_mascot),
                            contentDescription = "Mascote com cadeado",
                            modifier = Modifier.size(mascotSize)
                        )
                    }
                }
                // Follows the stored choice like the automatic effect, but with no choice stored
                // it opens the chooser. The device path passes the switch's current value instead
                // of the fixed arguments the automatic path uses.
                Button(
                    onClick = {
                        when (activity.accessChoice()) {
                            "pin" -> { creating = !activity.hasAccessPin(); step = "pin" }
                            "device" -> {
                                step = "device"
                                activity.requestDeviceAccess(rememberChoice = rememberChoice)
                            }
                            else -> step = "choice"
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = orange
                    )
                ) {
                    // The label tells new users they will create a PIN, because hasAccessPin
                    // decides whether the pad opens in creation mode.
                    Text(if (activity.hasAccessPin()) "Entrar" else "Criar seu PIN")
                }
                // Always available on the cover, whatever choice is stored.
                TextButton(
                    onClick = { step = "device"; activity.requestDeviceAccess(rememberChoice = rememberChoice) },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color.White
                    )
                ) { Text("Usar biometria ou senha") }
                // Offered only when the stored choice is "device", since then the main button
                // never reaches the PIN pad.
                if (activity.accessChoice() == "device") {
                    TextButton(
                        onClick = { creating = !activity.hasAccessPin(); step = "pin" },
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = Color.White
                        )
                    ) { Text("Criar ou usar PIN") }
                }
                RememberChoice(rememberChoice) {
                    rememberChoice = it
                    activity.rememberAccessChoice(it)
                }
                Spacer(Modifier.height(12.dp))
            } else {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(28.dp))

                    // "device" shows the same chooser as "choice", so the user can switch to a PIN
                    // while the device prompt is pending or after it is dismissed.
                    if (step == "choice" || step == "device") {
                        Image(
                            painter = painterResource(R.drawable.launcher_original),
                            contentDescription = null,
                            modifier = Modifier
                                .size(96.dp)
                                .clip(RoundedCornerShape(24.dp))
                        )

                        Spacer(Modifier.height(28.dp))
                        Text(
                            "Como você quer entrar?",
                            color = Color.White,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(24.dp))
                        // Unlike the cover's shortcut, this path clears any leftover digits, first
                        // entry and error before opening the pad, and it recomputes creating from
                        // whether a PIN is stored.
                        Button(
                            onClick = {
                                creating = !activity.hasAccessPin()
                                pin = ""
                                firstPin = ""
                                error = ""
                                step = "pin"
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(60.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White,
                                contentColor = orange
                            )
                        ) { Text(if (activity.hasAccessPin()) "Entrar com meu PIN" else "Criar PIN de 6 dígitos") }
                        Spacer(Modifier.height(12.dp))
                        OutlinedButton(
                            onClick = { step = "device"; activity.requestDeviceAccess(rememberChoice = rememberChoice) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 60.dp),
                            border = BorderStroke(1.dp, Color.White.copy(.6f)),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = Color.White
                            )
                        ) { Text("Usar biometria, senha ou padrão") }
                        Spacer(Modifier.height(12.dp))
                        Text("Biometria, senha ou padrão", color = Color.White.copy(.85f), style = MaterialTheme.typography.bodyMedium)

                    } else {
                        // Header
                        Text(
                            text = when {
                                // Three headings follow the pass: unlocking, first creation entry,
                                // and confirmation once firstPin holds the first six digits.
                                !creating -> "Digite seu PIN"
                                firstPin.isEmpty() -> "Crie seu PIN"
                                else -> "Confirme seu PIN"
                            },
                            color = Color.White,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            if (creating && firstPin.isNotEmpty()) "Digite os mesmos 6 números" else "Seu acesso, do seu jeito",
                            color = Color.White.copy(.85f)
                        )

                        Spacer(Modifier.height(24.dp))

                        // 6 dígitos
                        Row(
                            Modifier
                                .widthIn(max = 360.dp)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Draws six fixed slots, one per PIN digit, whatever the buffer
                            // length.
                            for (i in 0..5) {
                                // Slots below the buffer length are filled. With pin "12", slots 0
                                // and 1 are filled, and slot 2, where i equals the length, gets
                                // the thicker border marking the next digit. At length 6 no slot
                                // gets the thick border.
                                val filled = i < pin.length
                                Surface(
                                    modifier = Modifier
                                        .weight(1f)
                                        .aspectRatio(0.85f)
                                        .semantics(mergeDescendants = false) {
                                            // Announces only whether each slot is filled, never
                                            // the digit itself.
                                            contentDescription =
                                                "Dígito ${i + 1}: ${if (i < pin.length) "preenchido" else "vazio"}"
                                        },
                                    shape = RoundedCornerShape(14.dp),
                                    color = Color.White.copy(if (filled) .24f else .12f),
                                    border = BorderStroke(
                                        if (i == pin.length) 2.dp else 1.dp,
                                        Color.White.copy(.7f)
                                    )
                                ) {
                                    Box(contentAlignment = Alignment.Center) {
                                        Text(
                                            when {
                                                !filled -> ""
                                                // Shows the real digit in every slot when showPin is
                                                // on. Otherwise only the newest digit shows, while
                                                // revealed is true. Typing "123" shows "3" in slot 2
                                                // for 600 ms while slots 0 and 1 show dots.
                                                showPin || (revealed && i == pin.lastIndex) -> pin[i].toString()
                                                else -> "•"
                                            },
                                            color = Color.White,
                                            fontSize = 26.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }

                        Row(
                            Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The visibility toggle is keyed on userId, so it resets to hidden for
                            // a new user, but it is not cleared by Back or Voltar.
                            IconToggleButton(
                                checked = showPin,
                                onCheckedChange = { showPin = it }
                            ) {
                                Icon(
                                    painterResource(if (showPin) R.drawable.ic_visibility_off else R.drawable.ic_visibility),
                                    contentDescription = if (showPin) "Ocultar PIN" else "Mostrar PIN",
                                    tint = Color.White
                                )
                            }
                        }

                        // Erro
                        Text(error, color = Color.White, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.heightIn(min = 44.dp))

                        // Teclado numérico
                        val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "⌫"))
                        // The blank key in the last row keeps 0 centred under 8 and is disabled by
                        // the isNotEmpty check below.
                        rows.forEach { row ->
                            Row(
                                Modifier
                                    .widthIn(max = 360.dp)
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                row.forEach { key ->
                                    TextButton(
                                        onClick = {
                                            error = ""
                                            when {
                                                // Backspace on an empty buffer is harmless because
                                                // dropLast(1) on "" returns "". Digit taps past six
                                                // are ignored by the length check, and every tap
                                                // clears the error first.
                                                key == "⌫" -> pin = pin.dropLast(1)
                                                pin.length < 6 -> pin += key
                                            }
                                        },
                                        enabled = !loading && key.isNotEmpty(),
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(58.dp),
                                        colors = ButtonDefaults.textButtonColors(
                                            contentColor = Color.White,
                                            disabledContentColor = Color.White.copy(.35f)
                                        )
                                    ) {
                                        Text(
                                            key,
                                            fontSize = 26.sp,
                                            modifier = Modifier.semantics(mergeDescendants = false) {
                                                if (key == "⌫") contentDescription = "Apagar último dígito"
                                            }
                                        )
                                    }
                                }
                            }
                        }

                        Spacer(Modifier.height(16.dp))

                        // Enabled only with exactly six digits and no request pending. This
                        // enforces the length that both creation passes and the unlock submission
                        // rely on.
                        Button(
                            onClick = {
                                when {
                                    // First creation pass: saves the digits as firstPin and
                                    // empties the pad for confirmation. For example, 123456 then
                                    // Continuar gives firstPin "123456" and pin "".
                                    creating && firstPin.isEmpty() -> {
                                        firstPin = pin
                                        pin = ""
                                    }

                                    // A mismatching confirmation clears only pin, so firstPin is
                                    // kept and the user retypes only the confirmation. Typing
                                    // 123465 against "123456" lands here.
                                    creating && firstPin != pin -> {
                                        error = "Os PINs não coincidem. Digite novamente."
                                        pin = ""
                                    }

                                    else -> {
                                        // Reached when unlocking, or when the confirmation
                                        // matches. Loading disables the keypad, submit, Voltar,
                                        // back and the device link until the callback runs. The
                                        // callback's string becomes the error text, and both
                                        // buffers are cleared so a creation restarts from its
                                        // first pass.
                                        loading = true
                                        activity.enterWithPin(pin, creating, rememberChoice) {
                                            loading = false
                                            error = it
                                            pin = ""
                                            firstPin = ""
                                        }
                                    }
                                }
                            },
                            enabled = pin.length == 6 && !loading,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White,
                                contentColor = orange,
                                disabledContainerColor = Color.White.copy(.3f),
                                disabledContentColor = Color.White.copy(.6f)
                            )
                        ) {
                            // The spinner replaces the label while loading, and the disabled
                            // colours apply because the button is also disabled then.
                            if (loading) CircularProgressIndicator(
                                Modifier.size(22.dp),
                                color = orange,
                                strokeWidth = 2.dp
                            ) else Text(
                                when {
                                    // The label follows the same branches as onClick: Continuar
                                    // stores the first entry, Confirmar e entrar submits a new
                                    // PIN, and Entrar submits an existing one.
                                    creating && firstPin.isEmpty() -> "Continuar"
                                    creating -> "Confirmar e entrar"
                                    else -> "Entrar"
                                },
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // Switches to device authentication directly from the pad, leaving the
                        // typed digits in place, and is blocked while a PIN request is pending.
                        TextButton(
                            onClick = { step = "device"; activity.requestDeviceAccess(rememberChoice = rememberChoice) },
                            enabled = !loading,
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = Color.White
                            )
                        ) { Text("Usar biometria, senha ou padrão") }
                    }
                    // Sits below both the chooser and the pad, so the preference can be changed on
                    // either step and is persisted immediately.
                    RememberChoice(rememberChoice) {
                        rememberChoice = it
                        activity.rememberAccessChoice(it)
                    }
                    Spacer(Modifier.height(24.dp))
                }
                // Performs the same reset as the back handler and is likewise disabled while
                // loading; creating and showPin keep their values.
                TextButton(
                    onClick = { step = "cover"; pin = ""; firstPin = ""; error = "" },
                    enabled = !loading,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color.White
                    )
                ) { Text("Voltar") }
            }
        }
    }
}

/**
 * Stateless labelled switch: it shows the caller's value and hands every toggle to onSelect,
 * leaving storage to the caller.
 */
@Composable
private fun RememberChoice(selected: Boolean, onSelect: (Boolean) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Center
    ) {
        Text("Lembrar minha escolha", color = Color.White, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(12.dp))
        // The checked thumb uses the screen's orange on a white track, so the on state stands out
        // against the orange background.
        Switch(
            checked = selected,
            onCheckedChange = onSelect,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color(0xFFFF4F00),
                checkedTrackColor = Color.White,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = Color.White.copy(.15f),
                uncheckedBorderColor = Color.White.copy(.6f)
            )
        )
    }
}
