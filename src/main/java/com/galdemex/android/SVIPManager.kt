/*
 * Tracks whether the host app and its user hold a paid membership, backed by a JSON server reached
 * over OkHttp. init obtains a device id and logs in, storing the returned app info, user, app
 * catalogue and subscription link in fields of one shared instance. Purchase, purchase
 * confirmation polling, credential sign-in, logout and account cancellation each post a request
 * and, on reply, may replace the user and call onUserChanged. onUserChanged notifies registered
 * ISVIPClient listeners only when the membership flag flips. Page updates go to an SVIPWeb created
 * on the UI thread, billing goes through IAPHelper, and init must run first because activity, web
 * and deviceId are lateinit fields set by it or its callback.
 */
package com.galdemex.android

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.auth0.jwt.JWT
import com.auth0.jwt.exceptions.JWTDecodeException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.galdemex.android.jobj.App
import com.galdemex.android.jobj.AppInfo
import com.galdemex.android.jobj.AppStatus
import com.galdemex.android.jobj.BindPurchaseReq
import com.galdemex.android.jobj.BindPurchaseResp
import com.galdemex.android.jobj.CancelAccountReq
import com.galdemex.android.jobj.CheckPurchaseReq
import com.galdemex.android.jobj.CheckPurchaseResp
import com.galdemex.android.jobj.LoginReq
import com.galdemex.android.jobj.LoginResp
import com.galdemex.android.jobj.LogoutReq
import com.galdemex.android.jobj.RegisterWithDeviceReq
import com.galdemex.android.jobj.RegisterWithDeviceResp
import com.galdemex.android.jobj.RespCode
import com.galdemex.android.jobj.SignInReq
import com.galdemex.android.jobj.SignInResp
import com.galdemex.android.jobj.User
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Fields are written from OkHttp callback threads and GlobalScope coroutines as well as from the
 * caller's thread.
 */
class SVIPManager : ILoginResult {
    object InstanceHelper {
        /**
         * The single instance is created when InstanceHelper is first accessed, and getInstance()
         * always returns this same object.
         */
        var sSingle = SVIPManager()
    }

    /**
     * Reports false until parseLoginResp has assigned appInfo; after that it reports whether the
     * app's status key is Active.
     */
    fun isAppInSVIP(): Boolean {
        return if (!this::appInfo.isInitialized) false else (appInfo.getStatusKey() == AppStatus.Active)
    }

    /**
     * False until some server reply has assigned a user; after that it is true while that user is
     * not expired.
     */
    fun isUserSVIP(): Boolean {
        return if (!this::user.isInitialized) false else !user.isExpired()
    }

    fun addListener(client: ISVIPClient) {
        clients.add(client)
    }

    fun removeListener(client: ISVIPClient) {
        clients.remove(client)
    }

    /**
     * Compares the cached isSVIP flag with the current user state so listeners hear only
     * transitions. For example, a user going from expired to active sets isSVIP true and calls
     * onUserStatusChanged once on each client, while a second reply with the same state notifies
     * nobody.
     */
    private fun onUserChanged() {
        if (isSVIP == isUserSVIP()) {
            return
        }
        isSVIP = isUserSVIP()
        for (client in clients) {
            client.onUserStatusChanged()
        }
    }

    /**
     * Succeeds only when GoogleApiAvailability reports Play services present at GPSSdkMinVersion
     * or newer; any other status, such as missing or out of date, gives false.
     */
    private fun checkAPI(): Boolean {
        val gpa = GoogleApiAvailability.getInstance()
        val statusCode = gpa.isGooglePlayServicesAvailable(activity, GPSSdkMinVersion)
        if (statusCode == ConnectionResult.SUCCESS) {
            return true
        }
        return false
    }

