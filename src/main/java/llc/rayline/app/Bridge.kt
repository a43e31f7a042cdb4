/*
 * Runs native operations on behalf of the web page in the WebView and pushes events back to it.
 * The page calls `call` with a method name, one JSON argument and a numeric id. The work runs on a
 * pool thread, `handle` dispatches it by name, and `resolve` answers through
 * `window.__vpnNative.resolve`. Unsolicited events, such as the tunnel going off or individual
 * ping results, go through `emit` on the same object. Blocking operations (tunnel start/stop,
 * dialogs, clipboard) park the worker on a CountDownLatch until the service listener or the UI
 * thread releases it. State.json and the geo directory in filesDir are shared by the store, info,
 * download and ping paths.
 */
package llc.rayline.app

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import llc.rayline.core.libcore.Libcore
import org.json.JSONArray
import org.json.JSONObject

/**
 * JS↔Kotlin мост: `method(args)` → Promise, события пушатся
 * в канал `window.__vpnNative.emit`. Вызовы выполняются в пуле, чтобы не
 * блокировать UI-поток.
 */
class Bridge(private val activity: MainActivity, private val web: WebView) {

    /**
     * A cached pool gives each concurrent call its own thread, so a call parked on a latch
     * (startVpn up to 30 s, pickApps until the dialog closes) does not hold up other calls.
     */
    private val pool = Executors.newCachedThreadPool()
    private val ctx get() = activity.applicationContext

    @JavascriptInterface
    fun call(method: String, argsJson: String, id: Int) {
        pool.execute {
            try {
                val arg = if (argsJson == "null" || argsJson.isEmpty()) null else JSONArray("[$argsJson]").get(0)
                // handle returns JSON text (a quoted string, an object's toString) or null.
                // resolve quotes that text once more, so the page receives a string it can
                // JSON-parse.
                resolve(id, true, handle(method, arg))
            } catch (e: Throwable) {
                // The message is quoted here and quoted again in resolve, so errors reach the page
                // in the same double-encoded shape as results: bad becomes "bad", then a string
                // literal containing it.
                resolve(id, false, JSONObject.quote(e.message ?: e.toString()))
            }
        }
    }

    /**
     * A null result becomes the JS literal null. Otherwise JSONObject.quote escapes quotes,
     * backslashes and control characters, so the text is embedded as a JS string literal and
     * cannot alter the evaluated script.
     */
    private fun resolve(id: Int, ok: Boolean, json: String?) {
        val value = if (json == null) "null" else JSONObject.quote(json)
        // evaluateJavascript must run on the WebView's thread, so the script is posted from the
        // pool thread. The `window.__vpnNative &&` guard makes the call a no-op if the page has
        // not defined the object.
        web.post {
            web.evaluateJavascript("window.__vpnNative && window.__vpnNative.resolve($id, $ok, $value)", null)
        }
    }

    /** Событие → фронтенду (канал → JSON-строка). */
    fun emit(channel: String, json: String?) {
        // Uses the same encoding as resolve, and the channel name is quoted as well. It can be
        // called from any thread because the work is posted.
        val value = if (json == null) "null" else JSONObject.quote(json)
        web.post {
            web.evaluateJavascript(
                "window.__vpnNative && window.__vpnNative.emit(${JSONObject.quote(channel)}, $value)", null,
            )
        }
    }

    // ── консьюмеры callback'ов ──

    private class Waiter {
        /**
         * The listener stores result before countDown, so a thread returning from await sees the
         * pair.
         */
        val latch = CountDownLatch(1)
        var result: Pair<String, String>? = null
    }

    /**
     * Written by the pool thread in startVpn/stopVpn and read by the service listener on another
     * thread. Only the most recently installed waiter is signalled.
     */
    @Volatile private var vpnWaiter: Waiter? = null

    init {
        // Assigning the listener replaces any earlier one on the service. Every state change
        // releases the current waiter. Only "off" is also pushed to the page, with detail as
        // reason, whatever caused the tunnel to stop.
        VpnTunnelService.listener = { state, detail ->
            vpnWaiter?.let {
                it.result = state to detail
                it.latch.countDown()
            }
            if (state == "off") {
                emit("vpn", JSONObject()
                    .put("state", "off").put("reason", detail).toString())
            }
        }
    }

