package uts.sdk.modules.uxaDlna

import android.os.Looper
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UxaDlnaTest {
	private val renderers = listOf("http://127.0.0.1:49152/a.xml", "http://127.0.0.1:49153/b.xml")
	private val events = ArrayList<JSONObject>()
	private var allOnMain = true

	private fun record(payload : String) {
		// Once any callback runs off the main looper, this stays false.
		allOnMain = allOnMain && Looper.myLooper() == Looper.getMainLooper()
		events.add(JSONObject(payload))
	}

	private fun startTyped(timeout : Number) = startDiscovery(DiscoveryOptions(timeout, ::record))

	private fun awaitEvents(count : Int) : List<JSONObject> {
		idleMainUntil { events.size >= count }
		// Checking for an exact count means any extra event that arrived before the wait ended
		// also fails the test.
		assertEquals(count, events.size)
		return events
	}

	private fun JSONObject.locations() = getJSONArray("locations").let { array -> List(array.length()) { array.getString(it) } }

	@Test
	fun startDiscoveryByJsReportsTheRenderersOnTheMainThread() = useRenderers(renderers) {
		startDiscoveryByJs(DiscoveryOptionsJSONObject().apply {
			timeout = 1500
			onEvent = object : UTSCallback() {
				override fun invoke(vararg args : Any?) = record(args[0] as String)
			}
		})
		val done = awaitEvents(1)[0]
		assertEquals("done", done.getString("kind"))
		assertEquals(renderers.toSet(), done.locations().toSet())
		assertTrue(allOnMain)
	}

	@Test
	fun startDiscoveryRaisesATimeoutBelowTheRangeAndFindsTheRenderers() = useRenderers(renderers) {
		// Even with a 1 ms timeout the scan must still find both renderers, so it is expected to
		// run longer than asked.
		startTyped(1)
		assertEquals(renderers.toSet(), awaitEvents(1)[0].locations().toSet())
	}

	@Test
	fun stopDiscoveryEndsAScanEarlyThatReportsWhatItFound() = useRenderers(renderers) {
		val start = System.nanoTime()
		startTyped(10000)
		Thread.sleep(1000)
		stopDiscoveryByJs()
		assertEquals(renderers.toSet(), awaitEvents(1)[0].locations().toSet())
		// Timeout is 10 s, so finishing under 6 s shows the stop ended the scan early.
		assertTrue(System.nanoTime() - start < 6_000_000_000L)
	}

	@Test
	fun aNewerScanEndsAnOlderOneThatReportsDone() = useRenderers(renderers) {
		val start = System.nanoTime()
		startTyped(10000)
		startTyped(1000)
		// The first scan, cut short by the second, also reports done.
		assertEquals(listOf("done", "done"), awaitEvents(2).map { it.getString("kind") })
		assertTrue(System.nanoTime() - start < 6_000_000_000L)
	}

	@Test
	fun onlyHttpLocationsAreKeptEachOnceAtMostForty() {
		val many = List(45) { "http://127.0.0.1:${50000 + it}/d.xml" }
		// Expected result: ftp dropped, the HTTPS duplicate kept once, then the first 39 of
		// `many`, in order, for 40 in all.
		useRenderers(listOf("ftp://127.0.0.1/x.xml", "HTTPS://127.0.0.1/a.xml", "HTTPS://127.0.0.1/a.xml") + many) {
			startTyped(1000)
			val found = awaitEvents(1)[0].locations()
			assertEquals(40, found.toSet().size)
			assertEquals(listOf("HTTPS://127.0.0.1/a.xml") + many.take(39), found)
		}
	}

	@Test
	fun aFailureInsideTheScanReportsAnError() {
		System.setProperty("uxa.dlna.ssdp.host", "127.0.0.1")
		// 70000 is beyond the UDP port range 0–65535, so the scan fails and must report an error.
		System.setProperty("uxa.dlna.ssdp.port", "70000")
		startTyped(1000)
		val error = awaitEvents(1)[0]
		assertEquals("error", error.getString("kind"))
		assertTrue(error.getString("message").isNotEmpty())
	}
}
