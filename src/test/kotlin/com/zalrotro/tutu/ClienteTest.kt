package com.zalrotro.tutu

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClienteTest : ConServidor() {

    @Test
    fun registroConCamposEnBlancoMarcaCadaUnoYNoEnviaNada() {
        val registro = Robolectric.buildActivity(RegistroClienteActivity::class.java).setup().get()
        registro.findViewById<EditText>(R.id.txtTelefono).setText("   ")
        registro.findViewById<Button>(R.id.btnContinuar).performClick()

        assertNotNull(registro.findViewById<EditText>(R.id.txtNombre).error)
        assertNotNull(registro.findViewById<EditText>(R.id.txtTelefono).error)
        assertTrue(servidor.recibidos.isEmpty())
    }
}
