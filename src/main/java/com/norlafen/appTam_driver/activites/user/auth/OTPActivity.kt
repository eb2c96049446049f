/*
 * Verifies a driver's phone number with a six-digit SMS code through Firebase phone auth, then
 * sends the user on according to what the backend says about that number. setup reads the intent
 * extras, wires the six digit fields and starts verification 100 ms later. When the last field in
 * the typing order changes, the digits are joined and turned into a credential for auth.
 * loginUser, checkPhone, registerUser and updateUserInfo each call the API client on the io
 * scheduler, handle the result on the main thread and keep the subscription in disposable. They
 * then save the session and open MainActivity, JoinUsActivity or RegisterActivity, or show a
 * toast.
 */
package com.norlafen.appTam_driver.activites.user.auth

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.join.JoinUsActivity
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.LoginModel
import com.norlafen.appTam_driver.models.PhoneExistModel
import com.norlafen.appTam_driver.models.ProfileModel
import com.norlafen.appTam_driver.models.UpdateProfile
import com.norlafen.appTam_driver.models.User
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_otp.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.HttpException

class OTPActivity : BaseActivity() {

    /**
     * Taken from the required "phoneNumber" extra in setup. The `!!` there throws if the extra is
     * absent, so every launch of this screen must supply it.
     */
    lateinit var phoneNumber: String
    /**
     * Holds the last joined entry from the six fields. It is rewritten each time the final field
     * in the typing order changes, even when that entry is shorter than six characters.
     */
    var smsCode: String = ""
    private lateinit var auth: FirebaseAuth
    /**
     * Filled later by the FirebaseInstanceId success listener. A login or register request sent
     * before that listener fires carries an empty token.
     */
    var fcmToken: String = ""
    /**
     * Used by the resend click. As a lateinit, reading it before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var resendToken: PhoneAuthProvider.ForceResendingToken
    /**
     * Seconds left on the resend countdown. The timer reads and decrements it, and the resend
     * click resets it to 120.
     */
    var resendTime = 120
    var token: String? = ""
    /**
     * Set only when the "loginAsSocial" extra is present. It makes checkPhone and loginUser's
     * invalid-phone branch call updateUserInfo.
     */
    var loginAsSocial = false
    var user: User? = null
    var socialProvider: String? = ""
    /**
     * Only the most recent request's subscription is kept here. Each new call overwrites the
     * earlier reference.
     */
    var disposable: Disposable? = null
    private lateinit var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    /**
     * Runs for 120 s with a tick every second. The label shows resendTime rather than
     * millisUntilFinished, so the display follows whatever value resendTime holds.
     */
    val timer = object: CountDownTimer(120000,1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Splits resendTime into minutes and seconds. For example, 75 gives 1 and 15, shown as
            // "01:15", and 65 gives "01:05", because seconds under 10 get a leading zero. Minutes
            // always get a fixed "0" prefix, which fits because the highest value is 120, or 2
            // minutes.
            var minutes = (resendTime/60)%60
            var remainedSecs = resendTime % 60
            if (remainedSecs<10){
                timerCountTxt.text = "0$minutes:0$remainedSecs"
            }else {
                timerCountTxt.text = "0$minutes:$remainedSecs"
            }
            timerCountTxt.visibility = View.VISIBLE
            resendTxt.text = getString(R.string.resendAt)
            // The resend button stays disabled while ticks continue and is enabled again only in
            // onFinish.
            resendBtn.isEnabled = false
            resendTime -=1
        }

