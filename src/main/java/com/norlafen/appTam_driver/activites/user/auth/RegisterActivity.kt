/*
 * Collects a driver's sign-up details, validates them and sends one multipart registration request
 * through the API client. On success it stores the returned session in shared preferences and
 * opens JoinUsActivity. setup wires the screen. The gender spinner writes selectedGender, the date
 * picker fills the birthday field, and the image button launches a picker. onActivityResult
 * decodes the picked image into a PNG in the cache directory and keeps it as imgFile. registerUser
 * reads that file, or writes a default avatar to the same path when none was picked. It also reads
 * phoneNumber_ from the launching intent and fcmToken, which arrives asynchronously.
 */
package com.norlafen.appTam_driver.activites.user.auth

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.graphics.drawable.toBitmap
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.join.JoinUsActivity
import com.norlafen.appTam_driver.adapters.SpinnersDropDownAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.ProfileModel
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Calendar
import java.util.UUID
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.HttpException

class RegisterActivity : BaseActivity() {

    /**
     * Built lazily on first access, which happens only inside registerUser, using the application
     * context.
     */
    val client by lazy { APIClient.create(applicationContext) }
    /**
     * Holds the subscription of the latest registration call. Each tap of the register button
     * replaces it.
     */
    var disposable: Disposable? = null

