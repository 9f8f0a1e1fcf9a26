/*
 * Holds the scan timeout and the callback that receives each JSON event string for one discovery
 * run.
 */
package uts.sdk.modules.uxaDlna

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DiscoveryOptions(
	timeout : Number,
	onEvent : (payload : String) -> Unit
) : UTSObject() {
	/**
	 * 扫描超时时间，单位毫秒，范围 1000 到 10000。
	 */
	@JsonNotNull
	var timeout : Number = timeout

	/**
	 * 设备搜索事件回调，事件格式为 JSON 字符串。
	 */
	var onEvent : (payload : String) -> Unit = onEvent
}
