/*
 * Runs a timed SSDP multicast search on a background thread and reports the device description
 * URLs it finds in one result. Each discover call takes a new generation number, and stop or a
 * later discover ends the running loop at its next check. The result or error is posted to the
 * main thread as a JSON string whose kind is done or error.
 */
package uts.sdk.modules.uxaDlna

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

object UxaSsdpDiscovery {
	/**
	 * Shared scan token: a loop keeps running only while this still equals its own scanId.
	 */
	private val generation = AtomicInteger(0)
	private val main = Handler(Looper.getMainLooper())

	fun stop() {
		generation.incrementAndGet()
	}

	fun discover(context : Context, timeout : Int, callback : (String) -> Unit) {
		val scanId = generation.incrementAndGet()
		Thread {
			var socket : DatagramSocket? = null
			var multicastLock : WifiManager.MulticastLock? = null
			try {
				val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
				multicastLock = wifiManager?.createMulticastLock("uxa-dlna-discovery")
				// Not reference counted, so the single release in finally frees it.
				multicastLock?.setReferenceCounted(false)
				multicastLock?.acquire()

				socket = DatagramSocket()
				// The short receive timeout lets the loop recheck cancellation and the deadline
				// about every 250 ms.
				socket.soTimeout = 250
				val group = InetAddress.getByName(System.getProperty("uxa.dlna.ssdp.host", "239.255.255.250"))
				val port = System.getProperty("uxa.dlna.ssdp.port", "1900").toInt()
				// The timeout is clamped to 1000..10000 ms and converted to nanoseconds, so 500
				// becomes 1000 ms, or 1_000_000_000 ns.
				val deadline = System.nanoTime() + timeout.coerceIn(1000, 10000).toLong() * 1_000_000L
				val seen = HashSet<String>()
				val locations = ArrayList<String>()
				val targets = listOf(
					"urn:schemas-upnp-org:device:MediaRenderer:1",
					"urn:schemas-upnp-org:service:AVTransport:1"
				)
				val buffer = ByteArray(16384)
				// Zero makes the first pass send at once; after that, requests for both targets
				// repeat every 1.5 s.
				var nextSendAt = 0L
				while (generation.get() == scanId && System.nanoTime() < deadline) {
					if (System.nanoTime() >= nextSendAt) {
						targets.forEach { target ->
							val request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $target\r\n\r\n"
							val bytes = request.toByteArray(Charsets.UTF_8)
							socket.send(DatagramPacket(bytes, bytes.size, group, port))
						}
						nextSendAt = System.nanoTime() + 1_500_000_000L
					}
					try {
						val packet = DatagramPacket(buffer, buffer.size)
						socket.receive(packet)
						val response = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
						val location = response.lineSequence()
							.firstOrNull { line -> line.startsWith("location:", ignoreCase = true) }
							?.substringAfter(":")
							?.trim()
						// Keeps only http or https locations, drops duplicates through seen, and
						// caps the list at 40 entries.
						if (location != null && (location.startsWith("http://", ignoreCase = true) || location.startsWith("https://", ignoreCase = true)) && seen.add(location) && locations.size < 40) {
							locations.add(location)
						}
					} catch (timeoutError : SocketTimeoutException) {
						// 接收超时，继续下一轮
					}
				}
				// Also sent after a cancelled scan, carrying whatever was collected so far.
				emit(callback, JSONObject().put("kind", "done").put("locations", JSONArray(locations)))
			} catch (error : Exception) {
				emit(callback, JSONObject().put("kind", "error").put("message", error.message ?: "设备搜索失败"))
			} finally {
				socket?.close()
				multicastLock?.let {
					if (it.isHeld) {
						it.release()
					}
				}
			}
		}.apply {
			name = "uxa-dlna-discovery"
			isDaemon = true
		}.start()
	}

	private fun emit(callback : (String) -> Unit, payload : JSONObject) {
		main.post {
			callback(payload.toString())
		}
	}
}
