package com.evrodor.m3uplayer

import android.content.Context
import android.os.Build
import android.util.Log
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The player's state as the server sees it. PlayerActivity sets the fields; sendFull and sendLight
 * post them to /api/heartbeat on a worker thread.
 */
object HeartbeatManager {

    /** How often the player sends a light heartbeat. */
    val heartbeatInterval = 60_000L

    var canalActual = ""
    var urlActiva = ""
    var urlIndex = 0
    var urlTotalOpciones = 0
    var fallbacksUsados = 0
    var reconexiones = 0
    val canalesVistos = mutableSetOf<String>()
    var estadoPlayer = "idle"
    var ttffMs = 0L
    var bufferingPct = 0f
    var ultimoError = ""
    var tiempoReproduciendo = 0L
    private var sesionInicio = 0L

    fun setSesionInicioMs(ms: Long) {
        sesionInicio = ms
    }

    /** User, device, app version, session, channels seen and time played, and the player state. */
    fun sendFull(context: Context, username: String) {
        send(
            playerState(username, "full")
                .put("dispositivo", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("version", AccessGuard.appVersion(context))
                .put("sesion_inicio_ms", sesionInicio)
                .put("canales_vistos", JSONArray(canalesVistos))
                .put("tiempo_reproduciendo", tiempoReproduciendo)
        )
    }

    fun sendLight(context: Context, username: String) {
        send(playerState(username, "light"))
    }

    /** Clears the state at logout. */
    fun reset() {
        canalActual = ""
        urlActiva = ""
        urlIndex = 0
        urlTotalOpciones = 0
        fallbacksUsados = 0
        reconexiones = 0
        canalesVistos.clear()
        estadoPlayer = "idle"
        ttffMs = 0L
        bufferingPct = 0f
        ultimoError = ""
        tiempoReproduciendo = 0L
        sesionInicio = 0L
    }

    private fun playerState(username: String, tipo: String) = JSONObject()
        .put("username", username)
        .put("tipo", tipo)
        .put("canal_actual", canalActual)
        .put("url_activa", urlActiva)
        .put("url_index", urlIndex)
        .put("url_total_opciones", urlTotalOpciones)
        .put("fallbacks_usados", fallbacksUsados)
        .put("reconexiones", reconexiones)
        .put("estado_player", estadoPlayer)
        .put("ttff_ms", ttffMs)
        .put("buffering_pct", bufferingPct.toDouble())
        .put("ultimo_error", ultimoError)

    private fun send(body: JSONObject) {
        thread {
            try {
                ServerApi.post("heartbeat", body)
            } catch (e: Exception) {
                Log.e("HEARTBEAT", e.message ?: "")
            }
        }
    }
}
