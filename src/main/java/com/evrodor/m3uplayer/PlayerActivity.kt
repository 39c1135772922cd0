/*
 * Plays a channel list full-screen with LibVLC. For each channel it tries the pipe-separated URLs
 * one after another, moving to the next when a stream does not start in time, reports an error,
 * ends, or stops advancing. onCreate checks access, loads the channels, builds the views and the
 * player, and then calls playCurrentChannel, which calls startStream. LibVLC events come back
 * through handleEvent, which arms or cancels the watchdogs and calls saltarAlSiguienteEnlace when
 * a stream fails. Every timer shares one main-looper handler, and playback state is pushed into
 * HeartbeatManager fields and into fire-and-forget POSTs on background threads.
 */
package com.evrodor.m3uplayer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import kotlin.math.abs
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

class PlayerActivity : AppCompatActivity() {

    /**
     * Left uninitialized when onCreate returns early (access denied or bad index), which is why
     * onDestroy checks isInitialized before releasing it.
     */
    private lateinit var libVLC: LibVLC
    /**
     * Stays null until initPlayer runs, so every use goes through a null-safe call or an early
     * return.
     */
    private var mediaPlayer: MediaPlayer? = null

    private lateinit var videoLayout: VLCVideoLayout
    private lateinit var loadingOverlay: LinearLayout
    private lateinit var loadingText: TextView
    private lateinit var channelNameText: TextView
    private lateinit var controlsOverlay: RelativeLayout
    private lateinit var playerSeekBar: SeekBar
    private lateinit var btnPlayPause: ImageButton
    private lateinit var timeCurrent: TextView
    private lateinit var timeTotal: TextView

    /**
     * Taken once from ChannelRepository in onCreate; onCreate guarantees it is non-empty, which
     * the modulo and wrap-around in channel navigation rely on.
     */
    private var channels = listOf<StreamItem>()
    private var currentIndex = 0
    /**
     * Position inside currentUrlList; playCurrentChannel resets it to 0 and
     * saltarAlSiguienteEnlace increments it.
     */
    private var currentUrlIndex = 0
    private var currentUrlList = listOf<String>()
    /**
     * True while the user drags the seek bar, so the progress updater does not overwrite the thumb
     * under their finger.
     */
    private var isUserSeeking = false
    /**
     * Set true at the start of onCreate and false in onDestroy; the self-rescheduling runnables
     * check it and stop posting themselves once it is false.
     */
    private var isAlive = false
    private var heartbeatUsername = ""

    /**
     * The runnables are held in fields because removeCallbacks only cancels the exact instance
     * that was posted.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val SEEK_MS = 10_000L
    private val CONTROLS_TIMEOUT = 5_000L

    // ── Watchdogs ─────────────────────────────────────────────────────────────
    private val WATCHDOG_INICIO_MS = 8_000L   // tiempo máximo para que arranque el stream
    private val WATCHDOG_CHECK_MS  = 4_000L   // intervalo de verificación de posición
    private val WATCHDOG_FREEZE_MS = 1_500L   // movimiento mínimo esperado entre checks

    /**
     * -1 means no baseline yet, so the next freeze check only records a position instead of
     * comparing against one.
     */
    private var lastKnownPosition = -1L
    private var frozenCount = 0               // cuántos checks seguidos sin movimiento

    /**
     * Reschedules itself every HeartbeatManager.heartbeatInterval; onStop removes it and onRestart
     * posts it again.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            if (!isAlive) return
            HeartbeatManager.sendLight(this@PlayerActivity, heartbeatUsername)
            handler.postDelayed(this, HeartbeatManager.heartbeatInterval)
        }
    }

    /**
     * Runs only if no Playing event arrives within WATCHDOG_INICIO_MS of startStream, because the
     * Playing branch of handleEvent removes it.
     */
    private val watchdogInicioRunnable = Runnable {
        Log.e("WATCHDOG", "Stream no arrancó — saltando")
        HeartbeatManager.ultimoError = "watchdog_inicio"
        saltarAlSiguienteEnlace()
    }

