/*
 * Lets a user view and edit their profile. setup fills the form from values stored in
 * MyPreferenceManager, loads the saved photo with Glide, and wires up the gender spinner, date
 * picker, photo picker and save button. A picked photo comes back through onActivityResult, which
 * re-encodes it to a PNG in the cache folder and keeps it in imgFile. Saving runs updateUserInfo,
 * which validates the three text fields, normalises the gender and sends a multipart request on an
 * IO thread. On success the sent values are written back to preferences and the screen closes.
 */
package com.norlafen.appTam_driver.activites.user.profile.settings

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.SpinnersDropDownAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class EditProfileActivity : BaseActivity() {
    /**
     * Assigned in setup, so it must not be read before onCreate has run setup.
     */
    override lateinit var sp: MyPreferenceManager
    /**
     * Null until a photo has been picked and re-encoded, and while it is null no image part is
     * sent.
     */
    var imgFile: File? = null
    /**
     * Built on first use, once the activity has an application context.
     */
    val client by lazy { APIClient.create(applicationContext) }
    /**
     * Holds the update-request subscription that updateUserInfo starts.
     */
    var disposable: Disposable? = null
    /**
     * Starts as the stored birth value and becomes the picked date, such as 2001-3-5. It is sent
     * as the birthday and saved back under userBirthYear.
     */
    var selectedYear: String = ""
    var selectedYearIndex: Int = 0
    var yearsList: MutableList<String> = mutableListOf()
    /**
     * setup and updateUserInfo both reduce it to male or female, but the spinner listener may set
     * it to the displayed label in between.
     */
    var selectedGender: String = ""
    /**
     * The order must match the spinner positions: index 0 is the male label and index 1 the female
     * label, and setup relies on this when choosing the selection.
     */
    var genderList: MutableList<String> = mutableListOf()
    /**
     * Shared by every Glide load here, so the placeholder shows while a photo loads.
     */
    private val requestOptions: RequestOptions = RequestOptions()
        .placeholder(R.drawable.ic_17)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        setup()
    }

    private fun setup() {
        val toolbarTitle: TextView = findViewById(R.id.toolbarTitle)
        toolbarTitle.text = getString(R.string.editProfile)


        val backBtn: Button = findViewById(R.id.menu_btn)
        backBtn.setOnClickListener { finish() }

        sp = MyPreferenceManager.getInstance(applicationContext)!!
        findViewById<TextInputEditText>(R.id.fullNameTxt)
            .setText(sp.getString(Constants.userName))
        findViewById<TextInputEditText>(R.id.emailTxt)
            .setText(sp.getString(Constants.userEmail))
        findViewById<TextInputEditText>(R.id.phoneTxt)
            .setText(sp.getString(Constants.userPhone))
        findViewById<TextInputEditText>(R.id.birthdayTxt)
            .setText(sp.getString(Constants.userBirthYear))

        // The placeholder is drawn first so the button shows a rounded image even when no photo
        // URL is stored. If a URL is stored, the next load replaces it.
        Glide.with(applicationContext)
            .setDefaultRequestOptions(requestOptions)
            .load(R.drawable.ic_17)
            .transform(CenterCrop(), RoundedCorners(100))
            .into(findViewById(R.id.imgBtn))

        if (sp.getString(Constants.userImageUrl) != "") {
            Glide.with(applicationContext)
                .setDefaultRequestOptions(requestOptions)
                .load(sp.getString(Constants.userImageUrl))
                .transform(CenterCrop(), RoundedCorners(100))
                .into(findViewById(R.id.imgBtn))
        }

        selectedGender = sp.getString(Constants.userGender).toString()
        selectedYear = sp.getString(Constants.userBirthYear).toString()


        genderList = mutableListOf()
        genderList.add(getString(R.string.male))
        genderList.add(getString(R.string.female))
        var genderSpinnerAdapter = SpinnersDropDownAdapter(applicationContext, genderList)
        var genderSpinner = findViewById<Spinner>(R.id.genderSpinner)
        genderSpinner.adapter = genderSpinnerAdapter
        // The stored gender may be in English or Arabic
        if (selectedGender.lowercase(Locale.getDefault()) == "male" || selectedGender.lowercase(Locale.getDefault()) == "ذكر") {
            // Any value other than the two male spellings, including an empty one, selects female.
            // For example, a stored Male lowercases to male, selects position 0 and sets
            // selectedGender to male.
            findViewById<Spinner>(R.id.genderSpinner).setSelection(0)
            selectedGender = "male"
        } else {
            findViewById<Spinner>(R.id.genderSpinner).setSelection(1)
            selectedGender = "female"
        }
        genderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Stores the displayed label, which updateUserInfo later maps back to male or
                // female.
                selectedGender = genderList[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}

        }

        findViewById<Button>(R.id.saveEditsBtn).setOnClickListener {
            updateUserInfo()
        }
        findViewById<ImageButton>(R.id.imgBtn).setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // Code 111 must match the check in onActivityResult, which handles the picked image.
            startActivityForResult(intent, 111)
        }

        // Client users may edit photo, name and email. For other users the name, email, phone and
        // gender controls are disabled. Phone is disabled in both branches.
        if (sp.getString(Constants.userType) == "client") {
            findViewById<ImageButton>(R.id.imgBtn).isEnabled = true
            findViewById<TextInputLayout>(R.id.fullNameInput).isEnabled = true
            findViewById<TextInputEditText>(R.id.fullNameTxt).isEnabled = true
            findViewById<TextInputLayout>(R.id.emailInput).isEnabled = true
            findViewById<TextInputEditText>(R.id.emailTxt).isEnabled = true
            findViewById<TextInputLayout>(R.id.phoneInput).isEnabled = false
            findViewById<TextInputEditText>(R.id.phoneTxt).isEnabled = false

        } else {
            findViewById<TextInputLayout>(R.id.fullNameInput).isEnabled = false
            findViewById<TextInputEditText>(R.id.fullNameTxt).isEnabled = false
            findViewById<TextInputLayout>(R.id.emailInput).isEnabled = false
            findViewById<TextInputEditText>(R.id.emailTxt).isEnabled = false
            findViewById<TextInputLayout>(R.id.phoneInput).isEnabled = false
            findViewById<TextInputEditText>(R.id.phoneTxt).isEnabled = false
            findViewById<Spinner>(R.id.genderSpinner).isEnabled = false
        }
        // With touch focus off, a tap fires the click listener below instead of focusing the field
        // and raising the keyboard, so the birthday is set through the date picker.
        findViewById<TextInputEditText>(R.id.birthdayTxt).setFocusableInTouchMode(false);

        findViewById<TextInputEditText>(R.id.birthdayTxt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val c =
                    Calendar.getInstance()
                val year = c.get(Calendar.YEAR)
                val month = c.get(Calendar.MONTH)
                val day = c.get(Calendar.DAY_OF_MONTH)
                hideKeyboard()
                // The dialog opens on today's date.
                val dpd = DatePickerDialog(
                    this@EditProfileActivity,
                    object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                            // DatePicker months are zero-based
                            findViewById<TextInputEditText>(R.id.birthdayTxt).setText("$year-${monthOfYear + 1}-$dayOfMonth"
                            )
                            // For example, 5 March 2001 arrives as month 2 and is stored as
                            // 2001-3-5, with no zero padding.
                            selectedYear = "$year-${monthOfYear + 1}-$dayOfMonth"
                            hideKeyboard()
                        }
                    }, year, month, day)
                // Limits the picker to today and earlier dates.
                dpd.datePicker.maxDate = Date().time;
                dpd.show()
            }

        })
    }

    private fun updateUserInfo() {
        val fullname = findViewById<TextInputEditText>(
            R.id.fullNameTxt
        ).text.toString()
        val email = findViewById<TextInputEditText>(
            R.id.emailTxt
        ).text.toString()
        val phone = findViewById<TextInputEditText>(
            R.id.phoneTxt
        ).text.toString()

        // All three fields are checked before the method returns, so each field shows its own
        // message at the same time. An empty error string clears an earlier message.
        if (fullname == "") {
            findViewById<TextInputLayout>(R.id.fullNameInput).error = getString(R.string.pleaseInsertName)
        } else findViewById<TextInputLayout>(R.id.fullNameInput).error = ""


        if (email == "") {
            findViewById<TextInputLayout>(
                R.id.emailInput
            ).error = getString(R.string.pleaseInsertEmail)
        } else if (!isValidEmail(email)) {
            findViewById<TextInputLayout>(
                R.id.emailInput
            ).error = getString(R.string.pleaseInsertValidEmail)
        } else findViewById<TextInputLayout>(R.id.emailInput).error = ""

        if (phone == "") {
            findViewById<TextInputLayout>(
                R.id.phoneInput
            ).error = getString(R.string.pleaseInsertPhone)
        }
        else findViewById<TextInputLayout>(R.id.phoneInput).error = ""
        // isValidEmail also fails on empty text, so this one test covers both email errors.
        if (fullname == "" || !isValidEmail(email) || phone == "") return

        // Without a new photo no image part is sent, so the stored photo stays.
        var imagePart: MultipartBody.Part? = null
        if (imgFile != null) {
            val requestBody = RequestBody.create(MediaType.parse("image/png"), imgFile)
            imagePart = MultipartBody.Part.createFormData("image", "userImage", requestBody)
        }
        // Maps the value back to male or female. The English or Arabic male spelling, in any
        // letter case, becomes male, and everything else, such as the female label, becomes
        // female.
        if (selectedGender.lowercase(Locale.getDefault()) != "male" && selectedGender.lowercase(Locale.getDefault()) != "ذكر") {
            selectedGender = "female"
        } else selectedGender = "male"

        val emailBody = RequestBody.create(MediaType.parse("text/plain"), email)
        val fullNameBody = RequestBody.create(MediaType.parse("text/plain"), fullname)
        val phoneBody = RequestBody.create(MediaType.parse("text/plain"), phone)
        // The device_os part is always the text android.
        val platformBody = RequestBody.create(MediaType.parse("text/plain"), "android")


        val genderBody = RequestBody.create(MediaType.parse("text/plain"), selectedGender)
        val dateBody = RequestBody.create(MediaType.parse("text/plain"), selectedYear)
        // The request runs on an IO thread and its result is handled on the main thread, where
        // preferences, the toast and finish are used.
        disposable = client.updateUserInfo(
            username = fullNameBody,
            email = emailBody,
            phone = phoneBody,
            gender = genderBody,
            birthday = dateBody,
            device_os = platformBody,
            image = imagePart
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                sp.putString(Constants.userEmail,email)
                // The sent values are written to preferences only after the server accepts them.
                // The stored image URL is left unchanged.
                sp.putString(Constants.userName,fullname)
                sp.putString(Constants.userPhone,phone)
                sp.putString(Constants.userGender,selectedGender)
                sp.putString(Constants.userBirthYear,selectedYear)

                Toast.makeText(applicationContext, getString(R.string.updatedSuccessfully), Toast.LENGTH_LONG)
                    .show();
                // Closing returns to the previous screen. On failure the error is only printed and
                // the form stays open.
                finish()
            }, { error ->
                println("ERROR => ${error.message}")
            })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other request codes and cancelled picks.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            val uri = data!!.data!!
            // Shows the raw image at once, before the decoded copy below replaces it with the
            // rounded version.
            findViewById<ImageButton>(R.id.imgBtn).setImageURI(uri)
            try {
                // The picked image is re-encoded to PNG so the upload always matches the
                // "image/png" type, whatever format the source had.
                // A file that is no picture decodes to nothing, and the earlier pick is kept.
                val selectedImg: Bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(uri)) ?: return

                // Always the same cache file, so each new pick overwrites the previous one.
                // FileOutputStream truncates the file before writing.
                imgFile = File(applicationContext.cacheDir, "imgFile.png")
                imgFile!!.createNewFile()
                val bos = ByteArrayOutputStream()
                selectedImg.compress(Bitmap.CompressFormat.PNG, 80, bos)
                val bitmapdata = bos.toByteArray()
                Glide.with(applicationContext)
                    .setDefaultRequestOptions(requestOptions)
                    .asBitmap()
                    .load(selectedImg)
                    .transform(CenterCrop(), RoundedCorners(100))
                    .into(findViewById(R.id.imgBtn))
                // The PNG bytes land in the file here, and updateUserInfo reads that file when the
                // user saves.
                val fos = FileOutputStream(imgFile)
                fos.write(bitmapdata)
                fos.flush()
                fos.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    private fun isValidEmail(email: String): Boolean {
        return email.length > 0 &&
                Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
    }
