/*
 * Encrypts with a key derived from a passphrase and a fixed salt. It checks that the Gson form's
 * ciphertext and iv decrypt back to the text under a freshly derived key, and that a different
 * passphrase fails the cipher's authentication.
 */
package com.valvavo.app.crypto

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.AEADBadTagException

/** The backup's encryption: a Gson payload {ciphertext, iv} that only the right passphrase opens. */
@RunWith(RobolectricTestRunner::class)
class CryptoManagerTest {
    private val crypto = CryptoManager()
    private val salt = "valvavo_backup_salt_2026".toByteArray()

    @Test
    fun roundTripsThroughItsJsonForm() {
        val json = Gson().toJson(crypto.encrypt("""{"app":"ValvaVo"}""", crypto.deriveKeyFromPassphrase("senha", salt)))
        @Suppress("UNCHECKED_CAST")
        val payload = Gson().fromJson(json, Map::class.java) as Map<String, String>
        // A second derivation from the same passphrase and salt must give a key that opens the
        // payload.
        val again = crypto.deriveKeyFromPassphrase("senha", salt)
        assertEquals("""{"app":"ValvaVo"}""", crypto.decrypt(payload["ciphertext"]!!, payload["iv"]!!, again))
    }

    @Test(expected = AEADBadTagException::class)
    fun wrongPassphraseThrows() {
        val sealed = crypto.encrypt("segredo", crypto.deriveKeyFromPassphrase("certa", salt))
        crypto.decrypt(sealed.ciphertext, sealed.iv, crypto.deriveKeyFromPassphrase("errada", salt))
    }
}
