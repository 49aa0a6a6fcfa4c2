// Stand-in for the Go download engine behind "gopeed.com/libgopeed" (not served): start opens a
// loopback port where the engine's API would listen and returns it; stop closes it.
package libgopeed

import java.net.InetAddress
import java.net.ServerSocket

object Libgopeed {
    private var server: ServerSocket? = null

    @Synchronized
    fun start(config: String): Long {
        val port = Regex("\"port\"\\s*:\\s*(\\d+)").find(config)?.groupValues?.get(1)?.toInt() ?: 0
        val socket = server ?: ServerSocket(port, 50, InetAddress.getLoopbackAddress()).also { server = it }
        return socket.localPort.toLong()
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
    }
}
