/*
 * Checks AndroidServerHelper.getRequest against a local HTTP server. A served URL calls the engine
 * back with the response body, and a refused port calls it back with the error. A zero address for
 * either callback sends nothing back. The engine's callbacks are read back as NativeGame log
 * lines. Dispatcher threads are counted before and after the later requests.
 */
package com.quanevo.bfg.placeholder

import com.android.volley.NetworkDispatcher
import com.quanevo.bfg.placeholder.server.AndroidServerHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidServerHelperTest {
    @Test
    fun getRequestCallsTheEngineBackWithTheBodyOrTheError() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var served = 0
        server.createContext("/level") { exchange ->
            val body = "level ${exchange.requestURI.query}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            served++
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/level?n=3"
            val refused = "http://127.0.0.1:1/level"
            AndroidServerHelper.getRequest(url, 42, 7)
            AndroidServerHelper.getRequest(refused, 42, 7)
            assertTrue(NativeLog.waitFor { NativeLog.lines().size == 2 })
            assertTrue(NativeLog.lines().contains("onRequestComplete(42, level n=3)"))
            assertTrue(NativeLog.lines().any { it.startsWith("onRequestError(7, ") })
            val dispatchers = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }

            // an address of 0 means no callback
            AndroidServerHelper.getRequest(url, 0, 7)
            AndroidServerHelper.getRequest(refused, 42, 0)
            assertTrue(NativeLog.waitFor { served == 2 })
            // This waits half a second on a condition that never holds, so any late callback has
            // time to log before the count is checked.
            NativeLog.waitFor(500) { false }
            assertEquals(2, NativeLog.lines().size)
            // one queue serves every request, so no request starts threads of its own
            assertEquals(dispatchers, Thread.getAllStackTraces().keys.count { it is NetworkDispatcher })
        } finally {
            server.stop(0)
        }
    }
}
