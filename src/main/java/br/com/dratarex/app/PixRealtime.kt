/*
 * Keeps one Socket.IO connection per cached user and session cookie, and turns pix.confirmed
 * pushes into verified payment callbacks. start reads the session cache and cookie, keeps the
 * current socket when both are unchanged, and otherwise builds a new one. Its handlers act only
 * while that socket is still current. A recovery loop wakes every 15 seconds and, while
 * disconnected, re-checks the session before reconnecting. close clears identity, listeners and
 * pending ids and reports the connection as down.
 */
package br.com.dratarex.app

import android.util.Log

import io.socket.client.IO
import io.socket.client.Socket

import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/* pix.confirmed is only a hint: each event is re-checked through /api/android/payments/{intentId} against the cached user, the socket and the event's account before onVerified is called. */
class PixRealtime(private val vault: SecureStore, private val api: PayApi, private val scope: CoroutineScope, private val onVerified: (JSONObject) -> Unit, private val onConnected: (Boolean) -> Unit = {}, private val onReconnected: () -> Unit = {}) {
 private val identifier=Regex("[a-fA-F0-9-]{36}")
 // pending holds intent ids whose check is in flight, so repeated events for the same id are
 // dropped until that check ends.
 @Volatile private var socket:Socket?=null; private var recovery:Job?=null; @Volatile private var identity=""; private val pending=ConcurrentHashMap.newKeySet<String>()
 @Synchronized fun start(){
  val cache=runCatching{JSONObject(vault.read("session_cache"))}.getOrElse{JSONObject()}
  val cookie=SessionCookies.header(vault)
  val user=cache.optString("user_id")
  // Missing auth, user or cookie tears down any existing socket, so none is left running for a
  // stale session.
  if(!cache.optBoolean("authenticated") || user.isBlank() || cookie.isBlank()){close();return}
  val nextIdentity="$user:$cookie"
  // identity is "user:cookie"; when the pair is unchanged and a socket exists, start returns
  // without reconnecting.
  if(identity==nextIdentity && socket!=null)return
  close(); identity=nextIdentity
  val options=IO.Options.builder().setPath("/socket.io").setForceNew(true).setTransports(arrayOf("websocket")).setReconnection(true).setReconnectionDelay(1_000).setReconnectionDelayMax(15_000).setTimeout(12_000).setExtraHeaders(mapOf("Cookie" to listOf(cookie),"User-Agent" to listOf("ExampleWalletAndroid/3.2.13"))).build()
  val created=IO.socket(URI.create(System.getProperty("dratarex.realtime", "https://wallet.example")),options)
  socket=created
  // Each handler compares against created, so late events from a replaced socket are ignored.
  created.on("connect"){scope.launch{if(socket===created){onConnected(true);onReconnected()}}}
  created.on("disconnect"){ args -> Log.i("ExampleWalletPix","disconnected reason=${args.firstOrNull()?.toString().orEmpty().take(64)}"); scope.launch{if(socket===created)onConnected(false)}}
  created.on("connect_error"){scope.launch{if(socket===created)onConnected(false)}}
  // Only version 1 events with a 36-character hex-and-dash id are checked; the finally block frees
  // the id so a later event can retry it.
  created.on("pix.confirmed") { args -> val update=args.firstOrNull() as? JSONObject ?: return@on; val id=update.optString("intentId"); if(update.optInt("version")!=1 || !identifier.matches(id) || !pending.add(id))return@on; scope.launch{try{if(socket!==created || identity!=nextIdentity)return@launch; val detail=api.call("/api/android/payments/$id"); val currentUser=runCatching{JSONObject(vault.read("session_cache")).optString("user_id")}.getOrElse{""}; if(currentUser!=user || socket!==created)return@launch; if(detail.optString("intent_id")!=id || !PaymentStore.isPix(detail) || detail.optString("account_id")!=update.optString("accountId")) return@launch; val payment=detail.optJSONObject("payment"); if(payment?.optString("status")=="approved")onVerified(detail)}catch(e:CancellationException){throw e}catch(_:Exception){} finally{pending.remove(id)}} }
  created.connect()
  // A changed cookie for the same user triggers close then start, which rebuilds the socket with
  // the new identity; a lost session or a different user only closes.
  recovery=scope.launch{while(isActive && socket===created){ delay(15_000); if(created.connected())continue; try{val cached=api.call("/api/android/session"); if(socket!==created)return@launch; if(!cached.optBoolean("authenticated") || cached.optString("user_id")!=user){close();return@launch}; if(SessionCookies.header(vault)!=cookie){close();start();return@launch}; Log.i("ExampleWalletPix","reconnecting session_verified=true"); created.connect()}catch(e:CancellationException){throw e}catch(_:Exception){}}}
 }
 // identity is cleared first so in-flight checks stop, and listeners are removed before
 // disconnect, so the disconnect handler does not run and onConnected(false) is reported here
 // instead.
 @Synchronized fun close(){ identity=""; recovery?.cancel(); recovery=null; socket?.off(); socket?.disconnect(); socket=null; pending.clear(); onConnected(false) }
}
