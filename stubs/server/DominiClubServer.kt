// Stand-in for the DominiClub server, which can't be had here: an HTTP server on this machine, at
// the port of the dominiclub_server_url setting, serving each ServerHelper.Func at /<funcName>.
// Its config and user accounts are seeded from dominiclub_server.json beside it and kept in memory.
package com.quanevo.dominiclub.server

import android.content.Context
import android.net.Uri
import com.quanevo.dominiclub.GameRes
import com.quanevo.dominiclub.Helper
import com.quanevo.dominiclub.R
import com.quanevo.dominiclub.ServerHelper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class DominiClubServer private constructor(port: Int) {
    companion object {
        private var m_server: DominiClubServer? = null

        // One server a process, started at the first call
        @Synchronized
        fun start(context: Context): DominiClubServer {
            return m_server ?: DominiClubServer(Uri.parse(context.getString(R.string.dominiclub_server_url)).port)
                .also { m_server = it }
        }
    }

    private val m_seed = JSONObject(File("stubs/server/dominiclub_server.json").readText())
    private val m_config = m_seed.getJSONObject("config")
    private val m_users = m_seed.getJSONObject("users")
    private val m_requests = mutableMapOf<ServerHelper.Func, Int>()

    init {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        for (func in ServerHelper.Func.values()) {
            server.createContext("/" + func.getFuncName()) { exchange -> serve(func, exchange) }
        }
        server.start()
    }

    @Synchronized
    fun requests(func: ServerHelper.Func): Int = m_requests[func] ?: 0

    @Synchronized
    fun coins(uid: String): Int = m_users.getJSONObject(uid).getJSONObject(Helper.userInfoFields.resources.field)
        .optJSONObject(GameRes.ResType.COINS.name)?.optInt(GameRes.CurrencyType.FREE.name) ?: 0

    @Synchronized
    private fun serve(func: ServerHelper.Func, exchange: HttpExchange) {
        m_requests[func] = requests(func) + 1
        val query = if (exchange.requestMethod == "POST") exchange.requestBody.readBytes().decodeToString()
            else exchange.requestURI.rawQuery ?: ""
        val params = query.split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val answer = try {
            answer(func, params)
        } catch (e: Exception) {
            null
        }
        val body = (answer ?: JSONObject().put("error", "bad request")).toString().toByteArray()
        exchange.sendResponseHeaders(if (answer == null) 400 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    // The answer to func, or null when the uid is unknown or the params are wrong
    private fun answer(func: ServerHelper.Func, params: Map<String, String>): JSONObject? {
        if (func == ServerHelper.Func.GET_DOMINI_CLUB_CONFIG) {
            return m_config
        }
        val uid = params[Helper.requestParams.uid.field] ?: ""
        val user = m_users.optJSONObject(uid) ?: return null
        val resources = params[Helper.requestParams.resources.field].orEmpty().ifBlank { "{}" }
        when (func) {
            ServerHelper.Func.SET_START_RES -> {
                val games = user.getJSONArray(Helper.userInfoFields.registeredGames.field)
                val gameId = params.getValue(Helper.requestParams.gameId.field)
                if ((0 until games.length()).none { games.getString(it) == gameId }) {
                    games.put(gameId)
                    addResources(user, JSONObject(resources), 1)
                    addResources(user, m_config.getJSONObject(GameRes.TypeBonusServer.registrationBonus.name), 1)
                    val inviter = params[Helper.requestParams.invitedBy.field]
                    if (inviter != uid) {
                        m_users.optJSONObject(inviter ?: "")?.let {
                            addResources(it, m_config.getJSONObject(GameRes.TypeBonusServer.inviteBonus.name), 1)
                        }
                    }
                }
                return JSONObject(user.toString()).put(ServerHelper.Events.USER_ID.getFieldName(), uid)
            }
            ServerHelper.Func.ADD_RES -> addResources(user, JSONObject(resources), 1)
            ServerHelper.Func.SUB_RES -> addResources(user, JSONObject(resources), -1)
            else -> {}
        }
        return user
    }

    // Adds sign times each amount of change, {"COINS":{"FREE":100}}, to the user's resources
    private fun addResources(user: JSONObject, change: JSONObject, sign: Int) {
        val resources = user.getJSONObject(Helper.userInfoFields.resources.field)
        for (type in change.keys()) {
            val amounts = change.getJSONObject(type)
            val held = resources.optJSONObject(type) ?: JSONObject().also { resources.put(type, it) }
            for (currency in amounts.keys()) {
                held.put(currency, held.optLong(currency) + sign * amounts.getLong(currency))
            }
        }
    }
}