    /**
     * Holds the spinner label until registerUser rewrites it to the lowercase "male" or "female"
     * sent to the server.
     */
    var selectedGender = ""
    /**
     * PNG in the cache directory that is uploaded as the image part. onActivityResult and the
     * default branch of registerUser both write cacheDir/imgFile.png, so whichever runs last
     * decides the uploaded picture.
     */
    var imgFile: File? = null
    var genderList: MutableList<String> = mutableListOf()
    var yearsList: MutableList<String> = mutableListOf()
    var selectedYear = ""
    var selectedYearIndex: Int = 0
    /**
     * Sent as the phone field and also stored in preferences after a successful registration.
     */
    var phoneNumber_: String = ""
    /**
     * Filled by the token listener in setup. registerUser sends whatever value is held here when
     * the button is tapped.
     */
    var fcmToken: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        setup()
    }

    fun setup(){
        findViewById<Button>(R.id.menu_btn).setOnClickListener {
            finish()
        }

        // The launching intent must carry the "phoneNumber" extra. Without it, the !! throws while
        // the activity is being created.
        phoneNumber_ = intent.getStringExtra("phoneNumber")!!

        // Binding the listener to this activity means Play Services drops it once the activity
        // stops, so the token is never written into a stopped screen.
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(this, OnSuccessListener<InstanceIdResult> { instanceIdResult ->
                fcmToken = instanceIdResult.token
            })

        findViewById<Button>(R.id.regUserBtn).setOnClickListener {
            registerUser()
        }
        findViewById<ImageButton>(R.id.imageButton).setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // The request code 111 is the one onActivityResult checks before handling the picked
            // image.
            startActivityForResult(intent, 111)
        }

        // Index 0 holds the prompt label, so the spinner's positions line up one-to-one with
        // genderList entries.
        genderList = ArrayList()
        yearsList = ArrayList()
        genderList.add(getString(R.string.selectGender))
        genderList.add(getString(R.string.male))
        genderList.add(getString(R.string.female))

        val genderAdapter = SpinnersDropDownAdapter(applicationContext, genderList)
        SpinnersDropDownAdapter(applicationContext, yearsList)

        val dropdown = findViewById<Spinner>(R.id.genderSpinner)
        dropdown.adapter = genderAdapter

        dropdown.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // The position indexes genderList directly because the adapter was built from this
            // same list.
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedGender = genderList[position]
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        }

        // Opens a date picker preset to today's date and writes the chosen date into the birthday
        // field.
        findViewById<Button>(R.id.selectBirthdate).setOnClickListener{
            hideKeyboard()
            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)

            // Picking 5 March 2001 gives pickedMonth 2, so the field reads "2001-3-5". Month and
            // day are not zero-padded.
            val mDatePicker = DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { datePicker, pickedYear, pickedMonth, pickedDay ->
                    // DatePicker months are zero-based
                    findViewById<TextInputEditText>(R.id.birthdayTxt).setText("$pickedYear-${pickedMonth + 1}-$pickedDay")
                }, year, month, day)
            mDatePicker.show()
        }
    }

    /**
     * Reads the name, email and birthday fields and requires all of them, plus a real gender
     * choice and a valid email. Each failed check shows a toast and sends nothing. When all checks
     * pass, it builds the text parts and an image part, then subscribes to the registration call.
     */
    private fun registerUser() {
        val name = findViewById<TextInputEditText>(R.id.nameTxt).text.toString()
        val email = findViewById<TextInputEditText>(R.id.emailTxt).text.toString()
        val birthday = findViewById<TextInputEditText>(R.id.birthdayTxt).text.toString()

        if (name.isNotEmpty() && email.isNotEmpty() && birthday.isNotEmpty() && selectedGender.isNotEmpty()) {
            // The spinner reports position 0 on its first layout, so selectedGender starts as the
            // prompt label. The prompt is rejected here in both English and Arabic. Any label
            // other than Male or ذكر (or the "male" a failed try left) maps to "female", and
            // selectedGender is overwritten with that lowercase value.
            if (selectedGender != "Select Gender" && selectedGender != "اختر النوع"){
                selectedGender = if (selectedGender.equals("Male", true) || selectedGender == "ذكر") "male"
                else "female"

                // Only a malformed email stops the request at this point, since emptiness was
                // already checked above.
                if (!isValidEmail(email)) {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.validemail),
                        Toast.LENGTH_LONG
                    ).show()
                } else {

                    // Stays null only if writing the default avatar throws FileNotFoundException.
                    // In that case the call is made with a null image part.
                    var photoMultipart: MultipartBody.Part? = null

                    // Every field is sent as a text/plain part. Device name, flow type, role and
                    // sub role are fixed at "android", "register", "driver" and "0".
                    val rName: RequestBody =
                        RequestBody.create(MediaType.parse("text/plain"), name)
                    val rEmail: RequestBody =
                        RequestBody.create(MediaType.parse("text/plain"), email)
                    val rPhone: RequestBody =
                        RequestBody.create(MediaType.parse("text/plain"), phoneNumber_)
                    val rFCMToken: RequestBody =
                        RequestBody.create(MediaType.parse("text/plain"), fcmToken)
                    val rGender: RequestBody =
                        RequestBody.create(MediaType.parse("text/plain"), selectedGender.toLowerCase())
                    val rBirthday: RequestBody =
                        RequestBody.create(MediaType.parse("text/plain"), birthday)
                    val rDeviceName: RequestBody =
                        RequestBody.create(MediaType.parse("text/plain"), "android")
                    val rFlowType: RequestBody =
                        RequestBody.create(MediaType.parse("text/plain"), "register")
                    val rRole: RequestBody =
                        RequestBody.create(MediaType.parse("text/plain"), "driver")
                    val rSubRole: RequestBody =
                        RequestBody.create(MediaType.parse("text/plain"), "0")

                    // A file left by the picker, or by an earlier default-avatar write, is
                    // uploaded as is under form field "image" with file name "userImage".
                    if (imgFile != null) {
                        val reqFile: RequestBody =
                            RequestBody.create(MediaType.parse("image/png"), imgFile)
                        photoMultipart =
                            MultipartBody.Part.createFormData("image", "userImage", reqFile)
                    } else {

                        // No picked image: upload the bundled default avatar instead
                        try {
                            // Compresses the bundled ic_17 bitmap to PNG. PNG is lossless, so
                            // Android ignores the quality value of 80.
                            val bitmap =
                                (ContextCompat.getDrawable(applicationContext, R.drawable.ic_17) as BitmapDrawable).bitmap

                            // Setting imgFile here means any later tap takes the branch above and
                            // reuses this file.
                            imgFile = File(applicationContext.cacheDir, "imgFile.png")

                            imgFile!!.createNewFile()

                            val bos = ByteArrayOutputStream()
                            bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos)
                            val bitmapdata = bos.toByteArray()

                            val fos = FileOutputStream(imgFile)
                            fos.write(bitmapdata)
                            fos.flush()
                            fos.close()

                            val updateProfileBody: RequestBody =
                                RequestBody.create(MediaType.parse("image/png"), imgFile)
                            photoMultipart =
                                MultipartBody.Part.createFormData(
                                    "image",
                                    "userImage",
                                    updateProfileBody
                                )


                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }
                    }


                    // The argument order must match the client's registerUser parameters. The
                    // request runs on the io scheduler and both callbacks run on the main thread.
                    disposable = client.registerUser(
                        rFCMToken, rName, rEmail, rPhone, rGender,
                        rBirthday, rDeviceName, rFlowType, rRole, rSubRole, photoMultipart
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { result ->
                                getSP()!!.putBoolean(Constants.isLogged, true)
                                getSP()!!.putString(Constants.userEmail, email)
                                getSP()!!.putString(Constants.userType, result.data.role)
                                getSP()!!.putString(Constants.userName, name)
                                getSP()!!.putString(Constants.userPhone, phoneNumber_)
                                getSP()!!.putString(Constants.userGender, selectedGender)
                                getSP()!!.putString(Constants.userBirthYear, birthday)
                                getSP()!!.putString(Constants.userToken, result.data.api_token)
                                getSP()!!.putInt(Constants.userID, result.data.id)

                                // Reads back the role just stored, so the income entry depends on
                                // what the server returned rather than on the "driver" that was
                                // sent.
                                val type = getSP()!!.getString(Constants.userType)

                                if (type == "driver" || type == "merchant") {
                                    // The income entry is added only while the list holds 1 to 7
                                    // items (the profile fills it). It goes in at position 1, after
                                    // the first entry.
                                    if (Constants.profileList.size in 1..7) {
                                        Constants.profileList.add(
                                            1,
                                            ProfileModel(
                                                ContextCompat.getDrawable(
                                                    applicationContext,
                                                    R.drawable.ic_money_
                                                )!!,
                                                applicationContext.getString(R.string.totalIncome),
                                                0.0,
                                                0
                                            )
                                        )
                                    }

                                }

                                // finishAffinity closes this activity and the ones below it in the
                                // task, so Back from JoinUsActivity does not return to the sign-up
                                // screens.
                                val intent = Intent(this@RegisterActivity, JoinUsActivity::class.java)
                                startActivity(intent)
                                overridePendingTransition(
                                    R.anim.slide_in_right,
                                    R.anim.slide_out_left
                                )
                                finishAffinity()
                            },
                            { error ->
                                try {
                                    // The error body can only be read once
                                    var errorStr: String? = null
                                    // The error body is read here into errorStr, and the JSON
                                    // branch below reuses that same string. An error body
                                    // mentioning "email" shows the email-taken message at this
                                    // point.
                                    if (error is HttpException) {
                                        val responseBody = error.response()!!.errorBody()
                                        errorStr = responseBody?.string()!!
                                        if (errorStr.contains("email"))
                                            Toast.makeText(
                                                applicationContext,
                                                getString(R.string.emailExist),
                                                Toast.LENGTH_LONG
                                            ).show()
                                    }
                                    println("Error is => " + error.localizedMessage)

                                    // Parses errors[0].message from the body and matches it by
                                    // substring. An invalid-phone text is shown verbatim, a
                                    // phone-taken text maps to phoneUsed, and anything else
                                    // without "email" is shown verbatim.
                                    if (error is HttpException) {
                                        println(errorStr)
                                        try {
                                            val obj = JSONObject(errorStr)
                                            val strArray = obj.getJSONArray("errors")
                                            val errorBody = strArray[0] as JSONObject
                                            val errorMessage = errorBody.getString("message")

                                            if (errorMessage.contains("الحقل الهاتف غير صحيح")
                                                || errorMessage.contains("The selected الهاتف.")
                                                || errorMessage.contains("The selected phone.")
                                            )
                                                Toast.makeText(
                                                    applicationContext,
                                                    errorMessage,
                                                    Toast.LENGTH_LONG
                                                ).show()
                                            else if (errorMessage.contains("the الهاتف has already taken")
                                                || errorMessage.contains("the phone has already taken")
                                                || errorMessage.contains("the selected phone has already taken")
                                            )
                                                Toast.makeText(
                                                    applicationContext,
                                                    R.string.phoneUsed,
                                                    Toast.LENGTH_LONG
                                                ).show()
                                            // Any other message is the server's own; an email one
                                            // was told above.
                                            else if (!errorMessage.contains("email")) Toast.makeText(
                                                applicationContext,
                                                errorMessage,
                                                Toast.LENGTH_LONG
                                            ).show()
                                        } catch (e: Exception) {
                                            // Reached when the body is not JSON in the expected
                                            // shape, for example with no "errors" array. The
                                            // parser's message is shown instead.
                                            Toast.makeText(
                                                applicationContext,
                                                e.message,
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Catches anything thrown while reading the body itself, such
                                    // as a missing response, and only logs it.
                                    println("EX => $e")
                                }
                            }
                        )


                }
            } else Toast.makeText(
                applicationContext,
                getString(R.string.AllFieldsarerequired),
                Toast.LENGTH_LONG
            ).show()

        } else {
            Toast.makeText(
                applicationContext,
                getString(R.string.AllFieldsarerequired),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Compresses the bitmap to a JPEG at quality 100 and saves it under a random UUID name in the
     * root of external storage.
     */
    private fun saveImageToExternalStorage(bitmap: Bitmap): Uri {

        val imagePath = Environment.getExternalStorageDirectory().toString()
        val fileName = "${UUID.randomUUID()}.jpg"
        val imageFile = File(imagePath, fileName)

        try {
            val stream: OutputStream = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.flush()

            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // The Uri is parsed from a bare absolute path, so it has no scheme. It is returned even
        // when the write above failed.
        return Uri.parse(imageFile.absolutePath)
    }

    /**
     * An empty string returns false without running the matcher. Otherwise the whole string must
     * match the platform's email pattern.
     */
    private fun isValidEmail(email: String): Boolean {
        return if (email.isEmpty()) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes fall through untouched, which leaves the current
        // preview and imgFile as they were.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            val imagesUri = data!!.data!!
            findViewById<ImageButton>(R.id.imageButton).setImageURI(imagesUri)

            val r = resources

            // This reads back what setImageURI just set, so the preview can be redrawn as a
            // circle. A file that is no picture sets none, and the earlier pick is kept.
            val imgtemp = findViewById<ImageButton>(R.id.imageButton).drawable ?: return

            // Redraws the preview as a circle, built from the bitmap of the drawable that
            // setImageURI produced.
            val roundedDrawable = RoundedBitmapDrawableFactory.create(r, imgtemp.toBitmap())
            roundedDrawable.isCircular = true
            findViewById<ImageButton>(R.id.imageButton).setImageDrawable(roundedDrawable)

            try {
                // Decodes the picked content again from its Uri rather than reusing the preview
                // drawable. If decoding yields null, the method returns and the previous imgFile
                // stays in place even though the preview has changed.
                val bitmap = BitmapFactory.decodeStream(
                    contentResolver.openInputStream(
                        imagesUri
                    )
                ) ?: return

                // Overwrites the same cache path as the default avatar. registerUser then uploads
                // this file through its non-null branch.
                imgFile = File(applicationContext.cacheDir, "imgFile.png")

                imgFile!!.createNewFile()

                val bos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos)
                val bitmapdata = bos.toByteArray()

                val fos = FileOutputStream(imgFile)
                fos.write(bitmapdata)
                fos.flush()
                fos.close()


            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
    }
}
