package id.lorritix.kasir.cetak

/**
 * Jenis gagal yang pesannya ditampilkan apa adanya.
 */
internal class GagalCetak(pesan: String) : Exception(pesan)
