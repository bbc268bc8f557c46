// Stand-in for Firebase Authentication, a sign-in service that is not served here: one instance
// per FirebaseApp, nobody signed in until signInLocally, and listeners told of each change.
package com.google.firebase.auth

import com.google.firebase.FirebaseApp

class FirebaseAuth private constructor() {
    companion object {
        private val m_instances = mutableMapOf<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth {
            return synchronized(m_instances) { m_instances.getOrPut(app.name) { FirebaseAuth() } }
        }
    }

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    var currentUser: FirebaseUser? = null
        private set
    private val m_listeners = mutableListOf<AuthStateListener>()

    fun addAuthStateListener(listener: AuthStateListener) {
        m_listeners += listener
    }

    // The stand-in's own sign-in, for tests and the start example: uid becomes the current user.
    fun signInLocally(uid: String) {
        currentUser = FirebaseUser(uid)
        m_listeners.forEach { it.onAuthStateChanged(this) }
    }

    fun signOut() {
        currentUser = null
        m_listeners.forEach { it.onAuthStateChanged(this) }
    }
}

class FirebaseUser(val uid: String)
