// Stand-in for Firebase Storage's StorageReference: a file under the stand-in's storage dir.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(internal val file: File) {

    fun child(pathString: String): StorageReference = StorageReference(File(file, pathString))

    /** Copies the content at [uri] into this reference's file. */
    fun putFile(uri: Uri): UploadTask {
        val task = UploadTask()
        try {
            val input = FirebaseApp.getInstance().applicationContext.contentResolver.openInputStream(uri)
                ?: throw FileNotFoundException(uri.toString())
            input.use { source ->
                file.parentFile?.mkdirs()
                file.outputStream().use { source.copyTo(it) }
            }
            task.complete(UploadTask.TaskSnapshot(this), null)
        } catch (e: Exception) {
            task.complete(null, e)
        }
        return task
    }

    /** A file:// URL of the stored file; fails when nothing was uploaded here. */
    val downloadUrl: Task<Uri>
        get() {
            val source = TaskCompletionSource<Uri>()
            if (file.isFile) source.setResult(Uri.fromFile(file)) else source.setException(FileNotFoundException(file.path))
            return source.task
        }

    override fun toString(): String = file.path
}
