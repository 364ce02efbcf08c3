/*
 * Lists paired Bluetooth devices and sends receipt bytes to a chosen one over an RFCOMM serial
 * link, as a Tauri plugin on Android. Both commands first check BLUETOOTH_CONNECT on API 31 and
 * up, ask for it when missing, and carry on from a permission callback. The real work goes onto
 * one single-thread executor, so listing, connecting and writing never overlap. Devices are
 * matched across calls by the labels that berlabel builds, so a name returned by daftar is the key
 * that kirim expects back. One cached socket and its address are shared state, reused while still
 * connected and cleared by tutup.
 */
package id.lorritix.kasir.cetak

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Build
import app.tauri.PermissionState
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors

@TauriPlugin(
    permissions = [
        Permission(
            strings = [Manifest.permission.BLUETOOTH_CONNECT],
            alias = "bluetooth"
        )
    ]
)
class CetakPlugin(private val activity: Activity) : Plugin(activity) {

    // Satu soket dipakai ulang selama alamat printernya sama.
    private var soket: BluetoothSocket? = null
    private var alamatSoket: String? = null
    /**
     * Jobs run one at a time in submission order, and every read or write of soket and alamatSoket
     * happens inside a job, so those fields need no locking.
     */
    private val antrean = Executors.newSingleThreadExecutor()

    /**
     * Daftar perangkat Bluetooth yang sudah dipasangkan.
     */
    @Command
    fun daftar(invoke: Invoke) {
        if (perluIzin()) {
            // The third argument must name a @PermissionCallback method; the same invoke is handed
            // to it once the user answers.
            requestPermissionForAlias("bluetooth", invoke, "daftarSetelahIzin")
        } else {
            kerjakan(invoke) { hasilDaftar() }
        }
    }

    @PermissionCallback
    fun daftarSetelahIzin(invoke: Invoke) {
        // The state is checked again after the prompt, and if it is still not granted the request
        // is rejected without queuing any work.
        if (perluIzin()) {
            invoke.reject(IZIN_DITOLAK)
        } else {
            kerjakan(invoke) { hasilDaftar() }
        }
    }

    @Command
    fun kirim(invoke: Invoke) {
        if (perluIzin()) {
            requestPermissionForAlias("bluetooth", invoke, "kirimSetelahIzin")
        } else {
            mulaiKirim(invoke)
        }
    }

    @PermissionCallback
    fun kirimSetelahIzin(invoke: Invoke) {
        if (perluIzin()) {
            invoke.reject(IZIN_DITOLAK)
        } else {
            mulaiKirim(invoke)
        }
    }

    override fun onDestroy() {
        // Queued rather than run directly, so the socket is closed only after pending jobs finish
        // and never during a write. Shutdown lets those jobs finish, then ends the thread.
        antrean.execute { tutup() }
        antrean.shutdown()
    }

    private fun mulaiKirim(invoke: Invoke) {
        // Parsing runs on the calling thread before anything is queued, so a malformed payload is
        // rejected at once and never reaches the executor.
        val arg = try {
            invoke.parseArgs(ArgKirim::class.java)
        } catch (e: Exception) {
            invoke.reject("Data struk tidak terbaca: ${e.message}")
            return
        }
        kerjakan(invoke) {
            // toByte keeps only the low 8 bits: 255 becomes -1, which is written as 0xFF, and 256
            // becomes 0. Returning null makes kerjakan resolve with no payload.
            kirimKe(arg.printer, ByteArray(arg.data.size) { arg.data[it].toByte() })
            null
        }
    }

