/*
 * Runs a small example: four bonded devices are set up and daftar is called. A receipt is then
 * sent to the default printer daftar returned, and the bytes that reached the socket are printed.
 * A send to a printer name that no bonded device has shows a rejection.
 */
package id.lorritix.kasir.cetak

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Contoh yang mengerjakan bagian Tauri: membuat activity dan plugin, memanggil
 * perintah dengan argumen JSON, lalu mencetak jawabannya. Jalankan: mvn -B test -Dtest=Contoh
 */
@RunWith(RobolectricTestRunner::class)
class Contoh {
    @Test
    fun jalankan() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // The two "Tablet" entries share a name, so the listing has to tell them apart.
        val perangkat = listOf("Printer Kasir", "Headset", "Tablet", "Tablet").mapIndexed { i, nama ->
            adapter.getRemoteDevice("00:11:22:33:44:0$i").also { shadowOf(it).setName(nama) }
        }
        shadowOf(adapter).setBondedDevices(perangkat.toSet())
        // The socket is created here so that its output sink can be read back later.
        val soket = perangkat[0].createRfcommSocketToServiceRecord(UUID.randomUUID())
        val plugin = CetakPlugin(activity)

        fun panggil(perintah: (Invoke) -> Unit, args: String): Any? {
            val invoke = Invoke(args)
            perintah(invoke)
            // Rejections print as "ditolak: " plus the message instead of throwing.
            return runCatching { invoke.jawaban.get(5, TimeUnit.SECONDS) }.getOrElse { "ditolak: " + it.cause?.message }
        }

        val daftar = panggil(plugin::daftar, "{}")
        println("daftar: $daftar")
        // ESC @, teks, LF, potong kertas.
        val struk = listOf(27, 64) + "Terima kasih\n".map { it.code } + listOf(29, 86, 0)
        // The printer name comes from daftar's "bawaan" key, so this send depends on the listing
        // naming a default.
        println("kirim: " + panggil(plugin::kirim, """{"printer":"${(daftar as JSObject)["bawaan"]}","data":$struk}"""))
        val sampai = shadowOf(soket).outputStreamSink
        // available() sizes the buffer to the bytes written so far, and they print as signed
        // decimals.
        println("sampai di printer: " + ByteArray(sampai.available()).also { sampai.read(it) }.joinToString(" "))
        // No bonded device is named "Printer Dapur", so this call shows a rejection.
        println("kirim: " + panggil(plugin::kirim, """{"printer":"Printer Dapur","data":[27,64]}"""))
    }
}
