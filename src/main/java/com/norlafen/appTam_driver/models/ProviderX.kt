package com.norlafen.appTam_driver.models

/**
 * The provider of a newly sent offer has the shape of Provider.
 */
typealias ProviderX = Provider
