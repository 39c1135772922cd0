/*
 * Hosts the main channel browser: after a login check it shows a splash, takes the playlist from
 * the channel cache or downloads and parses it on a background thread, then groups channels by
 * category into a vertical list of sections. allChannels holds the full loaded list, and the
 * search box filters it by name to rebuild sectionList, which SectionAdapter reads directly. While
 * the activity is started, a main-thread handler runs an access check every 30 seconds that can
 * log the user out, force a playlist reload or send a periodic full heartbeat. Tapping a channel
 * opens the player with that channel's index in ChannelRepository.
 */
package com.evrodor.m3uplayer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    private lateinit var splashOverlay: View
    private lateinit var splashLogo: ImageView
    private lateinit var splashProgressText: TextView

    private lateinit var sectionAdapter: SectionAdapter
    /**
     * Shared by reference with sectionAdapter, so it is cleared and refilled in place and never
     * reassigned.
     */
    private val sectionList = mutableListOf<CategorySection>()

    private lateinit var recyclerView: RecyclerView

    /**
     * Set only in onStart and cleared in onStop; pollRunnable checks it so a run already dequeued
     * does not reschedule itself.
     */
    private var polling = false
    /**
     * Starts at zero, so the first forced reload is never throttled.
     */
    private var lastReloadTime = 0L  // Para evitar recargas muy seguidas

    private val pollHandler = Handler(Looper.getMainLooper())
    private val pollIntervalMs = 30_000L
    private lateinit var searchEditText: EditText
    /**
     * Full unfiltered list from the last load; filterChannels always works from this, not from
     * sectionList.
     */
    private val allChannels = mutableListOf<StreamItem>()
    private lateinit var channelCountText: TextView
    private lateinit var btnLogout: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns before setContentView, so none of the lateinit views are initialized on this
        // path.
        if (!AuthManager.isLoggedIn(this)) {
            goToLogin()
            return
        }

        setContentView(R.layout.activity_main)

        AccessGuard.setMessageListener { texto ->
            runOnUiThread {
                AccessGuard.showMessageDialog(this, texto)
            }
        }

        splashOverlay = findViewById(R.id.splashOverlay)
        splashLogo = findViewById(R.id.splashGif)
        splashProgressText = findViewById(R.id.splashProgressText)
        recyclerView = findViewById(R.id.mainSectionsRecyclerView)
        searchEditText = findViewById(R.id.searchBar)
        channelCountText = findViewById(R.id.channelCountText)
        btnLogout = findViewById(R.id.btnLogout)

        btnLogout.setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Cerrar sesión")
                .setMessage("¿Está seguro que quiere salir de la aplicación?")
                .setPositiveButton("Salir") { _, _ ->
                    HeartbeatManager.reset()
                    AuthManager.logout(this)
                    goToLogin()
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Clicks from the nested channel lists come back here to playChannel.
        sectionAdapter = SectionAdapter(sectionList) { channel -> playChannel(channel) }
        recyclerView.adapter = sectionAdapter

        // Splash
        splashOverlay.visibility = View.VISIBLE
        splashLogo.setImageResource(R.mipmap.ic_launcher_round)

        // Returning true consumes search, done or Enter, so the keyboard is hidden and focus
        // dropped; the filtering itself happens in the text watcher.
        searchEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                imm.hideSoftInputFromWindow(searchEditText.windowToken, 0)

                searchEditText.clearFocus()
                true
            } else false
        }

        searchEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // Runs on every edit, including clearing the box, where the empty string restores
                // the full list.
                filterChannels(s.toString())
            }
        })

        // Heartbeat completo al iniciar
        val username = AuthManager.getUsername(this) ?: ""
        // Records session start before the first full heartbeat is sent.
        HeartbeatManager.setSesionInicioMs(System.currentTimeMillis())
        HeartbeatManager.sendFull(this, username)
        lastFullHbTime = System.currentTimeMillis()  // inicializar para que el poll no dispare full inmediato

        // Uses the cache when it has channels; only an empty cache or a forced reload from polling
        // triggers a download.
        loadChannelsWithProgress(forceReload = false)
    }

    private fun goToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * With forceReload false, a non-empty cache is shown at once and no request is made; a null or
     * empty cache falls through to the download. On any exception only the splash is hidden, so
     * the list already on screen stays unchanged.
     */
    private fun loadChannelsWithProgress(forceReload: Boolean = false) {
        if (!forceReload) {
            val cached = ChannelCache.load(this)
            if (!cached.isNullOrEmpty()) {
                displayChannels(cached)
                splashOverlay.visibility = View.GONE
                return
            }
        }

        splashOverlay.visibility = View.VISIBLE
        splashLogo.setImageResource(R.mipmap.ic_launcher_round)
        splashProgressText.text = "Actualizando los canales, por favor espere..."

        thread {
            try {
                // The timestamp sent as the v parameter gives each request a distinct URL; the &
                // assumes the base URL already has a query string. The base can be overridden with
                // the m3uplayer.playlist system property.
                val playlistUrl = "${System.getProperty("m3uplayer.playlist", "https://drive.google.com/uc?export=download&id=YOUR_DRIVE_FILE_ID")}&v=${System.currentTimeMillis()}"
                val url = java.net.URL(playlistUrl)
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000

                val inputStream = connection.inputStream
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                val content = reader.use { it.readText() }
                val tempList = M3UParser.parse(content)

                // Saved on the background thread before display, so a later start without
                // forceReload can skip the download.
                ChannelCache.saveComplete(this, tempList)

                runOnUiThread {
                    displayChannels(tempList)
                    splashOverlay.visibility = View.GONE
                }
            } catch (e: Exception) {
                runOnUiThread { splashOverlay.visibility = View.GONE }
            }
        }
    }

    /**
     * Replaces the full list, publishes it to ChannelRepository for playChannel's index lookup,
     * then reapplies the current search text so a reload keeps the active filter.
     */
    private fun displayChannels(list: List<StreamItem>) {
        allChannels.clear()
        allChannels.addAll(list)
        ChannelRepository.setChannels(allChannels)
        filterChannels(searchEditText.text.toString())
    }

    private fun groupAndDisplay(list: List<StreamItem>) {
        sectionList.clear()
        // groupBy keeps categories in first-appearance order, and blank titles fall into General.
        // Example: groups News, blank, News give the sections News (2 channels) and General (1).
        val grouped = list.groupBy { it.groupTitle.ifBlank { "General" } }
        for ((category, channels) in grouped) {
            sectionList.add(CategorySection(category, channels))
        }
        sectionAdapter.notifyDataSetChanged()
        // Counts the list passed in, so during a search it shows the number of matches, not the
        // total.
        channelCountText.text = "${list.size} canales"
    }

    private fun filterChannels(query: String) {
        if (query.isEmpty()) {
            groupAndDisplay(allChannels)
        } else {
            // Case-insensitive substring match on the name only; for example, the query tv matches
            // Canal TV.
            val lower = query.lowercase()
            val filtered = allChannels.filter {
                it.name.lowercase().contains(lower)
            }
            groupAndDisplay(filtered)
        }
    }

    // timestamp del último heartbeat completo para no enviar full a cada polling
    private var lastFullHbTime = 0L
    private val FULL_HB_INTERVAL = 600_000L  // 10 minutos

    /**
     * Each run starts the access check on a new thread and reschedules itself on the main handler;
     * the check's results are applied back on the UI thread.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (!polling) return
            val context = this@MainActivity
            thread {
                try {
                    val result = AccessGuard.checkAccess(context)
                    runOnUiThread {
                        // An UNKNOWN reason is not treated as a denial, so a check that could not
                        // decide keeps the user logged in.
                        if (!result.allowed && result.reason != AccessResult.Reason.UNKNOWN) {
                            AuthManager.logout(context)
                            goToLogin()
                            return@runOnUiThread
                        }

                        val now = System.currentTimeMillis()

                        // Forced reloads are limited to one per 300,000 ms (5 minutes); with a
                        // reload at t=0, a request at t=240 s is ignored and one at t=310 s
                        // proceeds.
                        if (result.forceReload && now - lastReloadTime > 300_000) {
                            lastReloadTime = now
                            Toast.makeText(context, "🔄 Sincronizando AR Play...", Toast.LENGTH_SHORT).show()
                            loadChannelsWithProgress(forceReload = true)
                        }

                        // solo envía full cada 10 min, no cada 30s
                        if (now - lastFullHbTime > FULL_HB_INTERVAL) {
                            // Because onCreate also sets lastFullHbTime, the first periodic full
                            // heartbeat comes on about the 21st poll, since 20 polls of 30 s reach
                            // exactly 600,000 ms and the test is strictly greater.
                            lastFullHbTime = now
                            val username = AuthManager.getUsername(context) ?: ""
                            HeartbeatManager.sendFull(context, username)
                        }
                    }
                } catch (e: Exception) {}
            }
            // Rescheduled whatever the check's outcome; the delay counts from this run, not from
            // when the background check finishes.
            pollHandler.postDelayed(this, pollIntervalMs)
        }
    }

    override fun onStart() {
        super.onStart()
        polling = true
        // The first check runs one interval after start, not immediately.
        pollHandler.postDelayed(pollRunnable, pollIntervalMs)
    }

    override fun onStop() {
        super.onStop()
        polling = false
        // Passing null removes every pending callback and message on this handler, including the
        // next pollRunnable.
        pollHandler.removeCallbacksAndMessages(null)
    }

    private fun playChannel(channel: StreamItem) {
        val channels = ChannelRepository.getChannels()
        // indexOf uses data-class equality, so two entries with identical fields both resolve to
        // the first one's index; a channel not in the repository list is ignored.
        val index = channels.indexOf(channel)
        if (index < 0) return

        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("CHANNEL_INDEX", index)
        startActivity(intent)
    }
}