    /**
     * Sejak Android 12 (API 31), Bluetooth butuh izin BLUETOOTH_CONNECT.
     */
    private fun perluIzin(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            getPermissionState("bluetooth") != PermissionState.GRANTED

    /**
     * Semua kerja Bluetooth dijalankan berurutan lewat satu antrean.
     */
    private fun kerjakan(invoke: Invoke, kerja: () -> JSObject?) {
        antrean.execute {
            try {
                // A non-null result is resolved as the response, and null resolves with an empty
                // response.
                kerja()?.let { invoke.resolve(it) } ?: invoke.resolve()
            } catch (e: GagalCetak) {
                invoke.reject(e.message)
            } catch (e: SecurityException) {
                // Izin Bluetooth tidak ada saat kerja berjalan.
                invoke.reject(IZIN_DITOLAK)
            } catch (e: Exception) {
                // The class name stands in for a missing message, so the rejection text never ends
                // in null.
                invoke.reject("Printer Bluetooth gagal: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    private fun adapter(): BluetoothAdapter {
        val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val adapter = manager?.adapter
            ?: throw GagalCetak("Perangkat ini tidak punya Bluetooth.")
        // Both commands pass through this check, so an adapter that is switched off fails listing
        // and sending with the same message.
        if (!adapter.isEnabled) {
            throw GagalCetak("Bluetooth mati. Nyalakan Bluetooth, lalu coba lagi.")
        }
        return adapter
    }

    /**
     * Nama yang kembar diberi akhiran lima karakter terakhir alamat
     * agar perangkatnya bisa dibedakan.
     */
    private fun berlabel(adapter: BluetoothAdapter): List<Pair<String, BluetoothDevice>> {
        // Likely printers sort first (true before false), then the rest alphabetically by display
        // name. A null bonded set becomes an empty list, so daftar resolves with an empty array
        // instead of failing.
        val perangkat = adapter.bondedDevices?.sortedWith(
            compareByDescending<BluetoothDevice> { miripPrinter(it) }
                .thenBy { nama(it) }
        ) ?: emptyList()
        // Two devices both named RPP02, with addresses ending in DD:EE and 44:55, are labelled
        // "RPP02 (DD:EE)" and "RPP02 (44:55)".
        val kembar = perangkat.groupingBy { nama(it) }.eachCount()
        return perangkat.map { d ->
            val label = if ((kembar[nama(d)] ?: 0) > 1) {
                "${nama(d)} (${d.address.takeLast(5)})"
            } else {
                nama(d)
            }
            label to d
        }
    }

    /**
     * A null or blank name falls back to the hardware address.
     */
    private fun nama(d: BluetoothDevice): String =
        d.name?.trim()?.takeIf { it.isNotEmpty() } ?: d.address

    /**
     * Gabungan kelas dan nama dipakai untuk menaruh yang kemungkinan
     * printer di atas tanpa menyembunyikan apa pun.
     */
    private fun miripPrinter(d: BluetoothDevice): Boolean {
        if (d.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING) {
            return true
        }
        val n = nama(d).lowercase()
        // Matching is by lowercase substring, so "POS-58" matches through "pos".
        return KATA_PRINTER.any { n.contains(it) }
    }

    private fun hasilDaftar(): JSObject {
        val daftar = berlabel(adapter())
        val printers = JSArray()
        daftar.forEach { printers.put(it.first) }
        val hasil = JSObject()
        hasil.put("printers", printers)

        // Bila hanya ada satu calon printer, itulah pilihan bawaan.
        val calon = daftar.filter { miripPrinter(it.second) }
        // bawaan is set only for exactly one candidate; with zero or several it is left out.
        if (calon.size == 1) hasil.put("bawaan", calon[0].first)
        return hasil
    }

    private fun kirimKe(printer: String, data: ByteArray) {
        // Labels are rebuilt from the current pairing list, so a label from an earlier daftar can
        // stop matching, for example after a second device with the same name is paired.
        val perangkat = berlabel(adapter()).firstOrNull { it.first == printer }?.second
            ?: throw GagalCetak(
                "Printer \"$printer\" tidak ada di daftar Bluetooth. " +
                    "Pasangkan dulu di pengaturan Bluetooth Android."
            )

        // Sekali coba lagi kalau sambungan lama ternyata sudah jatuh.
        try {
            tulis(perangkat, data)
        } catch (e: IOException) {
            // The first failure may come from a cached socket the printer has dropped. Clearing
            // the cache makes the retry open a new connection through sambung, and connect
            // failures in sambung also land here.
            tutup()
            try {
                tulis(perangkat, data)
            } catch (lagi: IOException) {
                // The socket is closed again so the next send starts from a fresh connection.
                tutup()
                throw GagalCetak(
                    "Printer tidak tersambung. Pastikan printer menyala " +
                        "dan dekat, lalu coba lagi."
                )
            }
        }
    }

    private fun tulis(perangkat: BluetoothDevice, data: ByteArray) {
        val keluar = sambung(perangkat).outputStream
        // Data ditulis per potongan paling besar PAKET byte.
        var i = 0
        while (i < data.size) {
            // For 1300 bytes the writes are 512, 512 and then 276.
            val n = minOf(PAKET, data.size - i)
            keluar.write(data, i, n)
            i += n
        }
        keluar.flush()
    }

    private fun sambung(perangkat: BluetoothDevice): BluetoothSocket {
        val lama = soket
        // A cached socket is reused only while it is connected and belongs to the same address;
        // any other cached socket is closed before a new one is opened.
        if (lama != null && lama.isConnected && alamatSoket == perangkat.address) {
            return lama
        }
        tutup()

        // Soket aman dulu; bila gagal, coba soket tidak aman.
        var s = perangkat.createRfcommSocketToServiceRecord(SPP)
        try {
            s.connect()
        } catch (e: IOException) {
            // The failed secure socket is closed before the insecure attempt. A second failure is
            // rethrown as IOException so that kirimKe can retry.
            tutupDiam(s)
            s = perangkat.createInsecureRfcommSocketToServiceRecord(SPP)
            try {
                s.connect()
            } catch (lagi: IOException) {
                tutupDiam(s)
                throw lagi
            }
        }
        // The cache is stored only after a successful connect, so it never holds an unconnected
        // socket.
        soket = s
        alamatSoket = perangkat.address
        return s
    }

    private fun tutup() {
        soket?.let { tutupDiam(it) }
        soket = null
        alamatSoket = null
    }

    private fun tutupDiam(s: BluetoothSocket) {
        try {
            s.close()
        } catch (_: IOException) {
            // Gagal menutup diabaikan.
        }
    }

    private companion object {
        // UUID Serial Port Profile (0x1101).
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * The maximum number of bytes in each write call made by tulis.
         */
        const val PAKET = 512

        const val IZIN_DITOLAK =
            "Izin Bluetooth ditolak. Buka Pengaturan Android › Aplikasi › LORRITIX Kasir › Izin, lalu izinkan Perangkat di sekitar."

        /**
         * The entries are lowercase because miripPrinter lowercases the name before matching.
         */
        val KATA_PRINTER =
            listOf("print", "rpp", "pos", "mtp", "thermal", "inner")
    }
}
