/*
 * Hosts the app's page in a WebView with a Bridge object exposed to its JavaScript as "Bridge",
 * and lets bridge callers block until an activity returns a result. awaitResult posts
 * startActivityForResult to the UI thread and parks the calling thread on a latch.
 * onActivityResult fills in the pending Request and releases that latch. setChrome parses the
 * colour on the calling thread and applies it on the UI thread.
 */
package llc.rayline.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import java.util.concurrent.CountDownLatch

/**
 * Точка входа: WebView с фронтендом и [Bridge]. Методы, которые зовёт мост, вызываются из его
 * пула и ждут ответа UI-потока.
 */
class MainActivity : Activity() {

    lateinit var bridge: Bridge
        private set

    private class Request(val code: Int) {
        val latch = CountDownLatch(1)
        var result = RESULT_CANCELED
        var data: Intent? = null
    }

    /**
     * Volatile because awaitResult sets it on the calling thread while onActivityResult reads and
     * clears it on the UI thread; it holds only the latest request.
     */
    @Volatile private var request: Request? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        // The bridge must exist before takeDeepLink runs, since that writes the link into it.
        bridge = Bridge(this, web)
        web.addJavascriptInterface(bridge, "Bridge")
        setContentView(web)
        takeDeepLink(intent)
        web.loadUrl("file:///android_asset/index.html")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeDeepLink(intent)
    }

    private fun takeDeepLink(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW) intent.dataString?.let { bridge.deepLink = it }
    }

    /** true, если пользователь дал согласие на VPN (или уже давал). */
    fun ensureVpnPermission(): Boolean {
        if (bridge.hasVpnPermission()) return true
        // prepare returns null when the app already holds VPN consent, so no dialog is shown and
        // the answer is true.
        val intent = VpnService.prepare(this) ?: return true
        return awaitResult(intent, REQ_VPN).result == RESULT_OK
    }

    /** Текст QR-кода из сканера; null — отменено или сканера нет. */
    fun scanQr(): String? {
        val r = awaitResult(Intent("com.google.zxing.client.android.SCAN"), REQ_QR)
        return if (r.result == RESULT_OK) r.data?.getStringExtra("SCAN_RESULT") else null
    }

    /** Цвет статус- и навигационной панели; light — тёмные значки для светлого фона. */
    fun setChrome(color: String, light: Boolean) {
        // An unknown colour makes parseColor throw here, on the caller's thread, before anything
        // is posted; the caller gets that exception.
        val c = Color.parseColor(color)
        runOnUiThread {
            window.statusBarColor = c
            window.navigationBarColor = c
            window.decorView.systemUiVisibility = if (light)
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
        }
    }

    /**
     * Must not run on the UI thread: the latch is released there, by onActivityResult or the catch
     * below, so waiting on it there would never end.
     */
    private fun awaitResult(intent: Intent, code: Int): Request {
        val r = Request(code)
        request = r
        runOnUiThread {
            try {
                startActivityForResult(intent, code)
            } catch (e: ActivityNotFoundException) {
                // No activity handles the intent, so the result stays RESULT_CANCELED: scanQr then
                // gives null and ensureVpnPermission gives false.
                r.latch.countDown()
            }
        }
        r.latch.await()
        return r
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result whose request code differs from the pending one is ignored, and that request
        // keeps waiting.
        val r = request?.takeIf { it.code == requestCode } ?: return
        r.result = resultCode
        r.data = data
        request = null
        r.latch.countDown()
    }

    private companion object {
        const val REQ_VPN = 1
        const val REQ_QR = 2
    }
}
