package crypto

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The engine file's mixing step: AES/CTR over the data, keyed by the SHA-256 of the key block and
 * started from a zero counter. It is its own inverse, so mix(plainKey, encKey) gives the engine
 * key and mix(engineKey, data) the script; the encoder runs the same steps.
 */
object KeyMixer {
    /** Null when the key is missing or empty. */
    fun mix(key: ByteArray?, data: ByteArray): ByteArray? {
        if (key == null || key.isEmpty()) {
            return null
        }
        return try {
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES")
            cipher.init(Cipher.ENCRYPT_MODE, secret, IvParameterSpec(ByteArray(16)))
            cipher.doFinal(data)
        } catch (e: Exception) {
            null
        }
    }
}
