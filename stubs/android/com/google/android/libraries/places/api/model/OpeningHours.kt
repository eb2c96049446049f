// Stand-in for the Places SDK's OpeningHours: one line of text per weekday.
package com.google.android.libraries.places.api.model

class OpeningHours internal constructor(val weekdayText: List<String>)
