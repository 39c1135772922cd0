package com.evrodor.m3uplayer

import android.os.Looper
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.Collections
import kotlin.concurrent.thread
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts stubs/server.py on a free port with a copy of its data in a temporary folder, and points
 * the app's two settings at it. Its printed lines are kept in [lines].
 */
class StandIn : ExternalResource() {
    private val dir: File = Files.createTempDirectory("standin").toFile()
    val data = File(dir, "usuarios.json")
    val playlist = File(dir, "lista.m3u")
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private lateinit var process: Process

    public override fun before() {
        val port = ServerSocket(0).use { it.localPort }
        File("stubs/usuarios.json").copyTo(data, true)
        playlist.writeText(File("stubs/lista.m3u").readText().replace("127.0.0.1:5000", "127.0.0.1:$port"))
        process = ProcessBuilder("python3", "stubs/server.py", "--port", "$port", "--data", "$data", "--playlist", "$playlist")
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader()
        output.readLine() // it prints its address once it listens
        thread(isDaemon = true) { runCatching { output.forEachLine { lines.add(it) } } } // ends when it stops
        System.setProperty("m3uplayer.server", "http://127.0.0.1:$port")
        System.setProperty("m3uplayer.playlist", "http://127.0.0.1:$port/uc?export=download")
    }

    public override fun after() {
        process.destroy()
        process.waitFor()
        dir.deleteRecursively()
    }

    fun block(user: String) = data.writeText(data.readText().replace(Regex("(\"$user\".*\"bloqueado\": )false"), "$1true"))

    fun printed(text: String, times: Int = 1) = synchronized(lines) { lines.count { text in it } >= times }
}

/** Runs the main looper until the condition holds, while worker threads do their part. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "not reached in 10 s" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Signs the stand-in's user in and opens the main screen once its list shows. */
fun openMain(): MainActivity {
    val context = org.robolectric.RuntimeEnvironment.getApplication()
    if (!AuthManager.isLoggedIn(context)) check(AuthManager.login(context, "demo", "demo123") == null)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val count = main.findViewById<android.widget.TextView>(R.id.channelCountText)
    waitUntil { count.text.isNotEmpty() }
    return main
}

/** Every channel item as the main screen binds it, with its row's title. */
fun shownChannels(main: MainActivity): List<Pair<String, ChannelAdapter.ChannelViewHolder>> {
    val list = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.mainSectionsRecyclerView)
    val sections = list.adapter as SectionAdapter
    return (0 until sections.itemCount).flatMap { i ->
        val row = sections.createViewHolder(list, 0).apply { sections.bindViewHolder(this, i) }
        val channels = row.channelList.adapter as ChannelAdapter
        (0 until channels.itemCount).map { j ->
            row.titleText.text.toString() to channels.createViewHolder(row.channelList, 0).apply { channels.bindViewHolder(this, j) }
        }
    }
}
