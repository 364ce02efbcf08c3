// Stand-in for Tauri's Android plugin library: only the members CetakPlugin calls.
package app.tauri.plugin

import android.app.Activity
import android.content.pm.PackageManager
import app.tauri.PermissionState
import app.tauri.annotation.TauriPlugin

open class Plugin(private val activity: Activity) {

    private fun izin(alias: String) = javaClass.getAnnotation(TauriPlugin::class.java)!!
        .permissions.first { it.alias == alias }.strings

    fun getPermissionState(alias: String) =
        if (izin(alias).all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            PermissionState.GRANTED
        } else {
            PermissionState.DENIED
        }

    /** Asks the activity, then calls the plugin's method named [callback]: the grants held are the answer. */
    fun requestPermissionForAlias(alias: String, invoke: Invoke, callback: String) {
        activity.requestPermissions(izin(alias), 0)
        javaClass.getMethod(callback, Invoke::class.java).invoke(this, invoke)
    }

    open fun onDestroy() {}
}
