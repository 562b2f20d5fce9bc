package com.soltevel.coslock.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Debug
import android.os.Process
import kotlin.system.exitProcess

/**
 * Debugger check made when the app starts (MyApp.onCreate).
 */
object DebuggerUtils {

    /**
     * The released app is never built debuggable, so a debuggable install (ApplicationInfo
     * FLAG_DEBUGGABLE) or an attached debugger means it is not the genuine release: the process is
     * ended before anything else starts.
     */
    fun checkDebuggableInNotDebugModel(context: Context) {
        if (isDebuggable(context) || Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            LogUtil.e("api", "debuggable or debugger attached, exit")
            Process.killProcess(Process.myPid())
            exitProcess(1)
        }
    }

    private fun isDebuggable(context: Context): Boolean {
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}
