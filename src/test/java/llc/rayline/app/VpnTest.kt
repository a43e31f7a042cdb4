package llc.rayline.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.RouteInfo
import com.android.internal.net.VpnConfig
import java.net.Inet6Address
import llc.rayline.stubs.ShadowVpnServiceBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class VpnTest : AppTest() {
    /**
     * Picked per test instance, so each test's core listens on a port that was free when the
     * instance was built.
     */
    private val socksPort = freePort()

    private fun args(perApp: String = "off", vararg apps: String, ipv6: Boolean = false) = JSONObject()
        .put("config", """{"inbounds":[{"port":$socksPort,"listen":"127.0.0.1","protocol":"socks"}],"outbounds":[{"protocol":"freedom"}]}""")
        .put("socksPort", socksPort).put("session", "Test").put("exclude", JSONArray().put("10.0.0.0/8")).put("ipv6", ipv6)
        .put("perApp", JSONObject().put("mode", perApp).put("list", JSONArray(apps))).toString()

    /**
     * Expects exactly one running service, and that it is the tunnel.
     */
    private fun service() = host.services.values.single().get() as VpnTunnelService

    @Before
    fun allowVpn() = ShadowVpnService.setPrepareResult(null)

    @Test
    fun startsCarriesTrafficAndStops() {
        val url = serve { reply(it, 200, "through the core") }
        call("startVpn", args())
        assertTrue((call("info") as JSONObject).getBoolean("vpnOn"))
        assertEquals("Подключено · Test", shadowOf(service()).lastForegroundNotification.extras.getString("android.text"))
        val routes = ShadowVpnServiceBuilder.established.routes
        // The excluded range becomes a throw route, so its traffic bypasses the tunnel; with ipv6
        // false, no IPv6 route is added.
        assertTrue(routes.any { it.type == RouteInfo.RTN_THROW && it.destination.toString() == "10.0.0.0/8" })
        assertTrue(routes.none { it.destination.address is Inet6Address })
        // Passing socksPort sends the request through the core's SOCKS inbound, which reaches the
        // loopback server through its freedom outbound.
        val http = call("http", """{"url":"$url/","socksPort":$socksPort}""") as JSONObject
        assertEquals("through the core", http.getString("body"))

        call("stopVpn")
        assertEquals("""{"state":"off","reason":"stopped"}""", events("vpn").single().toString())
        assertFalse((call("info") as JSONObject).getBoolean("vpnOn"))
    }

    @Test
    fun stopsFromNotificationAndOnRevoke() {
        call("startVpn", args())
        // The notification's single action stops the VPN.
        shadowOf(service()).lastForegroundNotification.actions.single().actionIntent.send()
        pumpUntil("stop") { events("vpn").size == 1 }
        call("startVpn", args(ipv6 = true))
        assertTrue(ShadowVpnServiceBuilder.established.routes.any { it.destination.address is Inet6Address })
        service().onRevoke()
        pumpUntil("revoke") { events("vpn").size == 2 }
        // Revoking ends the tunnel with reason revoked, after the earlier stop from the
        // notification.
        assertEquals(listOf("stopped", "revoked"), events("vpn").map { (it as JSONObject).getString("reason") })
        assertFalse(VpnTunnelService.running)
    }

    @Test
    fun refusesRejectedConfigAndRefusedPermission() {
        val rejected = error("startVpn", """{"config":"{\"inbounds\":5}"}""")
        // The core's own parse error follows the prefix.
        assertTrue(rejected, rejected.startsWith("Конфиг не принят ядром: ") && "unmarshal" in rejected)

        // A non-null prepare result makes the app ask for consent; cancelling that request fails
        // startVpn with the consent message.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val id = send("startVpn", args())
        answerActivity(Activity.RESULT_CANCELED)
        assertEquals(false to "Разрешите Rayline создать VPN-подключение", answer(id))
        assertFalse(VpnTunnelService.running)
    }

    @Test
    fun perAppModesReachTheBuilder() {
        for (p in listOf("com.a", "com.b")) {
            shadowOf(host.activity.packageManager).installPackage(
                PackageInfo().apply { packageName = p; applicationInfo = ApplicationInfo().apply { packageName = p } })
        }
        fun established(mode: String, vararg apps: String): VpnConfig {
            call("startVpn", args(mode, *apps))
            call("stopVpn")
            return ShadowVpnServiceBuilder.established
        }
        // Mode on allows only the listed apps that are installed: com.missing is dropped, and
        // nothing is disallowed.
        established("on", "com.a", "com.missing").let {
            assertEquals(listOf("com.a"), it.allowedApplications)
            assertNull(it.disallowedApplications)
        }
        // Modes bypass and off both exclude the app's own package. bypass also excludes the listed
        // apps, while off ignores the list. Mode on with an empty list acts like off.
        assertEquals(listOf("llc.rayline.app", "com.b"), established("bypass", "com.b").disallowedApplications)
        assertEquals(listOf("llc.rayline.app"), established("off", "com.b").disallowedApplications)
        assertEquals(listOf("llc.rayline.app"), established("on").disallowedApplications)
    }

    @Test
    fun parseArgsRules() {
        val defaults = VpnTunnelService.parseArgs(JSONObject().put("config", "{}"))
        // With only config given, every other field takes the default shown.
        assertEquals(VpnTunnelService.Args("{}", 10808, 1500, false, "off", emptyList(), emptyList(), "Rayline"), defaults)
        // An MTU below the range rises to 1280 and one above it falls to 9000: 100 gives 1280, and
        // 65535 gives 9000.
        assertEquals(1280, VpnTunnelService.parseArgs(JSONObject().put("config", "{}").put("mtu", 100)).mtu)
        assertEquals(9000, VpnTunnelService.parseArgs(JSONObject().put("config", "{}").put("mtu", 65535)).mtu)
        // Without config, parsing throws instead of falling back to a default.
        assertThrows(JSONException::class.java) { VpnTunnelService.parseArgs(JSONObject()) }
    }
}