    /**
     * Compares positions taken WATCHDOG_CHECK_MS apart. Example: baseline 10000, next check 11000
     * (advanced less than 1500, count 1), next check 11200 (count 2, skip). Any advance of 1500 ms
     * or more resets the count.
     */
    private val watchdogFreezeRunnable = object : Runnable {
        override fun run() {
            // Ends the chain without rescheduling when there is no player or the activity is gone.
            val player = mediaPlayer ?: return
            if (!isAlive) return
            if (player.isPlaying) {
                val pos = player.time
                if (lastKnownPosition >= 0 && pos - lastKnownPosition < WATCHDOG_FREEZE_MS) {
                    frozenCount++
                    if (frozenCount >= 2) { // 2 checks seguidos sin movimiento = congelamiento real
                        Log.e("FREEZE", "CONGELAMIENTO — saltando")
                        HeartbeatManager.ultimoError = "freeze_detected"
                        frozenCount = 0
                        lastKnownPosition = -1L
                        // Returns without reposting: saltarAlSiguienteEnlace stops the watchdogs,
                        // and the next Playing event starts a new freeze check.
                        saltarAlSiguienteEnlace()
                        return
                    }
                } else {
                    frozenCount = 0
                }
                lastKnownPosition = pos
            } else {
                lastKnownPosition = -1L
                frozenCount = 0
            }
            handler.postDelayed(this, WATCHDOG_CHECK_MS)
        }
    }

    /**
     * Called before every new stream so a timer left over from the previous URL cannot skip the
     * new one.
     */
    private fun stopAllWatchdogs() {
        handler.removeCallbacks(watchdogInicioRunnable)
        handler.removeCallbacks(watchdogFreezeRunnable)
    }
    // ─────────────────────────────────────────────────────────────────────────

