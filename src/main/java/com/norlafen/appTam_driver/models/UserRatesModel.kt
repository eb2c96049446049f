/*
 * Is itself a mutable ArrayList of userRatesModelItem, with no wrapping data field.
 */
package com.norlafen.appTam_driver.models

class UserRatesModel : ArrayList<userRatesModelItem>()
