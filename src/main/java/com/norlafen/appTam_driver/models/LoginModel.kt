/*
 * Immutable login result holding a token, a user and errors, and it can be Java-serialized.
 */
package com.norlafen.appTam_driver.models

import java.io.Serializable

data class LoginModel(val token:String, val data: User, val errors:Errors):
    Serializable {
}
