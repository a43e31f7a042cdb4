/*
 * Runs a system VPN in which a TUN interface is bridged by the native tunnel to the core's local
 * SOCKS5 port. A caller first puts Args into `pending` (usually from parseArgs) and then sends
 * ACTION_START, because the intent itself carries no settings. The service consumes `pending` and
 * starts the core through Libcore. It then builds the TUN interface and passes its fd, together
 * with a generated YAML file, to TProxyService. Results are reported through `listener` as
 * state/detail pairs ("on", "off", "error"), while `running` tracks whether teardown is still
 * owed.
 */
package llc.rayline.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import llc.rayline.core.libcore.Libcore
import org.json.JSONObject

/**
 * Системный VPN: TUN-интерфейс + hev-socks5-tunnel поверх локального SOCKS5 ядра.
 * Per-app исключения берём целиком на уровне VpnService.Builder (`allowed`/`disallowed`).
 */
class VpnTunnelService : VpnService() {

    /**
     * Settings for one start; fields mirror the JSON keys read by parseArgs.
     */
    data class Args(
        val config: String,           // полный конфиг ядра
        val socksPort: Int,            // локальный SOCKS5-порт
        val mtu: Int,                  // MTU TUN-интерфейса
        val ipv6: Boolean,
        val perAppMode: String,        // off | bypass | on
        val perAppList: List<String>,  // package-names для bypass/on
        val exclude: List<String>,     // исключения CIDR (android 13+)
        val session: String,
    )

    /**
     * Owned here until stopTunnel; the native tunnel only gets its fd number, so it must be
     * stopped before this is closed.
     */
    private var tun: ParcelFileDescriptor? = null

