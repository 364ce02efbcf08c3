package id.lorritix.kasir.cetak

import app.tauri.annotation.InvokeArg

/**
 * Data yang dikirim dari JavaScript. Struk datang sebagai deretan
 * angka, lalu diubah ke byte mentah sebelum dikirim ke printer.
 */
@InvokeArg
class ArgKirim {
    /**
     * Must equal a label from daftar, including any address suffix.
     */
    var printer: String = ""
    var data: IntArray = intArrayOf()
}
