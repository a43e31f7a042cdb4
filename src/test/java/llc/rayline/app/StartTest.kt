/*
 * Checks that the activity loads the bundled page, whose script refers to window.__vpnNative. It
 * also checks that the key-value store starts empty and returns what was set, and that an unknown
 * method name fails.
 */
package llc.rayline.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startsWithPageAndBridgeAndKeepsState() {
        assertEquals("file:///android_asset/index.html", shadowOf(host.web).lastLoadedUrl)
        assertTrue("window.__vpnNative" in host.activity.assets.open("index.html").reader().readText())
        assertNull(call("storeGet"))
        assertNull(call("storeSet", """{"theme":"dark"}"""))
        assertEquals("""{"theme":"dark"}""", call("storeGet").toString())
    }

    @Test
    fun unknownMethodIsAnError() {
        assertEquals("unknown nope", error("nope"))
    }
}
