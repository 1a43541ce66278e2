/*
 * Shows a dialog that takes a country code and a phone number, then fetches the receipt for
 * entryId and passes it with the normalized number to the activity to send. The number is
 * normalized again on every recomposition from the two fields. A null result blocks sending and,
 * once a send has been tried, marks both fields as errors. While state.busy is true every control
 * is disabled and tapping outside does not dismiss. On open the phone field takes focus and the
 * keyboard is shown.
 */
package br.com.dratarex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun ReceiptShareDialog(model:PayModel, activity:MainActivity, state:PayState, entryId:String, dismiss:()->Unit){
 val phone = remember{mutableStateOf("")}
 // Defaults to 55. The label and error text switch to the DDD-plus-mobile wording only while this
 // is exactly "55".
 val country = remember{mutableStateOf("55")}
 // Stays false until the first send attempt, so an empty form is not shown as invalid; any edit in
 // either field resets it.
 val showErrors = remember{mutableStateOf(false)}
 val requester = remember{FocusRequester()}
 val keyboard = LocalSoftwareKeyboardController.current
 // Recomputed on each recomposition from the current text, so send() and the error styling always
 // see the latest input.
 val normalized = WhatsappRecipient.normalize(phone.value,country.value)
 LaunchedEffect(Unit){
  // wait one frame so the phone field is attached before focusing it
  withFrameNanos {}
  requester.requestFocus()
  keyboard?.show()
 }
 // Shared by the confirm button and the keyboard's Send action.
 fun send(){
  // Set before the validity check so that a failed attempt reveals the error state. The busy check
  // also stops a second request while one is running.
  showErrors.value=true
  if(normalized==null||state.busy)return
  keyboard?.hide()
  // The dialog closes only when sendReceiptMessage returns true; otherwise it stays open and keeps
  // the input. The response must contain a "receipt" object, or getJSONObject throws inside the
  // operation.
  model.operation{val body=model.api.call("/api/android/receipts/$entryId",emptyMap()); if(activity.sendReceiptMessage(body.getJSONObject("receipt"),normalized)) dismiss()}
 }
 AlertDialog(
  onDismissRequest={if(!state.busy)dismiss()},
  confirmButton={TextButton(onClick=::send,enabled=!state.busy){Text("Preparar envio")}},
  dismissButton={TextButton(onClick=dismiss,enabled=!state.busy){Text("Cancelar")}},
  title={Text("Compartilhar comprovante")},
  text={
   Column(Modifier.verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(12.dp)){
    Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp)){
     // Keeps only digits, at most three, so typing "+55a" leaves "55".
     OutlinedTextField(country.value,{country.value=it.filter(Char::isDigit).take(3);showErrors.value=false},Modifier.width(88.dp),enabled=!state.busy,label={Text("País")},prefix={Text("+")},singleLine=true,isError=showErrors.value&&normalized==null,keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Number,imeAction=ImeAction.Next),keyboardActions=KeyboardActions(onNext={requester.requestFocus()}))
     // The text is capped at 24 characters but, unlike the country field, is not filtered to
     // digits here.
     OutlinedTextField(phone.value,{phone.value=it.take(24);showErrors.value=false},Modifier.weight(1f).focusRequester(requester),enabled=!state.busy,label={Text(if(country.value=="55")"DDD e celular" else "Celular")},singleLine=true,isError=showErrors.value&&normalized==null,keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Number,imeAction=ImeAction.Send),keyboardActions=KeyboardActions(onSend={send()}))
    }
    if(showErrors.value&&normalized==null)Text(if(country.value=="55")"Confira o país, o DDD e os 9 dígitos do celular." else "Confira o país e o celular com código de área.",color=MaterialTheme.colorScheme.error)
    Text("Abre a conversa desse número com o comprovante completo em texto. Confira e toque em enviar no WhatsApp, sem salvar contato.",style=MaterialTheme.typography.bodySmall)
    if(state.busy)Row(horizontalArrangement=Arrangement.spacedBy(10.dp)){CircularProgressIndicator(Modifier.size(22.dp),strokeWidth=2.dp);Text("Preparando mensagem…")}
   }
  })
}
