package app.msgapp.messenger

/**
 * Resolves an audio MIME type from a file name's extension or from a
 * declared MIME type, using a fixed table of known audio formats.
 */
object AudioExportMime {
    private val extensions = mapOf(
        "mp3" to "audio/mpeg",
        "m4a" to "audio/mp4",
        "aac" to "audio/aac",
        "wav" to "audio/wav",
        "ogg" to "audio/ogg",
        "opus" to "audio/ogg",
        "flac" to "audio/flac",
    )

    /**
     * Returns null when neither the name nor the declared MIME type
     * identifies an audio format.
     */
    fun resolve(name: String, declared: String): String? {
        // "Clip.OPUS?x=1" gives "opus", which maps to "audio/ogg". A name without a dot gives "",
        // which has no entry.
        val extension = name
            .substringBefore('?')
            .trim()
            .substringAfterLast('.', "")
            .lowercase()
        extensions[extension]?.let { return it }

        val mime = declared.substringBefore(';').trim().lowercase()
        // A declared value such as ".mp3" is treated as an extension.
        extensions[mime.removePrefix(".")]?.let { return it }
        when (mime) {
            "audio/mp3", "audio/x-mp3" -> return "audio/mpeg"
            "application/ogg" -> return "audio/ogg"
        }
        // Any other audio subtype passes through without its parameters. "Audio/AMR; rate=8000"
        // gives "audio/amr".
        if (AUDIO_MIME.matches(mime)) return mime
        return null
    }

    private val AUDIO_MIME = Regex("audio/[a-z0-9][a-z0-9.+_-]*")
}
