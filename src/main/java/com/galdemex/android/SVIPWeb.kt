/*
 * Hosts a full-screen WebView page that the web content drives through a JavaScript bridge. init
 * must run first to inflate the layout, configure the WebView and register the bridge. After that,
 * show attaches the view to the activity and loads the page once, and quit detaches it and
 * notifies SVIPManager. Navigation away from the allowed https hosts is handed to other apps. The
 * on* methods push sign-in and purchase outcomes back into page functions, while install and
 * launchApp open the store or another app.
 */
package com.galdemex.android

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

class SVIPWeb {
    private lateinit var activity: Activity
    private lateinit var rootView: View
    private lateinit var webView: WebView
    private lateinit var loadingBar: ProgressBar
    /**
     * Set on the first show so the page loads only once; later shows re-attach the same view with
     * its page as it was left.
     */
    private var pageLoaded = false

    fun init(activity: Activity) {
        this.activity = activity
        // Inflated with no parent; show supplies full-size layout params when it attaches this
        // view.
        rootView = activity.layoutInflater.inflate(R.layout.web, null)
        webView = rootView.findViewById(R.id.svip_web)
        loadingBar = rootView.findViewById(R.id.web_loading)
        webView.settings.javaScriptEnabled = true
        webView.settings.setAllowContentAccess(true)
        webView.settings.setSupportMultipleWindows(true)
        // The suffix is appended directly to the system HTTP agent, and the !! throws if that
        // property is unset.
        webView.settings.userAgentString = System.getProperty("http.agent")!! + "papo svip"
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                println("try load ${request?.url?.host}")
                // Only the SVIP hosts over https stay in the WebView; everything else opens externally
                return if (request == null || (request.url.host == "uc.studio.example" || request.url.host == "devsvip.studio.example") && request.url.scheme == "https") {
                    // A null request also lands here, which leaves the decision to the default
                    // handling.
                    super.shouldOverrideUrlLoading(view, request)
                } else {
                    // Every other URL, including a null host or plain http, goes to whatever app
                    // handles ACTION_VIEW, and with none it is dropped. Returning true keeps the
                    // WebView from loading it.
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    try {
                        // With a null view nothing starts, yet true is still returned, so the
                        // WebView drops the URL.
                        view?.context?.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                println("http error $errorResponse")
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                println("normal error $error")
                super.onReceivedError(view, request, error)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                return super.onJsAlert(view, url, message, result)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The bar is hidden once progress reaches 100, and nothing in this class shows it
                // again.
                if (newProgress == 100) {
                    loadingBar.visibility = View.GONE
                }
                println("webpage progress $newProgress")
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                println("webview console ${consoleMessage?.message()}")
                return super.onConsoleMessage(consoleMessage)
            }
        }
        // Page scripts reach an SVIPWebClient built on this instance through the global name
        // svipAndroid.
        webView.addJavascriptInterface(
            SVIPWebClient(this), "svipAndroid"
        )
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
    }

    /**
     * Calls a global JS function with one string argument; for example, callJS("f", "it's")
     * evaluates javascript:f('it\'s').
     */
    private fun callJS(methodName: String, param: String) {
        // Escape the argument so it stays inside the single-quoted JS string literal
        val escaped = param.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
        // The result of the evaluation is ignored.
        webView.evaluateJavascript("javascript:${methodName}('${escaped}')") { }
    }

    fun onSignInResult(data: String) {
        callJS("callJS.onSignInResult", data)
    }

    fun onLogout() {
        callJS("callJS.onLogout", "")
    }

    fun onPurchaseFailed(code: Int) {
        // The code is sent as a string, so 3 arrives in the page as '3'.
        callJS("callJS.onPurchaseFailed", "$code")
    }

    fun onPurchased() {
        callJS("callJS.onPurchased", "")
    }

    fun show() {
        // Runs on the UI thread because addContentView and loadUrl touch views.
        activity.runOnUiThread {
            activity.addContentView(
                rootView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            if (!pageLoaded) {
                pageLoaded = true
                webView.loadUrl("https://uc.studio.example/svip/#v=2")
            }
        }
    }

    fun quit() {
        activity.runOnUiThread {
            (rootView.parent as ViewGroup).removeView(rootView)
        }
        // Called on the caller's thread, so from a background thread it may run before the posted
        // removal.
        SVIPManager.getInstance().onQuit()
    }

    fun install(pack: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        // Nothing opens when no app with package com.android.vending is installed.
        intent.data = Uri.parse("market://details?id=${pack}")
        intent.setPackage("com.android.vending")
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    fun launchApp(pack: String) {
        // Null when the package is not installed or has no launcher entry, in which case nothing
        // happens.
        val intent = activity.packageManager.getLaunchIntentForPackage(pack)
        if (intent != null) {
            activity.startActivity(intent)
        }
    }
}
