/*
 * Drives the club flow against DominiClubServer, which each test starts on a new MainActivity. It
 * covers initDClub loading a signed-in user, and an update that posts the start balance with the
 * inviter and pays both bonuses. It also covers adding and subtracting resources, signing out, and
 * analytics events. The checks read the server's coin and request counts, Helper's resource JSON,
 * and the engine's NativeGame lines.
 */
package com.quanevo.dominiclub

import com.google.firebase.auth.FirebaseAuth
import com.quanevo.bfg.placeholder.MainActivity
import com.quanevo.bfg.placeholder.NativeLog.lines
import com.quanevo.bfg.placeholder.NativeLog.waitFor
import com.quanevo.dominiclub.ServerHelper.Func
import com.quanevo.dominiclub.server.DominiClubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

// Helper's state lasts as long as the sandbox: each test starts DominiClub itself, and each user
// that registers a game (player-two here, player-three in the first test) is used by one test only.
@RunWith(RobolectricTestRunner::class)
class DominiClubTest {
    private lateinit var activity: MainActivity
    private lateinit var server: DominiClubServer

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        server = DominiClubServer.start(activity)
    }

    /**
     * Reads COINS then FREE as an int. It throws JSONException when either key is absent, as with
     * the {} left after sign-out.
     */
    private fun coinsInModel() = JSONObject(Helper.getServerResJSON()).getJSONObject("COINS").getInt("FREE")

    // The engine's first call, then uid signs in; the lines so far are dropped
    private fun startAs(uid: String) {
        Helper.initDClub(activity, activity.packageName, "Solitaire Club")
        assertTrue(waitFor { "onInitDCClub()" in lines() })
        FirebaseAuth.signInLocally(Helper.m_secondFBName, uid)
        ShadowLog.clear()
    }

    private fun update() {
        Helper.updateDominiClubInfoCPP(activity)
        assertTrue(waitFor { "onDominiClubInfoUpdatedInternal()" in lines() })
    }

    @Test
    fun initDClubLoadsTheSignedInUsersResources() {
        FirebaseAuth.signInLocally(Helper.m_secondFBName, "player-three")
        Helper.setStartRes("""{"COINS":{"FREE":5}}""")
        Helper.initDClub(activity, activity.packageName, "Solitaire Club")
        assertTrue(waitFor { "onInitDCClub()" in lines() })
        assertEquals("player-three", UserInfoHelper.getCrtUserId())
        // seeded 40, the start balance and the registration bonus for this game
        assertEquals(145, server.coins("player-three"))
        assertEquals(145, coinsInModel())
    }

    @Test
    fun updatePostsTheStartBalanceWithTheInviterThenLoadsTheUser() {
        startAs("player-two")
        // Read after startAs, so the check below counts only the invite bonus paid in this update.
        val inviterCoins = server.coins("player-one")
        val configRequests = server.requests(Func.GET_DOMINI_CLUB_CONFIG)
        Helper.setStartRes("""{"COINS":{"FREE":30}}""")
        // Sets m_invitedBy to player-one, which the update then sends with the start balance.
        DynamicLinkHelper.onLinkReceived("https://invite.example.com/?invitedBy=player-one")
        update()

        assertEquals(100, Helper.getRegistrationBonusInfo())
        assertEquals(50, Helper.getInviteBonusInfo())
        assertTrue(Helper.isResponseServerCPP(activity))
        // 30 start + 100 registration bonus = 130 for player-two, while player-one gains the 50
        // invite bonus.
        assertEquals(130, server.coins("player-two"))
        assertEquals(inviterCoins + 50, server.coins("player-one"))
        // Both events carry the same JSON, with the inviter under unuqie_id and the new user under
        // user_id, named by Events.getFieldName.
        val event = """{"unuqie_id":"player-one","user_id":"player-two"}"""
        assertEquals(listOf("onEventAnalyticSystem(get_coins_friendlink, $event)",
            "onEventAnalyticSystem(get_coins_invite, $event)", "onDominiClubInfoUpdatedInternal()"), lines())
        assertEquals(130, coinsInModel())
        assertEquals("two@example.com", Helper.getUserEmail())

        // the config is asked for at most once in time_between_checks_ms
        update()
        // At most one request more, since only one of the two updates may fall outside the time
        // window.
        assertTrue(server.requests(Func.GET_DOMINI_CLUB_CONFIG) - configRequests <= 1)
    }

    @Test
    fun resourcesChangeOnTheServerAndCallBack() {
        startAs("player-one")
        val coins = server.coins("player-one")
        Helper.addResCPP(activity, """{"COINS":{"FREE":25}}""")
        assertTrue(waitFor { "addResCallback()" in lines() })
        assertEquals(coins + 25, server.coins("player-one"))
        Helper.subResCPP(activity, """{"COINS":{"FREE":5}}""")
        assertTrue(waitFor { "subResCallback()" in lines() })
        // +25 then -5 leaves the starting balance plus 20.
        assertEquals(coins + 20, server.coins("player-one"))

        // JSON that does not parse: the callback at once, and no request
        val requests = server.requests(Func.ADD_RES) + server.requests(Func.SUB_RES)
        Helper.addResCPP(activity, "25 coins")
        Helper.subResCPP(activity, "{")
        // lines() is read without waitFor, which shows both callbacks ran before the calls
        // returned.
        assertEquals(listOf("addResCallback()", "subResCallback()", "addResCallback()", "subResCallback()"), lines())
        assertEquals(requests, server.requests(Func.ADD_RES) + server.requests(Func.SUB_RES))
    }

    @Test
    fun signOutForgetsTheUserAndUpdatesWithoutOne() {
        startAs("player-one")
        update()
        assertEquals(coinsInModel(), server.coins("player-one"))

        Helper.signOutSilently()
        // The check comes with no looper idling, so the sign-out empties crtUserId synchronously.
        assertEquals("", UserInfoHelper.getCrtUserId())
        assertEquals("{}", Helper.getServerResJSON())

        // with nobody signed in the user steps are skipped and the callbacks still come
        val userFuncs = listOf(Func.SET_START_RES, Func.GET_USER_INFO, Func.ADD_RES, Func.SUB_RES)
        val userRequests = userFuncs.sumOf { server.requests(it) }
        ShadowLog.clear()
        update()
        Helper.addResCPP(activity, """{"COINS":{"FREE":25}}""")
        Helper.subResCPP(activity, """{"COINS":{"FREE":5}}""")
        // The add and sub callbacks are read without waitFor, so without a user they are answered
        // at once.
        assertEquals(listOf("onDominiClubInfoUpdatedInternal()", "addResCallback()", "subResCallback()"), lines())
        assertEquals(userRequests, userFuncs.sumOf { server.requests(it) })
        assertEquals("{}", Helper.getServerResJSON())
    }

    @Test
    fun analyticsEventsReachTheEngineAsJson() {
        // No start is needed for analytics. The map becomes a JSON object in insertion order,
        // since mapOf keeps that order.
        Helper.sendEventAnalyticSystem("level_up", mapOf("level" to "3", "mode" to "daily"))
        assertEquals(listOf("""onEventAnalyticSystem(level_up, {"level":"3","mode":"daily"})"""), lines())
    }
}
