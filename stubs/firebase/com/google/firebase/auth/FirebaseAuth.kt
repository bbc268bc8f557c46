// Stand-in for Firebase Authentication, a sign-in service that is not served here: one instance
// per FirebaseApp name, nobody signed in until signInLocally, and listeners told of each change.
// As with the real one, a signed-in user outlasts the app's start: signInLocally may come first.
package com.google.firebase.auth

import com.google.firebase.FirebaseApp

class FirebaseAuth private constructor() {
    companion object {
        private val m_instances = mutableMapOf<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth {
            return getInstance(app.name)
        }

        private fun getInstance(appName: String): FirebaseAuth {
            return synchronized(m_instances) { m_instances.getOrPut(appName) { FirebaseAuth() } }
        }

        // The stand-in's own sign-in, for tests and the start example: uid becomes the current
        // user of the FirebaseApp named appName.
        @JvmStatic
        fun signInLocally(appName: String, uid: String) {
            getInstance(appName).setCurrentUser(FirebaseUser(uid))
        }
    }

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    var currentUser: FirebaseUser? = null
        private set
    private val m_listeners = mutableListOf<AuthStateListener>()

    /**
     * A listener added here hears only later sign-ins and sign-outs. Firebase, by contrast, also
     * calls it once with the current state as soon as it is added.
     */
    fun addAuthStateListener(listener: AuthStateListener) {
        m_listeners += listener
    }

    fun signOut() {
        setCurrentUser(null)
    }

    private fun setCurrentUser(user: FirebaseUser?) {
        currentUser = user
        m_listeners.forEach { it.onAuthStateChanged(this) }
    }
}

class FirebaseUser(val uid: String)
