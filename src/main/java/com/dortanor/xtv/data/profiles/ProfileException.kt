package com.dortanor.xtv.data.profiles

/**
 * Error de perfiles; el nombre de [error] es el mensaje de la excepción.
 */
class ProfileException(val error: ProfileError, cause: Throwable? = null) :
    Exception(error.name, cause)
