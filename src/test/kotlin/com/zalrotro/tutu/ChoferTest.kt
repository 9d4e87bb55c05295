/*
 * Robolectric tests of the driver flows against a fresh test server. They cover the registration
 * checks and request, taking and compressing the photo, uploading it, the login chain through
 * terms and photo to the map, the terms screen and location tracking. The helpers imitate the
 * camera by writing a real JPEG into the file the app hands to the capture intent. They also
 * answer activities started for a result through the shadow activity.
 */
package com.zalrotro.tutu

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.provider.MediaStore
import android.util.Base64
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Native graphics mode makes Bitmap.compress and BitmapFactory produce real images, which the
 * width check on the returned JPEG needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChoferTest : ConServidor() {

    /**
     * The choferId extra is only added when given, so null means an intent without the key at all.
     */
    private fun abrir(clase: Class<out Activity>, choferId: Int? = null): Activity {
        val intent = Intent(app, clase)
        if (choferId != null) intent.putExtra("choferId", choferId)
        return Robolectric.buildActivity(clase, intent).setup().get()
    }

    /**
     * Returns RESULT_OK with no data for the capture request. The app reads the image from the
     * file abrirCamara wrote.
     */
    private fun tomarFoto(foto: Activity) = shadowOf(foto).receiveResult(abrirCamara(foto).intent, Activity.RESULT_OK, null)

    // Saca la foto como lo haría la cámara: escribe un JPEG en el archivo que le pasó la app
    private fun abrirCamara(foto: Activity): ShadowActivity.IntentForResult {
        // FileProvider guarda sus carpetas en un static, y cada test de Robolectric tiene otra
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The permission is granted first, so the click goes straight to the capture intent
        // instead of a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        foto.findViewById<Button>(R.id.btnTomarFoto).performClick()
        val captura = shadowOf(foto).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.intent.action)
        // The output URI must use the app's fileprovider authority. Its last segment is the file
        // name inside cacheDir/fotos, where the fake camera writes.
        val salida = captura.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.zalrotro.tutu.fileprovider", salida.authority)
        val archivo = File(File(foto.cacheDir, "fotos"), salida.lastPathSegment!!)
        // A 1000×750 source. The photo test expects 500 px of width after the app processes it.
        archivo.outputStream().use { Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return captura
    }

    /**
     * Fills name, DNI and plate, then answers the photo screen, which registration starts for a
     * result with choferId -1, using a fixed Base64 string. Clearing the started activities makes
     * later siguiente() calls see only new launches.
     */
    private fun completarRegistro(registro: Activity, dni: String) {
        registro.findViewById<EditText>(R.id.txtNombre).setText("Luis Díaz")
        registro.findViewById<EditText>(R.id.txtDni).setText(dni)
        registro.findViewById<EditText>(R.id.txtPatente).setText("AB123CD")
        registro.findViewById<Button>(R.id.btnTomarFoto).performClick()
        val pedido = shadowOf(registro).nextStartedActivityForResult
        assertEquals(-1, pedido.intent.getIntExtra("choferId", 0))
        shadowOf(registro).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().putExtra("fotoBase64", "AAEC"))
        shadowOf(app).clearNextStartedActivities()
    }

    @Test
    fun registroRevisaDniFotoYTerminosEnEseOrden() {
        val registro = abrir(RegistroChoferActivity::class.java)
        val enviar = registro.findViewById<Button>(R.id.btnEnviar)
        enviar.performClick()
        assertEquals("Debés ingresar tu DNI para registrarte.", toast())
        completarRegistro(registro, " 40111222 ")
        registro.findViewById<EditText>(R.id.txtDni).setText("")
        enviar.performClick()
        assertEquals("Debés ingresar tu DNI para registrarte.", toast())
        registro.findViewById<EditText>(R.id.txtDni).setText("40111222")
        enviar.performClick()
        assertEquals("Debés aceptar los Términos y Condiciones para registrarte.", toast())
        assertTrue(servidor.recibidos.isEmpty())
    }

    @Test
    fun registroSinFotoLaPide() {
        val registro = abrir(RegistroChoferActivity::class.java)
        registro.findViewById<EditText>(R.id.txtDni).setText("40111222")
        registro.findViewById<Button>(R.id.btnEnviar).performClick()
        assertEquals("Debés tomarte una foto con la cámara para registrarte.", toast())
    }

    @Test
    fun registroEnviaLaSolicitudYMuestraElPagoOElError() {
        // The controller is kept so the last part can destroy the screen while a request is
        // pending.
        val controlador = Robolectric.buildActivity(RegistroChoferActivity::class.java).setup()
        val registro = controlador.get()
        completarRegistro(registro, "40111222")
        registro.findViewById<CheckBox>(R.id.chkTerminos).isChecked = true
        registro.findViewById<Button>(R.id.btnEnviar).performClick()
        esperar { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Each server log entry ends with " {" and the JSON body. Cutting there and putting the
        // brace back recovers what was sent; unfilled fields arrive as empty strings and Tipo as
        // "Auto".
        val enviado = JSONObject(servidor.recibidos.single().substringAfter(" {").let { "{$it" })
        assertEquals(listOf("Luis Díaz", "", "40111222", "AB123CD", "", "", "Auto", DispositivoUtil.obtenerId(app), true, "AAEC"),
            listOf("Nombre", "Telefono", "Dni", "Patente", "Marca", "Color", "Tipo", "DispositivoId", "AceptoTerminos", "FotoBase64").map { enviado.get(it) })
        // The positive button of the result dialog starts an https view intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar { siguiente()?.data?.toString()?.startsWith("https://wa.me/") == true }

        // After a reset, getLatestAlertDialog only sees the new dialog. Sending the same DNI again
        // yields the server's duplicate message.
        ShadowAlertDialog.reset()
        registro.findViewById<Button>(R.id.btnEnviar).performClick()
        esperar { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Ya hay un chofer registrado con el DNI 40111222.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // La pantalla se cierra (rotación o salida) antes de la respuesta: no se abre el diálogo
        ShadowAlertDialog.reset()
        registro.findViewById<EditText>(R.id.txtDni).setText("40111333")
        synchronized(servidor) {   // el servidor de prueba no contesta hasta que se cierra la pantalla
            registro.findViewById<Button>(R.id.btnEnviar).performClick()
            controlador.pause().stop().destroy()
        }
        // Holding the server's monitor keeps it from replying until the screen is destroyed. The
        // send button coming back on shows the late response was handled without opening a dialog.
        esperar { registro.findViewById<Button>(R.id.btnEnviar).isEnabled }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun fotoSinIdPidePermisoYDevuelveElJpegComprimido() {
        // Without choferId the photo screen uploads nothing and returns the JPEG in its result.
        val foto = abrir(FotoChoferActivity::class.java)
        foto.findViewById<Button>(R.id.btnConfirmar).performClick()
        assertEquals("Primero tomá una foto.", toast())
        foto.findViewById<Button>(R.id.btnTomarFoto).performClick()
        // Without the camera permission, tapping the button only requests it.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(foto).lastRequestedPermission.requestedPermissions)

        tomarFoto(foto)
        assertTrue(foto.findViewById<Button>(R.id.btnConfirmar).isEnabled)
        foto.findViewById<Button>(R.id.btnConfirmar).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(foto).resultCode)
        val jpeg = Base64.decode(shadowOf(foto).resultIntent.getStringExtra("fotoBase64"), Base64.NO_WRAP)
        // The 1000 px source comes back 500 px wide after the app's compression.
        assertEquals(500, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)

        // La pantalla se recrea (rotación) mientras la cámara está abierta: la foto igual llega
        val controlador = Robolectric.buildActivity(FotoChoferActivity::class.java).setup()
        val captura = abrirCamara(controlador.get())
        // The screen is recreated while the camera is open, and the result goes to the new
        // instance under the original request code. An enabled confirm button shows the capture
        // file was still found.
        controlador.recreate()
        shadowOf(controlador.get()).callOnActivityResult(captura.requestCode, Activity.RESULT_OK, null)
        assertTrue(controlador.get().findViewById<Button>(R.id.btnConfirmar).isEnabled)
    }

    @Test
    fun fotoConIdLaSubeOMuestraElMensaje() {
        // With id 3 the photo is uploaded, the screen finishes with RESULT_OK and the server
        // stores it for that driver. With id 99 the server's message is shown and the screen stays
        // open.
        val foto = abrir(FotoChoferActivity::class.java, 3)
        tomarFoto(foto)
        foto.findViewById<Button>(R.id.btnConfirmar).performClick()
        esperar { foto.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(foto).resultCode)
        assertNotNull(servidor.choferes.first { it.id == 3 }.foto)

        val otra = abrir(FotoChoferActivity::class.java, 99)
        tomarFoto(otra)
        otra.findViewById<Button>(R.id.btnConfirmar).performClick()
        esperar { toast() == "No existe ese chofer." }
        assertFalse(otra.isFinishing)
    }

    @Test
    fun loginPasaPorTerminosYFotoAntesDelMapa() {
        val login = abrir(MainActivity::class.java)
        fun ingresar(usuario: String, clave: String) {
            login.findViewById<EditText>(R.id.txtUsuario).setText(usuario)
            login.findViewById<EditText>(R.id.txtPassword).setText(clave)
            login.findViewById<Button>(R.id.btnLogin).performClick()
        }
        // Una respuesta que no es JSON (acá, la descarga de prueba del APK) termina en un aviso
        System.setProperty("tutu.servidor", "${servidor.url}/descargas/tutu.apk?")
        ingresar("carlos", "auto123")
        esperar { toast()?.contains("JSONObject") == true }
        System.setProperty("tutu.servidor", servidor.url)

        ingresar("carlos", "mala")
        esperar { toast() == "Login incorrecto" }

        // A new user is given id 3, which goes to the "TUTU" preferences. The chain then runs
        // terms, photo and map, each step starting only after the previous one returns RESULT_OK.
        ingresar("nuevo", "nuevo123")
        esperar { shadowOf(login).peekNextStartedActivityForResult() != null }
        val terminos = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(TerminosActivity::class.java.name, terminos.component!!.className)
        assertEquals(3, terminos.getIntExtra("choferId", 0))
        assertEquals(3, app.getSharedPreferences("TUTU", Context.MODE_PRIVATE).getInt("id", 0))
        shadowOf(login).receiveResult(terminos, Activity.RESULT_OK, null)
        val foto = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(FotoChoferActivity::class.java.name, foto.component!!.className)
        assertEquals(3, foto.getIntExtra("choferId", 0))
        shadowOf(login).receiveResult(foto, Activity.RESULT_OK, null)
        assertEquals(MapaActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun terminosSeMuestranYElCheckHabilitaAceptar() {
        val terminos = abrir(TerminosActivity::class.java, 3)
        val aceptar = terminos.findViewById<Button>(R.id.btnAceptar)
        // The terms text comes from TerminosTexto.TEXTO, and Aceptar stays disabled until the box
        // is checked.
        assertEquals(TerminosTexto.TEXTO, terminos.findViewById<TextView>(R.id.txtTerminos).text.toString())
        assertFalse(aceptar.isEnabled)
        terminos.findViewById<CheckBox>(R.id.chkTerminos).isChecked = true
        assertTrue(aceptar.isEnabled)
    }

    @Test
    fun terminosAceptadosCierranConOkOMuestranElMensaje() {
        // Accepting for driver 3 finishes with RESULT_OK and sets the flag on the server. For an
        // unknown id the message is shown and the button is enabled again for another try.
        val terminos = abrir(TerminosActivity::class.java, 3)
        terminos.findViewById<Button>(R.id.btnAceptar).performClick()
        esperar { terminos.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(terminos).resultCode)
        assertTrue(servidor.choferes.first { it.id == 3 }.aceptoTerminos)

        val otro = abrir(TerminosActivity::class.java, 99)
        otro.findViewById<Button>(R.id.btnAceptar).performClick()
        esperar { toast() == "No existe ese chofer." }
        assertTrue(otro.findViewById<Button>(R.id.btnAceptar).isEnabled)
    }

    @Test
    fun trackingDelLoginPidePermisoYLuegoEnviaLaUbicacion() {
        // A session id must be stored before tracking, since it is sent as choferId=1.
        app.getSharedPreferences("TUTU", Context.MODE_PRIVATE).edit().putInt("id", 1).commit()
        val login = abrir(MainActivity::class.java) as MainActivity
        // The first call, without permission, only requests fine location. The second, after the
        // grant, starts the updates that the simulated fix then feeds.
        login.iniciarTracking()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(login).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        login.iniciarTracking()
        val gps = app.getSystemService(LocationManager::class.java)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -32.95; longitude = -60.64 })
        esperar { recibio("GET /api2/tutu/miviaje?choferId=1") && servidor.choferes[0].lat == -32.95 }
    }
}
