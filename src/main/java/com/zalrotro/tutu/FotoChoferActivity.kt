/*
 * Lets a driver take a camera photo, shrinks it to a longest side of at most 800 px as a JPEG, and
 * delivers it as Base64. lanzarCamara has the camera write into a cache file through a
 * FileProvider URI, and procesarFotoTomada reads that file back for compression and preview.
 * confirmarFoto returns the Base64 string as the activity result when no choferId extra was given.
 * Otherwise it posts the photo with the id to the server and finishes only on an ok response.
 */
package com.zalrotro.tutu

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class FotoChoferActivity : AppCompatActivity() {

    companion object {
        // Nombre del extra en el Intent que devuelve la foto
        const val EXTRA_FOTO_BASE64 = "fotoBase64"
        // Id del chofer a registrar (se usa cuando se llama al endpoint directamente)
        const val EXTRA_CHOFER_ID   = "choferId"
    }

    private lateinit var imgPreview : ImageView
    private lateinit var btnTomarFoto: Button
    private lateinit var btnConfirmar: Button
    private lateinit var progress    : ProgressBar

    // Archivo temporal donde la cámara escribe la foto; se guarda por si la pantalla se recrea
    // mientras la cámara está abierta
    private var photoFile: File? = null
    /**
     * Content URI for photoFile that is handed to the camera app. It is needed only to launch the
     * camera, so it is not saved across recreation.
     */
    private var photoUri : Uri?  = null

    // Bytes de la foto ya comprimida, lista para enviar
    private var fotoBytesComprimida: ByteArray? = null

    /**
     * A value of -1, which is also the default when the extra is missing, makes the activity
     * return the photo to the caller instead of uploading it.
     */
    private var choferId = -1

    // ── Launchers ────────────────────────────────────────────────────────────

    private val permisoCamaraLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido ->
        if (concedido) lanzarCamara()
        else Toast.makeText(this, "Necesitamos el permiso de cámara para continuar.", Toast.LENGTH_LONG).show()
    }

    /**
     * The camera writes into photoUri. On success the image is read back from photoFile, which may
     * have been restored after recreation.
     */
    private val tomarFotoLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { tomada ->
        if (tomada) procesarFotoTomada()
        else Toast.makeText(this, "No se pudo tomar la foto. Probá de nuevo.", Toast.LENGTH_SHORT).show()
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_foto_chofer)

        choferId     = intent.getIntExtra(EXTRA_CHOFER_ID, -1)
        // Restores the camera target path saved in onSaveInstanceState, so a photo taken while
        // this screen was recreated can still be processed.
        photoFile    = savedInstanceState?.getString("photoFile")?.let { File(it) }
        imgPreview   = findViewById(R.id.imgPreview)
        btnTomarFoto = findViewById(R.id.btnTomarFoto)
        btnConfirmar = findViewById(R.id.btnConfirmar)
        progress     = findViewById(R.id.progress)

        btnTomarFoto.setOnClickListener {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
            ) lanzarCamara()
            else permisoCamaraLauncher.launch(Manifest.permission.CAMERA)
        }

        btnConfirmar.setOnClickListener { confirmarFoto() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoFile", photoFile?.absolutePath)
    }

    // ── Lógica ───────────────────────────────────────────────────────────────

    private fun lanzarCamara() {
        val dir = File(cacheDir, "fotos").also { it.mkdirs() }
        // Each shot gets a new timestamped file under cache/fotos, so a retake never overwrites an
        // earlier file.
        val archivo = File(dir, "foto_chofer_${System.currentTimeMillis()}.jpg")
        photoFile = archivo

        photoUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", archivo)
        tomarFotoLauncher.launch(photoUri!!)
    }

    private fun procesarFotoTomada() {
        // There is nothing to process when no target file is known, such as after a recreation
        // with no saved path.
        val archivo = photoFile ?: return

        // Comprimir: máx 800px, calidad 70%
        val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(archivo.absolutePath, opciones)

        var sampleSize = 1
        val maxLado = 800
        // Doubles the sample size until both sides, divided by it, fit within 800. For a 4000x3000
        // photo the checks go 4000, 2000, 1000 and stop at 8, giving about 500x375.
        while (opciones.outWidth / sampleSize > maxLado ||
               opciones.outHeight / sampleSize > maxLado) {
            sampleSize *= 2
        }

        // An unreadable file makes decodeFile return null, and the method returns without changing
        // the preview or the stored bytes.
        val bmp = BitmapFactory.decodeFile(
            archivo.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSize }
        ) ?: return

        // Only shrinks: a decoded 1000x750 bitmap gives escala 0.8 and becomes 800x600, while
        // 500x375 gives 1.6 and is kept as is.
        val escala = maxLado.toFloat() / maxOf(bmp.width, bmp.height)
        val escalado = if (escala < 1f)
            Bitmap.createScaledBitmap(bmp,
                (bmp.width * escala).toInt(),
                (bmp.height * escala).toInt(), true)
        else bmp

        val stream = ByteArrayOutputStream()
        escalado.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        fotoBytesComprimida = stream.toByteArray()

        imgPreview.setImageBitmap(escalado)
        btnConfirmar.isEnabled   = true
        btnTomarFoto.text        = "📷 Volver a tomar foto"
    }

    private fun confirmarFoto() {
        val bytes = fotoBytesComprimida ?: run {
            Toast.makeText(this, "Primero tomá una foto.", Toast.LENGTH_SHORT).show()
            return
        }

        // NO_WRAP produces a single line with no line breaks, which is the form both the result
        // extra and the JSON field carry.
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)

        // ── Caso 1: sin choferId ─────────────────────────────────────────────
        // La foto se devuelve en el resultado de la actividad.
        if (choferId == -1) {
            val intent = Intent().apply {
                putExtra(EXTRA_FOTO_BASE64, base64)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
            return
        }

        // ── Caso 2: con choferId ─────────────────────────────────────────────
        // La foto se sube directamente al servidor.
        progress.visibility = View.VISIBLE
        // Disabled while the upload runs so the photo cannot be sent twice, and both failure paths
        // enable it again.
        btnConfirmar.isEnabled = false
        Thread {
            try {
                val conn = URL("${ConfigServidor.servidor}/api2/tutu/subirfoto").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                val body = JSONObject().apply {
                    put("ChoferId", choferId)
                    put("FotoBase64", base64)
                }
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                // HttpURLConnection throws when inputStream is read after an HTTP error status, so
                // such responses end in the catch branch rather than reaching the ok check.
                val respuesta = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                // Views are touched only on the UI thread. An ok response finishes with RESULT_OK
                // and no data, and anything else shows the server's mensaje or a default text.
                runOnUiThread {
                    progress.visibility = View.GONE
                    if (respuesta.optBoolean("ok", false)) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        btnConfirmar.isEnabled = true
                        Toast.makeText(this, respuesta.optString("mensaje", "No se pudo subir la foto."), Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    progress.visibility = View.GONE
                    btnConfirmar.isEnabled = true
                    Toast.makeText(this, "Error al subir la foto: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
