package net.selvotec.mod.utils.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stores a tracker file's JSON as a single sealed field: the gzipped JSON text is encrypted with
 * AES/GCM, and the file name is bound as AAD so a seal only decrypts for the same file name.
 */
object TrackerSeal {

    private const val FIELD = "seal"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    private const val KEY = "sbo-tracker-seal:KEY_PLACEHOLDER"

    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest(KEY.toByteArray()),
        "AES",
    )
    private val random = SecureRandom()

    /** Replaces any existing seal with a fresh one encrypting the rest of the tree. */
    internal fun sealed(tree: JsonObject, fileName: String): JsonObject {
        tree.remove(FIELD) // the seal itself is not part of the sealed data
        // Each seal gets a fresh random IV, because GCM must not reuse an IV under one key.
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val blob = cipher(Cipher.ENCRYPT_MODE, iv, fileName).doFinal(tree.toString().pack())
        tree.addProperty(FIELD, Base64.getEncoder().encodeToString(iv + blob))
        return tree
    }

    internal fun isSealed(tree: JsonObject): Boolean = tree.has(FIELD)

    /**
     * The decrypted original, or null if the seal is missing, malformed or fails the GCM tag.
     */
    internal fun original(tree: JsonObject, fileName: String): JsonObject? {
        return try {
            val bytes = Base64.getDecoder().decode(tree.get(FIELD).asString)
            // Sealed layout is the 12-byte IV followed by the ciphertext with its tag. A shorter
            // blob makes the length negative, so it throws and yields null.
            val iv = bytes.copyOf(IV_BYTES)
            val plain = cipher(Cipher.DECRYPT_MODE, iv, fileName)
                .doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES)
            JsonParser.parseString(plain.unpack()).asJsonObject
        } catch (e: Throwable) {
            null
        }
    }

    /** Whether the tree, without its seal field, differs from the decrypted original. */
    internal fun changed(tree: JsonObject, original: JsonObject): Boolean {
        // work on a copy so the caller's tree keeps its seal
        val copy = tree.deepCopy()
        copy.remove(FIELD)
        // The seal field must be stripped first, or every sealed tree would differ.
        return copy != original
    }

    private fun cipher(mode: Int, iv: ByteArray, fileName: String): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(TAG_BITS, iv))
            // Only the last path segment is bound, so "a/x.json" and "b/x.json" accept each
            // other's seals.
            updateAAD(fileName.substringAfterLast('/').toByteArray())
        }

    /**
     * Closing the gzip stream before toByteArray flushes its trailer into the buffer.
     */
    private fun String.pack(): ByteArray = ByteArrayOutputStream()
        .also { GZIPOutputStream(it).use { zip -> zip.write(toByteArray()) } }
        .toByteArray()

    private fun ByteArray.unpack(): String =
        GZIPInputStream(ByteArrayInputStream(this)).use { it.readBytes() }.decodeToString()
}
