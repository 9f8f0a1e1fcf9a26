package uts.sdk.modules.uxaDlna

import android.os.Looper
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.MediaRenderers

fun useRenderers(locations : List<String>, block : () -> Unit) = MediaRenderers(locations).use { renderers ->
	System.setProperty("uxa.dlna.ssdp.host", "127.0.0.1")
	System.setProperty("uxa.dlna.ssdp.port", renderers.port.toString())
	block()
}

fun idleMainUntil(done : () -> Boolean) {
	val end = System.nanoTime() + 20_000_000_000L
	while (!done() && System.nanoTime() < end) {
		shadowOf(Looper.getMainLooper()).idle()
		Thread.sleep(10)
	}
}

/** The start: plays uni-app's part on Robolectric with two stand-in renderers and prints each event. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryExample {
	private var events = 0

	private fun print(payload : String) {
		println(payload)
		events++
	}

	@Test
	fun run() = useRenderers(listOf("http://127.0.0.1:49152/renderer-a.xml", "http://127.0.0.1:49153/renderer-b.xml")) {
		// As uni-app's JS layer calls it.
		startDiscoveryByJs(DiscoveryOptionsJSONObject().apply {
			timeout = 2000
			onEvent = object : UTSCallback() {
				override fun invoke(vararg args : Any?) = print(args[0] as String)
			}
		})
		idleMainUntil { events == 1 }
		// As a typed UTS caller does, stopped partway through the scan.
		startDiscovery(DiscoveryOptions(5000) { payload -> print(payload) })
		Thread.sleep(1000)
		stopDiscovery()
		idleMainUntil { events == 2 }
	}
}
