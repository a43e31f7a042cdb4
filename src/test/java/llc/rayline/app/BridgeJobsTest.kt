/*
 * Drives the Bridge's one-off jobs along the front end's call path and checks their answers and
 * side effects. The jobs covered are device info with the deep link, pings, HTTP with cookies,
 * file downloads, clipboard and sharing, opened links, bar colours, QR scans and the launcher-app
 * picker. Most cases go through call and error from AppTest. Scanning and picking also answer the
 * activity or dialog the app opens, while the call waits for its answer.
 */
package llc.rayline.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import java.io.File
import llc.rayline.stubs.RobolectricHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class BridgeJobsTest : AppTest() {
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun infoReportsDeviceCoreGeoAndTheDeepLinkOnce() {
        // Replaces the launcher-started host so the app starts from a view link, which info should
        // then report.
        host = RobolectricHost(view("rayline://import/first"))
        val info = call("info") as JSONObject
        assertTrue(info.getJSONObject("device").getString("hwid").matches(Regex("[0-9a-f]{32}")))
        assertTrue(info.getString("coreVersion"), info.getString("coreVersion").startsWith("V2Ray "))
        assertEquals("1.0.0", info.getString("appVersion"))
        assertEquals("rayline://import/first", info.getString("deepLink"))
        assertTrue(File(host.activity.filesDir, "geo/geoip.dat").isFile && File(host.activity.filesDir, "geo/geosite.dat").isFile)
        // The deep link is handed out once: a second info call has none until a new link arrives.
        assertFalse((call("info") as JSONObject).has("deepLink"))
        // onNewIntent is protected, so reflection delivers the second link the way the system
        // would to the running activity.
        ReflectionHelpers.callInstanceMethod<Unit>(host.activity, "onNewIntent",
            ClassParameter.from(Intent::class.java, view("rayline://import/next")))
        assertEquals("rayline://import/next", (call("info") as JSONObject).getString("deepLink"))
    }

    @Test
    fun pingsByIcmpTcpAndThroughTheCoresProbe() {
        val url = serve { reply(it, 200, "ok") }
        val probePort = freePort()
        fun task(kind: String, port: Int) = JSONObject().put("kind", kind).put("host", "127.0.0.1").put("port", port)
        // Five targets: an ICMP ping, a TCP connect to the live server, a TCP connect to a port
        // nobody listens on, a SOCKS ping through the probe config's inbound, and a SOCKS target
        // on a free port where no core listens.
        val tasks = JSONObject().put("icmp", task("icmp", 0)).put("tcp", task("tcp", url.substringAfterLast(':').toInt()))
            .put("closed", task("tcp", freePort())).put("socks", task("socks", probePort)).put("unserved", task("socks", freePort()))
        val probe = """{"inbounds":[{"port":$probePort,"listen":"127.0.0.1","protocol":"socks"}],"outbounds":[{"protocol":"freedom"}]}"""
        val result = call("ping", JSONObject().put("tasks", tasks).put("probeConfig", probe).put("url", "$url/").put("timeoutMs", 3000).toString()) as JSONObject
        // Reachable targets report a time of at least 1; unreachable ones report null.
        for (k in listOf("icmp", "tcp", "socks")) assertTrue("$k: $result", result.getLong(k) >= 1)
        assertTrue("$result", result.isNull("closed") && result.isNull("unserved"))
        // One ping event is expected per target, five in all.
        pumpUntil("ping events") { events("ping").size == 5 }
    }

    @Test
    fun httpCarriesHeadersBodyAndCookies() {
        val url = serve { ex ->
            when (ex.requestURI.path) {
                "/login" -> {
                    ex.responseHeaders.add("Set-Cookie", "sid=42")
                    reply(ex, 200, "${ex.requestMethod} ${ex.requestHeaders.getFirst("X-Test")} ${ex.requestBody.reader().readText()}")
                }
                "/me" -> reply(ex, 200, ex.requestHeaders.getFirst("Cookie") ?: "none")
                else -> reply(ex, 404, "gone")
            }
        }
        fun http(args: String) = call("http", args) as JSONObject
        // The server echoes the method, the header and the body, so "POST yes hello" shows that
        // all three arrived.
        assertEquals("POST yes hello", http("""{"url":"$url/login","method":"POST","headers":{"X-Test":"yes"},"body":"hello"}""").getString("body"))
        // This second request carries the cookie that /login set.
        assertEquals("sid=42", http("""{"url":"$url/me"}""").getString("body"))
        http("""{"url":"$url/missing"}""").let { assertEquals(404, it.getInt("status")); assertEquals("gone", it.getString("body")) }
        // After clearCookies, both the cookie store and later requests are left without the
        // cookie.
        call("clearCookies")
        assertNull(CookieManager.getInstance().getCookie("$url/me"))
        assertEquals("none", http("""{"url":"$url/me"}""").getString("body"))
    }

    @Test
    fun downloadSavesGeoFilesAndRefusesBadAnswers() {
        val url = serve { ex ->
            when (ex.requestURI.path) {
                "/geoip.dat" -> reply(ex, 200, "g".repeat(2048))
                "/small.dat" -> reply(ex, 200, "g")
                else -> reply(ex, 404, "")
            }
        }
        // The answer is the saved size in bytes, and the file lands under geo/ in the app's files
        // directory.
        assertEquals(2048, call("download", """{"url":"$url/geoip.dat","file":"geoip.dat"}"""))
        assertEquals(2048L, File(host.activity.filesDir, "geo/geoip.dat").length())
        // A 1-byte body is refused as empty, and a non-200 answer is refused as well; both
        // messages start with the file name.
        assertEquals("small.dat: файл пустой", error("download", """{"url":"$url/small.dat","file":"small.dat"}"""))
        assertEquals("x.dat: сервер ответил 404", error("download", """{"url":"$url/x.dat","file":"x.dat"}"""))
    }

    @Test
    fun clipboardShareAndOpenedActivities() {
        val started = shadowOf(host.activity)
        call("clipboardWrite", "\"copied\"")
        assertEquals("copied", call("clipboardRead"))
        call("shareText", "\"report\"")
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("report", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        for (link in listOf("http://a.example/", "https://a.example/", "tg://resolve?domain=a")) {
            call("openUrl", JSONObject.quote(link))
            assertEquals(link, started.nextStartedActivity.dataString)
        }
        // A file: link opens nothing, unlike the http, https and tg links above.
        call("openUrl", "\"file:///etc/hosts\"")
        assertNull(started.nextStartedActivity)
        call("openVpnSettings")
        assertEquals("android.settings.VPN_SETTINGS", started.nextStartedActivity.action)
    }

    @Test
    fun setChromeColoursTheBars() {
        val lightIcons = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        call("setChrome", """{"color":"#112233","light":true}""")
        val window = host.activity.window
        assertEquals(Color.parseColor("#112233"), window.statusBarColor)
        assertEquals(Color.parseColor("#112233"), window.navigationBarColor)
        assertEquals(lightIcons, window.decorView.systemUiVisibility and lightIcons)
        call("setChrome", """{"color":"#000000","light":false}""")
        assertEquals(0, window.decorView.systemUiVisibility and lightIcons)
        // A bad colour makes the call fail with parseColor's message.
        assertEquals("Unknown color", error("setChrome", """{"color":"teal?"}"""))
    }

    @Test
    fun scanQrGivesTheTextOrCancels() {
        var id = send("scanQr")
        // answerActivity waits for the scan intent and answers it while the scanQr call is still
        // pending.
        val scan = answerActivity(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "vless://x"))
        assertEquals("com.google.zxing.client.android.SCAN", scan.action)
        assertEquals(true to "vless://x", answer(id))
        id = send("scanQr")
        answerActivity(Activity.RESULT_CANCELED)
        // A cancelled scan becomes a failed answer rather than a null value.
        assertEquals(false to "Сканирование отменено", answer(id))
    }

    @Test
    fun listAndPickLauncherApps() {
        for ((pkg, label) in listOf("com.b" to "Beta", "com.a" to "alpha")) {
            val app = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg } }
            shadowOf(host.activity.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = app; nonLocalizedLabel = label })
        }
        val apps = call("listApps") as JSONArray
        // The list is sorted by name without regard to case: alpha comes before Beta, though B
        // precedes a by code point.
        assertEquals(listOf("com.a" to "alpha", "com.b" to "Beta"),
            (0 until apps.length()).map { apps.getJSONObject(it).let { a -> a.getString("id") to a.getString("name") } })
        assertTrue(apps.getJSONObject(0).getString("icon").startsWith("data:image/png;base64,"))

        fun pick(done: Boolean, vararg clicks: Int): String {
            val id = send("pickApps", """["com.b"]""")
            pumpUntil("dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // The dialog lists com.a and then com.b, with com.b already checked from the list
            // passed in.
            assertEquals(listOf(false, true), (0..1).map { dialog.listView.isItemChecked(it) })
            clicks.forEach { shadowOf(dialog).clickOnItem(it) }
            if (done) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() else dialog.cancel()
            return answer(id).second.toString()
        }
        // Checking com.a and pressing OK keeps the earlier choice first and appends the new one.
        assertEquals("""["com.b","com.a"]""", pick(true, 0))
        // Cancelling drops the clicks and answers with the list as it was passed in.
        assertEquals("""["com.b"]""", pick(false, 0, 1))
    }
}
