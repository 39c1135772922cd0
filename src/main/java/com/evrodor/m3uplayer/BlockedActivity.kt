package com.evrodor.m3uplayer

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Shown when the player's access check denies; BLOCK_REASON names an AccessResult.Reason. */
class BlockedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked)

        val reasonText: TextView = findViewById(R.id.blockedReasonText)
        reasonText.text = when (intent.getStringExtra("BLOCK_REASON")) {
            "VERSION" -> "Esta versión de la aplicación ya no es compatible. Actualícela para seguir viendo."
            "BLOCKED" -> "Su cuenta está bloqueada. Comuníquese con su proveedor."
            else -> "No se pudo verificar el acceso. Intente de nuevo más tarde."
        }
    }
}
