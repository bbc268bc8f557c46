/*
 * Runs the launch as a test so the club's start can be watched. It waits up to ten seconds for
 * onInitDCClub, then prints every engine line and the user's resource JSON. It asserts nothing, so
 * it passes even if the start never completes.
 */
package com.quanevo.bfg.placeholder

import com.google.firebase.auth.FirebaseAuth
import com.quanevo.dominiclub.Helper
import com.quanevo.dominiclub.server.DominiClubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The start: Robolectric creates App and the providers and launches MainActivity, as Android does;
// the DominiClub server stand-in runs, a seeded user is signed in, then comes the engine's first call.
// Run: mvn -B test -Dtest=StartExample
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DominiClubServer.start(activity)
        // Signing in before initDClub lets the first update load this user's resources.
        FirebaseAuth.signInLocally(Helper.m_secondFBName, "player-one")

        Helper.initDClub(activity, activity.packageName, "Solitaire Club")

        NativeLog.waitFor { "onInitDCClub()" in NativeLog.lines() }
        NativeLog.lines().forEach { println("NativeGame: $it") }
        println("player-one's resources: ${Helper.getServerResJSON()}")
    }
}
