/*
 * Finishes phone sign-in once the Firebase credential task completes. On success it checks the
 * activity's loginAsSocial flag: when true it registers the user, and otherwise it logs in with
 * the activity's phone number. On failure it hides the spin_kit5 loader and shows a long toast. A
 * rejected code shows the invalidCode string and then clears the code boxes on the UI thread; any
 * other error shows the exception's localized message.
 */
package com.norlafen.appTam_driver.activites.user.auth

import android.view.View
import android.widget.Toast

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException

class SignInCompleteListener(val activity: OTPActivity) : OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            // Sign in success, update UI with the signed-in user's information
            println("signInWithCredential:success")
            if (activity.loginAsSocial) {
                activity.registerUser()
            } else {
                activity.loginUser(activity.phoneNumber)
            }
        } else {
            println("signInWithCredential:failure ${task.exception}")
            // A rejected code resets the fields; any other failure shows its own message.
            if (task.exception is FirebaseAuthInvalidCredentialsException) {
                println("Invalid code. => ${task.exception}")
                activity.findViewById<SpinKitView>(com.norlafen.appTam_driver.R.id.spin_kit5).visibility =
                    View.GONE
                Toast.makeText(
                    activity.applicationContext,
                    activity.getString(com.norlafen.appTam_driver.R.string.invalidCode),
                    Toast.LENGTH_LONG
                ).show()
                // The runnable reaches the code boxes through this listener's activity field.
                activity.runOnUiThread(ClearOtpFieldsRunnable(this))
            } else {
                activity.findViewById<SpinKitView>(com.norlafen.appTam_driver.R.id.spin_kit5).visibility =
                    View.GONE
                Toast.makeText(activity.applicationContext, task.exception?.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }
    }
}
