/*
 * Tests the activity-facing calls of Helper and DynamicLinkHelper on a Robolectric MainActivity.
 * They cover the invite link, which is shortened, saved and shared through a chooser, and reading
 * the inviter from a plain or a long link. They also cover the support mail and web page intents,
 * locking touch, main-thread posting and toasts, saved strings, and the connectivity check. Only
 * tests that need a started club call initDClub.
 */
package com.quanevo.dominiclub

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.quanevo.bfg.placeholder.MainActivity
import com.quanevo.bfg.placeholder.NativeLog.lines
import com.quanevo.bfg.placeholder.NativeLog.waitFor
import com.quanevo.dominiclub.server.DominiClubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivityHelpersTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Starts DominiClubServer and calls initDClub. The test fails unless the engine logs
     * onInitDCClub within waitFor's ten seconds.
     */
    private fun initDClub() {
        DominiClubServer.start(activity)
        Helper.initDClub(activity, activity.packageName, "Solitaire Club")
        assertTrue(waitFor { "onInitDCClub()" in lines() })
    }

    @Test
    fun inviteLinkIsShortenedSavedAndShared() {
        initDClub()
        // Signed in after initDClub, so player-one is the uid the invite link carries in
        // invitedBy.
        FirebaseAuth.signInLocally(Helper.m_secondFBName, "player-one")
        DynamicLinkHelper.showShareDialog(activity)
        // Task listeners run on the main thread, so idling it lets the shortened link be saved and
        // shared before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        val shortLink = Helper.getString(activity, DynamicLinkHelper.STORED_INVITE_LINK_KEY)!!
        assertTrue(shortLink.startsWith("https://invite.example.com/"))
        // getLongLink recovers the link the short one was made from. Its link parameter holds the
        // store page with this package's id and the inviter's uid.
        val longLink = FirebaseDynamicLinks.getInstance().getLongLink(Uri.parse(shortLink))!!
        assertTrue(longLink.toString().startsWith("https://invite.example.com?"))
        assertEquals("https://play.google.com/store/apps/details?id=com.quanevo.sc5&invitedBy=player-one",
            longLink.getQueryParameter("link"))

        // nextStartedActivity takes the intent the activity started: a chooser that wraps the send
        // intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Invite a friend", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Play with me and we both get coins: $shortLink", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun receivedLinkGivesTheInviter() {
        // An inviter in the link's own query is read directly. A long link nests the store URL in
        // its link parameter, and the inviter is found inside that.
        DynamicLinkHelper.onLinkReceived("https://invite.example.com/?invitedBy=friend-a")
        assertEquals("friend-a", Helper.m_gameInfo.m_invitedBy)
        DynamicLinkHelper.onLinkReceived("https://invite.example.com?link=" +
            Uri.encode("https://play.google.com/store/apps/details?id=com.quanevo.sc5&invitedBy=friend-b") + "&apn=com.quanevo.sc5")
        assertEquals("friend-b", Helper.m_gameInfo.m_invitedBy)
    }

    @Test
    fun supportMailGoesToAMailAppWhenThereIsOne() {
        initDClub()
        Helper.openEmailClient(activity, "support@example.com")
        // With no app that takes a mailto SENDTO intent, no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)

        val mailApp = ComponentName("com.example.mail", "com.example.mail.Compose")
        // The filter needs CATEGORY_DEFAULT, because implicit intents started from an activity
        // only resolve to activities that declare it.
        shadowOf(activity.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(activity.packageManager).addIntentFilterForActivity(mailApp,
            IntentFilter(Intent.ACTION_SENDTO).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("mailto")
            })
        Helper.openEmailClient(activity, "support@example.com")
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The subject joins a fixed text, a version and the game name given to initDClub, which is
        // why this test starts the club.
        assertEquals("mailto:support@example.com?subject=Support request 1.0.1016 Question about Solitaire Club",
            mail.data.toString())
    }

    @Test
    fun webPageOpensInAViewer() {
        Helper.openUrl(activity, "https://example.com/rules")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/rules", view.dataString)
    }

    @Test
    fun userInputIsLockedAndUnlocked() {
        Helper.enableUserInput(activity, false)
        // Disabling sets FLAG_NOT_TOUCHABLE, so the window takes no touches; enabling clears that
        // bit again.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        Helper.enableUserInput(activity, true)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test
    fun mainThreadWorkIsPostedAndToastsShow() {
        var ran = false
        Helper.runOnMainThread { ran = true }
        // runOnMainThread posts the work even when called on the main thread, so nothing runs
        // until the looper is idled.
        assertFalse(ran)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)

        // The toast is posted too, so the looper is idled before ShadowToast reads its text.
        Helper.showToastOnUIThread(activity, R.string.token_no_email_client, Toast.LENGTH_SHORT)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No email app is installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stringsAreSavedInTheActivitysPreferences() {
        Helper.saveString(activity, "last_level", "12")
        assertEquals("12", Helper.getString(activity, "last_level"))
        assertEquals("", Helper.getString(activity, "never_saved"))
    }

    @Test
    fun internetIsAvailableOnWifiAndNotWithoutANetwork() {
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        assertTrue(Helper.isInternetAvailable(activity))

        // The check turns false once the default network is inactive, even though the Wi-Fi
        // capabilities stay set.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        assertFalse(Helper.isInternetAvailable(activity))
    }
}
