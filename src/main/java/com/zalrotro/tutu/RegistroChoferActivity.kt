/*
 * Collects a driver's registration data, a camera photo and acceptance of the terms, then posts
 * them as JSON to the server on a background thread. The photo comes back from FotoChoferActivity
 * as a Base64 string through an activity-result launcher. It is kept in fotoBase64, previewed in
 * an ImageView, and later both gates and feeds the submission. The send button is disabled while
 * the request runs and re-enabled on the UI thread after a rejection, a success or an exception. A
 * reply starting with "ERROR" shows a rejection dialog; any other reply shows payment instructions
 * with a button that opens a prefilled wa.me chat.
 */
package com.zalrotro.tutu

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class RegistroChoferActivity : AppCompatActivity() {

    /**
     * Base64 image text returned by the photo screen. It is null until a photo comes back, and the
     * send handler refuses to submit while it is null.
     */
    private var fotoBase64: String? = null

    /**
     * Registered as a field initializer, so it exists before the activity is started, as the
     * Activity Result API requires. Results other than RESULT_OK, such as the user backing out,
     * leave fotoBase64 unchanged.
     */
    private val fotoChoferLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { resultado ->
            if (resultado.resultCode == RESULT_OK) {
                // An OK result without the extra sets fotoBase64 to null, so the send handler asks
                // for a photo again.
                fotoBase64 = resultado.data?.getStringExtra(FotoChoferActivity.EXTRA_FOTO_BASE64)
                fotoBase64?.let { base64 ->
                    val bytes  = Base64.decode(base64, Base64.NO_WRAP)
                    // decodeByteArray yields null when the bytes are not a decodable image, and
                    // passing that to setImageBitmap leaves the preview empty.
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    val img    = findViewById<ImageView>(R.id.imgFotoChofer)
                    img.setImageBitmap(bitmap)
                    img.visibility = View.VISIBLE
                    // The new label tells the user that another tap replaces the current photo.
                    findViewById<Button>(R.id.btnTomarFoto).text = "📷 Volver a tomar foto"
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_registro_chofer)
        super.onCreate(savedInstanceState)
        val txtNombre = findViewById<EditText>(R.id.txtNombre)
        val txtTelefono = findViewById<EditText>(R.id.txtTelefono)
        val txtDni      = findViewById<EditText>(R.id.txtDni)
        val txtPatente = findViewById<EditText>(R.id.txtPatente)
        val txtMarca = findViewById<EditText>(R.id.txtMarca)
        val txtColor = findViewById<EditText>(R.id.txtColor)
        val spTipo = findViewById<Spinner>(R.id.spTipo)

        // The selected string is sent verbatim as "Tipo" and also placed unencoded in the wa.me
        // message, so these labels double as the values the server receives.
        spTipo.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            arrayOf("Auto", "Moto Taxi", "Moto Mandado", "Grua", "Mecanico")
        )

        val btnTomarFoto  = findViewById<Button>(R.id.btnTomarFoto)
        val chkTerminos = findViewById<CheckBox>(R.id.chkTerminos)
        val txtVerTerminos = findViewById<TextView>(R.id.txtVerTerminos)

        btnTomarFoto.setOnClickListener {
            val intent = Intent(this, FotoChoferActivity::class.java)
            // -1 is passed as the driver id, so the photo screen receives no real id from this
            // screen.
            intent.putExtra(FotoChoferActivity.EXTRA_CHOFER_ID, -1)
            fotoChoferLauncher.launch(intent)
        }
        txtVerTerminos.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Términos y Condiciones")
                .setMessage(TerminosTexto.TEXTO)
                .setPositiveButton("Cerrar", null)
                .show()
        }

        val btnEnviar = findViewById<Button>(R.id.btnEnviar)

        // The checks run in order: DNI, then photo, then terms. The first failure shows a toast
        // and returns before the button is disabled. Only the DNI is trimmed; the other fields are
        // sent as typed, possibly empty.
        btnEnviar.setOnClickListener {
            val nombre   = txtNombre.text.toString()
            val telefono = txtTelefono.text.toString()
            val dni      = txtDni.text.toString().trim()
            val patente  = txtPatente.text.toString()
            val marca    = txtMarca.text.toString()
            val color    = txtColor.text.toString()
            val tipo     = spTipo.selectedItem.toString()

            if (dni.isEmpty()) {
                Toast.makeText(this, "Debés ingresar tu DNI para registrarte.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            if (fotoBase64 == null) {
                Toast.makeText(this, "Debés tomarte una foto con la cámara para registrarte.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (!chkTerminos.isChecked) {
                Toast.makeText(this, "Debés aceptar los Términos y Condiciones para registrarte.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Disabled before the thread starts, so a second tap cannot launch a duplicate request
            // while the first is in flight.
            btnEnviar.isEnabled = false

            // Android forbids network calls on the main thread, so the request runs on a plain
            // Thread. Views are touched only inside runOnUiThread.
            Thread {
                try {
                    val url = URL("${ConfigServidor.servidor}/api2/tutu/registrochofer")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true
                    val dispositivoId = DispositivoUtil.obtenerId(this)

                    val json = JSONObject()
                    json.put("Nombre", nombre)
                    json.put("Telefono",   telefono)
                    json.put("Dni",        dni)
                    json.put("Patente",    patente)
                    json.put("Marca",      marca)
                    json.put("Color",      color)
                    json.put("Tipo",       tipo)
                    json.put("DispositivoId", dispositivoId)
                    json.put("AceptoTerminos", true)
                    json.put("FotoBase64", fotoBase64)

                    // Kotlin's toByteArray encodes as UTF-8, which keeps accented names intact.
                    // Closing the stream with use ends the request body before the response is
                    // read.
                    conn.outputStream.use { outputStream ->
                        outputStream.write(json.toString().toByteArray())
                        outputStream.flush()
                    }

                    // For HTTP error statuses, HttpURLConnection.getInputStream throws. Those
                    // cases go to the catch below and show a toast instead of the rejection
                    // dialog.
                    val respuesta = conn.inputStream.bufferedReader().use { it.readText() }

                    // El servidor informa el rechazo con una respuesta que empieza con "ERROR"
                    if (respuesta.trim().startsWith("ERROR")) {
                        runOnUiThread {
                            btnEnviar.isEnabled = true
                            // Si la pantalla ya se cerró (rotación o salida), no hay ventana para el diálogo.
                            if (isFinishing || isDestroyed) return@runOnUiThread
                            // The text shown to the user drops the leading "ERROR:". For example,
                            // "ERROR: DNI ya registrado" becomes "DNI ya registrado". A reply like
                            // "ERROR sin cuenta" has no colon, so it is shown whole.
                            android.app.AlertDialog.Builder(this)
                                .setTitle("No se pudo registrar")
                                .setMessage(respuesta.removePrefix("ERROR:").trim())
                                .setPositiveButton("Entendido", null)
                                .show()
                        }
                        return@Thread
                    }

                    // Any reply not starting with "ERROR", including an empty body, is treated as
                    // a successful submission.
                    runOnUiThread {
                        btnEnviar.isEnabled = true
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        android.app.AlertDialog.Builder(this)
                            .setTitle("Solicitud enviada")
                            .setMessage(
                                "Su solicitud fue enviada correctamente.\n\n" +
                                        "Para activar su cuenta realice la transferencia al alias:\n\n" +
                                        "CUENTA.EJEMPLO\n\n" +
                                        "Una vez validado el pago, su cuenta será habilitada por administración.\n\n" +
                                        "Consultas y soporte:\n" +
                                        "📧 soporte@ejemplo.example\n" +
                                        "📱 +54 9 1111 111111"
                            )
                            .setPositiveButton("VALIDAR CUENTA") { _, _ ->
                                val mensaje = "Hola, realicé la solicitud de registro como chofer en TUTU.%0A%0A" +
                                        "Nombre: ${Uri.encode(nombre)}%0A" +
                                        "Patente: ${Uri.encode(patente)}%0A" +
                                        "Tipo: $tipo%0A%0A" +
                                        "Alias: Ejemplo - Adjunto comprobante para validación."
                                // The %0A sequences in the message are already-encoded line breaks
                                // for the wa.me text parameter. The typed name and plate are
                                // encoded, so a "&" or "#" in them does not cut the message.
                                val url = "https://wa.me/1111111111?text=$mensaje"
                                // ACTION_VIEW hands the wa.me link to whatever app handles it,
                                // typically a messaging app or the browser.
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                            .show()
                    }

                } catch (ex: Exception) {
                    // Covers connection failures, HTTP error statuses and JSON errors. Re-enabling
                    // the button lets the user retry with the form and photo still in place.
                    runOnUiThread {
                        btnEnviar.isEnabled = true
                        Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }
    }
}
