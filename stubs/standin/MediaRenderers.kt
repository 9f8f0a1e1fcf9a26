// Stand-in for the DLNA media renderers of a network: a UDP socket on 127.0.0.1 stands for the SSDP
// group and answers each renderer search with one response a LOCATION. It serves no description.
package standin

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException

class MediaRenderers(private val locations : List<String>) : AutoCloseable {
	private val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
	val port : Int get() = socket.localPort

	init {
		Thread {
			val buffer = ByteArray(4096)
			try {
				while (true) {
					val packet = DatagramPacket(buffer, buffer.size)
					socket.receive(packet)
					val st = String(packet.data, 0, packet.length).lineSequence()
						.firstOrNull { it.startsWith("ST:", ignoreCase = true) }?.substringAfter(":")?.trim()
					if (st != "urn:schemas-upnp-org:device:MediaRenderer:1" && st != "urn:schemas-upnp-org:service:AVTransport:1") continue
					locations.forEachIndexed { index, location ->
						val bytes = "HTTP/1.1 200 OK\r\nST: $st\r\nUSN: uuid:renderer-$index::$st\r\nLOCATION: $location\r\n\r\n".toByteArray()
						socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
					}
				}
			} catch (closed : SocketException) {
			}
		}.apply { isDaemon = true }.start()
	}

	override fun close() = socket.close()
}
