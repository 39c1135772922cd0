package com.evrodor.m3uplayer

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val standIn = StandIn()

    /** Taps the channel on the main screen and opens the player that it starts. */
    private fun play(name: String): ActivityController<PlayerActivity> {
        val main = openMain()
        shownChannels(main).first { it.second.nameText.text == name }.second.itemView.performClick()
        return Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun PlayerActivity.waitPlaying() {
        val overlay = findViewById<View>(R.id.loadingOverlay)
        waitUntil { overlay.visibility == View.GONE }
    }

    private fun PlayerActivity.press(keyCode: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    @Test
    fun channelPlaysIsReportedAndSendsLightHeartbeats() {
        val controller = play("Noticias 24")
        val player = controller.get()
        player.waitPlaying()
        assertEquals("Noticias 24", player.text(R.id.channelNameText))
        waitUntil { standIn.printed("\"canal_nombre\": \"Noticias 24\"") }

        idleFor(HeartbeatManager.heartbeatInterval)
        waitUntil { standIn.printed("\"tipo\": \"light\"") }
        controller.pause().stop()
        waitUntil { standIn.printed("\"canal_nombre\": \"Ninguno\"") }

        controller.restart().resume()
        waitUntil { standIn.printed("\"canal_nombre\": \"Noticias 24\"", times = 2) }
        player.waitPlaying()
        idleFor(HeartbeatManager.heartbeatInterval)
        waitUntil { standIn.printed("\"tipo\": \"light\"", times = 2) }
        assertTrue(standIn.lines.last { "light" in it }.contains("\"estado_player\": \"playing\""))
    }

    @Test
    fun leavingDuringTheRetryHoldsItUntilTheReturn() {
        val controller = play("Canal Caido")
        val player = controller.get()
        val failed = "Todos los enlaces fallaron. Reintentando..."
        waitUntil { player.text(R.id.loadingText) == failed }
        controller.pause().stop()
        idleFor(5_000)
        assertEquals(failed, player.text(R.id.loadingText))
        controller.restart().resume()
        waitUntil { standIn.printed("\"canal_nombre\": \"Canal Caido\"", times = 2) }
    }

    @Test
    fun failedLinkIsReportedAndTheNextPlaysAndAllFailingRetries() {
        val player = play("Canal Respaldo").get()
        player.waitPlaying()
        waitUntil { standIn.printed("reportar_fallo") && standIn.printed("/sin_senal/respaldo") }

        player.press(KeyEvent.KEYCODE_DPAD_DOWN)
        player.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Canal Caido", player.text(R.id.channelNameText))
        waitUntil { player.text(R.id.loadingText) == "Todos los enlaces fallaron. Reintentando..." }
        waitUntil { standIn.printed("\"canal_nombre\": \"Canal Caido\"") }
        idleFor(5_000)
        waitUntil { standIn.printed("\"canal_nombre\": \"Canal Caido\"", times = 2) }
    }

    @Test
    fun keysAndTapControlThePlayer() {
        val player = play("Noticias 24").get()
        player.waitPlaying()
        player.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Canal Respaldo", player.text(R.id.channelNameText))
        player.waitPlaying()
        player.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Noticias 24", player.text(R.id.channelNameText))
        player.waitPlaying()

        val button = player.findViewById<ImageButton>(R.id.btnPlayPause)
        player.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(android.R.drawable.ic_media_play, shadowOf(button.drawable).createdFromResId)
        player.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        player.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(button.drawable).createdFromResId)
        idleFor(1_000)
        assertTrue(player.text(R.id.timeCurrent).startsWith("00:1"))

        val controls = player.findViewById<View>(R.id.controlsOverlay)
        idleFor(5_000)
        assertEquals(View.GONE, controls.visibility)
        val root = player.findViewById<View>(R.id.playerRootLayout)
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idleFor(500)
        assertEquals(View.VISIBLE, controls.visibility)
    }

    @Test
    fun blockedUserGetsTheBlockedScreen() {
        val player = play("Noticias 24").get()
        player.waitPlaying()
        standIn.block("demo")
        idleFor(15_000)
        val intent = shadowOf(player).nextStartedActivity
        assertEquals("BLOCKED", intent.getStringExtra("BLOCK_REASON"))
        val blocked = Robolectric.buildActivity(BlockedActivity::class.java, intent).setup().get()
        assertTrue(blocked.findViewById<TextView>(R.id.blockedReasonText).text.contains("bloqueada"))
    }
}
