/*
 * Names three order kinds, with constant names kept lowercase as written.
 */
package com.norlafen.appTam_driver.models

enum class OrderType {
    product, service, general
}
