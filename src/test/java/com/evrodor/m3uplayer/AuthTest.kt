package com.evrodor.m3uplayer

import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @get:Rule
    val standIn = StandIn()

    private fun tryLogin(user: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameInput).setText(user)
        login.findViewById<EditText>(R.id.passwordInput).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    @Test
    fun startWithoutSessionOpensLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun signInOpensChannelListAndLogoutReturnsToLogin() {
        val login = tryLogin("demo", "demo123")
        waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)

        val main = openMain()
        main.findViewById<Button>(R.id.btnLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(AuthManager.isLoggedIn(main))
    }

    @Test
    fun refusalsStayOnLoginWithMessage() {
        val empty = tryLogin("demo", "")
        assertEquals("Ingrese usuario y contraseña", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(empty).nextStartedActivity)

        val wrong = tryLogin("demo", "otra")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Usuario o contraseña incorrectos" }
        assertNull(shadowOf(wrong).nextStartedActivity)
        assertFalse(wrong.isFinishing || AuthManager.isLoggedIn(RuntimeEnvironment.getApplication()))
    }
}
