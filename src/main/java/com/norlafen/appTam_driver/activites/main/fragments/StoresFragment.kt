package com.norlafen.appTam_driver.activites.main.fragments

/**
 * Argument bundle keys. Private top-level, so each fragment file defines its own.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
