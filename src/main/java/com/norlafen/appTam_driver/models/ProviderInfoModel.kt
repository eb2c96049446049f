/*
 * Groups lists of Bank, CarYear and Car records together, without implementing Serializable.
 */
package com.norlafen.appTam_driver.models

data class ProviderInfoModel(
    val banks: List<Bank>,
    val car_years: List<CarYear>,
    val cars: List<Car>
)
