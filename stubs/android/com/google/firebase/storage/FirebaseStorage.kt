// Stand-in for Firebase Storage: uploads are kept as files in the app's files dir ("firebase-storage").
package com.google.firebase.storage

import com.google.firebase.FirebaseApp
import java.io.File

class FirebaseStorage private constructor() {
    val reference: StorageReference
        get() = StorageReference(File(FirebaseApp.getInstance().applicationContext.filesDir, "firebase-storage"))

    companion object {
        private val storage by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = storage
    }
}
