/*
 * Runs a single polling loop per service instance on an IO coroutine scope. Each start passes one
 * payment as JSON, which is merged into the store before the loop is checked. A start that arrives
 * while the loop runs reuses that loop. Each round rereads the pending ids from the store, so the
 * loop ends only when no stored payment is pending, and then it stops the service.
 */
package br.com.dratarex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Foreground service that follows pending Pix payments while the app is away: it polls the watch
 * route, merges the answers into PaymentStore, posts one notification per approval and tells the
 * app through the PAYMENT_UPDATED broadcast. It stops when nothing is pending.
 */
class PaymentWatchService : Service() {
    companion object {
        @Volatile
        var running = false
            private set

        fun start(context: Context, payment: JSONObject) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, PaymentWatchService::class.java).putExtra("payment", payment.toString()),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PaymentWatchService::class.java))
        }
    }

    /**
     * SupervisorJob keeps a failed child from cancelling the scope. onDestroy cancels the scope,
     * which ends the loop at its next suspension point, such as the delay.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var watch: Job? = null
    private lateinit var vault: SecureStore
    private lateinit var api: PayApi

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        vault = SecureStore(this)
        api = PayApi(vault)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("dratarex_payments", "Recebimentos Pix", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Entering the foreground comes first on every start, because a service launched through
        // startForegroundService must do so promptly. The ongoing notification uses id 2.
        ServiceCompat.startForeground(
            this, 2, notification("Acompanhando Pix", "Aguardando a confirmação do pagamento.").setOngoing(true).build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        intent?.getStringExtra("payment")?.let { PaymentStore.merge(vault, listOf(JSONObject(it))) }
        // A start that arrives while the loop is active only adds its payment, which the loop
        // picks up on its next round.
        if (watch?.isActive != true) watch = scope.launch { follow() }
        // The system does not recreate the service after its process is killed.
        return START_NOT_STICKY
    }

    private suspend fun follow() {
        while (true) {
            val pending = PaymentStore.rows(vault).filter(PaymentStore::pending).map { it.optString("intent_id") }
            if (pending.isEmpty()) break
            val offline = try {
                // At most 100 ids are sent per round. Any others wait until earlier ones stop
                // being pending.
                val response = api.call("/api/android/payments/watch?ids=${pending.take(100).joinToString(",")}")
                // Of the rows merge returns, only approved ones are kept, and PaymentStore.claim
                // under "alert" decides which of them notify. Each notification's id is the hash
                // of its intent_id.
                PaymentStore.merge(vault, response.optJSONArray("items").rows())
                    .filter { it.optJSONObject("payment")?.optString("status") == "approved" }
                    .filter { PaymentStore.claim(vault, "alert", it.optString("intent_id")) }
                    .forEach { approved ->
                        getSystemService(NotificationManager::class.java).notify(
                            approved.optString("intent_id").hashCode(),
                            notification("Pix recebido", money(approved.optString("amount"))).setAutoCancel(true).build(),
                        )
                    }
                false
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failed request or merge marks the round offline rather than ending the loop,
                // so polling retries after the delay.
                true
            }
            // setPackage limits the broadcast to this app. It goes out every round, whether the
            // round succeeded or not.
            sendBroadcast(Intent("br.com.dratarex.app.PAYMENT_UPDATED").setPackage(packageName).putExtra("offline", offline))
            // Waits five seconds between rounds.
            delay(5_000)
        }
        // Reached only once no stored payment is pending.
        stopSelf()
    }

    /**
     * A tap on any of these notifications reopens MainActivity. FLAG_IMMUTABLE means no sender can
     * fill in the intent later.
     */
    private fun notification(title: String, text: String) = NotificationCompat.Builder(this, "dratarex_payments")
        .setSmallIcon(R.drawable.dratarex_mark)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(
            PendingIntent.getActivity(this, 2, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE),
        )

    override fun onDestroy() {
        running = false
        scope.cancel()
        super.onDestroy()
    }
}