    /**
     * A null intent or an unknown action does nothing; START_NOT_STICKY keeps the system from
     * restarting the service without fresh `pending` args.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> Thread { stopAll(); listener?.invoke("off", "stopped"); stopSelf() }.start()
            ACTION_START -> {
                // `pending` is consumed once, so a repeated START without new args returns
                // immediately.
                val a = pending ?: return START_NOT_STICKY
                pending = null
                // Posted on the calling thread before the worker starts, so the foreground
                // notification does not wait for the core to start.
                startForegroundCompat(a.session)
                Thread {
                    try {
                        start(a)
                        listener?.invoke("on", "")
                    } catch (t: Throwable) {
                        // Tears down whatever part did start (core, TUN, tunnel) before reporting
                        // the message, or toString when the message is null.
                        stopAll()
                        listener?.invoke("error", t.message ?: t.toString())
                        stopSelf()
                    }
                }.start()
            }
        }
        return START_NOT_STICKY
    }

    @Synchronized
    private fun start(a: Args) {
        // Replaces any previous TUN and tunnel on restart; the core is not stopped here before
        // Libcore.start runs again.
        stopTunnel()
        Libcore.setAssetDir(File(filesDir, "geo").absolutePath)
        // A non-empty result is treated as the error text and aborts before the core is started.
        val err = Libcore.test(a.config)
        if (err.isNotEmpty()) throw IllegalStateException("Конфиг не принят ядром: $err")
        Libcore.start(a.config)

        val builder = Builder()
            .setSession(a.session)
            .setMtu(a.mtu)
            .addAddress("172.19.0.1", 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
        // This address must match `ipv6` in hev.yml below.
        if (a.ipv6) builder.addAddress("fd66:6578:7065:7263::1", 126).addRoute("::", 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        builder.setBlocking(false)

        // per-app
        if (a.perAppMode == "on" && a.perAppList.isNotEmpty()) {
            // With a non-empty list, only the listed apps use the VPN; unknown package names are
            // skipped. The builder refuses a mix of allowed and disallowed apps, so the own
            // package is not added here.
            for (p in a.perAppList) runCatching { builder.addAllowedApplication(p) }
        } else {
            // This branch covers "off", "bypass" and "on" with an empty list; the app's own
            // traffic always bypasses the VPN.
            builder.addDisallowedApplication(packageName)
            if (a.perAppMode == "bypass") {
                for (p in a.perAppList) runCatching { builder.addDisallowedApplication(p) }
            }
        }

        // excludeRoute and IpPrefix need Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for (cidr in a.exclude) {
                runCatching {
                    val parts = cidr.split("/")
                    val prefix = parts.getOrNull(1)?.toInt()
                        ?: if (parts[0].contains(':')) 128 else 32
                    val addr = InetAddress.getByName(parts[0])
                    builder.excludeRoute(IpPrefix(addr, prefix))
                }
            }
        }

        // Returns null when the app holds no VPN permission.
        val fd = builder.establish()
            ?: throw IllegalStateException("Android не дал создать VPN — разрешите его приложению")
        tun = fd

        // Rewritten on every start; the ipv6 address is written even when `a.ipv6` is false.
        val conf = File(cacheDir, "hev.yml")
        conf.writeText(
            """
            tunnel:
              mtu: ${a.mtu}
              ipv4: 172.19.0.1
              ipv6: 'fd66:6578:7065:7263::1'
            socks5:
              port: ${a.socksPort}
              address: 127.0.0.1
              udp: 'udp'
            misc:
              task-stack-size: 81920
              log-level: warn
            """.trimIndent()
        )
        val ok = TProxyService.TProxyStartService(conf.absolutePath, fd.fd)
        if (!ok) throw IllegalStateException("Не запустился туннель")
        // Set only after both the core and the tunnel are up, so onDestroy knows teardown is owed.
        running = true
    }

    private fun stopTunnel() {
        // Each step is wrapped on its own, so a failing stop still lets the fd be closed.
        runCatching { if (TProxyService.TProxyIsRunning()) TProxyService.TProxyStopService() }
        runCatching { tun?.close() }
        tun = null
    }

    @Synchronized
    private fun stopAll() {
        stopTunnel()
        // The core is stopped after the tunnel that forwards into it.
        runCatching { Libcore.stop() }
        running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    override fun onRevoke() { stopAll(); listener?.invoke("off", "revoked"); stopSelf() }

    override fun onDestroy() {
        // stopAll clears `running`, so after an explicit stop or revoke this does not report "off"
        // a second time.
        if (running) { stopAll(); listener?.invoke("off", "destroyed") }
        super.onDestroy()
    }

    private fun startForegroundCompat(session: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW)
        )
        // Request codes 0 and 1 keep the two PendingIntents distinct.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, VpnTunnelService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_ray)
            .setContentTitle("Rayline")
            .setContentText("Подключено · $session")
            .setOngoing(true)
            .setContentIntent(openApp)
            .addAction(Notification.Action.Builder(null, "Отключить", stop).build())
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFY_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFY_ID, notif)
        }
    }

    companion object {
        const val ACTION_START = "llc.rayline.app.START"
        const val ACTION_STOP = "llc.rayline.app.STOP"

        private const val CHANNEL = "vpn"
        private const val NOTIFY_ID = 1

        @Volatile var pending: Args? = null
        @Volatile var listener: ((state: String, detail: String) -> Unit)? = null
        @Volatile var running: Boolean = false
            private set

        /**
         * Only "config" is required and throws JSONException when absent. The mtu is clamped, so
         * 1000 becomes 1280 and 9500 becomes 9000. Package names come from "perApp"."list".
         */
        fun parseArgs(o: JSONObject): Args {
            val perApp = o.optJSONObject("perApp")
            val pkgs = perApp?.optJSONArray("list")
            val excl = o.optJSONArray("exclude")
            return Args(
                config = o.getString("config"),
                socksPort = o.optInt("socksPort", 10808),
                mtu = o.optInt("mtu", 1500).coerceIn(1280, 9000),
                ipv6 = o.optBoolean("ipv6", false),
                perAppMode = perApp?.optString("mode", "off") ?: "off",
                perAppList = (0 until (pkgs?.length() ?: 0)).map { pkgs!!.getString(it) },
                exclude = (0 until (excl?.length() ?: 0)).map { excl!!.getString(it) },
                session = o.optString("session", "Rayline"),
            )
        }
    }
}
