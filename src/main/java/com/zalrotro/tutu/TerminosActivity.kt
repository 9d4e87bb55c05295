/*
 * Shows the terms text and lets the driver accept it. The checkbox gates the accept button, and a
 * click posts the driver id from the launching intent to the server on a background thread. The
 * JSON reply decides the outcome on the UI thread. An "ok" of true sets RESULT_OK and closes the
 * screen; anything else, or any exception, hides the progress bar, re-enables the button and shows
 * a toast.
 */
package com.zalrotro.tutu

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class TerminosActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_CHOFER_ID = "choferId"
    }

    /**
     * Read from EXTRA_CHOFER_ID in onCreate; it stays -1 when the caller omits the extra, and that
     * value is still sent.
     */
    private var choferId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terminos)

        choferId = intent.getIntExtra(EXTRA_CHOFER_ID, -1)

        val txtTerminos = findViewById<TextView>(R.id.txtTerminos)
        val chkTerminos = findViewById<CheckBox>(R.id.chkTerminos)
        val btnAceptar  = findViewById<Button>(R.id.btnAceptar)
        val progress    = findViewById<ProgressBar>(R.id.progress)

        txtTerminos.text = TerminosTexto.TEXTO

        // The button's enabled state follows the checkbox exactly, so accepting requires a tick.
        chkTerminos.setOnCheckedChangeListener { _, checked ->
            btnAceptar.isEnabled = checked
        }

        btnAceptar.setOnClickListener {
            progress.visibility = android.view.View.VISIBLE
            // The button is disabled while the request runs, so repeated taps cannot send a second
            // POST; every failure path turns it back on.
            btnAceptar.isEnabled = false
            // Network calls cannot run on Android's main thread, and views may only be touched
            // there, so results come back through runOnUiThread.
            Thread {
                try {
                    val url  = URL("${ConfigServidor.servidor}/api2/tutu/aceptarterminos")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true

                    val body = JSONObject()
                    body.put("ChoferId", choferId)

                    conn.outputStream.use { it.write(body.toString().toByteArray()) }

                    // A status of 400 or above makes inputStream throw, so server errors land in
                    // the catch block rather than here.
                    val resp = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })

                    runOnUiThread {
                        progress.visibility = android.view.View.GONE
                        // A missing "ok" key counts as a refusal; the server's "mensaje" is shown
                        // when present.
                        if (resp.optBoolean("ok", false)) {
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            btnAceptar.isEnabled = true
                            Toast.makeText(
                                this,
                                resp.optString("mensaje", "No se pudo registrar la aceptación."),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        progress.visibility = android.view.View.GONE
                        btnAceptar.isEnabled = true
                        Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }
    }
}
