// Stand-in for Firebase's Kotlin entry point (Firebase.storage and the like hang off it).
package com.google.firebase.ktx

object Firebase
