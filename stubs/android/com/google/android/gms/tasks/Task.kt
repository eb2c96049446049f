// Stand-in for Play services' Task: a result that completes once and calls its listeners on the main looper.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

abstract class Task<TResult> {
    private var done = false
    private var value: TResult? = null
    private var error: Exception? = null
    private val waiting = ArrayList<() -> Unit>()

    val isComplete: Boolean
        get() = synchronized(this) { done }

    val isSuccessful: Boolean
        get() = synchronized(this) { done && error == null }

    /** The result; throws while the task runs, or when it failed. */
    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() = synchronized(this) {
            check(done) { "Task is not yet complete" }
            // A failed task throws a plain RuntimeException around its error here, where Play
            // services throws RuntimeExecutionException.
            error?.let { throw RuntimeException(it) }
            value as TResult
        }

    val exception: Exception?
        get() = synchronized(this) { error }

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> =
        whenDone { if (exception == null) listener.onSuccess(result) }

    /**
     * The activity is ignored, so the listener stays registered after the activity stops, unlike
     * Play services, which drops activity-scoped listeners on stop.
     */
    fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TResult>): Task<TResult> =
        addOnSuccessListener(listener)

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> =
        whenDone { exception?.let { listener.onFailure(it) } }

    fun addOnFailureListener(activity: Activity, listener: OnFailureListener): Task<TResult> =
        addOnFailureListener(listener)

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> =
        whenDone { listener.onComplete(this) }

    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<TResult>): Task<TResult> =
        addOnCompleteListener(listener)

    internal fun complete(result: TResult?, exception: Exception?): Boolean {
        val toRun: List<() -> Unit>
        synchronized(this) {
            if (done) return false
            done = true
            value = result
            error = exception
            toRun = ArrayList(waiting)
            waiting.clear()
        }
        toRun.forEach { post(it) }
        return true
    }

    private fun whenDone(call: () -> Unit): Task<TResult> {
        synchronized(this) {
            if (!done) {
                waiting.add(call)
                return this
            }
        }
        post(call)
        return this
    }

    private fun post(call: () -> Unit) {
        Handler(Looper.getMainLooper()).post(call)
    }
}