        override fun onFinish() {
            this.cancel()
            timerCountTxt.visibility = View.GONE
            resendTxt.text = getString(R.string.resend)
            resendBtn.isEnabled = true
        }

    }
    /**
     * Created on first use with the application context, so the client outlives no particular
     * activity instance.
     */
    val client by lazy { APIClient.create(applicationContext) }

    /**
     * Must hold the verification id before the joined code reaches verifyPhoneNumberWithCode. The
     * default empty string is not a usable id.
     */
    var storedVerificationId: String = ""

    /**
     * Points at the cached PNG that registerUser writes. That file is uploaded as the "image"
     * part.
     */
    var imgFile: File? = null//day la img userDefault

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        // setup needs the layout's views, so it runs after setContentView.
        setup()
    }

    private fun setup() {
        linearLayout4.visibility = View.GONE
        toolbarTitle.text = getString(R.string.phoneVerify)
        // Must come before sendVerificationCode and signInWithPhoneAuthCredential, because auth
        // and callbacks are lateinit and only set here.
        initCallBacks()
        textListeners()
        if (intent.hasExtra("loginAsSocial")){
            loginAsSocial = true
            // The unchecked cast throws if "user" is missing or is not a User. That is why a
            // "loginAsSocial" extra must always come with a "user" extra.
            user = intent.getSerializableExtra("user") as User
            socialProvider = intent.getStringExtra("socialProvider")
        }
        phoneNumber = intent.getStringExtra("phoneNumber")!!


        val language: String = LocaleHelper.getLanguage(applicationContext)!!
        // For Arabic the fields are filled from code6 down to code1. The first focus therefore
        // goes to code6, matching the chain built in textListeners.
        if (language.contains("ar")) {
            code6.requestFocus()
        } else {
            code1.requestFocus()
        }
        // Asks for the soft keyboard to be shown, so the focused digit field can be typed into at
        // once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // Runs sendVerificationCode after 100 ms on a java.util.Timer thread instead of inside
        // setup itself.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                sendVerificationCode(phoneNumber)
            }
        }, 100)

        phoneNumberTxt.text = phoneNumber

        resendBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Restarts the countdown value before asking Firebase to resend with the saved
                // force-resending token.
                resendTime = 120
                resendVerificationCode(phoneNumber, resendToken)
            }
        })

        // The listener is bound to this activity, so it is dropped when the activity stops. In
        // that case fcmToken can stay empty.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this)
        { instanceIdResult -> fcmToken = instanceIdResult.token }

        menu_btn.setOnClickListener {
            finish()
        }
    }

    /**
     * Same request as sendVerificationCode, with a 60-second timeout and results going to
     * callbacks. It also passes the force-resending token so Firebase sends a new SMS for an
     * earlier request.
     */
    private fun resendVerificationCode(number: String, token: PhoneAuthProvider.ForceResendingToken) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            number.trim(),  // Phone number to verify, its dial code already starts with "+"
            60,  // Timeout duration
            TimeUnit.SECONDS,  // Unit of timeout
            this,  // Activity (for callback binding)
            callbacks,  // OnVerificationStateChangedCallbacks
            token
        )
    }

    /**
     * Builds one of two mirrored focus chains. For Arabic the chain runs code6 to code5 and on
     * down to code1, otherwise code1 to code6. afterTextChanged fires on any edit, deletions
     * included, so clearing a field also moves focus to the next one.
     */
    private fun textListeners() {

        val language: String = LocaleHelper.getLanguage(applicationContext)!!
        if (language.contains("ar")) {
            code6.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    requestFocusToText(code5)

                }

            })
            code5.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    requestFocusToText(code4)
                }

            })
            code4.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    requestFocusToText(code3)
                }

            })
            code3.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    requestFocusToText(code2)

                }

            })
            code2.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    requestFocusToText(code1)

                }

            })
            code1.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // The last field in the chain drops focus from all six and hides the keyboard
                    // before the code is read.
                    code1.clearFocus()
                    code2.clearFocus()
                    code3.clearFocus()
                    code4.clearFocus()
                    code5.clearFocus()
                    code6.clearFocus()
                    hideKeyboard()
                    // code6 is read first, so the digit typed first in the Arabic order is the
                    // first character of the code.
                    val code: String = code6.text.toString() + code5.text.toString() + code4.text.toString() + code3.text.toString() + code2.text.toString() + code1.text.toString()
                    smsCode = code
                    code.let {
                        // Verification starts only once at least six characters are present. For
                        // example, five filled fields give length 5 and nothing is sent, while
                        // filling the sixth gives length 6 and calls verifyPhoneNumberWithCode.
                        if (it.length > 5) {
                            if (it != "") {
                                verifyPhoneNumberWithCode(storedVerificationId, it)
                            }
                        }
                    }
                }

            })
        } else {
            code1.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    requestFocusToText(code2)

                }

            })
            code2.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    requestFocusToText(code3)

                }

            })
            code3.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    requestFocusToText(code4)
                }

            })
            code4.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    requestFocusToText(code5)
                }

            })
            code5.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    requestFocusToText(code6)

                }

            })
            code6.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    code1.clearFocus()
                    code2.clearFocus()
                    code3.clearFocus()
                    code4.clearFocus()
                    code5.clearFocus()
                    code6.clearFocus()
                    hideKeyboard()
                    // Reads the fields in typing order, code1 through code6, so the code matches
                    // what was typed left to right.
                    val code: String = code1.text.toString() + code2.text.toString() + code3.text.toString() + code4.text.toString() + code5.text.toString() + code6.text.toString()
                    smsCode = code
                    code.let {
                        // Same six-character threshold as the Arabic branch. A partial entry only
                        // updates smsCode.
                        if (it.length > 5) {
                            if (it != "") {
                                verifyPhoneNumberWithCode(storedVerificationId, it)
                            }
                        }
                    }
                }

            })
        }
    }

    /**
     * Moves focus and asks again for the keyboard to stay visible, so the next digit can be typed
     * without a tap.
     */
    fun requestFocusToText(txt: EditText){
        txt.requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }



    /**
     * Any failure, including a null verificationId hitting `!!` or an exception from
     * getCredential, ends in the catch block. That block hides the spinner and shows the
     * invalid-code toast in the middle of the screen.
     */
    fun verifyPhoneNumberWithCode(verificationId: String?, code: String) {

        try {
            val credential = PhoneAuthProvider.getCredential(verificationId!!, code)
            signInWithPhoneAuthCredential(credential)
        } catch (e: Exception) {

            val toast = Toast.makeText(
                applicationContext,
                getString(R.string.invalidCode),
                Toast.LENGTH_LONG
            )
            spin_kit5.visibility = View.GONE
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    /**
     * Shows the spinner before the asynchronous sign-in. The result goes to
     * SignInCompleteListener, registered with this activity so it is tied to its lifecycle.
     */
    fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        spin_kit5.visibility = View.VISIBLE
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this, SignInCompleteListener(this))
    }

    /**
     * Posts {"phone": phone} to ask whether the number is already in use. A free number in social
     * mode goes on to updateUserInfo. A taken number in social mode shows a toast and closes the
     * screen. A free number outside social mode changes nothing on screen.
     */
    fun checkPhone(phone: String) {
        val body: JsonObject = JsonObject()
        body.addProperty("phone", phone)
        disposable = client.checkPhoneExist(body).subscribeOn(
            Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<PhoneExistModel> { response ->
                if (!response.duplicated) {
                    if (loginAsSocial) {
                        updateUserInfo()
                    }

                } else {
                    if (loginAsSocial) {
                        Toast.makeText(applicationContext, getString(R.string.phoneExist), Toast.LENGTH_LONG)
                            .show()
                        finish()
                    }
                    // The spinner is hidden only on the duplicated branch. The updateUserInfo path
                    // hides it after its own request succeeds.
                    spin_kit5.visibility = View.GONE

                }
            }, Consumer { error ->
                try {

                    // Only an HTTP error whose body contains "invalid phone" opens
                    // RegisterActivity with the number. Any other error is left without a message.
                    if (error is HttpException) {
                        val returnedResponse = error.response()

                        val errorBody = returnedResponse!!.errorBody()
                        val returnedError: String = errorBody!!.string()
                        if (returnedError.contains("invalid phone")) {
                            var intent = Intent(this@OTPActivity, RegisterActivity::class.java)
                            intent.putExtra("phoneNumber", phone)
                            startActivity(intent)
                            spin_kit5.visibility = View.GONE
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                    }

                } catch (e: Exception) {
                    println("EX => $e")
                    spin_kit5.visibility = View.GONE
                }
            })
    }

    /**
     * Sends the social user's profile as multipart text parts for a new driver registration. It
     * uses a fixed birthday, device_os "android", role "driver" and driver "0", plus the default
     * profile image. The `!!` on user means this needs a social launch that supplied "user".
     */
    fun registerUser() {
        val name = RequestBody.create(MediaType.parse("text/plain"), user!!.username)
        val email = RequestBody.create(MediaType.parse("text/plain"), user!!.email)
        val phone = RequestBody.create(MediaType.parse("text/plain"), phoneNumber)
        val fcm = RequestBody.create(MediaType.parse("text/plain"), fcmToken)
        val gender = RequestBody.create(MediaType.parse("text/plain"), user!!.gender)
        val birthday = RequestBody.create(MediaType.parse("text/plain"), "1980-01-01")
        val device_os = RequestBody.create(MediaType.parse("text/plain"), "android")
        val provider = RequestBody.create(MediaType.parse("text/plain"), socialProvider)

        var multipartImg: MultipartBody.Part? = null

        // Turns the bundled profile drawable into a PNG in the cache directory, so it can be sent
        // as a file part.
        var imgDrawable = getResources().getDrawable(R.drawable.ic_profile_img)

        if (imgDrawable != null) {
            val bitmap = (imgDrawable as BitmapDrawable).bitmap
            val profileImgFile = File(applicationContext.cacheDir, "imgFile.png")
            imgFile = profileImgFile
            // createNewFile does nothing when the file already exists. The FileOutputStream below
            // overwrites its contents either way.
            profileImgFile.createNewFile()
            val bos = ByteArrayOutputStream()
            // PNG is lossless, so the quality value of 80 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos)
            val bitmapData = bos.toByteArray()
            val fos = FileOutputStream(profileImgFile)
            fos.write(bitmapData)
            fos.flush()
            fos.close()
        }

        // imgFile stays null only if the drawable branch was skipped. The image part is then sent
        // as null.
        if (imgFile != null) {
            val requestBody = RequestBody.create(MediaType.parse("image/*"), imgFile)
            multipartImg = MultipartBody.Part.createFormData("image", "UserImage", requestBody)
        }
        val role = RequestBody.create(MediaType.parse("text/plain"), "driver")
        val driver = RequestBody.create(MediaType.parse("text/plain"), "0")


        disposable = client.registerUser(
            fcm,
            name,
            email,
            phone,
            gender,
            birthday,
            device_os,
            provider,
            role,
            driver,
            multipartImg
        ).subscribeOn(
            Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<LoginModel> { response ->
                getSP()!!.putBoolean(Constants.isLogged(), true)
                getSP()!!.putString(Constants.getUserEmail(), response.data.email)
                getSP()!!.putString(Constants.getUserType(), response.data.role)
                getSP()!!.putString(Constants.getUserName(), response.data.name)
                getSP()!!.putString(Constants.getUserPhone(), response.data.phone)
                getSP()!!.putString(Constants.getUserGender(), response.data.gender)
                getSP()!!.putString(Constants.getUserBirthYear(), response.data.birthday)
                getSP()!!.putString(Constants.getUserToken(), response.data.api_token)
                getSP()!!.putInt(Constants.getUserID(), response.data.id)

                FirebaseCrashlytics.getInstance().setCustomKey("int_key", response.data.id)

                var intent = Intent(this@OTPActivity, JoinUsActivity::class.java)

                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                // Clears this task's activities so back navigation cannot return to the
                // verification screens.
                finishAffinity()
            }, Consumer { error ->
                println("Error => ${error.localizedMessage}")
                if (error is HttpException) {
                    val returnedResponse = error.response()

                    val errorBody = returnedResponse!!.errorBody()
                    val returnedError: String? = errorBody?.string()
                    println(returnedError)

                    try {
                        // Reads the first entry of the "errors" array in the error body. Bad JSON
                        // or a missing array drops to the catch block, which shows the exception
                        // message.
                        val firstError = JSONObject(returnedError).getJSONArray("errors").get(0)
                        val errorMessage = (firstError as JSONObject).getString("message")
                        // Invalid-phone messages, in either language, are shown as the server
                        // wrote them.
                        if (errorMessage.contains("الحقل الهاتف غير صحيح") || errorMessage.contains(
                                "The selected الهاتف."
                            ) || errorMessage.contains("The selected phone.")
                        ) {
                            Toast.makeText(
                                applicationContext,
                                errorMessage,
                                Toast.LENGTH_LONG
                            )
                                .show()
                        } else if (errorMessage.contains("the الهاتف has already taken") || errorMessage.contains(
                                "the phone has already taken"
                            ) || errorMessage.contains("the selected phone has already taken")
                        ) {
                            Toast.makeText(
                                applicationContext,
                                R.string.phoneUsed,
                                Toast.LENGTH_LONG
                            )
                                .show()
                        } else {
                            Toast.makeText(applicationContext, R.string.phoneUsed, Toast.LENGTH_LONG)
                                .show()
                        }

                    } catch (e: Exception) {
                        Toast.makeText(
                            applicationContext,
                            e.message,
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }

                }
            })
    }

    /**
     * Logs in by phone with device_os "android" and the FCM token as access_token. A null data
     * field in the response does nothing. The deleted, client-role and inactive-driver checks each
     * show a toast and close the screen, in that order, before any data is saved.
     */
    fun loginUser(phone: String) {
        val body: JsonObject = JsonObject()
        body.addProperty("phone", phone)
        body.addProperty("device_os", "android")
        body.addProperty("access_token", fcmToken)

        disposable = client.loginUser(body).subscribeOn(
            Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<LoginModel> { response ->
            if (response.data != null) {

                if (response.data.deleted) {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.accountDeleted),
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                } else {
                    // Client accounts are turned away here, so only non-client roles get past this
                    // point.
                    if (response.data.role == "client") {
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.you_must_account_drivers),
                            Toast.LENGTH_LONG
                        ).show()
                        finish()

                        return@Consumer
                    }
                    // A driverStatus of 0 stops the login before anything is saved, so an inactive
                    // driver leaves no session behind.
                    if (response.data.driverStatus == 0) {
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.your_account_still_not_active),
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                        return@Consumer
                    }
                    // The session is written before the profile list changes below, because the
                    // check that follows reads the user type back from preferences.
                    Constants.saveUserData(
                        applicationContext,
                        true,
                        response.data.id,
                        response.data.name,
                        response.data.email,
                        response.data.role,
                        response.data.gender,
                        response.data.birthday,
                        response.data.image,
                        response.data.phone,
                        response.data.api_token
                    )

                    try {
                        if (getSP()!!.getString(Constants.getUserType()) == "driver" || getSP()!!.getString(
                                Constants.getUserType()
                            ) == "merchant"
                        ) {
                            // Inserts the income entry at index 1 first, then the join entry at
                            // index 5 of the list as it stands after that first insert. The size
                            // check keeps repeat logins from adding them again once the list
                            // reaches eight items. For example, a list of six becomes eight and is
                            // then skipped.
                            if (Constants.getProfileList().size < 8) {

                                Constants.getProfileList().add(
                                    1,
                                    ProfileModel(
                                        ContextCompat.getDrawable(
                                            applicationContext,
                                            R.drawable.ic_money_
                                        )!!, applicationContext.getString(R.string.totalIncome), 0.0, 0
                                    )
                                )

                                Constants.getProfileList().add(
                                    5,
                                    ProfileModel(
                                        ContextCompat.getDrawable(
                                            applicationContext,
                                            R.drawable.ic_became_mandoob
                                        )!!, applicationContext.getString(R.string.joinToUs), 0.0, 2
                                    )
                                )
                            }
                        }
                    } catch (e: Exception) {

                    }

                    var intent = Intent(this@OTPActivity, MainActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    spin_kit5.visibility = View.GONE
                    // Removes the activities below in this task, so back does not return to login.
                    finishAffinity()
                }
            }

        }, Consumer { error ->
            try {
                if (error is HttpException) {
                    val returnedResponse = error.response()

                    val errorBody = returnedResponse!!.errorBody()
                    val returnedError: String? = errorBody?.string()

                    val firstError = JSONObject(returnedError).getJSONArray("errors").get(0)
                    val errorMessage = (firstError as JSONObject).getString("message")
                    // An invalid-phone message means the number has no account. In social mode the
                    // profile is updated instead, otherwise registration opens with the number
                    // prefilled.
                    if (errorMessage.contains("الحقل الهاتف غير صحيح") || errorMessage.contains("The selected الهاتف is invalid.") || errorMessage.contains(
                            "The selected phone is invalid."
                        )
                    ) {
                        if (loginAsSocial) {
                            updateUserInfo()
                        } else {
                            spin_kit5.visibility = View.GONE
                            var intent = Intent(this@OTPActivity, RegisterActivity::class.java)
                            intent.putExtra("phoneNumber", phone)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                    } else {
                        spin_kit5.visibility = View.GONE
                        Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_LONG).show()
                    }

                } else {
                    spin_kit5.visibility = View.GONE
                    Toast.makeText(applicationContext, error.localizedMessage, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                println("EX => $e")
                spin_kit5.visibility = View.GONE
                Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Sends the social user's name, email, gender and birth year, together with the verified phone
     * number, a fixed language "ar" and no image. On success it saves session data from user, not
     * from the response, and opens MainActivity.
     */
    private fun updateUserInfo() {
        val name = user!!.username.toString()
        val email = user!!.email.toString()
        // This local copy shadows the field of the same name and has the same value.
        val phoneNumber = phoneNumber
        val imgVirable: MultipartBody.Part? = null

        val emailRequest = RequestBody.create(MediaType.parse("text/plain"), email)
        val usernameRequest = RequestBody.create(MediaType.parse("text/plain"), name)
        val phoneRequest = RequestBody.create(MediaType.parse("text/plain"), phoneNumber)
        val lang = RequestBody.create(MediaType.parse("text/plain"), "ar")
        val gender = RequestBody.create(MediaType.parse("text/plain"), user!!.gender)
        val birthYearRequest = RequestBody.create(MediaType.parse("text/plain"), user!!.birthYear)

        disposable = client.updateUserInfo(
            usernameRequest,
            emailRequest,
            phoneRequest,
            lang,
            gender,
            birthYearRequest,
            imgVirable
        ).subscribeOn(
            Schedulers.io()
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<UpdateProfile> { updateInfo ->

                Constants.saveUserData(
                    applicationContext,
                    true,
                    user!!.id,
                    user!!.name,
                    user!!.email,
                    user!!.role,
                    user!!.gender,
                    user!!.birthday,
                    "",
                    user!!.phone,
                    getSP()!!.getString(Constants.getUserToken())
                )


                var intent = Intent(this@OTPActivity, MainActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                spin_kit5.visibility = View.GONE
                finishAffinity()

            }, IgnoreErrorConsumer)
    }

    /**
     * Starts Firebase phone verification for the trimmed number with a 60-second timeout. No
     * resend token is passed, so this is a first request, and its outcome reaches callbacks.
     */
    private fun sendVerificationCode(phone: String) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phone.trim(),  // Phone number to verify, its dial code already starts with "+"
            60,  // Timeout duration
            TimeUnit.SECONDS,  // Unit of timeout
            this,  // Activity (for callback binding)
            callbacks
        )
    }

    /**
     * auth and callbacks are both lateinit, so this must run before any send, resend or sign-in.
     */
    private fun initCallBacks() {
        auth = FirebaseAuth.getInstance()
        callbacks = OTPActivityInitCallBacks(this)
    }

    /**
     * Returns false for an empty string without running the pattern, otherwise it uses the
     * platform's email address pattern.
     */
    private fun String.isValidEmail(): Boolean {
        return this.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
    }

}
