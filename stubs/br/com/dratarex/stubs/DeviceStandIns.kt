// Stand-ins for device parts Robolectric lacks: the Android Keystore (EC keys kept in memory), the
// audio output (every sound plays for a second) and the user's finger on the biometric prompt; for
// tests only, not the real device services.
package br.com.dratarex.stubs

import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

object DeviceStandIns {
    internal val keys = ConcurrentHashMap<String, KeyPair>()

    /** Registers an empty in-memory "AndroidKeyStore" provider (replacing one installed before) and the audio output. */
    fun install() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        keys.clear()
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
            init {
                put("KeyStore.AndroidKeyStore", AndroidKeyStoreSpi::class.java.name)
                put("KeyPairGenerator.EC", AndroidKeyPairGenerator::class.java.name)
            }
        })
    }

    /**
     * Completes the biometric prompt now shown over [activity] as if a strong biometric matched:
     * the app's callback gets onAuthenticationSucceeded with the CryptoObject it passed to authenticate.
     * Call on the test (main) thread after the app called authenticate; runs the main looper.
     */
    fun succeedBiometric(activity: FragmentActivity) {
        shadowOf(Looper.getMainLooper()).idle()
        val model = ViewModelProvider(activity)[BiometricViewModel::class.java]
        val crypto = BiometricViewModel::class.java.getDeclaredMethod("getCryptoObject").apply { isAccessible = true }.invoke(model)
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType).apply { isAccessible = true }
            .newInstance(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        BiometricViewModel::class.java.getDeclaredMethod("setAuthenticationResult", BiometricPrompt.AuthenticationResult::class.java)
            .apply { isAccessible = true }.invoke(model, result)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** KeyPairGenerator "EC" of the stand-in keystore: takes the alias and curve from a KeyGenParameterSpec. */
class AndroidKeyPairGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    override fun generateKeyPair(): KeyPair {
        val spec = checkNotNull(spec) { "not initialized" }
        val curve = (spec.algorithmParameterSpec as? ECGenParameterSpec)?.name ?: "secp256r1"
        return KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()
            .also { DeviceStandIns.keys[spec.keystoreAlias] = it }
    }
}

/** KeyStore "AndroidKeyStore" of the stand-in: private keys by alias; no certificates. */
class AndroidKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = DeviceStandIns.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}
