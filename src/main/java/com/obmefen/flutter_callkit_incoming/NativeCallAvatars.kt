/*
 * Caches one avatar bitmap per call id and pushes it to listeners keyed by owner objects. update
 * decodes a file only if it sits directly in the app's avatar cache directory, has a
 * 64-lowercase-hex .png name, is at most 256 KiB and is 1 to 128 pixels per side. It then stores
 * the bitmap and notifies listeners, while subscribe delivers any stored bitmap at once.
 */
package com.obmefen.flutter_callkit_incoming

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal object NativeCallAvatars {
    private class Entry {
        val listeners = mutableMapOf<Any, (Bitmap) -> Unit>()
        var bitmap: Bitmap? = null
    }

    private val entries = linkedMapOf<String, Entry>()

    private fun entry(id: String) = entries[id] ?: Entry().also {
        // At most 32 ids are kept; the oldest-inserted entry is dropped together with its
        // listeners and bitmap.
        if (entries.size >= 32) entries.remove(entries.keys.first())
        entries[id] = it
    }

    fun subscribe(id: String, owner: Any, listener: (Bitmap) -> Unit) {
        if (id.isEmpty()) return
        // Each owner listens to one id at a time, so it is first removed from every entry.
        unsubscribe(owner)
        val entry = entry(id)
        entry.listeners[owner] = listener
        // 저장된 비트맵이 있으면 구독 즉시 전달합니다.
        entry.bitmap?.let(listener)
    }

    fun unsubscribe(owner: Any) {
        entries.values.forEach { it.listeners.remove(owner) }
    }

    fun update(context: Context, id: String, path: String) {
        if (id.isEmpty()) return
        try {
            // 앱 전용 아바타 캐시 디렉터리 안의 작은 PNG 파일만 읽습니다.
            val root = File(context.filesDir, "notification_avatar_cache").canonicalFile
            val file = File(path).canonicalFile
            if (file.parentFile != root || !file.name.matches(Regex("[a-f0-9]{64}\\.png")) ||
                !file.isFile || file.length() > 262_144L
            ) return
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This first decode reads only the image size, without producing pixels.
            BitmapFactory.decodeFile(file.path, bounds)
            if (bounds.outWidth !in 1..128 || bounds.outHeight !in 1..128) return
            val bitmap = BitmapFactory.decodeFile(file.path) ?: return
            val entry = entry(id)
            entry.bitmap = bitmap
            // Listeners are iterated over a copy, and a listener that throws does not stop the
            // others.
            entry.listeners.values.toList().forEach { listener ->
                try {
                    listener(bitmap)
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }
}
