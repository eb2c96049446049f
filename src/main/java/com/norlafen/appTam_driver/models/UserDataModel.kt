/*
 * Wraps one UserData record under a data field, rather than a list.
 */
package com.norlafen.appTam_driver.models

data class UserDataModel(
    val data: UserData
)
