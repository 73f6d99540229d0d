/*
 * Turns one SharedPreferences entry into a cold flow: each collection first emits the stored value
 * or the default, then re-reads and emits it whenever that key changes, and unregisters its
 * listener when collection stops.
 */
package app.common

import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun SharedPreferences.observeKey(key: String, default: String): Flow<String?> = callbackFlow {
    send(getString(key, default))

    // Re-read the value from this SharedPreferences whenever the observed key changes
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
        if (key == changedKey) {
            // The listener cannot suspend, so trySend is used; if the channel is closed or its
            // buffer is full, the value is dropped.
            trySend(getString(key, default))
        }
    }

    registerOnSharedPreferenceChangeListener(listener)
    // Suspends until the collector cancels; the listener is removed only then.
    awaitClose { unregisterOnSharedPreferenceChangeListener(listener) }
}

fun SharedPreferences.observeKey(
    key: String,
    default: Set<String>
): Flow<Set<String>?> = callbackFlow {
    // Same flow as the String variant, reading a string set instead.
    send(getStringSet(key, default))

    // Re-read the value from this SharedPreferences whenever the observed key changes
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
        if (key == changedKey) {
            trySend(getStringSet(key, default))
        }
    }

    registerOnSharedPreferenceChangeListener(listener)
    awaitClose { unregisterOnSharedPreferenceChangeListener(listener) }
}
