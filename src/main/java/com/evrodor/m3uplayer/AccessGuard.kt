package com.evrodor.m3uplayer

import android.content.Context
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import org.json.JSONObject

object AccessGuard {

    private var messageListener: ((String) -> Unit)? = null

    /** Receives each message that the server hands over with an access check. */
    fun setMessageListener(listener: (String) -> Unit) {
        messageListener = listener
    }

    /**
     * Asks /api/verificar_acceso whether the signed-in user may go on. Any failure gives allowed
     * false with reason UNKNOWN. PlayerActivity calls it on the main thread, where Android refuses
     * network calls, so the request runs on a worker thread and this waits for its answer.
     */
    fun checkAccess(context: Context): AccessResult = try {
        val request = FutureTask {
            ServerApi.post(
                "verificar_acceso",
                JSONObject().put("username", AuthManager.getUsername(context) ?: "").put("version", appVersion(context))
            )
        }
        thread(block = request::run)
        val answer = request.get()
        val result = AccessResult(
            answer.getBoolean("allowed"),
            AccessResult.Reason.valueOf(answer.getString("reason")),
            answer.optBoolean("force_reload")
        )
        answer.optString("mensaje").takeIf { it.isNotEmpty() }?.let { messageListener?.invoke(it) }
        result
    } catch (e: Exception) {
        AccessResult(false, AccessResult.Reason.UNKNOWN)
    }

    fun showMessageDialog(context: Context, texto: String) {
        AlertDialog.Builder(context)
            .setTitle("Mensaje")
            .setMessage(texto)
            .setPositiveButton("Cerrar", null)
            .show()
    }

    /** The versionName of the manifest, which the server checks. */
    fun appVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
