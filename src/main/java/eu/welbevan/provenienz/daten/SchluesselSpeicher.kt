package eu.welbevan.provenienz.daten

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Der persönliche Hive-Schlüssel und die Einwilligung zur Online-Prüfung.
 *
 * Das Geheimnis wird mit einem **nicht exportierbaren AndroidKeyStore-Schlüssel** per
 * AES-GCM verschlüsselt abgelegt — nicht als Klartext in den App-Einstellungen.
 *
 * Die Einwilligung ist ein **bewusst separater** Schalter: Erst Schlüssel und die
 * ausdrückliche Einwilligung „Online prüfen" zusammen gelten als eingerichtet.
 */
class SchluesselSpeicher(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Der persönliche Schlüssel, oder leer, wenn nie gesetzt (oder das Gerät ihn verlor). */
    var hiveSchluessel: String
        get() = entschluessle(prefs.getString(KEY_HIVE, null))
        set(wert) = prefs.edit().putString(KEY_HIVE, verschluessle(wert.trim())).apply()

    /** Online-Prüfung aktiv? Nur ein expliziter Opt-in verbindet das Gerät mit dem Server. */
    var onlinePruefungErlaubt: Boolean
        get() = prefs.getBoolean(KEY_ERLAUBT, false)
        set(wert) = prefs.edit().putBoolean(KEY_ERLAUBT, wert).apply()

    /** Online-Suche nutzen nur, wenn Einwilligung **und** ein Schlüssel vorliegen. */
    val istEingerichtet: Boolean
        get() = hiveSchluessel.isNotBlank() && onlinePruefungErlaubt

    /** Geheimnis UND Einwilligung löschen. */
    fun loesche() = prefs.edit().clear().apply()

    // ---- AndroidKeyStore: nicht exportierbarer AES-GCM-Schlüssel ----

    private fun geheimschluessel(): SecretKey {
        // The AndroidKeyStore must be loaded with null before its entries can be read.
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }

        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return gen.generateKey()
    }

    /** Liefert `IV || Ciphertext` als Base64. */
    private fun verschluessle(klartext: String): String {
        // An empty value is stored as "" and read back as "" without touching the keystore.
        if (klartext.isEmpty()) return ""
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, geheimschluessel())
        val ct = cipher.doFinal(klartext.toByteArray(Charsets.UTF_8))
        // The cipher picks a fresh IV at init. The stored layout is the IV (12 bytes), then the
        // ciphertext, then the GCM tag that doFinal appends.
        return Base64.encodeToString(cipher.iv + ct, Base64.NO_WRAP)
    }

    private fun entschluessle(gespeichert: String?): String {
        if (gespeichert.isNullOrEmpty()) return ""
        return try {
            val puffer = Base64.decode(gespeichert, Base64.NO_WRAP)
            if (puffer.size <= IV_LAENGE) return ""
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                geheimschluessel(),
                GCMParameterSpec(TAG_BITS, puffer.copyOfRange(0, IV_LAENGE)),
            )
            // A changed byte or a different key makes doFinal throw, and the catch turns that into
            // an unset key.
            String(cipher.doFinal(puffer.copyOfRange(IV_LAENGE, puffer.size)), Charsets.UTF_8)
        } catch (e: Exception) {
            "" // Schlüssel verloren/verändert: als „nicht gesetzt" behandeln
        }
    }

    private companion object {
        /**
         * Renaming PREFS, the pref keys or the alias leaves existing stored values unreadable.
         */
        const val PREFS = "provenienz_schluessel"
        const val KEY_HIVE = "hive"
        const val KEY_ERLAUBT = "online_erlaubt"

        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "provenienz_detektor"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * These must match the IV length the keystore produces for GCM and the tag length used
         * when encrypting.
         */
        const val IV_LAENGE = 12
        const val TAG_BITS = 128
    }
}
