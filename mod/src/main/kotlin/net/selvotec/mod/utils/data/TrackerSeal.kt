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

// seals a tracker tree as a gzipped, AES-GCM encrypted blob stored under a single field
object TrackerSeal {

    private const val FIELD = "seal"

    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    private const val KEY = "sbo-tracker-seal:<seal-key-placeholder>"

    /**
     * sha-256 gives 32 bytes, so this is an aes-256 key
     */
    private val key: SecretKeySpec = run {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(KEY.toByteArray(Charsets.UTF_8))
        SecretKeySpec(digest, "AES")
    }

    private val random = SecureRandom()

    internal fun sealed(tree: JsonObject, fileName: String, uuid: String? = SboFolder.uuid): JsonObject =
        tree.apply {
            // drop any earlier seal first so it is never encrypted inside the new one, matching
            // how changed() strips it
            remove(FIELD)
            // a fresh random iv per seal, since repeating an iv under the same gcm key breaks
            // secrecy
            val iv = ByteArray(IV_BYTES).also(random::nextBytes)
            val body = cipher(Cipher.ENCRYPT_MODE, iv, aad(fileName, uuid))
                .doFinal(pack(tree.toString()))
            // iv first, then ciphertext; open() splits at IV_BYTES
            addProperty(FIELD, Base64.getEncoder().encodeToString(iv + body))
        }

    internal fun isSealed(tree: JsonObject): Boolean = tree.has(FIELD)

    // the file name and owner uuid are bound as aad; the uuid-less form is only tried
    // when ownsLegacy reports that the legacy files belong to this user
    internal fun original(
        tree: JsonObject,
        fileName: String,
        uuid: String = SboFolder.uuid,
        ownsLegacy: () -> Boolean = SboFolder::ownsLegacyFiles,
    ): JsonObject? {
        // a missing, non-string or bad base64 field returns null instead of throwing
        val raw = runCatching { Base64.getDecoder().decode(tree[FIELD].asString) }.getOrElse { return null }
        return open(raw, aad(fileName, uuid)) ?: if (ownsLegacy()) open(raw, aad(fileName, null)) else null
    }

    // tree minus the seal field equal to the original means nobody touched the contents
    internal fun changed(tree: JsonObject, original: JsonObject): Boolean =
        tree.deepCopy().apply { remove(FIELD) } != original

    private fun open(raw: ByteArray, aad: ByteArray): JsonObject? = runCatching {
        val plain = cipher(Cipher.DECRYPT_MODE, raw.copyOf(IV_BYTES), aad)
            .doFinal(raw, IV_BYTES, raw.size - IV_BYTES)
        JsonParser.parseString(unpack(plain)).asJsonObject
    }.getOrNull()

    // associated data: the bare file name, prefixed with the owner uuid when one is given
    private fun aad(fileName: String, uuid: String?): ByteArray =
        (uuid?.let { "$it/${fileName.substringAfterLast('/')}" } ?: fileName.substringAfterLast('/'))
            .toByteArray(Charsets.UTF_8)

    private fun cipher(mode: Int, iv: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(TAG_BITS, iv))
            updateAAD(aad)
        }

    private fun pack(text: String): ByteArray = ByteArrayOutputStream().let { out ->
        GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        out.toByteArray()
    }

    private fun unpack(bytes: ByteArray): String =
        GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }.decodeToString()
}
