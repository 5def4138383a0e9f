/*
 * A single shared manager that runs the launcher activity and the overlays shown over later
 * activities. init reads its configuration from the manifest meta-data, then either starts the
 * game right away or waits for privacy consent, which is stored in SharedPreferences. The web
 * panel, night and break masks and login views are each created once, added to the current
 * activity's content on the UI thread and reused. Login requests go either to a native dialog or
 * to a web page, depending on a meta-data flag. Pending callbacks fire once and are then cleared.
 * init must run first, because most methods dereference the activity and configuration fields with
 * !!.
 */
package com.galdemex.kkid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.galdemex.analytics.KaleAnalyticsManager
import com.galdemex.store.IStore
import java.lang.ref.WeakReference
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * The manager implements the privacy-dialog, user-status, SDK and SVIP listener interfaces, so it
 * can pass itself to those components.
 */
class KaleAppManager private constructor() : PrivacyDialog.QuitListener, IUserStatusListener,
    SdkCallback, ISVIPListener {

  /**
   * Set by init and replaced by changeActivity, so any use before init throws. Each get()!!
   * assumes the activity has not yet been collected.
   */
  private lateinit var activityRef: WeakReference<Activity>
  private var urlPanel: WebPanel? = null
  private var kaleId: KaleID? = null
  private var gameId: String? = null
  private var channelId: String? = null
  private var nightMask: NightMask? = null
  private var breakMask: BreakMask? = null
  private var deviceId: String? = null
  /**
   * Stays null if reading meta-data failed before this key. The login paths unbox it with !!.
   */
  private var useHw: Boolean? = null
  private var loginView: LoginView? = null
  private var remoteClient: IRemoteClient? = null
  private var initialized = false
  private var psettingShown = false
  private var parentVerifiedCallback: IParentVerifiedCallback? = null
  private var loginCallback: LoginCallback? = null
  private var huaweiView: HuaweiLoginView? = null
  /**
   * addUserStatusListener keeps the entries unique. Listeners must not add or remove themselves
   * inside the callback, because the list is iterated directly.
   */
  private val userStatusListeners = ArrayList<IUserStatusListener>()

  /**
   * Only the first call configures the manager; a later call just finishes the activity passed in.
   * Game start waits for privacy consent unless consent is skipped or already stored.
   */
  fun init(activity: Activity) {
    if (initialized) {
      activity.finish()
      return;
    }
    initialized = true
    activityRef = WeakReference(activity)
    var skipPrivacy = false
    // A failure while reading, such as a missing meta-data bundle, is only logged. Fields read
    // before the failure keep their values.
    try {
      val meta = activity.packageManager.getApplicationInfo(
        activity.packageName,
        PackageManager.GET_META_DATA
      )
      portal = meta.metaData.getString("kale_portal", portal)
      Companion.appPlatform = meta.metaData.getString("kale_channel")
      skipPrivacy = meta.metaData.getBoolean("skip_privacy")
      isTest = meta.metaData.getBoolean("kale_test")
      useHw = meta.metaData.getBoolean("kale_use_hw")
      // getInt returns 0 for a missing key, so gameId becomes "0", not empty. The emptiness check
      // below therefore fires only when this read never ran.
      gameId = meta.metaData.getInt("kale_gid").toString()
      channelId = meta.metaData.getInt("kale_appid").toString()
    } catch (e: Exception) {
      Log.e("Kale", "未配置游戏ID")
    }
    if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(channelId)) {
      Log.e("Kale", "未配置游戏ID")
    } else if (isTest) {
      Log.d("Kale", "gid $gameId")
      Log.d("Kale", "cid $channelId")
    }
    val sf = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
    // onPrivacyPopupComplete writes the kaid_privacy flag, and any nonzero value counts as
    // accepted.
    if (skipPrivacy || sf.getInt("kaid_privacy", 0) != 0) {
      startGame()
    } else {
      val dialog = PrivacyDialog(activityRef.get()!!, this)
      dialog.activityRef.get()!!.runOnUiThread(PrivacyDialogShower(dialog))
    }
  }

  fun addUserStatusListener(l: IUserStatusListener) {
    if (!userStatusListeners.contains(l))
      userStatusListeners.add(l)
  }

  /**
   * Later UI calls and newly created views target this activity, and the remote client receives
   * the SVIP change notices.
   */
  fun changeActivity(activity: Activity, listener: IRemoteClient?) {
    activityRef.clear()
    activityRef = WeakReference(activity)
    remoteClient = listener
  }

  val activity: Activity
    get() = activityRef.get()!!

  /**
   * Returns true if the user is already logged in. Otherwise it opens the native dialog or the web
   * login page and returns false.
   */
  fun needLogin(): Boolean {
    if (kaleId!!.isLogin()) {
      return true
    }
    if (useHw!!) {
      showLoginDialog()
    } else {
      showUrl("/login")
    }
    return false
  }

  fun onInternalWebClosed() {
  }

  /**
   * Fires the callback stored by tryLogin at most once, then clears it so a later login does not
   * repeat it.
   */
  fun onLogined() {
    if (loginCallback != null) {
      loginCallback!!.onLogined()
      loginCallback = null
    }
  }

  fun removeUserStatusListener(l: IUserStatusListener) {
    userStatusListeners.remove(l)
  }

  /**
   * Needs a callback stored by needParentVerify, which is dereferenced with !!.
   */
  fun onParentVerified() {
    parentVerifiedCallback!!.onParentVerified()
    parentVerifiedCallback = null
  }

  fun onMiniParentVerified() {
    if (parentVerifiedCallback != null) {
      parentVerifiedCallback!!.onParentVerified()
      parentVerifiedCallback = null
    } else {
      if (psettingShown) {
        psettingShown = false
        activityRef.get()!!
          .getSharedPreferences(activityRef.get()!!.packageName, Context.MODE_PRIVATE)
          .edit()
          .putInt("kale_psetting_showed", 1)
          .commit()
      }
      KaleAnalyticsManager.getInstance().logEvent("kale_complete_verify")
      throw NullPointerException()
    }
  }

  /**
   * Passes the change on to each registered listener in the order they were added.
   */
  override fun onUserStatusChanged(oldStatus: UserStatus, newStatus: UserStatus) {
    Log.d("KaleId", "user status changed ${userStatusListeners.size}")
    for (l in userStatusListeners) {
      l.onUserStatusChanged(oldStatus, newStatus)
    }
  }

  fun showPrivacy() {
    var url: String? = null
    if (appPlatform!!.equals("google")) {
      url =
        "https://privacy.studio.example/privacy/${if (portal!!.equals("bobo")) {"bobo"} else {"papo"}}-privacy.html"
    }
    var encodedName = ""
    try {
      encodedName = URLEncoder.encode(this.appName, "UTF-8")
    } catch (e: Exception) {
    }
    throw NullPointerException()
  }

  fun showTeenagersPrivacy() {
    throw NullPointerException()
  }

  fun showProtocol() {
    throw NullPointerException()
  }

  fun onQuitApp() {
    activityRef.get()!!.runOnUiThread { activityRef.get()!!.finish() }
  }

  /**
   * Needs the web panel that showUrl creates.
   */
  fun onQuit() {
    activityRef.get()!!.runOnUiThread { urlPanel!!.close() }
  }

  fun showInternalWeb(url: String) {
    throw NullPointerException()
  }

  /**
   * Builds the login view once and passes this manager as its listener, so the user's choice
   * arrives in onLoginMethodSelected.
   */
  fun showLoginDialog() {
    if (loginView == null) {
      loginView = LoginView(activity)
    }
    loginView!!.show(this)
  }

  /**
   * Detaches the login view and drops its listener first, so showLoginDialog can show it again
   * later. Any method other than HUAWEI falls back to the web login page.
   */
  override fun onLoginMethodSelected(method: LoginMethod) {
    val parent = loginView!!.view.parent as ViewGroup
    parent.removeView(loginView!!.view)
    loginView!!.listener = null
    if (method === LoginMethod.HUAWEI) {
      if (huaweiView == null) {
        huaweiView = HuaweiLoginView()
      }
      val huawei = huaweiView!!
      val currentActivity = activity
      Log.d("3rd", "show 3rd")
      // The loading overlay is built once and reused; every call moves it to the current activity.
      if (huawei.loadingView == null) {
        huawei.loadingView = FrameLayout(currentActivity)
        huawei.loadingView!!.setBackgroundColor(Color.BLACK)
        // An alpha of 128 out of 255 makes the black background about half transparent.
        huawei.loadingView!!.background.alpha = 128
        val bar = ProgressBar(currentActivity)
        val params = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        huawei.loadingView!!.addView(bar, params)
        // Being clickable, the overlay absorbs touches so they do not reach the views below it.
        huawei.loadingView!!.isClickable = true
      }
      (huawei.loadingView!!.parent as? ViewGroup)?.removeView(huawei.loadingView)
      currentActivity.addContentView(
        huawei.loadingView,
        FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT
        )
      )
    } else {
      showUrl("/login")
    }
  }

  /**
   * If the user is not logged in and native login is configured, the login dialog comes first.
   * Otherwise the web panel opens at the portal root.
   */
  fun showUC() {
    if (!kaleId!!.isLogin() && useHw!!) {
      showLoginDialog()
    } else {
      showUrl("")
    }
  }

  fun showSVIP() {
    throw NullPointerException()
  }

  /**
   * The URL is baseUrl + portal + path; with the default portal "papo" and the path "/login", the
   * suffix is "papo/login". The web view is added only when it has no parent, so repeated calls
   * reuse it. isShowing tells the masks to raise it above themselves.
   */
  fun showUrl(path: String) {
    activityRef.get()!!.runOnUiThread {
      if (urlPanel == null) {
        urlPanel = WebPanel(activityRef.get()!!)
      }
      if (urlPanel!!.webView.parent == null) {
        urlPanel!!.activityRef.get()!!.addContentView(
          urlPanel!!.webView,
          FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
          )
        )
      }
      urlPanel!!.webView.loadUrl(urlPanel!!.baseUrl + portal + path)
      urlPanel!!.isShowing = true
    }
  }

  /**
   * Null until startGame creates it.
   */
  val kaleID: KaleID?
    get() = kaleId

  /**
   * Needs startGame to have created kaleId.
   */
  fun getToken(): String? {
    return kaleId!!.getToken()
  }

  fun getUserInfo(): String {
    return kaleId!!.getUserInfo()
  }

  val parentSetting: ParentSetting?
    get() {
      return null
    }

  val store: IStore?
    get() {
      return null
    }

  /**
   * Tags the data with the configured game ID.
   */
  fun saveData(data: String, key: String, type: String) {
    kaleId!!.saveData(data, key, type, gameId)
  }

  val appName: String
    get() = activityRef.get()!!.getString(activityRef.get()!!.applicationInfo.labelRes)

  val appPlatform: String?
    get() = Companion.appPlatform

  val gameID: String?
    get() = gameId

  val channelID: String?
    get() = channelId

  /**
   * Built once and then cached: a JSON object holding the analytics oaid, umid and umzid values,
   * with a missing oaid or umid stored as "". If put throws, null is returned and the next call
   * tries again.
   */
  val deviceID: String?
    get() {
      if (!TextUtils.isEmpty(deviceId)) return deviceId
      val detail = JSONObject()
      try {
        detail.put("oaid", KaleAnalyticsManager.getInstance().getOAID() ?: "")
        detail.put("umid", KaleAnalyticsManager.getInstance().getUMID() ?: "")
        detail.put("umzid", KaleAnalyticsManager.getInstance().getUMZID())
        deviceId = detail.toString()
      } catch (e: JSONException) {
      }
      return deviceId
    }

  /**
   * Stores the callback for onLogined, then opens the native dialog or the web page at
   * /login/native.
   */
  fun tryLogin(callback: LoginCallback) {
    loginCallback = callback
    if (useHw!!) {
      showLoginDialog()
    } else {
      showUrl("/login/native")
    }
  }

  /**
   * The mask is added only if it is detached, and a message is posted to its handler 10 ms later.
   * A showing web panel is raised above the mask.
   */
  fun showNight() {
    activity.runOnUiThread {
      if (nightMask == null) {
        nightMask = NightMask(activity)
      }
      if (nightMask!!.view.parent == null) {
        nightMask!!.activityRef.get()!!.addContentView(
          nightMask!!.view,
          FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
          )
        )
        nightMask!!.handler.sendEmptyMessageDelayed(0, 10L)
      }
      if (urlPanel != null && urlPanel!!.isShowing) {
        urlPanel!!.webView.bringToFront()
      }
    }
  }

  /**
   * Works like showNight for the break mask, but posts no delayed message.
   */
  fun showBreak() {
    activity.runOnUiThread {
      if (breakMask == null) {
        breakMask = BreakMask(activity)
      }
      if (breakMask!!.view.parent == null) {
        breakMask!!.activityRef.get()!!.addContentView(
          breakMask!!.view,
          FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
          )
        )
      }
      if (urlPanel != null && urlPanel!!.isShowing) {
        urlPanel!!.webView.bringToFront()
      }
    }
  }

  /**
   * Needs the mask created by showBreak.
   */
  fun updateBreak(seconds: Int) {
    activity.runOnUiThread {
      val timeText = breakMask!!.timeText
      // Only minutes and seconds within the hour are shown, e.g. 125 gives "02:05".
      val totalSeconds = seconds * 1000 / 1000
      // Hours are dropped, so 3725 seconds leaves a rest of 125 and also shows "02:05".
      val rest = totalSeconds % 3600
      val minutes = rest / 60
      val secs = rest % 60
      timeText.text = String.format("%02d:%02d", minutes, secs)
    }
  }

  fun needParentVerify(callback: IParentVerifiedCallback?) {
    // onParentVerified or onMiniParentVerified consumes this callback.
    parentVerifiedCallback = callback
    activityRef.get()!!
      .runOnUiThread { throw NullPointerException() }
  }

  /**
   * Does nothing before the first showNight. Otherwise it expects the mask to still be attached
   * when the removal runs.
   */
  fun hideNight() {
    if (nightMask == null) return
    activity.runOnUiThread {
      (nightMask!!.view.parent as ViewGroup).removeView(nightMask!!.view)
    }
  }

  fun hideBreak() {
    if (breakMask == null) return
    activity.runOnUiThread {
      (breakMask!!.view.parent as ViewGroup).removeView(breakMask!!.view)
    }
  }

  fun showFirstSetting() {
    activityRef.get()!!.runOnUiThread(object : Runnable {
      override fun run() {
        // Acts only while kale_psetting_showed is still 0. onMiniParentVerified stores 1 once
        // psettingShown has been raised.
        if (0 == activityRef.get()!!
            .getSharedPreferences(activityRef.get()!!.packageName, Context.MODE_PRIVATE)
            .getInt("kale_psetting_showed", 0)) {
          psettingShown = true
          throw NullPointerException()
        }
      }
    })
  }

  fun showParentSetting() {
    activityRef.get()!!
      .runOnUiThread { throw NullPointerException() }
  }

  /**
   * Creates KaleID once with the application context. It then starts the activity registered for
   * the action packageName + ".game" and finishes the launcher activity.
   */
  private fun startGame() {
    if (kaleId == null) {
      kaleId = KaleID()
      kaleId!!.init(activityRef.get()!!.application, this, this)
    }
    val intent = Intent()
    intent.setAction(activityRef.get()!!.packageName + ".game")
    activityRef.get()!!.startActivity(intent)
    activityRef.get()!!.finish()
  }

  /**
   * Persists consent before the game starts, so the next init skips the dialog. commit writes
   * synchronously, so the flag is saved before the activity finishes.
   */
  override fun onPrivacyPopupComplete() {
    activityRef.get()!!
      .getSharedPreferences(activityRef.get()!!.packageName, Context.MODE_PRIVATE)
      .edit()
      .putInt("kaid_privacy", 1)
      .commit()
    startGame()
  }

  /**
   * Stores tp_key the same way before starting the game.
   */
  fun onTPComplete() {
    activityRef.get()!!
      .getSharedPreferences(activityRef.get()!!.packageName, Context.MODE_PRIVATE)
      .edit()
      .putInt("tp_key", 1)
      .commit()
    startGame()
  }

  companion object {

    /**
     * Created lazily by getInstance, without any locking.
     */
    private var instance: KaleAppManager? = null

    /**
     * Defaults to "papo"; init replaces it with the kale_portal meta-data value when there is one.
     */
    @JvmField
    var portal: String? = "papo"
    /**
     * Set from the kale_channel meta-data in init, and null until then.
     */
    @JvmField
    var appPlatform: String? = null
    /**
     * Read from kale_test. When true, init logs the game and channel IDs.
     */
    @JvmField
    var isTest = false

    @JvmStatic
    fun getInstance(): KaleAppManager {
      if (instance == null)
        instance = KaleAppManager()
      return instance!!
    }
  }

  /**
   * Only forwards a change notice to the remote client, if one is set; the product list and code
   * are not passed on.
   */
  override fun onSVIPProductInfoLoaded(products: List<String>, code: Int) {
    remoteClient?.onSVIPInfoChanged()
  }

  override fun onSVIPInfoChanged() {
    remoteClient?.onSVIPInfoChanged()
  }

}
