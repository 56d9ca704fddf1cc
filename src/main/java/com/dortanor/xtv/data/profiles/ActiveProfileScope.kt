/*
 * Holds the active profile id in one volatile field, which stays null until something sets it.
 */
package com.dortanor.xtv.data.profiles

/**
 * Id del profile activo, leído por repositories SINCRÓNICOS.
 * [@Volatile]: se escribe y se lee desde hilos/corrutinas distintos; no necesitamos
 * atomicidad multi-campo (un valor a la vez).
 */
object ActiveProfileScope {
    @Volatile
    var id: String? = null
}
