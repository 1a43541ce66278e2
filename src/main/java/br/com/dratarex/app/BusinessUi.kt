package br.com.dratarex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by "Meu negócio" (issue 7).
@Composable
fun BusinessScreen(model: PayModel, activity: MainActivity, state: PayState) { Page("Meu negócio") { Text("…") } }
