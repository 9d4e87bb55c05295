/*
 * Registers a passenger by name and phone number. Once both fields are non-blank, it posts them
 * with a device id as JSON on a background thread. On success, it returns to the UI thread, stores
 * both values in the "TUTU" shared preferences, shows the server's reply as a toast and opens
 * PedidoActivity. The form rows animate in when the screen is created.
 */
package com.zalrotro.tutu

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class RegistroClienteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registro_cliente)

        val txtNombre = findViewById<EditText>(R.id.txtNombre)
        val txtTelefono = findViewById<EditText>(R.id.txtTelefono)
        val btnContinuar = findViewById<Button>(R.id.btnContinuar)

        btnContinuar.setOnClickListener {
            val nombre = txtNombre.text.toString()
            val telefono = txtTelefono.text.toString()
            // isBlank rejects whitespace-only input too. Each empty field gets its own inline
            // error, and a single toast explains both.
            if (nombre.isBlank() || telefono.isBlank()) {
                if (nombre.isBlank()) txtNombre.error = "Ingresá tu nombre"
                if (telefono.isBlank()) txtTelefono.error = "Ingresá tu teléfono"
                Toast.makeText(this, "Completá tu nombre y teléfono para continuar.", Toast.LENGTH_SHORT).show()
            } else {
                // Disabled to block duplicate requests. It is re-enabled only on an exception, so
                // after a success it stays disabled.
                btnContinuar.isEnabled = false
                Thread {
                    try {
                        val dispositivoId = DispositivoUtil.obtenerId(this)

                        val url = URL("${ConfigServidor.servidor}/api2/tutu/registrocliente")
                        val conn = url.openConnection() as HttpURLConnection

                        conn.requestMethod = "POST"
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.doOutput = true

                        val json = JSONObject()
                        json.put("Nombre", nombre)
                        json.put("Telefono", telefono)
                        json.put("DispositivoId", dispositivoId)

                        conn.outputStream.use { outputStream ->
                            outputStream.write(json.toString().toByteArray())
                            outputStream.flush()
                        }

                        // The reply body is not inspected: any successful status counts as
                        // registration. Error statuses make getInputStream throw into the catch.
                        val respuesta =
                            conn.inputStream.bufferedReader().use { it.readText() }

                        runOnUiThread {
                            // The values are stored as typed, untrimmed. apply writes them
                            // asynchronously, which is fine because PedidoActivity runs in the
                            // same process and reads the in-memory copy.
                            val prefs = getSharedPreferences("TUTU", MODE_PRIVATE).edit()
                            prefs.putString("cliente_nombre", nombre)
                            prefs.putString("cliente_telefono", telefono)
                            prefs.apply()
                            Toast.makeText(this, respuesta, Toast.LENGTH_LONG).show()

                            val intent = Intent(this, PedidoActivity::class.java)
                            // This activity is not finished, so the registration screen remains on
                            // the back stack beneath the order screen.
                            startActivity(intent)

                        }

                    } catch (e: Exception) {
                        runOnUiThread {
                            btnContinuar.isEnabled = true
                            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }.start()
            }
        }
        iniciarAnimacionesRegistro()
    }
    /**
     * Animates each row to full opacity and zero vertical offset. It only has a visible effect if
     * the layout starts these views faded or shifted.
     */
    private fun iniciarAnimacionesRegistro() {
        val campos = listOf(
            findViewById<View>(R.id.campoNombre),
            findViewById<View>(R.id.campoTelefono),
            findViewById<View>(R.id.btnContinuar)
        )
        // Staggered start delays of 150, 260 and 370 ms, with 380 ms durations, mean the button
        // finishes appearing at 750 ms.
        campos.forEachIndexed { i, v ->
            v.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(150L + (i * 110L))
                .setDuration(380)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }
}
