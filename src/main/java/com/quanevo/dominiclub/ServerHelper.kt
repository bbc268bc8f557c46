/*
 * Calls the club server's functions through Volley. Each Func's lowercased name becomes the path
 * under the server URL kept in the string resources, and the text response or VolleyError goes to
 * the caller's lambdas. GET carries the params in the URL and POST carries them in a form body.
 * Both go to AndroidServerHelper's queue, so club calls share its dispatcher threads with the
 * other requests there. Events gives the lowercased field names that analytics events use.
 */
package com.quanevo.dominiclub

import android.content.Context
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.quanevo.bfg.placeholder.server.AndroidServerHelper

class ServerHelper {
    companion object staticFields {
        // Each function of the DominiClub server is served at <dominiclub_server_url>/<funcName>
        private fun getFuncUrl(context: Context, funcName: String, params: Map<String, String>): String {
            return AndroidServerHelper.constructUrl(context.getString(R.string.dominiclub_server_url), funcName, params)
        }

        // The params go in the query
        fun getRequest(context: Context, funcName: String, params: Map<String, String>,
                       onSuccess: (String) -> Unit, onError: (VolleyError) -> Unit) {
            send(StringRequest(Request.Method.GET, getFuncUrl(context, funcName, params),
                { onSuccess(it) }, { onError(it) }))
        }

        // The params go in a form body
        fun postRequest(context: Context, funcName: String, params: Map<String, String>,
                        onSuccess: (String) -> Unit, onError: (VolleyError) -> Unit) {
            // The URL is built with no params, so they travel only in the body; for a POST, Volley
            // form-encodes what getParams returns.
            send(object : StringRequest(Request.Method.POST, getFuncUrl(context, funcName, emptyMap()),
                { onSuccess(it) }, { onError(it) }) {
                override fun getParams(): Map<String, String> = params
            })
        }

        // AndroidServerHelper's queue serves these requests too
        private fun send(request: StringRequest) {
            AndroidServerHelper.m_queue.add(request)
        }
    }

    enum class Func {
        GET_DOMINI_CLUB_CONFIG,
        GET_USER_INFO,
        SET_START_RES,
        ADD_RES,
        SUB_RES;

        /**
         * lowercase() ignores the device locale, so GET_USER_INFO always gives get_user_info.
         */
        fun getFuncName(): String = name.lowercase()
    }

    enum class Events {
        UNUQIE_ID,
        USER_ID,
        GET_COINS_FRIENDLINK,
        GET_COINS_INVITE;

        fun getFieldName(): String = name.lowercase()
    }
}
