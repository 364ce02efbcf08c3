/*
 * Drives CetakPlugin's daftar and kirim commands under Robolectric, using a shadowed Bluetooth
 * adapter, bonded devices and sockets, and checks how each Invoke settles. Every test starts with
 * Bluetooth on and the connect permission granted, then changes one condition. jawab flattens each
 * answer to a string, so a rejection reads "tolak: " plus its message. Bytes the plugin writes are
 * captured by setting Rekam as the socket's output stream.
 */
package id.lorritix.kasir.cetak

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import app.tauri.plugin.Invoke
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CetakPluginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
    private val plugin = CetakPlugin(activity)
    private val izin = Manifest.permission.BLUETOOTH_CONNECT

    /** Mencatat tiap potongan yang ditulis ke soket. */
    class Rekam : PipedOutputStream() {
        /**
         * Each write call adds its length here, so a test can see how the data was split into
         * packets.
         */
        val potongan = mutableListOf<Int>()
        val isi = ByteArrayOutputStream()

        override fun write(b: ByteArray, off: Int, len: Int) {
            potongan += len
            isi.write(b, off, len)
        }
    }

    /** Soket aman gagal lebih dulu, soket tidak aman pun gagal. */
    @Implements(BluetoothDevice::class)
    class TanpaSoketTakAman : ShadowBluetoothDevice() {
        /**
         * With this shadow, opening an insecure socket throws IOException, so the fallback
         * connection fails as well.
         */
        @Implementation
        fun createInsecureRfcommSocketToServiceRecord(u: UUID): BluetoothSocket = throw IOException()
    }

    @Before
    fun siap() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(activity.application).grantPermissions(izin)
    }

    /** Nama berakhiran "!" berkelas IMAGING. */
    private fun pasang(vararg nama: String) = nama.mapIndexed { i, n ->
        adapter.getRemoteDevice("AA:BB:CC:DD:EE:0$i").also {
            // Each device's address ends in its index, so EE:00, EE:01 and so on. The address
            // stays valid only for fewer than ten names.
            shadowOf(it).setName(n.trimEnd('!'))
            if (n.endsWith("!")) shadowOf(it).setBluetoothClass(BluetoothClass(0x0680))
        }
    }.also { shadowOf(adapter).setBondedDevices(it.toSet()) }

    /**
     * Waits at most five seconds. A resolve() without data gives "null". A rejection arrives as an
     * ExecutionException whose cause carries the message, so a timeout gives "tolak: null".
     */
    private fun jawab(perintah: (Invoke) -> Unit, args: String = "{}"): String {
        val invoke = Invoke(args)
        perintah(invoke)
        return runCatching { invoke.jawaban.get(5, TimeUnit.SECONDS).toString() }
            .getOrElse { "tolak: " + it.cause?.message }
    }

    /**
     * contentToString gives "[1, 2]", which is also a valid JSON array.
     */
    private fun kirim(printer: String, data: IntArray) =
        jawab(plugin::kirim, """{"printer":"$printer","data":${data.contentToString()}}""")

    private fun soket(d: BluetoothDevice) = d.createRfcommSocketToServiceRecord(UUID.randomUUID())

    @Test
    fun daftarMenaruhPrinterDuluLaluNama() {
        // Zebra is the only printer, so it comes first and is the default. The blank name " "
        // shows as its address, and the two "Kasir" entries each get the last two address parts.
        pasang("Kasir", "Headset", " ", "Zebra!", "Kasir")
        assertEquals(
            """{"printers":["Zebra","AA:BB:CC:DD:EE:02","Headset","Kasir (EE:00)","Kasir (EE:04)"],"bawaan":"Zebra"}""",
            jawab(plugin::daftar)
        )
    }

    @Test
    fun daftarTanpaBawaanBilaPrinterLebihDariSatu() {
        pasang("Headset", "Zebra!", "POS-58")
        // With two printers there is no "bawaan" key, and POS-58 sorts ahead of Zebra.
        assertEquals("""{"printers":["POS-58","Zebra","Headset"]}""", jawab(plugin::daftar))
    }

    @Test
    fun daftarDitolakTanpaBluetooth() {
        shadowOf(adapter).setEnabled(false)
        assertEquals("tolak: Bluetooth mati. Nyalakan Bluetooth, lalu coba lagi.", jawab(plugin::daftar))
        // Once support is switched off, the no-Bluetooth message is expected instead of the
        // disabled one.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("tolak: Perangkat ini tidak punya Bluetooth.", jawab(plugin::daftar))
    }

    @Test
    fun kirimMenulisDelapanBitRendahPerPaket() {
        val rekam = Rekam()
        shadowOf(soket(pasang("Zebra")[0])).setOutputStream(rekam)
        // Values up to 1299 exceed one byte, so only the low 8 bits are expected and 256 arrives
        // as 0. The 1300 bytes split as 512 + 512 + 276.
        val data = IntArray(1300) { it }
        assertEquals("null", kirim("Zebra", data))
        assertEquals(listOf(512, 512, 276), rekam.potongan)
        assertArrayEquals(ByteArray(1300) { it.toByte() }, rekam.isi.toByteArray())
    }

    @Test
    fun kirimDitolakBilaArgumenAtauLabelSalah() {
        pasang("Zebra")
        // Only the prefix is compared, because the parser's own text follows it.
        assertTrue(jawab(plugin::kirim, """{"data":"abc"}""").startsWith("tolak: Data struk tidak terbaca: "))
        assertEquals(
            "tolak: Printer \"Dapur\" tidak ada di daftar Bluetooth. Pasangkan dulu di pengaturan Bluetooth Android.",
            kirim("Dapur", intArrayOf(1))
        )
    }

    @Test
    @Config(shadows = [TanpaSoketTakAman::class])
    fun kirimDitolakBilaTakTersambung() {
        // Closing this socket makes the regular connection fail, and the shadow makes the insecure
        // fallback fail too.
        soket(pasang("Zebra")[0]).close()
        assertEquals(
            "tolak: Printer tidak tersambung. Pastikan printer menyala dan dekat, lalu coba lagi.",
            kirim("Zebra", intArrayOf(1))
        )
    }

    @Test
    fun izinDitolak() {
        shadowOf(activity.application).denyPermissions(izin)
        pasang("Zebra")
        assertTrue(jawab(plugin::daftar).startsWith("tolak: Izin Bluetooth ditolak."))
        assertTrue(kirim("Zebra", intArrayOf(1)).startsWith("tolak: Izin Bluetooth ditolak."))
        // single() also requires that the request named only this permission.
        assertEquals(izin, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun onDestroyMenutupSoketYangDisimpan() {
        val rekam = Rekam()
        val s = soket(pasang("Zebra")[0])
        shadowOf(s).setOutputStream(rekam)
        // Both sends must land in order in one stream before onDestroy closes the socket.
        kirim("Zebra", intArrayOf(1))
        kirim("Zebra", intArrayOf(2))
        plugin.onDestroy()
        // Menunggu antrean selesai menutup soket.
        val antrean = CetakPlugin::class.java.getDeclaredField("antrean").apply { isAccessible = true }
        (antrean.get(plugin) as ExecutorService).awaitTermination(5, TimeUnit.SECONDS)
        assertArrayEquals(byteArrayOf(1, 2), rekam.isi.toByteArray())
        assertFalse(s.isConnected)
    }
}
