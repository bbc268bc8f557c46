/*
 * Holds shared static state for a game's club features and bridges it to native code through
 * external functions and @JvmStatic entry points. initDClub must run first: it records the game id
 * and name, registers a second named FirebaseApp from the raw google_services JSON, and creates a
 * UserInfoHelper whose callback notifies native code. updateDominiClubInfo chains three server
 * calls in a fixed order: a throttled config fetch, a start-balance post and a user-info fetch.
 * Each step hands control to the next through onComplete on success, on error or on an early exit.
 * The results land in companion fields, which getters read with fallback defaults.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Helper {
	companion object staticFields {
		private const val TAG = "Helper"

		/**
		 * Set by initDClub and kept here so the helper reference lives as long as the companion.
		 */
		private var m_UserInfoHelper : UserInfoHelper? = null
		/**
		 * The same name registers the second FirebaseApp in initFBStuff and looks it up in
		 * getDominiClubFBInstance, so both must agree.
		 */
		val m_secondFBName : String = "dominiclub"
		/**
		 * Guards initFBStuff so initializeApp with this name runs at most once, because
		 * FirebaseApp.initializeApp throws when a name is already registered.
		 */
		var m_fbInited : Boolean = false
		/**
		 * Stays null until getUserInfo parses a response. onLogout resets it, after which
		 * getUserEmail returns "" and getServerRes returns an empty object.
		 */
		var m_UserModel : JSONObject? = null
		var m_gameInfo : gameInfo = gameInfo()
		/**
		 * Stays null until the first config response parses, and the default-returning getters
		 * fall back while it is null.
		 */
		var m_dominiClubConfig : JSONObject? = null
		/**
		 * Starting at 0 lets the first throttle check pass, since the current epoch millis far
		 * exceed any realistic interval.
		 */
		private var m_lastCheckTime : Long = 0
		/**
		 * Used only when the config lacks the interval key.
		 */
		private var m_defTimeBetweenCheckMs : Long = 5000
		/**
		 * Callers get -1 from the bonus getters until a config response yields the bonus value.
		 */
		var m_coinsRegistration = -1
		var m_coinsInvite = -1
		private var m_gameName : String = ""

		@JvmStatic
		@Throws(IOException::class, JSONException::class)
		fun initDClub(fragmentActivity: FragmentActivity, gameId: String, gameName: String) {
			m_gameInfo.m_gameId = gameId
			m_gameName = gameName
			initFBStuff(fragmentActivity)
			m_UserInfoHelper = UserInfoHelper(fragmentActivity) {
				onInitDCClub()
			}
		}

		/**
		 * Native callback, invoked from the completion lambda handed to UserInfoHelper in
		 * initDClub.
		 */
		external fun onInitDCClub()

		@JvmStatic
		fun setStartRes(startRes: String) {
			// The string is sent verbatim as the resources parameter by sendLocalBallance, so set
			// it before updateDominiClubInfo runs.
			m_gameInfo.m_startBallance = startRes
		}

		@Throws(IOException::class, JSONException::class)
		private fun initFBStuff(context: Context) {
			if (m_fbInited) {
				return
			}

			val jsonObject = readJsonByName(context)
			val firebaseOptions = FirebaseOptions.Builder()
				.setProjectId(getProjectId(jsonObject))
				.setApplicationId(getApplicationId(jsonObject))
				.setApiKey(getApiKey(jsonObject))
				.build()
			FirebaseApp.initializeApp(context, firebaseOptions, m_secondFBName)

			m_fbInited = true
		}

		/**
		 * Signs out of the second app's auth, not the default app's. FirebaseApp.getInstance
		 * throws if initFBStuff has not registered the name yet.
		 */
		fun signOutSilently() {
			FirebaseAuth.getInstance(
				getDominiClubFBInstance()
			).signOut()
		}

		fun onLogout() {
			m_UserModel = null
		}

		fun getDominiClubFBInstance() : FirebaseApp {
			return FirebaseApp.getInstance(m_secondFBName)
		}

		/**
		 * The nesting fixes the order: config first, because getUserInfo checks the maintenance
		 * flag in it, then the balance post, then user info.
		 */
		fun updateDominiClubInfo(context: Context, onComplete: () -> Unit) {
			getDominiClubConfig(context) {
				sendLocalBallance(context, m_gameInfo) {
					getUserInfo(context, onComplete)
				}
			}
		}

		@JvmStatic
		fun updateDominiClubInfoCPP(context: Context) {
			updateDominiClubInfo(context) {
				onDominiClubInfoUpdatedInternal()
			}
		}

		external fun onDominiClubInfoUpdatedInternal()

		@JvmStatic
		fun isResponseServerCPP(context: Context): Boolean {
			try {
				Log.e("isResponseServer",
					m_dominiClubConfig!!.getJSONObject(GameRes.TypeBonusServer.registrationBonus.name)
						.getJSONObject(GameRes.ResType.COINS.name)
						.getInt(GameRes.CurrencyType.FREE.name).toString())
			} catch (e: Exception) {
				print(e.localizedMessage)
				return false
			}
			return true
		}

		/**
		 * A null object or an absent key gives the default, but a present non-boolean value makes
		 * getBoolean throw JSONException.
		 */
		private fun getBooleanWithDefault(
			jsonObject: JSONObject?,
			key: String,
			defaultValue: Boolean
		) : Boolean {
			if(jsonObject == null) {
				return defaultValue
			}
			if(!jsonObject.has(key)) {
				return defaultValue
			}

			return jsonObject.getBoolean(key)
		}

		private fun getLongWithDefault(
			jsonObject: JSONObject?,
			key: String,
			defaultValue: Long
		) : Long {
			if(jsonObject == null) {
				return defaultValue
			}
			if(!jsonObject.has(key)) {
				return defaultValue
			}

			return jsonObject.getLong(key)
		}

		private fun getTimeBetweenChecks(context: Context) : Long {
			// The config key is the resource's entry name, its identifier string, not its integer
			// value, so the server config must use that exact name.
			val keyName = context.resources.getResourceEntryName(R.integer.time_between_checks_ms)
			return getLongWithDefault(
				m_dominiClubConfig,
				keyName,
				m_defTimeBetweenCheckMs)
		}

		// Throttles config requests: true at most once per configured interval
		private fun isNeedToUpdateConfig(context: Context) : Boolean {
			val millis = System.currentTimeMillis()
			// Example with a 5000 ms interval and the last check at 10000: a call at 14000 gives
			// 4000, which is not above 5000, so false. A call at 15001 returns true and moves the
			// mark to 15001. A gap of exactly 5000 returns false.
			if(millis - m_lastCheckTime > getTimeBetweenChecks(context)) {
				m_lastCheckTime = millis
				return true
			}
			return false
		}

		private fun getDominiClubConfig(context: Context, onComplete: () -> Unit) {
			// When throttled, no request is made and the chain continues with the config already
			// held.
			if(!isNeedToUpdateConfig(context)) {
				onComplete()
				return
			}

			val params: MutableMap<String, String> = mutableMapOf()
			params[requestParams.gameId.field] = m_gameInfo.m_gameId

			ServerHelper.getRequest(
				context,
				ServerHelper.Func.GET_DOMINI_CLUB_CONFIG.getFuncName(),
				params,
				{ response ->
					try {
						// The new config is kept even if the bonus parsing below fails.
						m_dominiClubConfig = JSONObject(response)
						Log.e("m_dominiClubConfig", m_dominiClubConfig.toString())

						// If the registration path is missing, getJSONObject throws and both coin
						// fields keep their previous values, because the invite bonus is then
						// never reached either.
						m_coinsRegistration = m_dominiClubConfig?.getJSONObject(GameRes.TypeBonusServer.registrationBonus.name)
							?.getJSONObject(GameRes.ResType.COINS.name)
							?.getInt(GameRes.CurrencyType.FREE.name)!!
						Log.e("registrationBonus", m_coinsRegistration.toString())

						m_coinsInvite = m_dominiClubConfig?.getJSONObject(GameRes.TypeBonusServer.inviteBonus.name)
							?.getJSONObject(GameRes.ResType.COINS.name)
							?.getInt(GameRes.CurrencyType.FREE.name)!!
						Log.e("coinsInvite", m_coinsInvite.toString())
					} catch (e: Exception) {
						print(e.localizedMessage)
					} finally {
						// The throttle mark was already advanced, so a failed or unparsable fetch
						// is not retried until the interval passes.
						onComplete()
					}
				}, { onComplete() }
			)
		}

		internal fun getUserInfo(context: Context, onComplete: () -> Unit) {
			// The maintenance flag comes from whatever config is held, so this depends on the
			// config step having run earlier in the chain.
			if(isServiceDown(context)) {
				onComplete()
				return
			}

			val uid = UserInfoHelper.getCrtUserId()
			// An empty id means no signed-in user, and the request is skipped.
			if(uid.isEmpty()) {
				onComplete()
				return
			}

			val params: MutableMap<String, String> = mutableMapOf()
			params[requestParams.uid.field] = uid

			ServerHelper.getRequest(
				context,
				ServerHelper.Func.GET_USER_INFO.getFuncName(),
				params,
				{ response ->
					try {
						// On a parse failure m_UserModel keeps its previous value.
						m_UserModel = JSONObject(response)
					} catch (e: Exception) {
						print(e.localizedMessage)
					} finally {
						onComplete()
					}
				}, { onComplete() }
			)
		}

		@JvmStatic
		fun getRegistrationBonusInfo() : Int {
			return m_coinsRegistration
		}

		@JvmStatic
		fun getInviteBonusInfo() : Int {
			return m_coinsInvite
		}

		fun sendLocalBallance(context: Context, gameInfo: gameInfo, onComplete: () -> Unit) {
			val uid = UserInfoHelper.getCrtUserId()
			if(uid.isEmpty()) {
				onComplete()
				return
			}

			val params: MutableMap<String, String> = mutableMapOf()
			// Sends the game id, inviter and start balance exactly as stored in gameInfo.
			params[requestParams.gameId.field] = gameInfo.m_gameId
			params[requestParams.invitedBy.field] = gameInfo.m_invitedBy
			params[requestParams.resources.field] = gameInfo.m_startBallance
			params[requestParams.uid.field] = uid

			ServerHelper.postRequest(
				context,
				ServerHelper.Func.SET_START_RES.getFuncName(),
				params,
				{ response ->
					try {
						val userInfo = JSONObject(response)

						// Both analytics events share these params. If the response lacks the user
						// id field, getString throws, neither event is sent, and onComplete still
						// runs.
						val eventParams: Map<String, String> = mapOf(
							ServerHelper.Events.UNUQIE_ID.getFieldName() to gameInfo.m_invitedBy,
							ServerHelper.Events.USER_ID.getFieldName() to userInfo.getString(ServerHelper.Events.USER_ID.getFieldName())
						)
						sendEventAnalyticSystem(
							ServerHelper.Events.GET_COINS_FRIENDLINK.getFieldName(),
							eventParams
						)
						sendEventAnalyticSystem(
							ServerHelper.Events.GET_COINS_INVITE.getFieldName(),
							eventParams
						)
					} catch (e: Exception) {
						print(e.localizedMessage)
					} finally {
						onComplete()
					}
				}, { onComplete() }
			)
		}

		@JvmStatic
		fun addResCPP(context: Context, resources: String) {
			// addResCallback fires after success, failure or an early exit alike, so it signals
			// completion, not success.
			addRes(context, resources) {
				addResCallback()
			}
		}

		fun addRes(context: Context, resources: String, onComplete: () -> Unit) {
			val uid = UserInfoHelper.getCrtUserId()
			if(uid.isEmpty()) {
				onComplete()
				return
			}

			val jsonObject: JSONObject
			try {
				// The string is parsed and re-serialised so that only text forming a JSON object
				// is posted. Invalid input completes without any request.
				jsonObject = JSONObject(resources)
			} catch (e: Exception) {
				print(e.localizedMessage)
				onComplete()
				return
			}
			val json = jsonObject.toString()

			val params: MutableMap<String, String> = mutableMapOf()
			params[requestParams.resources.field] = json
			params[requestParams.uid.field] = uid

			ServerHelper.postRequest(
				context,
				ServerHelper.Func.ADD_RES.getFuncName(),
				params,
				{ onComplete() }, { onComplete() }
			)
		}

		external fun addResCallback()


		@JvmStatic
		fun subResCPP(context: Context, resources: String) {
			subRes(context, resources) {
				subResCallback()
			}
		}

		/**
		 * Mirrors addRes, but posts to the subtraction function and ends in subResCallback from
		 * subResCPP.
		 */
		fun subRes(context: Context, resources: String, onComplete: () -> Unit) {
			val uid = UserInfoHelper.getCrtUserId()
			if(uid.isEmpty()) {
				onComplete()
				return
			}

			val jsonObject: JSONObject
			try {
				jsonObject = JSONObject(resources)
			} catch (e: Exception) {
				print(e.localizedMessage)
				onComplete()
				return
			}
			val json = jsonObject.toString()

			val params: MutableMap<String, String> = mutableMapOf()
			params[requestParams.resources.field] = json
			params[requestParams.uid.field] = uid

			ServerHelper.postRequest(
				context,
				ServerHelper.Func.SUB_RES.getFuncName(),
				params,
				{ onComplete() }, { onComplete() }
			)
		}

		external fun subResCallback()

		external fun onEventAnalyticSystem(eventName: String, json: String)

		external fun sendLocalBallanceCallback()
		

		@Throws(IOException::class, JSONException::class)
		fun readJsonByName(context: Context): JSONObject {
			// The whole raw resource is read as UTF-8, and use closes the reader and the stream
			// under it.
			val inputStream: InputStream = context.resources.openRawResource(R.raw.google_services)

			val bufferedReader = BufferedReader(
				inputStream.reader(Charset.forName("UTF-8")))
			val json = bufferedReader.use { it.readText() }
			return JSONObject(json)
		}

		@Throws(JSONException::class)
		fun getObjectFromArrayByName(jsonArray: JSONArray, key: String): JSONObject? {
			// For an empty array count is -1, so IntRange(0, -1) is empty and the method returns
			// null. The first element that has the key wins, and a non-object element throws.
			val count = jsonArray.length() - 1
			for (i in IntRange(0, count)) {
				val jsonObject = jsonArray.getJSONObject(i)
				if (jsonObject.has(key)) {
					return jsonObject.getJSONObject(key)
				}
			}
			return null
		}

		@Throws(JSONException::class)
		fun getArrayFromArrayByName(jsonArray: JSONArray, key: String): JSONArray? {
			val count = jsonArray.length() - 1
			for (i in IntRange(0, count)) {
				val jsonObject = jsonArray.getJSONObject(i)
				if (jsonObject.has(key)) {
					return jsonObject.getJSONArray(key)
				}
			}
			return null
		}

		@Throws(JSONException::class)
		fun getStringFromArrayByName(jsonArray: JSONArray, key: String): String {
			val count = jsonArray.length() - 1
			for (i in IntRange(0, count)) {
				val jsonObject = jsonArray.getJSONObject(i)
				if (jsonObject.has(key)) {
					return jsonObject.getString(key)
				}
			}
			return ""
		}

		fun getProjectId(googleConfig: JSONObject): String {
			return try {
				// Reads project_info.project_id. Any failure is logged and gives "".
				googleConfig.getJSONObject("project_info").getString("project_id")
			} catch (e: Exception) {
				Log.e(TAG, e.toString())
				""
			}
		}

		fun getApplicationId(googleConfig: JSONObject): String {
			return try {
				// Takes client_info from the first client entry that has one, then reads its
				// mobilesdk_app_id.
				val jsonArray = googleConfig.getJSONArray("client")
				val jsonObject = getObjectFromArrayByName(jsonArray, "client_info")
				jsonObject?.getString("mobilesdk_app_id") ?: ""
			} catch (e: Exception) {
				Log.e(TAG, e.toString())
				""
			}
		}

		fun getApiKey(googleConfig: JSONObject): String {
			return try {
				val jsonArray = googleConfig.getJSONArray("client")
				// Finds the first api_key array among the clients, then the first entry in it with
				// current_key.
				val jsonArray2 = getArrayFromArrayByName(jsonArray, "api_key")
				if(jsonArray2 != null) {
					getStringFromArrayByName(jsonArray2, "current_key")
				} else {
					""
				}
			} catch (e: Exception) {
				Log.e(TAG, e.toString())
				""
			}
		}


		fun getUserEmail() : String {
			return try {
				// Gives "" when there is no user model or it lacks an email string.
				m_UserModel?.getString(userInfoFields.email.field) ?: ""
			} catch (e: Exception) {
				Log.e(TAG, e.message ?: "exception!")
				""
			}
		}

		fun getConfigBooleanValue(key: String) : Boolean {
			// A missing config or key reads as false.
			return getBooleanWithDefault(m_dominiClubConfig, key, false)
		}

		@JvmStatic
		fun getServerResJSON() : String {
			// Native code receives "{}" when no user model or resources object exists.
			return getServerRes().toString()
		}

		fun getServerRes() : JSONObject {
			return try {
				m_UserModel?.getJSONObject(userInfoFields.resources.field)
					?: JSONObject()
			} catch (e: Exception) {
				Log.e(TAG, e.message ?: "exception!")
				JSONObject()
			}
		}

		fun showToastOnUIThread(activity: Activity, stringId: Int, toastLength: Int) {
			val runnable = Runnable {
				Toast.makeText(activity, stringId, toastLength).show()
			}
			// runOnUiThread runs the toast at once when already on the UI thread and posts it
			// otherwise.
			activity.runOnUiThread(runnable)
		}

		fun isServiceDown(context: Context): Boolean {
			// The config key is the boolean resource's entry name, read through
			// getConfigBooleanValue, so it defaults to false.
			val keyName =
				context.resources.getResourceEntryName(R.bool.the_service_is_down_for_maintance)
			return getConfigBooleanValue(keyName)
		}

		fun openEmailClient(activity: Activity, emailAddress: String) {
			var subject = activity.getString(R.string.token_support_subject)
			subject += " 1.0.1016 "
			subject += activity.getString(R.string.token_email_question)
			subject += m_gameName
			val mailtoString = "mailto:$emailAddress?subject=$subject"

			val intent = Intent(Intent.ACTION_SENDTO)
			intent.data = Uri.parse(mailtoString)

			// When no app can handle the intent, nothing happens and no toast is shown. The toast
			// appears only if startActivity itself throws.
			val hasEmailClient = intent.resolveActivity(activity.packageManager) != null
			if (hasEmailClient) {
				try {
					activity.startActivity(intent)
				} catch (e: RuntimeException) {
					showToastOnUIThread(activity, R.string.token_no_email_client, Toast.LENGTH_SHORT)
				}
			}
		}

		fun openUrl(activity: Activity, url: String) {
			val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
			activity.startActivity(intent)
		}

		/**
		 * FLAG_NOT_TOUCHABLE makes the window ignore touches until a later call clears it. A null
		 * activity or window makes this a no-op.
		 */
		fun enableUserInput(activity: Activity?, isNeedToEnable: Boolean) {
			if (isNeedToEnable) {
				activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
			} else {
				activity?.window?.setFlags(
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				)
			}
		}

		fun runOnMainThread(funcToRun: () -> Unit) {
			val mainHandler = Handler(Looper.getMainLooper())

			val runnable = Runnable { funcToRun() }

			// The function always goes through the main looper's queue, even from the main thread,
			// so it never runs synchronously.
			mainHandler.post(runnable)
		}

		fun saveString(activity: Activity, inKey: String, inValue: String){
			// getPreferences gives a file private to this activity class, so getString must be
			// called with an activity of the same class to read the value back. apply() writes
			// asynchronously.
			val sharedPref = activity.getPreferences(Context.MODE_PRIVATE)
			with (sharedPref.edit()) {
				putString(inKey, inValue)
				apply()
			}
		}

		fun getString(activity: Activity, inKey: String) : String?{
			val sharedPref = activity.getPreferences(Context.MODE_PRIVATE)
			// Returns "" for an absent key.
			return sharedPref.getString(inKey, "")
		}

		fun isInternetAvailable(activity: Activity) : Boolean{
			val connMgr = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Returns true only when the active network has a Wi-Fi, cellular, Ethernet or
				// Bluetooth transport. Having no active network or no capabilities gives false.
				val activeNetwork = connMgr.activeNetwork
				activeNetwork?.let {
					val networkCapabilities = connMgr.getNetworkCapabilities(activeNetwork) ?: return false
					if ( (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
						|| (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
						|| (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
						|| (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) ) {
							return true
					}
					return false
				}
			} else {
				@Suppress("DEPRECATION")
				val networkInfo = connMgr.activeNetworkInfo
				networkInfo?.let {
					return it.isConnected
				}
			}

			return false
		}

		fun isInternetConnection(): Boolean {
			var isConnected: Boolean
			try {
				// A blocking DNS lookup: Android throws NetworkOnMainThreadException on the main
				// thread, which is caught here and reported as false.
				val address = InetAddress.getByName("google.com")
				isConnected = !address.equals("")
			} catch (e: Exception) {
				isConnected = false
			}

			return isConnected
		}

		fun sendEventAnalyticSystem(eventName: String, params: Map<String, String>) {
			// Flattens the string map into a JSON object and hands its text to native code under
			// the event name.
			val jsonObject = JSONObject()
			for ((key, value) in params) {
				jsonObject.put(key, value)
			}
			val jsonStr = jsonObject.toString()
			onEventAnalyticSystem(eventName, jsonStr)
		}

		/**
		 * Mutable holder read by the request methods; every field starts as "".
		 */
		class gameInfo {
			var m_gameId : String = ""
			var m_invitedBy : String = ""
			var m_startBallance : String = ""
		}
	}

	/**
	 * The names are the JSON keys read from the user model.
	 */
	enum class userInfoFields(val field: String) {
		created("created"),
		email("email"),
		registeredGames("registeredGames"),
		resources("resources")
	}

	/**
	 * The names are the request parameter keys sent to the server.
	 */
	enum class requestParams(val field: String) {
		gameId("gameId"),
		invitedBy("invitedBy"),
		resources("resources"),
		uid("uid")
	}
}
