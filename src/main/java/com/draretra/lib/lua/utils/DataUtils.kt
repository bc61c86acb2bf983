package com.draretra.lib.lua.utils

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC/PKCS5Padding for the engine's report data, keyed by a string: the key is the string's
 * SHA-256, and a random IV stands in front of the ciphertext.
 */
object DataUtils {
    private fun key(key: String) = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES")

    fun encryptToBytePKCS5(key: String, plain: String): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key(key))
        return cipher.iv + cipher.doFinal(plain.toByteArray())
    }

    fun decryptToBytePKCS5(key: String, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key(key), IvParameterSpec(data, 0, 16))
        return cipher.doFinal(data, 16, data.size - 16)
    }
}
