/*
 * Shows an alert screen for an incoming order, with the client, service type, price, destination
 * and straight-line distance, while a sound and a vibration loop. The companion's iniciar packs
 * the order into intent extras, and onCreate reads them back and hides the fields that are absent.
 * Every onResume starts the sound, the vibration and a three-second status poll, and detenerAlerta
 * stops all three. Accept and reject are forwarded to MapaActivity.instanciaActiva.
 */
package com.zalrotro.tutu

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ActividadAlertaServicio : AppCompatActivity() {

    companion object {
        private const val EXTRA_ID_PEDIDO = "extra_id_pedido"
        private const val EXTRA_CLIENTE_NOMBRE = "extra_cliente_nombre"
        private const val EXTRA_TIPO_SERVICIO = "extra_tipo_servicio"
        private const val EXTRA_PRECIO = "extra_precio"
        private const val EXTRA_DESTINO_DIRECCION = "extra_destino_direccion"
        private const val EXTRA_DISTANCIA_KM = "extra_distancia_km"

        private const val INTERVALO_POLLING_MS = 3_000L

        /**
         * Starts the alert for an order. A null price or distance is stored as -1.0 and a null
         * destination as an empty string, and onCreate treats these as absent.
         */
        fun iniciar(context: Context, pedido: MapaActivity.Pedido, distanciaKm: Double?) {
            val intent = Intent(context, ActividadAlertaServicio::class.java).apply {
                putExtra(EXTRA_ID_PEDIDO, pedido.id)
                putExtra(EXTRA_CLIENTE_NOMBRE, pedido.clienteNombre)
                putExtra(EXTRA_TIPO_SERVICIO, pedido.tipoServicio)
                putExtra(EXTRA_PRECIO, pedido.precioEstimado ?: -1.0)
                putExtra(EXTRA_DESTINO_DIRECCION, pedido.destinoDireccion ?: "")
                putExtra(EXTRA_DISTANCIA_KM, distanciaKm ?: -1.0)
            }
            context.startActivity(intent)
        }
    }

    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    private var idPedido: Int = 0
    private var alertaActiva = false

    private val handlerPolling = Handler(Looper.getMainLooper())
    /**
     * Runs on the main thread every INTERVALO_POLLING_MS while alertaActiva is true. Each tick
     * starts one background status request and queues the next tick without waiting for its
     * result.
     */
    private val runnablePolling = object : Runnable {
        override fun run() {
            if (!alertaActiva) return
            consultarEstadoPedido()
            handlerPolling.postDelayed(this, INTERVALO_POLLING_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alerta_servicio)

        idPedido = intent.getIntExtra(EXTRA_ID_PEDIDO, 0)
        // An id of 0 is the getIntExtra default, so a launch without an order id closes the screen
        // before any view is filled.
        if (idPedido == 0) {
            finish()
            return
        }

        val clienteNombre = intent.getStringExtra(EXTRA_CLIENTE_NOMBRE) ?: ""
        val tipoServicio = intent.getStringExtra(EXTRA_TIPO_SERVICIO) ?: ""
        val precio = intent.getDoubleExtra(EXTRA_PRECIO, -1.0)
        val destinoDireccion = intent.getStringExtra(EXTRA_DESTINO_DIRECCION).orEmpty()
        val distanciaKm = intent.getDoubleExtra(EXTRA_DISTANCIA_KM, -1.0)

        findViewById<TextView>(R.id.txtAlertaCliente).text = clienteNombre
        findViewById<TextView>(R.id.txtAlertaTipo).text = "Servicio: $tipoServicio"

        val txtPrecio = findViewById<TextView>(R.id.txtAlertaPrecio)
        // A negative price means none was given. Otherwise the price is rounded to whole units
        // with default-locale grouping, so 12500.0 shows as $12,500 with an English locale.
        txtPrecio.text = if (precio >= 0) "$" + String.format("%,.0f", precio) else "$ --"

        val txtDestino = findViewById<TextView>(R.id.txtAlertaDestino)
        val contenedorDestino = findViewById<View>(R.id.contenedorAlertaDestino)
        if (destinoDireccion.isNotBlank()) {
            txtDestino.text = destinoDireccion
            contenedorDestino.visibility = View.VISIBLE
        } else {
            contenedorDestino.visibility = View.GONE
        }

        val txtDistancia = findViewById<TextView>(R.id.txtAlertaDistancia)
        if (distanciaKm >= 0) {
            txtDistancia.text = String.format("A %.1f km de tu ubicación (línea recta)", distanciaKm)
            txtDistancia.visibility = View.VISIBLE
        } else {
            txtDistancia.visibility = View.GONE
        }

        // Stopping the alert before calling into the map screen ends the sound, vibration and
        // polling even when instanciaActiva is null.
        findViewById<MaterialButton>(R.id.btnAlertaAceptar).setOnClickListener {
            detenerAlerta()
            MapaActivity.instanciaActiva?.aceptarOfertaActual()
            finish()
        }

        findViewById<MaterialButton>(R.id.btnAlertaRechazar).setOnClickListener {
            detenerAlerta()
            MapaActivity.instanciaActiva?.rechazarOfertaActual()
            finish()
        }
    }

    /**
     * Runs after onCreate and after every return from a pause. It recreates the player and
     * vibration that onPause released and posts the first poll immediately.
     */
    override fun onResume() {
        super.onResume()
        alertaActiva = true
        iniciarSonido()
        iniciarVibracion()
        handlerPolling.post(runnablePolling)
    }

    override fun onPause() {
        super.onPause()
        detenerAlerta()
    }

    // Cierra la alerta si el pedido ya no está pendiente
    private fun consultarEstadoPedido() {
        // Each tick makes its request on a new thread. A failure, or an ok value that is not true,
        // leaves the alert open, and the next tick simply tries again.
        Thread {
            try {
                val url = URL("${ConfigServidor.servidor}/api2/tutu/estadopedido?id=$idPedido")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                val json = JSONObject(BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() })
                if (json.optBoolean("ok", false)) {
                    val estado = json.optString("estado", "")
                    // Any state other than exactly Pendiente, including an empty or missing one,
                    // stops the alert and closes it on the UI thread.
                    if (estado != "Pendiente") {
                        runOnUiThread {
                            detenerAlerta()
                            finish()
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }.start()
    }

    private fun iniciarSonido() {
        try {
            // Uses the bundled raw resource tutu_notification when it exists, otherwise the system
            // default notification sound. If create returns null, the ?. calls do nothing.
            val resId = resources.getIdentifier("tutu_notification", "raw", packageName)
            mediaPlayer = if (resId != 0) {
                MediaPlayer.create(this, resId)
            } else {
                MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            }
            mediaPlayer?.isLooping = true
            mediaPlayer?.start()
        } catch (e: Exception) {}
    }

    private fun iniciarVibracion() {
        try {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = getSystemService(VibratorManager::class.java)
                manager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            // The pattern starts at once, vibrates 500 ms and pauses 400 ms. Repeat index 0 loops
            // the whole pattern until cancel() runs in detenerAlerta.
            val patron = longArrayOf(0, 500, 400)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(patron, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(patron, 0)
            }
        } catch (e: Exception) {}
    }

    /**
     * Called from onPause and from the buttons, possibly more than once. After the first call
     * mediaPlayer is null, so later calls only clear the flag, the callbacks and the vibration.
     */
    private fun detenerAlerta() {
        alertaActiva = false
        handlerPolling.removeCallbacksAndMessages(null)
        try { mediaPlayer?.stop() } catch (e: Exception) {}
        mediaPlayer?.release()
        mediaPlayer = null
        vibrator?.cancel()
    }

    /**
     * Back does nothing, so the alert closes only through accept, reject or a status change.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
    }
}
