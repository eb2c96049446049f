// Stand-in for Firebase Storage's UploadTask.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task

class UploadTask internal constructor() : Task<UploadTask.TaskSnapshot>() {
    /**
     * Firebase's snapshot also reports bytes transferred, total bytes and metadata; this one holds
     * only the storage reference.
     */
    class TaskSnapshot internal constructor(val storage: StorageReference)
}
