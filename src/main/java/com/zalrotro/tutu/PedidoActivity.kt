/*
 * Lets a client order a service from their last known location, then follow and cancel it against
 * the TUTU server. A tap on Pedir checks the location permission, reads the last fix and hands
 * type, coordinates and destination to enviarPedido, which stores the returned id in idPedido.
 * While the screen is resumed, runnableEstado polls the order state every 4 s, but only while
 * idPedido is non-zero. cancelarPedido sets idPedido back to 0 on success, which stops the polling
 * requests. Network calls run on plain threads and come back through runOnUiThread, so idPedido is
 * only read and written on the main thread.
 */
package com.zalrotro.tutu

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Pantalla del cliente: pide un servicio desde su ubicación y sigue su estado.
class PedidoActivity : AppCompatActivity() {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var btnPedir: Button
    private lateinit var btnCancelar: Button
    private lateinit var txtEstado: TextView

    // Id del pedido en curso; 0 = todavía no se pidió nada.
    private var idPedido = 0

    /**
     * Bound to the main looper, so runnableEstado runs on the UI thread next to the code that
     * changes idPedido.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Mientras la pantalla se ve, el estado del pedido se consulta cada 4 s.
    private val runnableEstado = object : Runnable {
        // Reschedules itself even when idPedido is 0, so the loop keeps ticking without sending
        // anything; only removeCallbacks in onPause ends it.
        override fun run() {
            if (idPedido != 0) consultarEstado()
            handler.postDelayed(this, 4000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pedido)

        val spTipoServicio = findViewById<Spinner>(R.id.spTipoServicio)
        val txtDestino = findViewById<EditText>(R.id.txtDestino)
        btnPedir = findViewById(R.id.btnPedir)
        btnCancelar = findViewById(R.id.btnCancelar)
        txtEstado = findViewById(R.id.txtEstado)

        // Los mismos tipos con los que se registran los choferes
        spTipoServicio.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            arrayOf("Auto", "Moto Taxi", "Moto Mandado", "Grua", "Mecanico")
        )

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        btnPedir.setOnClickListener {
            // Without fine location, permissions are requested with code 1 and this click ends
            // without asking for a location, so the user has to tap again.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    1
                )
                return@setOnClickListener
            }
            // Disabled before the asynchronous location lookup so a second tap can't send a
            // duplicate order. A null fix, a server refusal or an exception turns it back on; a
            // successful order leaves it off until cancellation succeeds.
            btnPedir.isEnabled = false
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location == null) {
                    btnPedir.isEnabled = true
                    Toast.makeText(this, "No pudimos obtener tu ubicación. Activá el GPS y probá de nuevo.", Toast.LENGTH_LONG).show()
                } else {
                    // The spinner's label is sent as the type, so position 3 sends "Grua".
                    enviarPedido(
                        spTipoServicio.selectedItem.toString(),
                        location.latitude,
                        location.longitude,
                        txtDestino.text.toString().trim()
                    )
                }
            }
        }

        btnCancelar.setOnClickListener { cancelarPedido() }
    }

    override fun onResume() {
        super.onResume()
        handler.post(runnableEstado)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(runnableEstado)
    }

    private fun enviarPedido(tipo: String, lat: Double, lng: Double, destino: String) {
        Thread {
            try {
                val url = URL("${ConfigServidor.servidor}/api2/tutu/nuevopedido")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true

                val json = JSONObject()
                json.put("DispositivoId", DispositivoUtil.obtenerId(this))
                json.put("TipoServicio", tipo)
                json.put("Latitud", lat)
                json.put("Longitud", lng)
                // A blank destination goes out as JSON null rather than as an empty string.
                json.put("DestinoDireccion", if (destino.isBlank()) JSONObject.NULL else destino)

                conn.outputStream.use { it.write(json.toString().toByteArray()) }
                // getInputStream throws for an HTTP error status, and a body that is not JSON
                // makes the JSONObject constructor throw. Both end up in the catch below.
                val respuesta = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })

                runOnUiThread {
                    if (respuesta.optBoolean("ok", false)) {
                        // Once the id is set, the next tick of runnableEstado starts querying this
                        // order.
                        idPedido = respuesta.getInt("id")
                        txtEstado.text = "Pedido enviado, buscando prestador..."
                        btnCancelar.visibility = View.VISIBLE
                    } else {
                        btnPedir.isEnabled = true
                        Toast.makeText(this, respuesta.optString("mensaje", "No se pudo enviar el pedido."), Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btnPedir.isEnabled = true
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun consultarEstado() {
        // The id is copied before the thread starts, so a cancellation in the meantime doesn't
        // change which order this request asks about.
        val id = idPedido
        Thread {
            try {
                val url = URL("${ConfigServidor.servidor}/api2/tutu/estadopedido?id=$id")
                // URL.readText issues a plain GET. A reply without ok true leaves the text as it
                // is, and the next tick tries again.
                val json = JSONObject(url.readText())
                if (json.optBoolean("ok", false)) {
                    runOnUiThread { txtEstado.text = "Estado: ${json.optString("estado")}" }
                }
            } catch (_: Exception) {
                // Se vuelve a intentar en la próxima consulta
            }
        }.start()
    }

    private fun cancelarPedido() {
        val id = idPedido
        // With no order in progress there is nothing to cancel, and no request is made.
        if (id == 0) return
        // Disabled while the request is in flight; each outcome below turns it back on.
        btnCancelar.isEnabled = false
        Thread {
            try {
                val url = URL("${ConfigServidor.servidor}/api2/tutu/cancelarpedido?id=$id")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                // POST with no body: doOutput is not set and nothing is written before the
                // response is read.
                val respuesta = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })

                runOnUiThread {
                    btnCancelar.isEnabled = true
                    if (respuesta.optBoolean("ok", false)) {
                        // Resetting the id to 0 stops the polling requests and lets Pedir start a
                        // new order.
                        idPedido = 0
                        txtEstado.text = "Estado: Cancelado"
                        btnCancelar.visibility = View.GONE
                        btnPedir.isEnabled = true
                    } else {
                        Toast.makeText(this, respuesta.optString("mensaje", "No se pudo cancelar el pedido."), Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btnCancelar.isEnabled = true
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
