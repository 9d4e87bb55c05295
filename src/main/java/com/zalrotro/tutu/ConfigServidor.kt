package com.zalrotro.tutu

// Dirección del servidor de TUTU y de la API de mapas. Se pueden cambiar con las propiedades
// del sistema tutu.servidor y tutu.mapas, por ejemplo para apuntar a un servidor de prueba.
object ConfigServidor {
    val servidor: String get() = System.getProperty("tutu.servidor", "https://servidor.example")
    val mapas: String get() = System.getProperty("tutu.mapas", "https://maps.googleapis.com")
}
