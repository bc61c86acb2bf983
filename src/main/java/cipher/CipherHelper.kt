package cipher

import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * The server protocol's encryption, keyed by the server's public key (Base64 X.509 RSA): each
 * helper draws an AES-256 session key; keyId() is that key encrypted with RSA/OAEP (SHA-256) for the server
 * (Base64), and bodies both ways are AES/GCM under it: a 12-byte IV, then the ciphertext.
 * encrypt and decrypt give null when they fail.
 */
class CipherHelper private constructor(private val publicKey: String) {
    private val sessionKey: SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    private val random = SecureRandom()

    fun keyId(): String = try {
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        val rsa = Cipher.getInstance(RSA)
        rsa.init(Cipher.ENCRYPT_MODE, key, OAEP)
        Base64.getEncoder().encodeToString(rsa.doFinal(sessionKey.encoded))
    } catch (e: Exception) {
        ""
    }

    fun encrypt(data: ByteArray): ByteArray? = try {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val aes = Cipher.getInstance(AES)
        aes.init(Cipher.ENCRYPT_MODE, sessionKey, GCMParameterSpec(128, iv))
        iv + aes.doFinal(data)
    } catch (e: Exception) {
        null
    }

    fun decrypt(data: ByteArray): ByteArray? = try {
        val aes = Cipher.getInstance(AES)
        aes.init(Cipher.DECRYPT_MODE, sessionKey, GCMParameterSpec(128, data, 0, 12))
        aes.doFinal(data, 12, data.size - 12)
    } catch (e: Exception) {
        null
    }

    companion object {
        const val RSA = "RSA/ECB/OAEPPadding"
        /** SHA-256 for both the label hash and MGF1, spelled out: providers differ on MGF1's default. */
        val OAEP = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        const val AES = "AES/GCM/NoPadding"

        fun forKey(publicKey: String): CipherHelper = CipherHelper(publicKey)
    }
}
