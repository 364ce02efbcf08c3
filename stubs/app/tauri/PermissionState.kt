// Stand-in for Tauri's Android plugin library: only what CetakPlugin uses.
package app.tauri

enum class PermissionState { GRANTED, DENIED }
