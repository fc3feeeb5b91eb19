/*
 * Reports whether a fixed HTTPS host can be reached by connecting and then disconnecting on the IO
 * dispatcher, so callers don't block the main thread; any exception yields false.
 */
package com.obtarel.aao1942

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NetworkUtils {
    suspend fun isOnline(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val connection = URL("https://icanhazip.com").openConnection() as HttpsURLConnection
                connection.connect()
                connection.disconnect()
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