    // ── диспетчер ──

    private fun str(v: Any?) = if (v == null || v == JSONObject.NULL) null else v.toString()

    /**
     * Each branch returns JSON text or null. Casts such as `a as JSONObject` throw on a wrong
     * argument type, and the catch in call turns that into a failed reply, as it does for unknown
     * names.
     */
    private fun handle(method: String, a: Any?): String? = when (method) {
        "info" -> info()
        "download" -> download(a as JSONObject).toString()
        "http" -> http(a as JSONObject)
        "startVpn" -> { startVpn(a as JSONObject); null }
        "stopVpn" -> { stopVpn(); null }
        "ping" -> ping(a as JSONObject)
        "scanQr" -> JSONObject.quote(activity.scanQr() ?: throw IllegalStateException("Сканирование отменено"))
        "pickApps" -> pickApps(a as? JSONArray)
        "listApps" -> listApps()
        "clipboardRead" -> JSONObject.quote(clipboardRead())
        "clipboardWrite" -> { clipboardWrite(str(a).orEmpty()); null }
        "shareText" -> { shareText(str(a).orEmpty()); null }
        "openUrl" -> { openUrl(str(a).orEmpty()); null }
        "openVpnSettings" -> { activity.startActivity(Intent(android.provider.Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); null }
        "setChrome" -> {
            val o = a as JSONObject
            // getString throws when color is missing; optBoolean falls back to false when light is
            // absent.
            activity.setChrome(o.getString("color"), o.optBoolean("light"))
            null
        }
        "storeGet" -> {
            val f = stateFile()
            // Returns the stored text as a JSON string literal, or null when nothing has been
            // saved yet.
            if (f.exists()) JSONObject.quote(f.readText()) else null
        }
        "storeSet" -> { writeState(str(a) ?: "{}") ; null }
        "clearCookies" -> {
            // removeAllCookies is given no callback; flush then writes the cookie store to
            // storage.
            android.webkit.CookieManager.getInstance().removeAllCookies(null)
            android.webkit.CookieManager.getInstance().flush()
            null
        }
        else -> throw IllegalArgumentException("unknown $method")
    }

    private fun stateFile() = java.io.File(ctx.filesDir, "state.json")

    private fun writeState(text: String) {
        // Атомарно: пишем во временный файл, затем rename — краш посередине не портит состояние.
        val tmp = java.io.File(ctx.filesDir, "state.json.tmp")
        tmp.writeText(text)
        // The temporary file sits in the same directory, so the rename happens within one
        // filesystem and replaces state.json.
        tmp.renameTo(stateFile())
    }

    // ── info ──

    private fun info(): String {
        // Falls back to "unknown" when the secure setting returns null.
        val hwid = android.provider.Settings.Secure.getString(ctx.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            ?: "unknown"
        // The page only ever receives the SHA-256 of a fixed prefix plus the ID, hex-encoded and
        // cut to 32 hex characters (the first 16 bytes).
        val hash = java.security.MessageDigest.getInstance("SHA-256")
            .digest("rayline-hwid-v1:$hwid".toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
        val pkg = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val out = JSONObject()
            .put("device", JSONObject().put("hwid", hash).put("osVersion", android.os.Build.VERSION.RELEASE)
                .put("model", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"))
            .put("coreVersion", Libcore.version())
            .put("appVersion", pkg.versionName)
            .put("vpnOn", VpnTunnelService.running)
        // The deep link is included only in the first info call after it is set.
        deepLink?.let {
            out.put("deepLink", it)
            deepLink = null // одноразово
        }
        // Гарантируем геобазы в filesDir/geo
        ensureGeo()
        // ensureGeo runs before this return. An IOException while copying an asset rejects the
        // whole info call, and by then the deep link has already been cleared.
        return out.toString()
    }

    /**
     * Volatile because it is set from outside Bridge and read and cleared on a pool thread.
     */
    @Volatile var deepLink: String? = null

    private fun ensureGeo() {
        val dir = java.io.File(ctx.filesDir, "geo").apply { mkdirs() }
        for (f in listOf("geoip.dat", "geosite.dat")) {
            val dst = java.io.File(dir, f)
            // Existing files are kept, so a base replaced through download is not overwritten by
            // the bundled copy.
            if (dst.exists()) continue
            ctx.assets.open("geo/$f").use { input ->
                dst.outputStream().use { input.copyTo(it) }
            }
        }
    }

    // ── http ──

    private fun http(o: JSONObject): String {
        val url = o.getString("url")
        val port = o.optInt("socksPort", 0)
        // A positive socksPort sends the request through a SOCKS proxy on loopback; 0 or an absent
        // port connects directly, bypassing any system proxy.
        val proxy = if (port > 0)
            java.net.Proxy(java.net.Proxy.Type.SOCKS, java.net.InetSocketAddress("127.0.0.1", port))
        else java.net.Proxy.NO_PROXY
        val conn = java.net.URL(url).openConnection(proxy) as java.net.HttpURLConnection
        conn.requestMethod = o.optString("method", "GET")
        // The same timeoutMs, 20 000 by default, is used for both connect and read.
        conn.connectTimeout = o.optInt("timeoutMs", 20_000)
        conn.readTimeout = o.optInt("timeoutMs", 20_000)
        conn.instanceFollowRedirects = true
        val headers = o.optJSONObject("headers")
        headers?.keys()?.forEach { conn.setRequestProperty(it, headers.getString(it)) }
        // Куки WebView-сессии.
        android.webkit.CookieManager.getInstance().getCookie(url)?.let {
            conn.setRequestProperty("Cookie", it)
        }
        val body = o.optString("body", "")
        // optString turns a JSON null into the text "null", so the explicit NULL check keeps that
        // text from being sent as a body.
        if (body.isNotEmpty() && o.opt("body") != JSONObject.NULL) {
            conn.doOutput = true
            // Kotlin's toByteArray encodes the body as UTF-8.
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        try {
            val status = conn.responseCode
            // For status 400 and above the error stream is read, so error bodies are returned
            // rather than thrown; a missing stream gives an empty body.
            val text = (if (status >= 400) conn.errorStream else conn.inputStream)
                ?.use { String(it.readBytes()) } ?: ""
            // Set-Cookie ответа — обратно в общий CookieManager.
            val out = JSONObject()
            // The status line appears under a null key and is skipped. Names are lowercased and
            // repeated values are joined with ", ". Set-Cookie values are also stored one by one
            // in the CookieManager.
            for ((k, v) in conn.headerFields) {
                if (k == null) continue
                if (k.equals("Set-Cookie", ignoreCase = true)) {
                    for (c in v) android.webkit.CookieManager.getInstance().setCookie(url, c)
                }
                out.put(k.lowercase(), v.joinToString(", "))
            }
            android.webkit.CookieManager.getInstance().flush()
            // The reply has the shape {status, headers, body}.
            return JSONObject().put("status", status).put("headers", out).put("body", text).toString()
        } finally {
            conn.disconnect()
        }
    }

    // ── download: геобаза — нативно, стримом во временный файл, атомарно ──

    private fun download(o: JSONObject): Long {
        val dir = java.io.File(ctx.filesDir, "geo").apply { mkdirs() }
        // `.name` strips any directories, so a page-supplied "../x/geoip.dat" is written as
        // geo/geoip.dat.
        val name = java.io.File(o.getString("file")).name
        val conn = java.net.URL(o.getString("url"))
            .openConnection(java.net.Proxy.NO_PROXY) as java.net.HttpURLConnection
        conn.connectTimeout = 30_000
        conn.readTimeout = 180_000
        try {
            val status = conn.responseCode
            // Any non-2xx status throws with the file name and status code.
            check(status in 200..299) { "$name: сервер ответил $status" }
            val tmp = java.io.File(dir, "$name.part")
            conn.inputStream.use { i -> tmp.outputStream().use { i.copyTo(it) } }
            // Меньше 1 КБ считается пустым ответом, а не геобазой.
            check(tmp.length() >= 1024) { "$name: файл пустой" }
            tmp.renameTo(java.io.File(dir, name))
            // Returns the final file size; handle stringifies it, so the page receives, for
            // example, "1048576".
            return java.io.File(dir, name).length()
        } finally {
            conn.disconnect()
        }
    }

    // ── VPN ──

    private fun startVpn(o: JSONObject) {
        // Throws with a user-facing message when permission is not granted.
        check(activity.ensureVpnPermission()) { "Разрешите Rayline создать VPN-подключение" }
        val waiter = Waiter()
        // The waiter is installed before the service starts, so even an immediate callback is
        // captured.
        vpnWaiter = waiter
        // The intent carries only the action, so the parsed arguments are handed over through the
        // service's static field first.
        VpnTunnelService.pending = VpnTunnelService.parseArgs(o)
        ctx.startForegroundService(Intent(ctx, VpnTunnelService::class.java).setAction(VpnTunnelService.ACTION_START))
        if (!waiter.latch.await(30, TimeUnit.SECONDS)) error("Туннель не поднялся за 30 секунд")
        vpnWaiter = null
        // The fallback pair only applies if the latch opened without a result.
        val (state, detail) = waiter.result ?: ("error" to "")
        // Any state other than "on" rejects, using detail or a default message when detail is
        // empty.
        if (state != "on") throw IllegalStateException(detail.ifEmpty { "Туннель не поднялся" })
    }

    private fun stopVpn() {
        // Returns at once, with no waiter, when the tunnel is not running.
        if (!VpnTunnelService.running) return
        val waiter = Waiter()
        vpnWaiter = waiter
        ctx.startService(Intent(ctx, VpnTunnelService::class.java).setAction(VpnTunnelService.ACTION_STOP))
        // Returns after the signal or after 10 s either way, without checking the resulting state.
        waiter.latch.await(10, TimeUnit.SECONDS)
        vpnWaiter = null
    }

    // ── ping: icmp/tcp напрямую или HTTP через SOCKS-зонд ядра ──

    private fun ping(o: JSONObject): String {
        // Tasks map each id to {kind, host, port}; the id is echoed in the result and in each ping
        // event.
        val tasks = o.getJSONObject("tasks")
        val probeConfig = o.optString("probeConfig", "")
        val url = java.net.URL(o.optString("url", "https://www.gstatic.com/generate_204"))
        val method = o.optString("method", "GET")
        val timeout = o.optInt("timeoutMs", 5000)
        // best: SOCKS-замер дважды, берётся меньшее.
        val best = o.optBoolean("best", true)

        // optString turns a JSON null into the text "null", hence the explicit NULL check. The
        // probe is started only when a config is given, with its asset directory pointed at the
        // geo directory.
        val probe = if (probeConfig.isNotEmpty() && o.opt("probeConfig") != JSONObject.NULL) {
            Libcore.setAssetDir(java.io.File(ctx.filesDir, "geo").absolutePath)
            Libcore.startProbe(probeConfig)
        } else null

        val result = JSONObject()
        try {
            // A new 16-thread pool is created per ping call.
            val pool = Executors.newFixedThreadPool(16)
            val keys = tasks.keys().asSequence().toList()
            val latch = CountDownLatch(keys.size)
            for (id in keys) {
                val task = tasks.getJSONObject(id)
                pool.execute {
                    var ms: Long? = null
                    try {
                        // An unknown kind leaves ms null, the same as a failed measurement.
                        when (task.getString("kind")) {
                            "icmp" -> ms = icmpTime(task.getString("host"), timeout)
                            "tcp" -> ms = tcpTime(task.getString("host"), task.getInt("port"), timeout)
                            "socks" -> {
                                val first = socksTime(task.getInt("port"), url, method, timeout)
                                // The second measurement runs only if the first succeeded, and the
                                // smaller non-null value wins: 180 and 140 give 140, 180 and a
                                // failure give 180.
                                ms = if (best && first != null)
                                    listOfNotNull(first, socksTime(task.getInt("port"), url, method, timeout))
                                        .minOrNull() else first
                            }
                        }
                    } catch (e: Throwable) { ms = null }
                    // JSONObject is not synchronized, and up to 16 workers write to it.
                    synchronized(result) { result.put(id, ms ?: JSONObject.NULL) }
                    // Результат — фронтенду по мере готовности.
                    emit("ping", JSONObject().put("id", id).put("ms", ms ?: JSONObject.NULL).toString())
                    latch.countDown()
                }
            }
            // The overall wait is timeout×3+5000 ms, 20 000 ms for the 5000 default. Tasks still
            // unfinished by then may be missing from the returned object.
            latch.await((timeout * 3L) + 5000, TimeUnit.MILLISECONDS)
            pool.shutdownNow()
        } finally {
            // The probe is closed even when scheduling throws.
            probe?.close()
        }
        return result.toString()
    }

    /** Полный HTTP-запрос через SOCKS-зонд ядра; null = не ответил успешно. */
    private fun socksTime(port: Int, url: java.net.URL, method: String, timeout: Int): Long? {
        val tls = url.protocol == "https"
        val host = url.host
        // With no explicit port, 443 is used for https and 80 otherwise.
        val portNo = if (url.port > 0) url.port else if (tls) 443 else 80
        val proxy = java.net.Proxy(java.net.Proxy.Type.SOCKS,
            java.net.InetSocketAddress("127.0.0.1", port))
        return java.net.Socket(proxy).use { sock ->
            sock.soTimeout = timeout
            // Timing starts before connect, so it covers the SOCKS connect, the TLS handshake, the
            // request and the first bytes of the response.
            val t0 = System.nanoTime()
            // Unresolved-адрес: хост уходит в прокси как доменное имя.
            sock.connect(
                java.net.InetSocketAddress.createUnresolved(host, portNo),
                timeout,
            )
            // TLS is layered over the proxied socket (autoClose true), and the handshake is
            // started explicitly so its failure throws here.
            val stream: java.net.Socket = if (tls) {
                (javax.net.ssl.SSLSocketFactory.getDefault() as javax.net.ssl.SSLSocketFactory)
                    .createSocket(sock, host, portNo, true).also {
                        (it as javax.net.ssl.SSLSocket).startHandshake()
                    }
            } else sock
            // An empty path becomes "/", and the query, if present, is appended.
            val path = url.path.ifEmpty { "/" } + (url.query?.let { "?$it" } ?: "")
            stream.getOutputStream().write(
                ("$method $path HTTP/1.1\r\nHost: $host\r\nUser-Agent: Rayline\r\nConnection: close\r\n\r\n")
                    .toByteArray(),
            )
            stream.getOutputStream().flush()
            val buf = ByteArray(16)
            val n = stream.getInputStream().read(buf)
            // Only one read of at most 16 bytes is made. Any status counts (204 or 500) as long as
            // at least 12 bytes start with "HTTP/". Fewer bytes on that read give null.
            if (n < 12 || !String(buf, 0, n).startsWith("HTTP/")) return null
            ((System.nanoTime() - t0) / 1_000_000).coerceAtLeast(1)
        }
    }

    /**
     * Measures connect time only; a failure throws and ping records it as null.
     */
    private fun tcpTime(host: String, port: Int, timeout: Int): Long? =
        java.net.Socket(java.net.Proxy.NO_PROXY).use {
            val t0 = System.nanoTime()
            it.connect(java.net.InetSocketAddress(host, port), timeout)
            ((System.nanoTime() - t0) / 1_000_000).coerceAtLeast(1)
        }

    private fun icmpTime(host: String, timeout: Int): Long? {
        // -W takes seconds: 5000 ms gives 5 and 800 ms gives 1.
        val p = ProcessBuilder("ping", "-c", "1", "-W", "${(timeout / 1000).coerceAtLeast(1)}", host)
            .redirectErrorStream(true).start()
        // Reads all output until the process closes it, before waitFor is reached.
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor(timeout + 2000L, TimeUnit.MILLISECONDS)
        // Matches "time=12.3" or "time<1". Without a match, such as when the host is unreachable,
        // the result is null.
        val m = Regex("time[=<]\\s*([\\d.]+)").find(out) ?: return null
        // Fractions are truncated and the result is at least 1: 12.9 gives 12, 0.4 gives 1.
        return m.groupValues[1].toDouble().toLong().coerceAtLeast(1)
    }

    // ── UI-мосты: диалоги на главном потоке, вызывающий ждёт ──

    private fun <T> onUi(block: () -> T): T {
        // Must not be called on the UI thread, or latch.await would block the very thread that has
        // to run the block.
        var result: Result<T>? = null
        val latch = CountDownLatch(1)
        activity.runOnUiThread {
            result = runCatching(block)
            latch.countDown()
        }
        latch.await()
        // Rethrows the block's exception on the calling pool thread, so it reaches the catch in
        // call.
        return result!!.getOrThrow()
    }

    private fun clipboardRead(): String = onUi {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Returns an empty string when there is no clip or no items. coerceToText also yields text
        // for non-text items.
        cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(activity)?.toString() ?: ""
    }

    private fun clipboardWrite(text: String) = onUi {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Rayline", text))
    }

    private fun openUrl(url: String) {
        // Только известные схемы: http, https и tg.
        if (!Regex("^(https|tg|http)://", RegexOption.IGNORE_CASE).containsMatchIn(url)) return
        // NEW_TASK is added because the activity is started from a pool thread via the Activity
        // reference.
        activity.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun shareText(text: String) {
        val i = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(i, "Отчёт Rayline").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Lists launcher apps other than this package, deduplicated by package and sorted by label
     * without regard to case.
     */
    private fun pickApps(current: JSONArray?): String {
        val pm = ctx.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .filter { it.first != ctx.packageName }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
        // A null argument gives an empty initial selection.
        val selected = (0 until (current?.length() ?: 0)).map { current!!.getString(it) }.toMutableSet()
        val latch = CountDownLatch(1)
        // Starts as the initial selection, so Cancel or dismissing the dialog returns it
        // unchanged.
        var picked: Set<String> = selected.toSet()
        activity.runOnUiThread {
            val checks = apps.map { it.first in selected }.toBooleanArray()
            val labels = apps.map { it.second as CharSequence }.toTypedArray()
            AlertDialog.Builder(activity)
                .setTitle("Приложения")
                .setMultiChoiceItems(labels, checks) { _, i, on ->
                    if (on) selected.add(apps[i].first) else selected.remove(apps[i].first)
                }
                .setPositiveButton("Готово") { _, _ -> picked = selected; latch.countDown() }
                .setNegativeButton("Отмена") { _, _ -> latch.countDown() }
                .setOnCancelListener { latch.countDown() }
                .show()
        }
        // Waits without a timeout until the dialog is closed, holding the pool thread.
        latch.await()
        // Returns a JSON array of package names.
        return JSONArray(picked.toList()).toString()
    }

    private fun listApps(): String {
        val pm = ctx.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val out = JSONArray()
        // Produces the same filtered, deduplicated and sorted set as pickApps, with the
        // ResolveInfo kept for loading icons.
        pm.queryIntentActivities(launcher, PackageManager.MATCH_ALL)
            .distinctBy { it.activityInfo.packageName }
            .filter { it.activityInfo.packageName != ctx.packageName }
            .map { it to it.loadLabel(pm).toString() }
            .sortedBy { it.second.lowercase() }
            .forEach { (info, label) ->
                val entry = JSONObject()
                    .put("id", info.activityInfo.packageName)
                    .put("name", label)
                // A failure to render an icon leaves that entry without an icon instead of failing
                // the whole list.
                runCatching {
                    entry.put("icon", iconUri(info.loadIcon(pm)))
                }
                out.put(entry)
            }
        return out.toString()
    }

    /** data:-уменьшенная иконка приложения для редактора списков. */
    private fun iconUri(d: android.graphics.drawable.Drawable): String {
        val size = 72
        val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        // Setting bounds scales the drawable into the 72×72 square.
        d.setBounds(0, 0, size, size)
        d.draw(android.graphics.Canvas(bmp))
        val bos = java.io.ByteArrayOutputStream()
        // PNG is lossless, so the quality value has no effect.
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, bos)
        // NO_WRAP keeps newlines out of the data URI.
        return "data:image/png;base64," +
            android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP)
    }

    /** true, если разрешение на VPN уже выдано. */
    fun hasVpnPermission(): Boolean =
        android.net.VpnService.prepare(ctx) == null
}
