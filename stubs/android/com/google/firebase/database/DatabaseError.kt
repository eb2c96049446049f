// Stand-in for Firebase Realtime Database's DatabaseError (the in-process tree refuses no read).
package com.google.firebase.database

class DatabaseError internal constructor(val code: Int, val message: String)
