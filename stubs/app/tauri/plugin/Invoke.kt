// Stand-in for Tauri's Android plugin library: only the members CetakPlugin calls.
package app.tauri.plugin

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.CompletableFuture

typealias JSObject = org.json.JSONObject
typealias JSArray = org.json.JSONArray

/** One call from JavaScript, its arguments as JSON text. */
class Invoke(private val args: String) {
    /** What the host waits for: the resolved object (null for none), or the rejection's message. */
    val jawaban = CompletableFuture<JSObject?>()

    fun <T> parseArgs(cls: Class<T>): T = ObjectMapper().readValue(args, cls)

    fun resolve(data: JSObject) {
        jawaban.complete(data)
    }

    fun resolve() {
        jawaban.complete(null)
    }

    fun reject(msg: String?) {
        jawaban.completeExceptionally(Exception(msg))
    }
}
