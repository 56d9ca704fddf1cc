/*
 * Signals an expired pairing code as an IllegalStateException with a fixed message.
 */
package com.dortanor.xtv.data.repository

class PairingExpiredException : IllegalStateException("El código caducó")
