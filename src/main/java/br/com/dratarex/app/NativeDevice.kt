/*
 * Wraps device services for the app: a biometric-locked signing key, a fingerprint or face prompt,
 * and a status-bar shortcut notification. enroll creates an EC P-256 key pair in the Android
 * Keystore under one fixed alias and returns the public key. authenticate later signs a
 * caller-supplied challenge with that private key, but only after a successful biometric prompt.
 * remove deletes the key. The notification helpers check permissions and channel settings before
 * posting or cancelling the ongoing notification with id 1.
 */
package br.com.dratarex.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

object NativeDevice {
    /**
     * enroll, remove and authenticate all use this one alias, so enrolling again replaces the
     * earlier key pair.
     */
    private const val KEY = "dratarex_biometric"

    fun enroll(activity: FragmentActivity): String {
        val result = BiometricManager.from(activity).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        // require throws IllegalArgumentException with this message when no strong biometric is
        // available or enrolled, so callers of enroll must catch it.
        require(result == BiometricManager.BIOMETRIC_SUCCESS) {
            "Cadastre uma biometria segura nos ajustes do Android primeiro."
        }
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        )
        // With user authentication required, the private key signs only through a CryptoObject
        // unlocked by the prompt. A new biometric enrollment permanently invalidates the key, so
        // later initSign calls fail.
        generator.initialize(
            KeyGenParameterSpec.Builder(
                KEY,
                KeyProperties.PURPOSE_SIGN
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        )
        // The public key's standard encoded form is returned as single-line Base64.
        return Base64.encodeToString(generator.generateKeyPair().public.encoded, Base64.NO_WRAP)
    }

    fun remove() {
        // load(null) must run before an AndroidKeyStore instance can be read or changed.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        store.deleteEntry(KEY)
    }

    fun authenticate(
        activity: FragmentActivity,
        challenge: String,
        onSuccess: (String) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // A missing key (getKey returns null, so the cast throws) or an invalidated key (initSign
        // throws) lands here and reports onFailure before any prompt appears.
        try {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val key = store.getKey(KEY, null) as PrivateKey
            // The signature is initialised now but cannot sign until the prompt authenticates it
            // through the CryptoObject passed below.
            val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
            val prompt = BiometricPrompt(
                activity,
                ContextCompat.getMainExecutor(activity),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        try {
                            // Only the signature returned in the result has been unlocked. If it
                            // is absent, the code goes to the catch branch.
                            val authenticated = result.cryptoObject?.signature ?: throw Exception()
                            // US-ASCII turns non-ASCII characters into '?', so the verifier must
                            // check the signature over the same bytes.
                            authenticated.update(challenge.toByteArray(Charsets.US_ASCII))
                            onSuccess(Base64.encodeToString(authenticated.sign(), Base64.NO_WRAP))
                        } catch (e: Exception) {
                            onFailure("Não foi possível confirmar. Use seu PIN.")
                        }
                    }

                    // This also fires when the user taps the "Usar PIN" button or cancels. A
                    // single rejected scan leaves the prompt open, because onAuthenticationFailed
                    // is not overridden.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        onFailure(errString.toString())
                    }
                }
            )
            // Crypto-backed prompts need BIOMETRIC_STRONG, and the negative button text is
            // required because device credentials are not allowed.
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Desbloquear Dratarex Pay")
                    .setSubtitle("Confirme com sua biometria")
                    .setNegativeButtonText("Usar PIN")
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                    )
                    .build(),
                BiometricPrompt.CryptoObject(signature)
            )
        } catch (e: Exception) {
            onFailure("Configure a biometria novamente ou use seu PIN.")
        }
    }

    fun notificationsAllowed(context: Context): Boolean {
        // Before API 33 there is no runtime permission, so only the app-level notification toggle
        // matters.
        val runtimeAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        return runtimeAllowed &&
            context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
    }

    fun notification(context: Context, enabled: Boolean): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Turning the shortcut off, or lacking permission, removes the notification and returns
        // false.
        if (!enabled || !notificationsAllowed(context)) {
            manager.cancel(1)
            return false
        }
        // While PaymentWatchService.running is true, the id-1 notification is cancelled and true
        // is returned.
        if (PaymentWatchService.running) {
            manager.cancel(1)
            return true
        }
        val channelId = "dratarex_access"
        // Recreating an existing channel does not override importance the user has set, so the
        // check below reads the stored value.
        val channel = NotificationChannel(
            channelId,
            "Atalho Dratarex Pay",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Ícone Dratarex na barra de status e acesso rápido ao aplicativo"
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
        }
        manager.createNotificationChannel(channel)
        // If the user has silenced the channel, the notification is withdrawn and false is
        // returned.
        if (manager.getNotificationChannel(channelId)?.importance ==
            NotificationManager.IMPORTANCE_NONE
        ) {
            manager.cancel(1)
            return false
        }
        // FLAG_IMMUTABLE is required on API 31+. FLAG_UPDATE_CURRENT reuses request code 1 on
        // every call.
        val pending = PendingIntent.getActivity(
            context,
            1,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Posting with the same id 1 replaces any earlier copy. VISIBILITY_PRIVATE hides the
        // content on the lock screen.
        manager.notify(
            1,
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.dratarex_mark)
                .setContentTitle("Dratarex Pay")
                .setContentText("Carteira Digital")
                .setColor(Color.rgb(255, 79, 0))
                .setContentIntent(pending)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build()
        )
        return true
    }
}
