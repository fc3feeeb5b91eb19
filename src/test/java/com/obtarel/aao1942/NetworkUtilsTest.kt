/*
 * Checks that NetworkUtils.isOnline reports false when an HTTPS connection fails, by sending HTTPS
 * through a proxy port that refuses connections.
 */
package com.obtarel.aao1942

import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test

class NetworkUtilsTest {
    @Test
    fun offlineWhenNoHttpsConnectionCanBeMade() {
        // The connection goes to a proxy port on this machine that nothing listens on.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("https.proxyHost", "localhost")
        System.setProperty("https.proxyPort", closedPort.toString())
        try {
            assertFalse(runBlocking { NetworkUtils.isOnline() })
        } finally {
            // Cleared in finally, so later tests in the same JVM connect directly.
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }
}
