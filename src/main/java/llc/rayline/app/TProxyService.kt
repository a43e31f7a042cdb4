package llc.rayline.app

import kotlin.jvm.JvmStatic

/** JNI-обёртка над hev-socks5-tunnel: из fd TUN делает сквозной IP-трафик SOCKS5-туннелем. */
object TProxyService {
    /**
     * Loads the native library on first use of this object, before any external call runs.
     */
    init { System.loadLibrary("hev-socks5-tunnel") }

    /** @return true, если туннель успешно стартовал. */
    @JvmStatic external fun TProxyStartService(configPath: String, fd: Int): Boolean
    @JvmStatic external fun TProxyStopService(): Boolean
    @JvmStatic external fun TProxyGetStats(): LongArray
    @JvmStatic external fun TProxyIsRunning(): Boolean
}
