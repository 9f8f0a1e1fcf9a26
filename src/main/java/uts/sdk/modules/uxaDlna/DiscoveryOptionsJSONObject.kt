/*
 * Untyped JSON form of the discovery options, converted by startDiscoveryByJs.
 */
package uts.sdk.modules.uxaDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DiscoveryOptionsJSONObject : UTSJSONObject() {
	lateinit var timeout : Number
	lateinit var onEvent : UTSCallback
}