    /**
     * Used by signIn's dialog to open the store page of the Play services package.
     */
    private fun install(pack: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=$pack")
        // The intent is limited to the Play Store package. Without that app nothing opens.
        intent.setPackage("com.android.vending")
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * The inited guard makes later calls no-ops, even with another activity or test flag. If
     * called off the UI thread, web is assigned only when the posted block runs.
     */
    fun init(activity: Activity, test: Boolean) {
        if (inited) return
        isTest = test
        inited = true
        this.activity = activity
        activity.runOnUiThread {
            web = SVIPWeb()
            web.init(activity)
        }
        SignUseCredential.getInstance().addClient(this)
        // deviceId is set only in this callback, so every later request depends on it having run.
        AppIdTool.fetchID(activity, object : IFetchAppIDResponse {
            override fun onGotAppId(scope: Int, id: String) {
                deviceId = id
                if (isTest) println("$scope id $id")
                val packName = activity.getApplicationContext().getPackageName()
                tryLogin(id, packName)
            }
        })
    }

    /**
     * Serializes the current user with Gson, but returns "[]" while no login reply has set apps.
     */
    fun getUserInfo(): String {
        if (apps == null) return "[]"
        return Gson().toJson(user)
    }

    /**
     * Each call builds a new OkHttpClient with a 5 second read timeout, and the result reaches
     * callback asynchronously on an OkHttp thread.
     */
    private fun postJSON(content: String, callback: Callback) {
        val client = OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build()
        val body: RequestBody =
            content.toRequestBody("application/json".toMediaType())
        // The system property svip.server points the SDK at another server.
        val request = Request.Builder().url(System.getProperty("svip.server") ?: SERVER).post(body).build()
        client.newCall(request).enqueue(callback)
    }

    private fun getLocale(): String {
        return Locale.getDefault().getLanguage()
    }

    /**
     * An empty device id or package name stops before any request. Network failures are only
     * printed, so listeners get no onInitialized in that case.
     */
    private fun tryLogin(deviceId: String, packName: String) {
        if (deviceId == "" || packName == "") {
            println("deviceid or packageName is null")
            return
        }
        val req = LoginReq(deviceId, PLATFORM, packName, getLocale(), isTest)
        val reqBody = Gson().toJson(req, LoginReq::class.java)

        postJSON(reqBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                parseLoginResp(response)
            }
        })
    }

    /**
     * Requires web to have been created by init.
     */
    fun showWeb() {
        web.show()
    }

    /**
     * Serializes the two-level app catalogue as JSON, or gives "[]" before a login reply has
     * supplied it.
     */
    fun getApps(): String {
        if (apps == null) return "[]"
        val gson = Gson()
        return gson.toJson(apps)
    }

    /**
     * Marks each catalogue entry with whether its package is installed; it is called right after
     * apps is assigned from an Active login reply.
     */
    private fun checkAppInstallStatus() {
        for (arr in apps!!) {
            for (app in arr) {
                app.setInstalled(isAppInstalled(app.getPackage_name()))
            }
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException for an absent package, which maps to false.
     */
    private fun isAppInstalled(packName: String): Boolean {
        try {
            activity.packageManager.getApplicationInfo(packName, 0)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    /**
     * Runs on an OkHttp callback thread. appInfo is replaced on every parsed reply, but user,
     * apps, subsLink and billing setup follow only when the status is Active. Malformed JSON
     * resets appInfo to a new AppInfo with status 0. Active, inactive or malformed, listeners then
     * get onInitialized; an empty body returns before that.
     */
    private fun parseLoginResp(response: Response) {
        val body = response.body?.string()
        if (body == null || body == "") {
            return
        }
        if (isTest) println("login resp $body")
        try {
            val loginResp = Gson().fromJson(body, LoginResp::class.java)
            appInfo = loginResp.getApp()
            if (appInfo.getStatusKey() === AppStatus.Active) {
                user = loginResp.getUser()
                apps = loginResp.getApps()
                subsLink = loginResp.getSubsLink()
                checkAppInstallStatus()
                onUserChanged()
                IAPHelper.getInstance().init(activity)
                // product id -> billing type
                var pidsMap = mutableMapOf<String, String>()

                // Example: a product of type 101 maps to "inapp", while type 100 or lower maps to
                // "subs".
                for (p in appInfo.getProducts()) {
                    val ptype = if (p.getType() > 100) "inapp" else "subs"
                    pidsMap.put(p.getPid(), ptype)
                }
                // parseLoginRespBody is a suspend function, so it is launched in GlobalScope
                // rather than called from this callback.
                GlobalScope.launch {
                    parseLoginRespBody(pidsMap, this@SVIPManager)
                }
            }
        } catch (e: JsonSyntaxException) {
            appInfo = AppInfo()
            appInfo.setStatus(0)
            if (isTest) println(e.getLocalizedMessage())
        }
        for (c in clients) {
            c.onInitialized()
        }
    }

    private suspend fun parseLoginRespBody(pidsMap: Map<String, String>, manager: SVIPManager) {
        // Products first, so the page can list them, then the owned purchases are bound.
        IAPHelper.getInstance().queryProducts(pidsMap)
        manager.bindPurchase(IAPHelper.getInstance().queryPurchases())
    }

    /**
     * Links purchases found on the device to the device id on the server. It sends nothing when
     * the user already has a positive uid, deviceId is empty or there are no order ids. It reads
     * user, so a user must already be set, and network failures are ignored.
     */
    fun bindPurchase(orderIds: List<String>) {
        if (user.getUid() > 0) return
        if (deviceId == "") return
        if (orderIds.isEmpty()) return
        val req = Gson().toJson(BindPurchaseReq(deviceId, orderIds))
        postJSON(req, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (body == null || body == "") return
                parseBindPurchaseResp(body)
            }

            override fun onFailure(call: Call, e: IOException) {

            }
        })
    }

    /**
     * Only a zero code with a non-null user replaces the user; any exception, including malformed
     * JSON, is swallowed and leaves state unchanged.
     */
    private fun parseBindPurchaseResp(bodyContent: String) {
        try {
            val resp = Gson().fromJson(bodyContent, BindPurchaseResp::class.java)
            val serverUser = resp.getUser()
            if (resp.getCode() == 0 && serverUser !== null) {
                user = serverUser
                onUserChanged()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Starts a confirmation poll: the counter is reset and the first check is sent after 3
     * seconds.
     */
    fun onPurchased() {
        checkPurchaseCount = 0
        GlobalScope.launch {
            fetchUserInfo(3)
        }
    }

    /**
     * Waits delaySeconds, counts the attempt, then asks the server for the user's purchase state;
     * network failures go through retryCheckPurchase.
     */
    private suspend fun fetchUserInfo(delaySeconds: Int) {
        delay((delaySeconds * 1000).toLong())
        checkPurchaseCount++
        val req = CheckPurchaseReq(deviceId, PLATFORM, isTest)
        val body = Gson().toJson(req)
        postJSON(body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                retryCheckPurchase(e.localizedMessage ?: "")
            }

            override fun onResponse(call: Call, response: Response) {
                parseCheckPurchaseResp(response)
            }
        })
    }

    /**
     * A reply confirms the purchase only with an OK code and a present, unexpired user; other
     * replies schedule a retry. On success the user and subscription link are replaced, the page
     * is told on the UI thread and listeners are notified if membership changed. Parse and JWT
     * decode errors only print in test mode and end the poll without a retry or failure report.
     */
    fun parseCheckPurchaseResp(response: Response) {
        val body = response.body?.string()
        if (body == null || body == "") return
        if (isTest) println("checkPurchase resp $body")
        try {
            val resp = Gson().fromJson(body, CheckPurchaseResp::class.java)
            if (resp == null || resp.getCode() != RespCode.OK.value) {
                retryCheckPurchase("server error ${resp.getCode()}")
                return
            }
            if (resp.getUser() === null || resp.getUser().isExpired()) {
                retryCheckPurchase("")
                return
            }
            user = resp.getUser()
            subsLink = resp.getSubsLink()
            runOnUiThread(Runnable {
                web.onPurchased()
            })
            onUserChanged()
        } catch (e: JsonSyntaxException) {
            if (isTest) println("syntax exception " + e.getLocalizedMessage())
        } catch (e: JWTDecodeException) {
            if (isTest) println("decode exception " + e.getLocalizedMessage())
        }
    }

    /**
     * Example with MaxCheckPurchase 5: the first check runs after 3 s and sets the count to 1.
     * Retries then wait 3, 6, 9 and 12 seconds as the count reaches 2 to 5, and a failed fifth
     * check reports code -200 to the page.
     */
    fun retryCheckPurchase(msg: String) {
        // checkPurchaseCount is raised inside fetchUserInfo, so it counts requests already sent.
        if (checkPurchaseCount >= MaxCheckPurchase) {
            handlePurchaseFailure(-200, msg)
        } else {
            GlobalScope.launch {
                fetchUserInfo(checkPurchaseCount * 3)
            }
        }
    }

    /**
     * Sends the failure code to the page on the UI thread; reason is only printed in test mode.
     */
    fun handlePurchaseFailure(code: Int, reason: String) {
        runOnUiThread(Runnable {
            if (isTest) println("purchased failed for $reason")
            web.onPurchaseFailed(code)
        })
    }

    /**
     * With Play services recent enough, sign-up goes through SignUseCredential. Otherwise a dialog
     * offers the store page for Play services, and declining does nothing.
     */
    fun signIn() {
        if (checkAPI()) {
            SignUseCredential.getInstance().signUp(activity)
        } else {
            activity.runOnUiThread(Runnable {
                AlertDialog.Builder(activity).setMessage(R.string.svip_gps_upgrade_hint)
                    .setPositiveButton(R.string.svip_gps_upgrade_go) { dialog, which ->
                        install("com.google.android.gms")
                    }
                    .setNegativeButton(R.string.svip_gsp_upgrade_no) { dialog, which -> }
                    .show()
            })
        }
    }

    /**
     * Logs the local user out and tells the server, ignoring the reply. After a fixed 2 second
     * wait the page is told, and listeners are notified if membership changed.
     */
    fun logout() {
        GlobalScope.launch {
            SignUseCredential.getInstance().logout(activity)
            user.logout()
            val req = LogoutReq(deviceId, PLATFORM, isTest)
            val body = Gson().toJson(req)
            postJSON(body, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {
                }
            })
            delay(2000)
            runOnUiThread(Runnable {
                web.onLogout()
            })
            onUserChanged()
        }
    }

    /**
     * Follows the same sequence as logout but posts CancelAccountReq, so only the server request
     * differs.
     */
    fun cancelAccount() {
        GlobalScope.launch {
            SignUseCredential.getInstance().logout(activity)
            user.logout()
            val req = CancelAccountReq(deviceId, PLATFORM, isTest)
            val body = Gson().toJson(req)
            postJSON(body, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {
                }
            })
            delay(2000)
            runOnUiThread(Runnable {
                web.onLogout()
            })
            onUserChanged()
        }
    }

    /**
     * Creates a device-bound account when purchase finds no uid; a network failure, empty reply or
     * non-zero code ends in notifyWebForFail.
     */
    private fun registerWithDevice() {
        GlobalScope.launch {
            val req = RegisterWithDeviceReq(deviceId, PLATFORM)
            val reqBody = Gson().toJson(req)
            postJSON(reqBody, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    notifyWebForFail()
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = response.body?.string()
                    if (body == null || body == "") {
                        notifyWebForFail()
                        return
                    }
                    parseRegisterWithDeviceResp(body)
                }
            })
        }
    }

    /**
     * On code 0 the returned user is stored and purchase runs again with the product kept in
     * currentProductId. Any exception, including a missing user, reports failure to the page.
     */
    fun parseRegisterWithDeviceResp(bodyContent: String) {
        val gson = Gson()
        try {
            val resp = gson.fromJson(bodyContent, RegisterWithDeviceResp::class.java)
            if (resp.getCode() == 0) {
                user = resp.getUser()!!
                onUserChanged()
                purchase(currentProductId)
            } else {
                notifyWebForFail()
            }
        } catch (e: Exception) {
            notifyWebForFail()
        }
    }

    /**
     * -100 is the code shared by device registration failures and the already-subscribed paths in
     * purchase.
     */
    fun notifyWebForFail() {
        activity.runOnUiThread(Runnable {
            web.onPurchaseFailed(-100)
        })
    }

    /**
     * A uid below 1 registers a device account first, and purchase runs again from that reply. An
     * unexpired subscribed user is sent to subsLink when it is set, and the page gets -100 either
     * way, so no second purchase starts. Otherwise billing starts for productId.
     */
    fun purchase(productId: String) {
        currentProductId = productId
        if (user.getUid() < 1) {
            registerWithDevice()
            return
        }
        if (!user.isExpired() && user.getSubsed() == true) {
            if (subsLink.length > 0) {
                val addr = Uri.parse(subsLink)
                var intent = Intent(Intent.ACTION_VIEW, addr)
                activity.runOnUiThread(Runnable {
                    activity.startActivity(intent)
                    web.onPurchaseFailed(-100)
                })
            } else {
                activity.runOnUiThread(Runnable {
                    web.onPurchaseFailed(-100)
                })
            }
            return
        }
        IAPHelper.getInstance().doPurchase(productId)
    }

    /**
     * Returns the token's sub claim as a string, or "" when the token cannot be decoded.
     */
    private fun parseJWT(token: String): String {
        try {
            val jwt = JWT.decode(token)
            return jwt.claims.get("sub")!!.asString()
        } catch (e: JWTDecodeException) {
            println(e.getLocalizedMessage())
        }
        return ""
    }

    /**
     * Activity.runOnUiThread runs action at once when already on the UI thread and posts it
     * otherwise.
     */
    fun runOnUiThread(action: Runnable) {
        activity.runOnUiThread(action)
    }

    /**
     * Positive codes carry an id token in data, and codes above 10 or below -10 are also shown to
     * the page. Example: code 11 with a token for the current user skips the server and reports
     * "11". Code 5 for the same user does nothing, code -11 reports "-11", and codes from -10 to 0
     * are ignored.
     */
    override fun onLogined(code: Int, data: String?) {
        if (isTest) println("SVIPManager onLogined $code")
        if (code > 0) {
            idToken = data!!;
            val jwtId = parseJWT(idToken);
            // The server sign-in runs only when the token's subject differs from the current user,
            // or when no login reply has given a user yet. parseJWT returns "" when decoding fails.
            if (!this::user.isInitialized || jwtId != user.getSubject()) {
                val req = SignInReq(idToken, deviceId, PLATFORM, isTest)
                val reqBody = Gson().toJson(req, SignInReq::class.java)
                postJSON(reqBody, object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                    }

                    override fun onResponse(call: Call, response: Response) {
                        parseSignInResp(code, response)
                    }
                })
            } else if (code > 10) {
                runOnUiThread(Runnable {
                    web.onSignInResult(code.toString())
                })
            }
        } else if (code < -10) {
            runOnUiThread(Runnable {
                web.onSignInResult(code.toString())
            })
        }
    }

    /**
     * Listeners get onUserStatusChanged here even after a non-zero code or malformed JSON, in
     * addition to any call from onUserChanged, so a change can notify them twice. For codes above
     * 10 the page receives "0" whatever the server answered.
     */
    fun parseSignInResp(code: Int, response: Response) {
        val body = response.body?.string()
        if (body == null || body == "") return
        if (isTest) println("signin response $body")
        try {
            val resp = Gson().fromJson(body, SignInResp::class.java)
            if (resp.getCode() == 0) {
                user = resp.getUser()
                subsLink = resp.getSubsLink()
                onUserChanged()
            }
        } catch (e: JsonSyntaxException) {
            println(e.localizedMessage)
        }

        for (c in clients) {
            c.onUserStatusChanged()
        }
        if (code > 10) {
            runOnUiThread(Runnable {
                web.onSignInResult("0")
            })
        }
    }

    /**
     * Passes a quit on to each listener's onSVIPQuit.
     */
    fun onQuit() {
        for (c in clients) {
            c.onSVIPQuit()
        }
    }

    /**
     * Set by init; every UI call, dialog and package lookup goes through it.
     */
    private lateinit var activity: Activity
    /**
     * Set from the data of a positive onLogined code.
     */
    lateinit var idToken: String
    lateinit var deviceId: String
    /**
     * Replaced as a whole by each successful server reply; isUserSVIP checks that it is
     * initialized, while the other methods read it directly.
     */
    lateinit var user: User
    lateinit var appInfo: AppInfo
    /**
     * Last membership state announced to listeners; it starts false, so a first non-member user
     * causes no notification.
     */
    private var isSVIP: Boolean = false
    /**
     * Rows of apps from the login reply; null until an Active login.
     */
    private var apps: Array<Array<App>>? = null
    private var isTest: Boolean = false
    private var inited = false
    /**
     * Kept in registration order; a listener added twice is notified twice.
     */
    private val clients: MutableList<ISVIPClient> = mutableListOf()
    /**
     * Empty means purchase has no management page to open and only reports -100.
     */
    private var subsLink: String = ""
    internal lateinit var web: SVIPWeb
    /**
     * Remembers the product across device registration so purchase can resume.
     */
    private var currentProductId: String = ""
    /**
     * Number of check requests sent in the current confirmation poll; onPurchased resets it.
     */
    private var checkPurchaseCount = 0

    companion object SVIPInstance {

        /**
         * Every request kind posts to this one endpoint unless svip.server is set.
         */
        const val SERVER = "https://api.example/service/gateway.do"

        @JvmStatic
        fun getInstance(): SVIPManager = InstanceHelper.sSingle

        const val PLATFORM: String = "Google"
        /**
         * Upper bound on check requests in one confirmation poll.
         */
        const val MaxCheckPurchase = 5

        /**
         * Minimum Play services version passed to isGooglePlayServicesAvailable in checkAPI.
         */
        const val GPSSdkMinVersion = 230815045
    }
}
