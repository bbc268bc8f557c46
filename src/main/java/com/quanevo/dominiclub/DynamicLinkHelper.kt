/*
 * Builds and shares an invite link, and reads the inviter back from an incoming link.
 * showShareDialog starts stage1, which builds a long dynamic link to the app's store page carrying
 * invitedBy set to the current user id. It then requests a shortened form asynchronously. On
 * success the short link is saved under STORED_INVITE_LINK_KEY and handed to stage2, which puts it
 * into a localized message and opens the system share chooser. onLinkReceived copies the invitedBy
 * query value from a received link into the shared game info.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

class DynamicLinkHelper {
    companion object staticFields {
        var STORED_INVITE_LINK_KEY = "STORED_INVITE_LINK_KEY"

        fun getGPLinkByPkg(id: String, short: Boolean): String {
            val innerHead = if (short) "market://details?id="
            else "https://play.google.com/store/apps/details?id="
            return innerHead + id
        }

        fun stage1LinkGeneration(activity: Activity) {
            val innerGameId = activity.packageName
            val link = getGPLinkByPkg(innerGameId,false ) +
                "&invitedBy=" + UserInfoHelper.staticFields.crtUserId
            // The store page also serves as the Android fallback URL. The analytics parameters tag
            // the link with the game id as source and the package name as medium.
            val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(link))
                .setDomainUriPrefix(activity.getString(R.string.dynamic_links_url_prefix))
                .setAndroidParameters(DynamicLink.AndroidParameters.Builder(innerGameId)
                        .setFallbackUrl(
                            Uri.parse(
                                getGPLinkByPkg(
                                    innerGameId,
                                    false
                                )
                            )
                    ).build()
                )
                .setGoogleAnalyticsParameters(DynamicLink.GoogleAnalyticsParameters.Builder()
                    .setSource(Helper.staticFields.m_gameInfo.m_gameId)
                    .setCampaign("invite_friend")
                    .setMedium(innerGameId).build())
                .buildDynamicLink()
            val dynamicLinkUri = dynamicLink.uri
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(dynamicLinkUri)
                .buildShortDynamicLink()
                .addOnCompleteListener { task ->
                    // a failed task has no result to read
                    if (!task.isSuccessful) return@addOnCompleteListener
                    // The link is saved before the share dialog opens, so it is stored even if the
                    // user cancels sharing.
                    val shortLink = "${task.result.shortLink}"
                    Helper.staticFields.saveString(
                        activity,
                        STORED_INVITE_LINK_KEY,
                        shortLink
                    )
                    stage2TextGeneration(activity, shortLink)
                }
                .addOnFailureListener {
                }
        }

        fun stage2TextGeneration(activity: Activity, shortDynamicLink: String) {
            var shareMsg = activity.getString(R.string.token_invite_friend_msg)
            // If the localized message lacks this placeholder, the shared text contains no link.
            shareMsg = shareMsg.replace("%game_dynamic_link%", shortDynamicLink)
            showShareDialogInternal(activity, shareMsg)
        }

        private fun showShareDialogInternal(activity: Activity, textToShare: String) {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare)
            sendIntent.type = "text/plain"
            // Try to invoke the intent.
            val chooserIntent = Intent.createChooser(sendIntent, activity.getString(R.string.token_invite_friend))
            activity.startActivity(chooserIntent)
        }

        @JvmStatic
        fun showShareDialog(activity: Activity) {
            stage1LinkGeneration(activity)
        }

        @JvmStatic
        fun onLinkReceived(deeplink: String)  {
            // The whole string is decoded before parsing so that a percent-encoded link still
            // exposes its query parameters. Only invitedBy is read, and when it is absent
            // m_invitedBy keeps its previous value.
            val uri = Uri.parse(Uri.decode(deeplink))
            val params = uri.queryParameterNames
            for (value in params) {
                when (value) {
                    "invitedBy" -> {
                        val param = uri.getQueryParameter(value)
                        param?.let {
                            Helper.staticFields.m_gameInfo.m_invitedBy = it
                        }
                    }
                }
            }
        }
    }
}
