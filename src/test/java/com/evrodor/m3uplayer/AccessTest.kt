package com.evrodor.m3uplayer

import android.app.Dialog
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccessTest {
    @get:Rule
    val standIn = StandIn()

    @Test
    fun fullHeartbeatAtStartAndBlockedUserIsLoggedOutAtNextPoll() {
        val main = openMain()
        waitUntil { standIn.printed("\"tipo\": \"full\"") }

        standIn.block("demo")
        idleFor(30_000)
        waitUntil { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(AuthManager.isLoggedIn(main))
    }

    @Test
    fun unreachableServerDoesNotLogOut() {
        val main = openMain()
        standIn.after()
        idleFor(30_000)
        Thread.sleep(1_000)
        idleFor(0)
        assertFalse(main.isFinishing)
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(AuthManager.isLoggedIn(main))
    }

    @Test
    fun messageShowsOnceAndForceReloadReloadsTheList() {
        val main = openMain()
        idleFor(30_000)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertEquals("Bienvenido al servicio de prueba", dialog.findViewById<TextView>(android.R.id.message).text.toString())

        standIn.playlist.appendText("#EXTINF:-1 group-title=\"Deportes\",Deportes Dos\nhttp://x/2\n")
        idleFor(30_000)
        val count = main.findViewById<TextView>(R.id.channelCountText)
        waitUntil { count.text == "6 canales" }
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}
