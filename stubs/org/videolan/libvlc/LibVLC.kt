/*
 * Stand-in for libVLC (a renderer whose native code cannot load on the JVM), with only the members
 * that PlayerActivity calls. It renders nothing: play() opens the media's URL on a worker thread, and
 * an http(s) URL that answers 2xx gives Playing, anything else EncounteredError. While playing, time
 * runs on the uptime clock; it can be set to seek.
 */
package org.videolan.libvlc

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.videolan.libvlc.util.VLCVideoLayout

class LibVLC(context: Context, options: List<String>) {
    fun release() {}
}

class Media(libVLC: LibVLC, val uri: Uri) {
    /** Options tune the renderer, which this stand-in has not. */
    fun addOption(option: String) {}
    fun release() {}
}

class MediaPlayer(libVLC: LibVLC) {

    class Event(val type: Int, val buffering: Float = 0f) {
        companion object {
            const val Buffering = 1
            const val Playing = 2
            const val EndReached = 3
            const val EncounteredError = 4
        }
    }

    private var listener: ((Event) -> Unit)? = null
    private var opened = false
    private var position = 0L
    private var since = 0L

    var media: Media? = null
        set(value) {
            field = value
            stop()
        }

    @Volatile
    var isPlaying = false
        private set

    var time: Long
        get() = if (isPlaying) position + SystemClock.uptimeMillis() - since else position
        set(value) {
            position = value
            since = SystemClock.uptimeMillis()
        }

    /** A live stream has no length. */
    val length = 0L

    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, subtitles: Boolean, textureView: Boolean) {}

    fun detachViews() {}

    fun setEventListener(listener: (Event) -> Unit) {
        this.listener = listener
    }

    fun play() {
        val m = media ?: return
        if (opened) {
            time = position
            isPlaying = true
            return
        }
        thread {
            val ok = try {
                val con = URL(m.uri.toString()).openConnection() as HttpURLConnection
                con.connectTimeout = 5_000
                con.readTimeout = 5_000
                (con.responseCode in 200..299).also { con.disconnect() }
            } catch (e: Exception) {
                false
            }
            if (media !== m) return@thread
            if (ok) {
                opened = true
                time = 0L
                isPlaying = true
            }
            listener?.invoke(Event(if (ok) Event.Playing else Event.EncounteredError))
        }
    }

    fun pause() {
        position = time
        isPlaying = false
    }

    fun stop() {
        isPlaying = false
        opened = false
        position = 0L
    }

    fun release() {
        stop()
        listener = null
    }
}
