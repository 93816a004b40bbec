/*
 * Persists one token in encrypted preferences, read on every get and written or removed on every
 * set.
 */
package id.ixtavo.app.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionStore(context: Context) {
    /**
     * Preference keys use AES256_SIV, values AES256_GCM, under an AES256_GCM master key.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "secure_session",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            val editor = prefs.edit()
            // Null removes the entry, so later reads return null.
            if (value == null) editor.remove("token") else editor.putString("token", value)
            editor.apply()
        }
}
