// Stand-in for the Firebase Cloud Messaging client and its token service: it issues its own random
// tokens and keeps the current one in memory.
package com.google.firebase.messaging

import java.util.UUID
import java.util.concurrent.Executors

class FirebaseMessaging private constructor() {
    @JvmField
    val f = Executors.newSingleThreadExecutor()

    @Volatile
    private var token: String? = null

    // The current token, or null when there is none.
    fun f() = token

    /**
     * Returns the token directly; the library's getToken returns a Task.
     */
    @Synchronized
    fun getToken() = token ?: UUID.randomUUID().toString().also { token = it }

    @Synchronized
    fun deleteToken() {
        token = null
    }

    companion object {
        private val instance = FirebaseMessaging()

        fun c() = instance
    }
}
