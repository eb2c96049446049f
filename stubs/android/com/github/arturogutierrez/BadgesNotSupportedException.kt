// Stand-in for the Badges library's BadgesNotSupportedException: thrown where the launcher shows no badges.
package com.github.arturogutierrez

class BadgesNotSupportedException(message: String? = null) : Exception(message)
