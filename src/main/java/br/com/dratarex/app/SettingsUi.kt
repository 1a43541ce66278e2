package br.com.dratarex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by "Ajustes" (issue 9).
@Composable
fun SettingsScreen(model: PayModel, activity: MainActivity, state: PayState, dark: Boolean) {
    Page("Ajustes") { LoggedProfileCard(model, activity, state) { model.logout() } }
}
