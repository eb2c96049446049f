// Stand-in for Firebase Instance ID: hands out one random token per app run.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

class FirebaseInstanceId private constructor() {
    /**
     * Unlike a Firebase token, no server knows this one, so no message can reach it.
     */
    private val result = InstanceIdResult(UUID.randomUUID().toString().replace("-", ""))

    val instanceId: Task<InstanceIdResult>
        @JvmName("instanceId") get() = TaskCompletionSource<InstanceIdResult>().apply { setResult(result) }.task

    fun getInstanceId(): Task<InstanceIdResult> = instanceId

    companion object {
        private val firebaseInstanceId by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = firebaseInstanceId
    }
}
