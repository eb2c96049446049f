/*
 * Lists two payment kinds with lowercase names: cash on delivery and cards.
 */
package com.norlafen.appTam_driver.models

enum class PaymentTypes {
    cash_on_delivery, cards
}
