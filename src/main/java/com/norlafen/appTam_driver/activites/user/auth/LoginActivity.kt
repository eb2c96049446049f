/*
 * Login screen that signs a driver in through Facebook, Google or phone, or lets them skip, with
 * links to merchant login and merchant registration. onCreate checks location first and then wires
 * the buttons in setup. A Facebook login fetches the profile through the Graph API. A Google login
 * comes back through onActivityResult to handleSignInResult. Both paths end in socialLogin, which
 * sends the provider, email and fcmToken to the server and then opens the main screen, shows a
 * toast, or opens PhoneActivity with a prefilled User. fcmToken and callbackManager are shared
 * state filled in by earlier asynchronous steps.
 */
package com.norlafen.appTam_driver.activites.user.auth

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.User
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONObject

class LoginActivity : BaseActivity(), GoogleApiClient.OnConnectionFailedListener {

   /**
    * Built on first access, which happens in socialLogin, so applicationContext is available by
    * then.
    */
   private val client by lazy {
       APIClient.create(applicationContext)
   }
    /**
     * Created again on each Facebook button tap. onActivityResult hands it every result whose
     * request code is not the Google one, and while it is null those results are dropped by the
     * safe call.
     */
    var callbackManager: CallbackManager? = null
    /**
     * Holds the subscription of the latest socialLogin request, and each call overwrites it.
     */
    var disposable: Disposable? = null
    /**
     * Filled asynchronously by the instance ID listener in setup. A login made before that
     * listener fires sends an empty token to the server.
     */
    var fcmToken = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        checkPermission()
        setup()
    }

    /**
     * Returns true when either the GPS or the network provider is on, so network-only location
     * counts as enabled.
     */
    private fun isLocation_Enabled(mContext: Context): Boolean {
        var locationManager =
            mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The positive button opens the system location settings, and the negative button only
     * dismisses the dialog.
     */
    private fun showAlert() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.enableLocation))
            .setMessage(getString(R.string.locationSettings))
            .setPositiveButton(
                getString(R.string.locationSetting),
                DialogInterface.OnClickListener { dialog, which ->
                    val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(myIntent)
                })
            .setNegativeButton(
                getString(R.string.Cancel),
                DialogInterface.OnClickListener { dialog, which ->
                })
            .show()
    }

    /**
     * If location services are off, only the settings dialog is shown and no permission request is
     * made on this pass. Otherwise fine location is requested when not yet granted, and the answer
     * arrives in onRequestPermissionsResult under request code 42.
     */
    fun checkPermission() {
        if (!isLocation_Enabled(applicationContext)) {
            showAlert()
        } else {
            if (ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    42
                )
            }
        }
    }

    fun setup() {
        // Registered with this activity, so the Play Services task detaches the listener when the
        // activity stops.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(this,
            OnSuccessListener<InstanceIdResult> { instanceIdResult ->
                fcmToken = instanceIdResult.token
                println("Token => $fcmToken")
            })
        // Requesting email is what lets handleSignInResult read signInAccount.email.
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        // enableAutoManage ties connect and disconnect to this activity's lifecycle and sends
        // connection failures to onConnectionFailed.
        val googleApiClient = GoogleApiClient.Builder(this)
            .enableAutoManage(this, this@LoginActivity)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build()

        notNowBtn.paintFlags = notNowBtn.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        fbBtn.setOnClickListener {
            // A new CallbackManager is created and registered on each tap. The login result only
            // reaches it after onActivityResult forwards it.
            callbackManager = CallbackManager.Factory.create()
            LoginManager.getInstance().logInWithReadPermissions(
                this, listOf("public_profile", "email"))
            LoginManager.getInstance().registerCallback(
                callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        println("Facebook token received.")
                        // The "me" request returns the fields set below. The email is read only
                        // when the response has an id. If the email field is absent,
                        // JSONObject.get throws, the catch handles it, and no server login
                        // happens.
                        val request = GraphRequest.newMeRequest(
                            loginResult.accessToken,
                            GraphRequest.GraphJSONObjectCallback { `object`, response ->
                                try {
                                    if (`object`.has("id")) {
                                        val email = `object`.get("email").toString()
                                        socialLogin(email, null, `object`)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            })
                        val parameters = Bundle()
                        parameters.putString("fields", "name,email,id,picture.type(large)")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                    override fun onCancel() {
                        println("Facebook onCancel.")
                    }

                    override fun onError(error: FacebookException) {
                        println("Facebook onError.")
                    }
                }
            )
        }

        // The sign-in result comes back in onActivityResult with request code 1200.
        googleBtn.setOnClickListener {
            var signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient)
            startActivityForResult(signInIntent, 1200)
        }

        phoneBtn.setOnClickListener {
            var intent = Intent(this, PhoneActivity::class.java)
            startActivity(intent)
        }

        // finish takes the login screen off the back stack, so Back from MainActivity does not
        // return here.
        notNowBtn.setOnClickListener {
            var intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        merchantBtn.setOnClickListener {
            var intent = Intent(this, MerchantActivity::class.java)
            startActivity(intent)
        }

        registerMerchantBtn.setOnClickListener {
            // If no app can handle the view intent, the exception is caught and the tap does
            // nothing.
            try {
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app-host.example/ar/merchant/register"))
                    startActivity(intent)
            } catch (e: Exception) {

            }
        }
    }

    /**
     * The provider comes from whichever argument is non-null: a Google result gives "google",
     * Facebook JSON gives "facebook", and both null gives an empty string. The request runs on the
     * io scheduler and its result is handled on the main thread. A response with data is routed by
     * phone, deleted flag and type. A response with no data is only handled for one specific error
     * message.
     */
    fun socialLogin(email: String, signInResult: GoogleSignInResult?, loginResult: JSONObject?) {
        var provider = ""
        if (signInResult != null)
            provider = "google"
        else if (loginResult != null)
            provider = "facebook"

        disposable = client.socialLogin(provider, email, fcmToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.data != null) {
                    // Only accounts with a non-empty phone reach the deleted and type checks.
                    // Others are sent to PhoneActivity to complete registration.
                    if (result.data.phone != null && result.data.phone.length > 0) {
                        if (result.data.deleted) {
                            Toast.makeText(
                                applicationContext,
                                getString(R.string.accountDeleted),
                                Toast.LENGTH_LONG
                            ).show()

                        } else if (result.data.type == "client") {
                            // The session is saved before MainActivity starts. finishAffinity then
                            // closes this task's activities, so Back cannot return to login.
                            Constants.saveUserData(
                                applicationContext,
                                true,
                                result.data.id,
                                result.data.username,
                                result.data.email,
                                result.data.type,
                                result.data.gender,
                                result.data.birthYear,
                                result.data.img,
                                result.data.phone,
                                result.data.api_token)

                            // Tags Crashlytics reports with the user id under the key "int_key".
                            FirebaseCrashlytics.getInstance()
                                .setCustomKey("int_key", result.data.id)

                            val intent = Intent(this, MainActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                            finishAffinity()
                        } else {
                            MyPreferenceManager.getInstance(applicationContext)
                            Toast.makeText(
                                applicationContext,
                                getString(R.string.you_must_account_drivers),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        val intent = Intent(this, PhoneActivity::class.java)
                        intent.putExtra("loginAsSocial", true)
                        // The server's user object is reused, and its name, email, gender and
                        // birth year are overwritten. The gender and birth year are fixed values.
                        // A Google name is givenName and familyName joined by a space, and a
                        // missing part appears as the text "null". Unlike
                        // registerNewUserFromSocial, this path puts no socialProvider extra.
                        val user = result.data

                        if (signInResult != null) {
                            user.username =
                                "${signInResult.signInAccount?.givenName} ${signInResult.signInAccount?.familyName}"
                            user.email = signInResult.signInAccount!!.email.toString()
                            user.gender = "male"
                            user.birthYear = "1980-01-01"
                        } else if (loginResult != null) {
                            user.username = loginResult.get("name").toString()
                            user.email = loginResult.get("email").toString()
                            user.gender = "male"
                            user.birthYear = "1980-01-01"
                        }

                        intent.putExtra("user", user as Serializable)
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                } else {
                    // Only this exact first error message leads to registration. Any other error,
                    // and the subscribe error callback, produce no visible response.
                    if (result.errors != null && result.errors.message.size > 0) {
                        if (result.errors.message[0] == "No User With Inserted Data")
                            // result.data is null in this branch, so a User parsed from an empty
                            // JSON object is filled in instead.
                            registerNewUserFromSocial(
                                result.data ?: Gson().fromJson("{}", User::class.java),
                                provider,
                                email,
                                signInResult,
                                loginResult
                            )
                    }
                }
            }, {

            })
    }

    /**
     * Fills the user the same way as the phone-less branch of socialLogin but also passes the
     * provider. The activity is not finished, so Back from PhoneActivity returns to this screen.
     */
    fun registerNewUserFromSocial(user_: User, socialProvider: String, email: String, signInResult: GoogleSignInResult?, loginResult: JSONObject?) {
        val intent = Intent(this, PhoneActivity::class.java)
        intent.putExtra("loginAsSocial", true)
        intent.putExtra("socialProvider", socialProvider)

        if (signInResult != null) {
            user_.username = "${signInResult.signInAccount?.givenName} ${signInResult.signInAccount?.familyName}"
            user_.email = signInResult.signInAccount!!.email.toString()
            user_.gender = "male"
            user_.birthYear = "1980-01-01"
        } else if (loginResult != null) {
            user_.username = loginResult.get("name").toString()
            user_.email = loginResult.get("email").toString()
            user_.gender = "male"
            user_.birthYear = "1980-01-01"
        }

        intent.putExtra("user", user_ as Serializable)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Request code 1200 matches the Google sign-in started in setup, and every other code is
     * forwarded to the Facebook CallbackManager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1200) {
            // The !! throws if the intent yields no sign-in result.
            val result =
                Auth.GoogleSignInApi.getSignInResultFromIntent(data)!!
            handleSignInResult(result)
        } else {
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleSignInResult(result: GoogleSignInResult) {

        // A failed or cancelled Google sign-in ends here with no message to the user.
        if (result.isSuccess) {
            // Signed in with Google; log in on the server with the account's email.
            val acct = result.signInAccount!!
            socialLogin(acct.email.toString(), result, null)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Matches the request code passed to requestPermissions in checkPermission.
        if (requestCode == 42) {
            if (grantResults.size != 0) {
                val locPermission = grantResults[0]
            }
        }
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }
}
