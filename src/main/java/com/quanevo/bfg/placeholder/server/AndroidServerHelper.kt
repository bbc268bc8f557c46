/*
 * Sends HTTP GET requests through one shared Volley queue and passes each response or error back
 * to native code by callback address. Callers build a URL with constructUrl and give it to
 * getRequest, which queues the request and returns at once. The result arrives later through
 * onRequestComplete or onRequestError.
 */
package com.quanevo.bfg.placeholder.server

import android.app.Activity
import android.net.Uri
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.quanevo.bfg.placeholder.App

class AndroidServerHelper(activity: Activity) {
    companion object staticFields {
        /**
         * Adds funcName as one more path segment, then each entry as an encoded query parameter in
         * the map's iteration order; for a server URL with path /api, funcName "f" and params
         * {a=1}, the result ends in /api/f?a=1.
         */
        internal fun constructUrl(serverUrl: String, funcName: String, params: Map<String, String>): String {
            val uri = Uri.parse(serverUrl)
                    .buildUpon()
            uri.appendPath(funcName)
            for ((key,value) in params) {
                uri.appendQueryParameter(key, value)
            }

            return uri.build().toString()
        }

        /**
         * Every request shares this policy: an initial timeout of 0 ms and one retry.
         */
        private val m_retryPolicy: RetryPolicy = DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // One request queue serves every request, bound to the application context rather than
        // to the activity.
        internal val m_queue by lazy { Volley.newRequestQueue(App.getApp()) }

        @JvmStatic
        fun getRequest(url: String, onSuccess: Long, onError: Long) {
            // On success the callback gets the response body; on error it gets the localized
            // message, or an empty string when that is null.
            val request = StringRequest(Request.Method.GET, url,
                    { if (onSuccess != 0L) onRequestComplete(onSuccess, it) },
                    {
                        if (onError != 0L)
                            onRequestError(onError, it.localizedMessage ?: "")
                    }
            )

            request.retryPolicy = m_retryPolicy

            m_queue.add(request)
        }

        // Native callbacks; a callback address of 0 means no callback was given
        external fun onRequestComplete(callbackAddr: Long, response: String)
        external fun onRequestError(callbackAddr: Long, localizedMessage: String)
    }
}
