/*
 * Exposes start and stop of device discovery; the JS variants wrap their arguments and delegate.
 */
package uts.sdk.modules.uxaDlna

import io.dcloud.uts.UTSAndroid

val startDiscovery = fun(options : DiscoveryOptions) {
	// Throws if no application context exists yet, before any scan starts.
	UxaSsdpDiscovery.discover(UTSAndroid.getAppContext()!!, options.timeout.toInt()) { payload ->
		options.onEvent(payload)
	}
}

val stopDiscovery = fun() {
	UxaSsdpDiscovery.stop()
}

fun startDiscoveryByJs(options : DiscoveryOptionsJSONObject) {
	startDiscovery(DiscoveryOptions(options.timeout) { payload ->
		options.onEvent.invoke(payload)
	})
}

fun stopDiscoveryByJs() {
	stopDiscovery()
}