    private val gestureDetector by lazy {
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                toggleControls()
                return true
            }
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // A missing start event is treated as y = 0, so a fling ending at y 400 counts as
                // 400 px downward.
                val diffY = e2.y - (e1?.y ?: 0f)
                if (abs(diffY) > 100f) {
                    if (diffY > 0) playPreviousChannel()
                    else playNextChannel()
                    return true
                }
                return false
            }
        })
    }

    /**
     * Held in a field so showControls can remove it and post it again, restarting the hide timeout
     * on each interaction.
     */
    private val hideControlsRunnable = Runnable { hideControls() }

    /**
     * Rechecks access every 15 s and stops at the first denial. onStop does not remove it, so it
     * keeps running while the activity is stopped until onDestroy clears the handler.
     */
    private val accessCheckRunnable = object : Runnable {
        override fun run() {
            if (!isAlive) return
            val result = AccessGuard.checkAccess(this@PlayerActivity)
            if (!result.allowed) {
                goToBlocked(result.reason.name)
                return
            }
            handler.postDelayed(this, 15_000L)
        }
    }

    /**
     * Scheduled by saltarAlSiguienteEnlace after every URL has failed; it restarts the same
     * channel from its first URL.
     */
    private val retryRunnable = Runnable {
        if (isAlive) {
            currentUrlIndex = 0
            playCurrentChannel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        isAlive = true

        // Access is checked before any view or player work, so a denied user never reaches
        // initPlayer.
        val accessResult = AccessGuard.checkAccess(this)
        if (!accessResult.allowed) {
            goToBlocked(accessResult.reason.name)
            return
        }

        channels = ChannelRepository.getChannels()
        // Defaults to 0; an empty list or an out-of-range index closes the activity instead of
        // playing.
        currentIndex = intent.getIntExtra("CHANNEL_INDEX", 0)

        if (channels.isEmpty() || currentIndex < 0 || currentIndex >= channels.size) {
            finish()
            return
        }

        // Cached once for the heartbeat; a null username becomes an empty string.
        heartbeatUsername = AuthManager.getUsername(this) ?: ""

        // Order matters: initPlayer attaches to videoLayout, which setupViews must find first, and
        // playCurrentChannel returns early if initPlayer has not created the player.
        setupViews()
        initPlayer()
        playCurrentChannel()
        handler.postDelayed(accessCheckRunnable, 15_000L)
        startProgressUpdater()

        // Iniciar heartbeat periódico
        handler.postDelayed(heartbeatRunnable, HeartbeatManager.heartbeatInterval)
    }

    private fun setupViews() {
        videoLayout = findViewById(R.id.videoLayout)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        loadingText = findViewById(R.id.loadingText)
        channelNameText = findViewById(R.id.channelNameText)
        controlsOverlay = findViewById(R.id.controlsOverlay)
        playerSeekBar = findViewById(R.id.playerSeekBar)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        timeCurrent = findViewById(R.id.timeCurrent)
        timeTotal = findViewById(R.id.timeTotal)

        val root = findViewById<View>(R.id.playerRootLayout)
        // Returns true for every event so the detector receives the full down, move and up
        // sequence that tap and fling detection need.
        root.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        btnPlayPause.setOnClickListener { togglePlayPause() }

        playerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags update the label here; the progress updater sets the text itself
                // when it moves the bar.
                if (fromUser) timeCurrent.text = formatTime(progress.toLong())
            }
            override fun onStartTrackingTouch(sb: SeekBar?) { isUserSeeking = true }
            override fun onStopTrackingTouch(sb: SeekBar?) {
                isUserSeeking = false
                // The seek is applied once, on release, to the progress value in milliseconds; the
                // bar max comes from the media length set in handleEvent.
                mediaPlayer?.time = sb?.progress?.toLong() ?: 0L
                showControls()
            }
        })
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Any key press shows the controls and restarts their timeout, including keys that are not
        // handled and fall through to super. Up and down match the swipe directions.
        if (event.action == KeyEvent.ACTION_DOWN) {
            showControls()
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> { togglePlayPause(); return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { seekBy(SEEK_MS); return true }
                KeyEvent.KEYCODE_DPAD_LEFT  -> { seekBy(-SEEK_MS); return true }
                KeyEvent.KEYCODE_DPAD_UP    -> { playPreviousChannel(); return true }
                KeyEvent.KEYCODE_DPAD_DOWN  -> { playNextChannel(); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // =====================================================
    // CONTROLES
    // =====================================================

    fun toggleControls() {
        if (controlsOverlay.visibility == View.VISIBLE) hideControls() else showControls()
    }

    private fun showControls() {
        controlsOverlay.visibility = View.VISIBLE
        handler.removeCallbacks(hideControlsRunnable)
        handler.postDelayed(hideControlsRunnable, CONTROLS_TIMEOUT)
    }

    private fun hideControls() {
        controlsOverlay.visibility = View.GONE
    }

    private fun togglePlayPause() {
        // Reads the real state from the player; the icon shows the action the next press will
        // perform.
        val player = mediaPlayer ?: return
        if (player.isPlaying) {
            player.pause()
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play)
            HeartbeatManager.estadoPlayer = "paused"
        } else {
            player.play()
            btnPlayPause.setImageResource(android.R.drawable.ic_media_pause)
            HeartbeatManager.estadoPlayer = "playing"
        }
        showControls()
    }

    // =====================================================
    // PLAYER
    // =====================================================

    private fun initPlayer() {
        // Global LibVLC options; startStream sets the network caching again on each Media.
        val options = arrayListOf(
            "--network-caching=3000",
            "--clock-jitter=0",
            "--clock-synchro=0"
        )
        libVLC = LibVLC(this, options)
        mediaPlayer = MediaPlayer(libVLC)
        mediaPlayer?.attachViews(videoLayout, null, false, false)
        // Runs handleEvent on the UI thread, where it touches views and the handler-driven
        // watchdog state.
        mediaPlayer?.setEventListener { event ->
            runOnUiThread { handleEvent(event) }
        }
    }

    /**
     * Splits the channel url on '|' and drops blank parts, so "a|  |b" gives ["a", "b"]. It then
     * resets the URL index and the heartbeat fields, reports the channel and starts the first URL.
     * Parts are not trimmed here; startStream trims them.
     */
    private fun playCurrentChannel() {
        if (!isAlive) return
        if (mediaPlayer == null) return
        // Cancels a pending full retry so a manual channel change during the 5 s wait is not
        // replaced later by the old channel.
        handler.removeCallbacks(retryRunnable)

        val channel = channels[currentIndex]
        currentUrlList = channel.url.split("|").filter { it.isNotBlank() }
        currentUrlIndex = 0

        channelNameText.text = channel.name

        // Actualizar estado para heartbeat
        HeartbeatManager.canalActual = channel.name
        HeartbeatManager.urlActiva = currentUrlList[currentUrlIndex]
        HeartbeatManager.urlIndex = currentUrlIndex
        HeartbeatManager.urlTotalOpciones = currentUrlList.size
        HeartbeatManager.fallbacksUsados = 0
        HeartbeatManager.canalesVistos.add(channel.name)
        HeartbeatManager.estadoPlayer = "loading"

        // Reportar canal al servidor (evento inmediato)
        reportChannelToServer(channel.name, currentUrlList[currentUrlIndex])

        startStream(currentUrlList[currentUrlIndex])
    }

    /**
     * Time of the last startStream; the Playing branch of handleEvent subtracts it to get ttffMs.
     */
    private var streamStartMs = 0L

    /**
     * Clears the old watchdogs and freeze baseline, shows the loading overlay, stops the current
     * playback, loads a new Media and plays it, then arms the start watchdog.
     */
    private fun startStream(url: String) {
        val player = mediaPlayer ?: return

        // Limpiar watchdogs anteriores
        stopAllWatchdogs()
        lastKnownPosition = -1L
        frozenCount = 0

        streamStartMs = System.currentTimeMillis()

        loadingOverlay.visibility = View.VISIBLE
        loadingText.text = "Ajustando la señal..."
        HeartbeatManager.urlActiva = url
        HeartbeatManager.urlIndex = currentUrlIndex
        HeartbeatManager.estadoPlayer = "loading"

        player.stop()
        val media = Media(libVLC, Uri.parse(url.trim()))
        media.addOption(":network-caching=3000")
        player.media = media
        // Drops this method's reference to the Media after assigning it to the player.
        media.release()
        player.play()
        showControls()

        // Watchdog 1: si en 8s no arrancó → saltar
        handler.postDelayed(watchdogInicioRunnable, WATCHDOG_INICIO_MS)
    }

    private fun reportChannelToServer(channelName: String, url: String = "") {
        // Fire-and-forget POST on a new thread; a failure is only logged. onStop calls it with the
        // default empty url.
        thread {
            try {
                val con = java.net.URL("${ServerApi.baseUrl}/api/reportar_canal").openConnection() as java.net.HttpURLConnection
                con.requestMethod = "POST"
                con.setRequestProperty("Content-Type", "application/json")
                con.doOutput = true
                val json = org.json.JSONObject().apply {
                    put("username", AuthManager.getUsername(this@PlayerActivity))
                    put("canal_nombre", channelName)
                    put("url_activa", url)
                }
                con.outputStream.write(json.toString().toByteArray())
                // Reading the response code makes the request complete before disconnecting; the
                // value itself is discarded.
                con.responseCode
                con.disconnect()
            } catch (e: Exception) {
                Log.e("REPORT_ERROR", e.message ?: "")
            }
        }
    }

    private fun handleEvent(event: MediaPlayer.Event) {
        when (event.type) {
            // Cancels the start watchdog and seeds the freeze baseline with the current position,
            // so the first freeze check already has something to compare against.
            MediaPlayer.Event.Playing -> {
                // Cancelar watchdog de inicio
                handler.removeCallbacks(watchdogInicioRunnable)
                loadingOverlay.visibility = View.GONE
                timeTotal.text = formatTime(mediaPlayer?.length ?: 0L)
                // Length in milliseconds, narrowed to Int for the seek bar.
                playerSeekBar.max = (mediaPlayer?.length ?: 0L).toInt()
                // Iniciar watchdog de freeze
                lastKnownPosition = mediaPlayer?.time ?: 0L
                frozenCount = 0
                handler.removeCallbacks(watchdogFreezeRunnable)
                handler.postDelayed(watchdogFreezeRunnable, WATCHDOG_CHECK_MS)
                HeartbeatManager.ttffMs = System.currentTimeMillis() - streamStartMs
                HeartbeatManager.estadoPlayer = "playing"
                HeartbeatManager.ultimoError = ""
            }
            MediaPlayer.Event.Buffering -> {
                HeartbeatManager.bufferingPct = event.buffering
                // A buffering value of 100 counts as playing; anything below it counts as
                // buffering.
                HeartbeatManager.estadoPlayer = if (event.buffering < 100f) "buffering" else "playing"
                Log.d("BUFFER", "Buffering: ${event.buffering}%")
            }
            MediaPlayer.Event.EndReached -> {
                stopAllWatchdogs()
                saltarAlSiguienteEnlace()
            }
            MediaPlayer.Event.EncounteredError -> {
                HeartbeatManager.estadoPlayer = "error"
                HeartbeatManager.ultimoError = "vlc_error"
                stopAllWatchdogs()
                saltarAlSiguienteEnlace()
            }
        }
    }

    /**
     * Example with three URLs: failures move the index from 0 to 1 to 2. When the URL at index 2
     * fails there is no next URL, so it shows the message and schedules retryRunnable in 5 s,
     * which starts again at index 0. reportarFalloAlServidor is called only when a next URL
     * exists.
     */
    private fun saltarAlSiguienteEnlace() {
        stopAllWatchdogs()
        if (currentUrlIndex < currentUrlList.size - 1) {
            // REPORTAR EL FALLO ANTES DE CAMBIAR DE INDICE
            val urlFallida = currentUrlList[currentUrlIndex]
            val canalNombre = channels[currentIndex].name
            reportarFalloAlServidor(canalNombre, urlFallida)

            // The failed URL is read before the increment so the report names the URL that failed,
            // not its replacement.
            currentUrlIndex++
            HeartbeatManager.fallbacksUsados++
            HeartbeatManager.reconexiones++
            Log.w("FALLBACK", "Enlace caído. Saltando a opción $currentUrlIndex")
            loadingOverlay.visibility = View.VISIBLE
            loadingText.text = "Ajustando la señal..."
            startStream(currentUrlList[currentUrlIndex])
        } else {
            loadingOverlay.visibility = View.VISIBLE
            loadingText.text = "Todos los enlaces fallaron. Reintentando..."
            HeartbeatManager.estadoPlayer = "error"
            handler.postDelayed(retryRunnable, 5_000L)
        }
    }

    /**
     * Same fire-and-forget POST pattern as reportChannelToServer, with a different endpoint and
     * field names.
     */
    private fun reportarFalloAlServidor(canal: String, url: String) {
        thread {
            try {
                val con = java.net.URL("${ServerApi.baseUrl}/api/reportar_fallo").openConnection() as java.net.HttpURLConnection
                con.requestMethod = "POST"
                con.setRequestProperty("Content-Type", "application/json")
                con.doOutput = true
                val json = org.json.JSONObject().apply {
                    put("username", AuthManager.getUsername(this@PlayerActivity))
                    put("canal", canal)
                    put("url", url)
                }
                con.outputStream.write(json.toString().toByteArray())
                con.responseCode
                con.disconnect()
            } catch (e: Exception) {
                Log.e("ALERTA_DEBUG", e.message ?: "")
            }
        }
    }

    /**
     * Ticks every second for the whole life of the activity; only onDestroy's
     * removeCallbacksAndMessages stops it. Each tick with the player playing and no drag in
     * progress adds 1000 ms to tiempoReproduciendo.
     */
    private fun startProgressUpdater() {
        handler.post(object : Runnable {
            override fun run() {
                mediaPlayer?.let { player ->
                    if (player.isPlaying && !isUserSeeking) {
                        playerSeekBar.progress = player.time.toInt()
                        timeCurrent.text = formatTime(player.time)
                        HeartbeatManager.tiempoReproduciendo += 1_000
                    }
                }
                handler.postDelayed(this, 1_000L)
            }
        })
    }

    /**
     * Example: 3725000 ms is 3725 s, which gives "01:02:05"; 65000 ms gives "01:05", because the
     * hour field appears only when it is non-zero.
     */
    private fun formatTime(ms: Long): String {
        val totalSec = ms / 1_000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (h > 0) "%02d:%02d:%02d".format(h, m, s)
        else "%02d:%02d".format(m, s)
    }

    // =====================================================
    // NAVEGACIÓN
    // =====================================================

    fun playNextChannel() {
        // Wraps from the last channel to the first.
        currentIndex = (currentIndex + 1) % channels.size
        playCurrentChannel()
    }

    fun playPreviousChannel() {
        // Wraps from the first channel to the last.
        currentIndex = if (currentIndex - 1 < 0) channels.size - 1 else currentIndex - 1
        playCurrentChannel()
    }

    private fun seekBy(delta: Long) {
        // Clamps the target position at 0.
        mediaPlayer?.let { it.time = (it.time + delta).coerceAtLeast(0L) }
        showControls()
    }

    // =====================================================
    // UTILIDADES
    // =====================================================

    private fun goToBlocked(reason: String) {
        // The reason enum's name travels as a string extra, and finish removes the player from the
        // back stack.
        val intent = Intent(this, BlockedActivity::class.java)
        intent.putExtra("BLOCK_REASON", reason)
        startActivity(intent)
        finish()
    }

    /**
     * Pauses instead of releasing, so onRestart can reuse the same player; the access check and
     * the progress updater stay scheduled.
     */
    override fun onStop() {
        super.onStop()
        stopAllWatchdogs()
        handler.removeCallbacks(heartbeatRunnable)
        handler.removeCallbacks(retryRunnable)
        mediaPlayer?.pause()
        HeartbeatManager.estadoPlayer = "idle"
        reportChannelToServer("Ninguno")
    }

    // Al volver, el canal y el heartbeat que onStop detuvo arrancan de nuevo
    override fun onRestart() {
        super.onRestart()
        playCurrentChannel()
        handler.postDelayed(heartbeatRunnable, HeartbeatManager.heartbeatInterval)
    }

    override fun onDestroy() {
        super.onDestroy()
        // isAlive is cleared before the player is torn down. Passing null to
        // removeCallbacksAndMessages removes every pending runnable on the handler.
        isAlive = false
        handler.removeCallbacksAndMessages(null)
        mediaPlayer?.stop()
        mediaPlayer?.detachViews()
        mediaPlayer?.release()
        if (::libVLC.isInitialized) libVLC.release()
    }
}
