// Stand-in for uni-app's UTS runtime, which loads this plug-in: only the members the plug-in uses.
package io.dcloud.uts

import android.content.Context

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

abstract class UTSCallback {
	abstract fun invoke(vararg args : Any?) : Any?
}

object UTSAndroid {
	fun getAppContext() : Context? =
		Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
}
