// Stand-in for Firebase Dynamic Links, which is not served here: a long link is the link's parts
// as query parameters under the domain prefix; its short link lies under the same prefix, named
// by a hash of the long link, and getLongLink gives it back, as the service resolves a short link.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {
    companion object {
        private val m_instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks {
            return m_instance
        }
    }

    private val m_longLinks = mutableMapOf<Uri, Uri>()

    fun createDynamicLink(): DynamicLink.Builder {
        return DynamicLink.Builder()
    }

    fun getLongLink(shortLink: Uri): Uri? {
        return synchronized(m_longLinks) { m_longLinks[shortLink] }
    }

    internal fun shorten(longLink: Uri): Uri {
        val name = Integer.toUnsignedString(longLink.toString().hashCode(), 36)
        val shortLink = longLink.buildUpon().clearQuery().appendPath(name).build()
        synchronized(m_longLinks) { m_longLinks[shortLink] = longLink }
        return shortLink
    }
}

class ShortDynamicLink(val shortLink: Uri)

class DynamicLink(val uri: Uri) {
    class Builder {
        private val m_params = mutableMapOf<String, String>()
        private var m_domainUriPrefix = ""
        private var m_longLink: Uri = Uri.EMPTY

        fun setLink(link: Uri) = apply { m_params["link"] = link.toString() }
        fun setDomainUriPrefix(prefix: String) = apply { m_domainUriPrefix = prefix }
        fun setAndroidParameters(parameters: AndroidParameters) = apply { m_params.putAll(parameters.params) }
        fun setGoogleAnalyticsParameters(parameters: GoogleAnalyticsParameters) = apply { m_params.putAll(parameters.params) }
        fun setLongLink(longLink: Uri) = apply { m_longLink = longLink }

        fun buildDynamicLink(): DynamicLink {
            val uri = Uri.parse(m_domainUriPrefix).buildUpon()
            for ((key, value) in m_params) {
                uri.appendQueryParameter(key, value)
            }
            return DynamicLink(uri.build())
        }

        fun buildShortDynamicLink(): Task<ShortDynamicLink> {
            // The task here is already complete, and it shortens only the long link given to
            // setLongLink, ignoring link and parameters. Firebase completes the task only after a
            // request to its service, and when no long link is set it shortens the link built from
            // the parameters.
            return Tasks.forResult(ShortDynamicLink(FirebaseDynamicLinks.getInstance().shorten(m_longLink)))
        }
    }

    class AndroidParameters(val params: Map<String, String>) {
        class Builder(packageName: String) {
            private val m_params = mutableMapOf("apn" to packageName)

            fun setFallbackUrl(url: Uri) = apply { m_params["afl"] = url.toString() }
            fun build() = AndroidParameters(m_params)
        }
    }

    class GoogleAnalyticsParameters(val params: Map<String, String>) {
        class Builder {
            private val m_params = mutableMapOf<String, String>()

            fun setSource(source: String) = apply { m_params["utm_source"] = source }
            fun setMedium(medium: String) = apply { m_params["utm_medium"] = medium }
            fun setCampaign(campaign: String) = apply { m_params["utm_campaign"] = campaign }
            fun build() = GoogleAnalyticsParameters(m_params)
        }
    }
}
