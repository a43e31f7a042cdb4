/*
 * Gives each test a freshly started app plus helpers that call Bridge by method name and read its
 * answers back from the JavaScript the app evaluates. send numbers each call. answer pumps the
 * host until a resolve script with that number appears, then decodes its value. call and error
 * also assert whether the call succeeded. serve, reply and freePort supply a loopback HTTP server
 * and spare ports for network jobs.
 */
package llc.rayline.app

import android.content.Intent
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import llc.rayline.stubs.RobolectricHost
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app in [RobolectricHost] and calls [Bridge] as the front end does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var host: RobolectricHost
    private var lastId = 0
    private var server: HttpServer? = null

    @Before
    fun launch() {
        host = RobolectricHost(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** An HTTP server on 127.0.0.1 for this test; its base URL. */
    fun serve(handler: (HttpExchange) -> Unit): String {
        // Port 0 lets the system pick a free port; use closes each exchange once the handler
        // returns.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> ex.use(handler) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun reply(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    fun freePort() = ServerSocket(0).use { it.localPort }

    fun pumpUntil(what: String, done: () -> Boolean) {
        // Gives up after 40 seconds with an IllegalStateException naming what was awaited; between
        // rounds it sleeps 10 ms.
        val end = System.nanoTime() + 40_000_000_000
        while (true) {
            host.pump()
            if (done()) return
            check(System.nanoTime() < end) { "no $what" }
            Thread.sleep(10)
        }
    }

    /** Waits for the activity that the app starts for a result and answers it; its intent. */
    fun answerActivity(result: Int, data: Intent? = null): Intent {
        val activity = shadowOf(host.activity)
        pumpUntil("activity for result") { activity.peekNextStartedActivityForResult() != null }
        return activity.nextStartedActivityForResult.intent.also { activity.receiveResult(it, result, data) }
    }

    /**
     * Ids start at 1 and grow by one per call within a test.
     */
    fun send(method: String, args: String = "null") = (++lastId).also { host.bridge.call(method, args, it) }

    /** ok, and the value as the front end's JSON.parse gives it. */
    fun answer(id: Int): Pair<Boolean, Any?> {
        var script: String? = null
        // The comma and space after the id keep id 1 from matching a script for resolve(11, ...).
        pumpUntil("answer $id") { script = host.evaluated.firstOrNull { ".resolve($id, " in it }; script != null }
        val (ok, value) = Regex("""resolve\(\d+, (true|false), (.*)\)$""").find(script!!)!!.destructured
        return (ok == "true") to parse(value)
    }

    fun call(method: String, args: String = "null"): Any? =
        answer(send(method, args)).also { assertTrue("$method failed: ${it.second}", it.first) }.second

    fun error(method: String, args: String = "null"): String =
        answer(send(method, args)).also { assertFalse("$method answered ${it.second}", it.first) }.second as String

    /** The values emitted on channel, in order. */
    fun events(channel: String): List<Any?> = host.evaluated.mapNotNull {
        Regex("""emit\("$channel", (.*)\)$""").find(it)?.groupValues?.get(1)?.let(::parse)
    }

    /**
     * The value is a JSON string that itself holds JSON, so it is decoded twice: "\"[1]\"" gives
     * the text [1], then a JSONArray. A value that is not a JSON string, such as null, gives null.
     */
    private fun parse(value: String): Any? =
        (JSONTokener(value).nextValue() as? String)?.let { JSONTokener(it).nextValue() }
}
