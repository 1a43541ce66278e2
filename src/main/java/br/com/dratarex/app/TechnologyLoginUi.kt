/*
 * Draws the sign-in screen: a header with the brand and a theme toggle, a canvas illustration of a
 * phone showing a QR code with connection lines on both sides, and the sign-in actions that call
 * the model's login. The layout is side by side when the area is wider than tall, and stacked
 * otherwise. PayState's busy and magicLinkSent flags decide whether buttons are enabled, which
 * label the main button shows, and whether a retry option appears.
 */
package br.com.dratarex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun TechnologyLogin(model: PayModel, activity: MainActivity, state: PayState, dark: Boolean, toggle: () -> Unit) {
// Safe-drawing insets and padding are applied before measuring, so maxWidth and maxHeight give the
// usable area only.
BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(horizontal = 20.dp, vertical = 16.dp)) {
// A usable area of 800×400 dp counts as wide and gets the side-by-side layout, while 400×800 dp is
// stacked.
val wide = maxWidth > maxHeight
Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(if (wide) 12.dp else 20.dp)) {
// The icon shows the mode the toggle leads to, so the light-mode icon appears while the dark theme
// is on.
Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Brand(Modifier.weight(1f), compact = !wide); IconButton(toggle) { Symbol(if (dark) R.drawable.ic_light_mode else R.drawable.ic_dark_mode, "Alterar tema") } }
// In wide mode the row fills the remaining height, and the artwork and text split the width 1 to
// 1.1. LoginActions sit inside the text column rather than below the artwork.
if (wide) Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) { TechnologyArtwork(Modifier.weight(1f).fillMaxHeight()); Column(Modifier.weight(1.1f), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("Seu negócio conectado.", style = MaterialTheme.typography.headlineSmall); Text("Receba por Pix. Acompanhe na hora.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium); LoginActions(model, state) } }
else { TechnologyArtwork(Modifier.weight(1f).fillMaxWidth()); Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Seu negócio conectado.", style = MaterialTheme.typography.headlineSmall); Text("Receba por Pix. Acompanhe na hora.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }; LoginActions(model, state) }
}
}
}

@Composable private fun TechnologyArtwork(modifier: Modifier) {
val c = MaterialTheme.colorScheme; val primary = c.primary; val tertiary = c.tertiary; val ink = c.onSurface
Box(modifier.clip(RoundedCornerShape(28.dp)).background(Brush.linearGradient(listOf(c.surfaceContainerHigh, c.surface)))) {
Canvas(Modifier.fillMaxSize().padding(16.dp)) {
// u is one hundredth of the shorter side after the 16 dp padding. A 300×200 canvas gives u = 2, so
// coordinates from -50 to 50 span its height, measured from the centre.
val u = minOf(size.width, size.height) / 100f; val cx = size.width / 2f; val cy = size.height / 2f
// Maps artwork coordinates (units of 1/100 of the shorter side, centered) to canvas offsets
fun at(x: Float, y: Float) = Offset(cx + x * u, cy + y * u)
// A faint disc of radius 43 and a thin ring of radius 40 frame the whole drawing.
drawCircle(primary.copy(alpha = .06f), 43f * u, at(0f, 0f)); drawCircle(tertiary.copy(alpha = .22f), 40f * u, at(0f, 0f), style = Stroke(u * .35f))
// Five rows sit at y = -26, -13, 0, 13 and 26. Left lines start 7 units higher and right lines end
// 7 units lower, so the row at 13 runs from y = 6 on the left to y = 20 on the right.
for (row in -2..2) { val y = row * 13f; val ly = y - 7f; val ry = y + 7f
// Each line bends in towards x = ±18, and a dot marks its outer end. The phone is drawn afterwards
// and covers the inner ends, so it must stay after this loop.
val left = listOf(at(-45f, ly), at(-32f, ly), at(-27f, y), at(-18f, y)); left.zipWithNext { a, b -> drawLine(tertiary.copy(alpha = .45f), a, b, strokeWidth = .7f * u) }; drawCircle(tertiary, 1.1f * u, left.first())
val right = listOf(at(18f, y), at(27f, y), at(32f, ry), at(45f, ry)); right.zipWithNext { a, b -> drawLine(primary.copy(alpha = .4f), a, b, strokeWidth = .7f * u) }; drawCircle(primary, 1.1f * u, right.last())
}
// The phone body spans -19..19 across and -33..33 down. It is filled, then outlined, then given a
// short top line and a 30×35 screen starting at (-15, -20).
drawRoundRect(c.surfaceContainerHighest, at(-19f, -33f), Size(38f * u, 66f * u), CornerRadius(5f * u)); drawRoundRect(ink.copy(alpha = .75f), at(-19f, -33f), Size(38f * u, 66f * u), CornerRadius(5f * u), style = Stroke(.8f * u)); drawLine(ink.copy(alpha = .6f), at(-5f, -28f), at(5f, -28f), strokeWidth = .9f * u); drawRoundRect(c.surface, at(-15f, -20f), Size(30f * u, 35f * u), CornerRadius(2f * u))
// QR finder pattern: filled square, surface ring, filled center
fun finder(x: Float, y: Float) { drawRect(primary, at(x, y), Size(9f * u, 9f * u)); drawRect(c.surface, at(x + 1.5f, y + 1.5f), Size(6f * u, 6f * u)); drawRect(primary, at(x + 3f, y + 3f), Size(3f * u, 3f * u)) }; finder(-12f, -17f); finder(3f, -17f); finder(-12f, -2f)
listOf(0f to -5f, 4f to -3f, 9f to 0f, 1f to 5f, 6f to 8f, -4f to 8f, -4f to -4f, 9f to 5f).forEach { (x, y) -> drawRect(primary, at(x, y), Size(2.5f * u, 2.5f * u)) }
// A check-mark badge of radius 6 sits at y = 24, below the screen, whose bottom edge is at 15.
drawCircle(tertiary, 6f * u, at(0f, 24f)); drawLine(c.surface, at(-3f, 24f), at(-.5f, 26.5f), strokeWidth = .9f * u); drawLine(c.surface, at(-.5f, 26.5f), at(3.5f, 21.5f), strokeWidth = .9f * u)
}
}
}

@Composable private fun LoginActions(model: PayModel, state: PayState) {
Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
// The button is disabled while busy. Its label takes busy over magicLinkSent over the default text,
// so a pending login that is being checked shows the busy text.
OutlinedButton(onClick = { model.login() }, enabled = !state.busy, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { if (state.busy) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) else Image(painterResource(R.drawable.google_g), "Google", Modifier.size(22.dp)); Spacer(Modifier.width(10.dp)); Text(when { state.busy -> "Conferindo acesso…"; state.magicLinkSent -> "Conferir acesso"; else -> "Continuar com Google" }) }
// The retry text and button appear only while magicLinkSent is set; the button calls login with
// true and is disabled while busy.
if (state.magicLinkSent) { Text("Conclua o acesso no navegador e volte ao aplicativo. A confirmação será automática.", style = MaterialTheme.typography.bodySmall); TextButton(onClick = { model.login(true) }, enabled = !state.busy) { Text("Abrir acesso de novo") } }
Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Symbol(R.drawable.ic_shield, null, Modifier.size(16.dp)); Text("Protegido pelo seu aparelho", style = MaterialTheme.typography.bodySmall) }
}
}
