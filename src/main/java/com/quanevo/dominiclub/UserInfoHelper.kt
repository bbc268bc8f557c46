/*
 * Constructing it sets crtUserId from the club Firebase app's signed-in user and keeps it current
 * through an auth listener, which also calls Helper.onLogout whenever the user becomes empty. The
 * direct read after registering covers a user who signed in before this listener existed. It then
 * hands onComplete to Helper.updateDominiClubInfo.
 */
package com.quanevo.dominiclub

import androidx.fragment.app.FragmentActivity
import com.google.firebase.auth.FirebaseAuth

class UserInfoHelper(fragmentActivity: FragmentActivity, onComplete: () -> Unit) {
    companion object staticFields {
        // the DominiClub user signed in now, "" when nobody is
        @JvmField
        var crtUserId: String = ""

        fun getCrtUserId(): String {
            return crtUserId
        }
    }

    init {
        val auth = FirebaseAuth.getInstance(Helper.getDominiClubFBInstance())
        auth.addAuthStateListener {
            crtUserId = it.currentUser?.uid ?: ""
            if (crtUserId.isEmpty()) {
                Helper.onLogout()
            }
        }
        crtUserId = auth.currentUser?.uid ?: ""
        Helper.updateDominiClubInfo(fragmentActivity, onComplete)
    }
}
