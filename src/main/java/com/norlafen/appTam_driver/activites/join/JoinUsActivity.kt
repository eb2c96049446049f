/*
 * Presents a join form in which the user picks a car model, a car year and a bank, types an
 * account number and attaches six document photos, then posts them all as one multipart request.
 * onCreate fills the shared Constants lists from the server when the car models or banks are
 * empty, and then calls setup. setup fills three spinners, each with a hint at position 0, and
 * wires their listeners and the buttons. Each photo area starts ImagePicker with its own request
 * code from 100 to 105. onActivityResult re-encodes the returned image as PNG into a fixed cache
 * file held in the matching File field. sendMandoobRequest validates everything, uploads it, and
 * on success clears the task and opens LoginActivity.
 */
package com.norlafen.appTam_driver.activites.join

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import com.github.dhaval2404.imagepicker.ImagePicker
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.user.auth.LoginActivity
import com.norlafen.appTam_driver.adapters.SpinnersDropDownAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper
import com.norlafen.appTam_driver.utils.RealTimeDataBase

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_join_us.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.HttpException

class JoinUsActivity : BaseActivity() {


    /**
     * Each of the six File fields stays null until onActivityResult writes the matching picked
     * image to the cache directory. sendMandoobRequest refuses to send while any of them is null.
     */
    var drivingImgFile: File? = null
    var iqamaImgFile: File? = null
    var carFormImgFile: File? = null
    var personalImgFile: File? = null
    var carFrontImgFile: File? = null
    var carBackImgFile: File? = null
    /**
     * Spinner labels. After setup, index 0 holds the hint string, so Constants entry i appears at
     * position i + 1. For example, with two car models, carsList is [hint, model1, model2].
     */
    var carsList = mutableListOf<String>()
    var yearList = mutableListOf<String>()
    var bankList = mutableListOf<String>()

    /**
     * Each field holds the label currently chosen in its spinner and is empty until a listener
     * fires. carSelected and yearSelected can hold the hint text, which sendMandoobRequest rejects
     * by comparing with index 0. bankSelected is set back to "" when the hint is chosen.
     */
    var carSelected = ""
    var yearSelected = ""
    var bankSelected = ""


    /**
     * Holds only the latest subscription, because onCreate and sendMandoobRequest each overwrite
     * it.
     */
    var disposable: Disposable? = null
    /**
     * Built on first use from the application context. Both server calls in this screen go through
     * it.
     */
    private val client: APIClient by lazy { APIClient.create(this.applicationContext) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_us)

        // The car models, years and banks come from the server the first time the form opens
        if (Constants.carsModelList.isEmpty() || Constants.banksList.isEmpty()) {
            // Only the car model and bank lists are tested, so an empty year list on its own does
            // not trigger a reload. The error handler also calls setup, so the form still opens,
            // showing just the hint entries if the lists remain empty.
            disposable = client.getAllMandoobJoinData("${sp!!.getString(Constants.userToken)}")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    Constants.banksList = data.banks
                    Constants.carsYearsModelList = data.car_years
                    Constants.carsModelList = data.cars
                    // Runs on the main thread because of observeOn, which setup needs because it
                    // touches views.
                    setup()
                }, { setup() })
        } else setup()


    }

    /**
     * Builds the spinner labels from the shared Constants lists and attaches adapters and
     * listeners. It must run after those lists are filled, and it runs once per onCreate.
     */
    fun setup() {
        toolbarTitle.text = getString(R.string.joinToUs)

        // Uses the Arabic model name when LocaleHelper's language contains "ar", and the English
        // name otherwise. Labels keep the order of Constants.carsModelList.
        for (model in Constants.carsModelList) {
            if (LocaleHelper.getLanguage(this.applicationContext)!!.contains("ar")) {
                carsList.add(model.car_model_ar)
            } else {
                carsList.add(model.car_model_en)
            }
        }

        // Years are shown as their car_year value turned into text, in list order.
        for (year in Constants.carsYearsModelList) {
            yearList.add("${year.car_year}")
        }

        // Uses the same language rule as the car models. The chosen bank name is later sent as
        // bank_account_name.
        for (bank in Constants.banksList) {
            if (LocaleHelper.getLanguage(this.applicationContext)!!.contains("ar")) {
                bankList.add(bank.bank_name_ar)
            } else {
                bankList.add(bank.bank_name_en)
            }
        }
        // The hints are inserted after the lists are filled so that they land at index 0 and push
        // every real item one position down.
        carsList.add(0, getString(R.string.selectCarType))
        yearList.add(0, getString(R.string.carYear))
        bankList.add(0, getString(R.string.selectBank))
        val carSpinnersAdapter =
            SpinnersDropDownAdapter(this.applicationContext, carsList)
        val yearSpinnersAdapter =
            SpinnersDropDownAdapter(this.applicationContext, yearList)
        val bankSpinnersAdapter =
            SpinnersDropDownAdapter(this.applicationContext, bankList)
        // The adapters are built on the same list objects that the listeners index, so position p
        // from a spinner maps directly to list index p.
        carSpinner.adapter = carSpinnersAdapter
        yearSpinner.adapter = yearSpinnersAdapter
        bankSpinner.adapter = bankSpinnersAdapter

        carSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // May store the hint text when position is 0. The submit check catches that case.
                carSelected = carsList[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        yearSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Holds the year as text, for example the label at position 1 is the first entry
                // of Constants.carsYearsModelList.
                yearSelected = yearList[position]

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        bankSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                // The first entry is the "select bank" hint, so no account number is asked for it
                if (position == 0) {
                    bankNumberText.visibility = View.GONE
                    bankSelected = ""
                } else {
                    bankNumberText.visibility = View.VISIBLE
                    // Stores the bank's display name in the current language, not an id, and this
                    // is what the upload sends.
                    bankSelected = bankList[position]
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Clicks are wired only after the spinners exist, and the loading spinner is hidden once
        // the form is ready. It is shown again only while the upload runs.
        buttons()
        spin_kit4.visibility = View.GONE
    }

    private fun buttons() {
        // Leaving through the menu button writes false under Constants.isLogged() through sp, the
        // same as onBackPressed.
        menu_btn.setOnClickListener {
            sp!!.putBoolean(Constants.isLogged(), false)
            finish()
        }
        submitAgentBtn.setOnClickListener {
            sendMandoobRequest()
        }
        // Request codes: 100 driving, 101 iqama, 102 car form, 103 personal, 104 car front, 105
        // car back. onActivityResult uses the code to choose the preview and the File field to
        // fill.
        drivingLayout.setOnClickListener {
            selectImage(100)
        }
        iqamaLayout.setOnClickListener {
            selectImage(101)
        }
        carFormLayout.setOnClickListener {
            selectImage(102)
        }
        peronalLayout.setOnClickListener {
            selectImage(103)
        }
        carFrontLayout.setOnClickListener {
            selectImage(104)
        }
        carBackLayout.setOnClickListener {
            selectImage(105)
        }
    }

    /**
     * Asks ImagePicker for an image compressed to about 1024 KB and at most 1080 by 1080 pixels.
     * The result comes back in onActivityResult with the same request code.
     */
    private fun selectImage(request: Int) {
        ImagePicker.with(this)
            .compress(1024)
            .maxResultSize(1080, 1080)
            .start(request)
    }

    /**
     * Checks run in a fixed order and only the first failure shows a toast. For example, with no
     * car chosen and no photos attached, only the selectMCar message appears.
     */
    private fun sendMandoobRequest() {

        val accountNo = bankNumberText.text.toString()
        // isEmpty covers a spinner whose listener has not fired yet. Comparing with index 0
        // rejects the hint entry.
        if (carSelected.isEmpty() || carSelected == carsList[0]) {
            Toast.makeText(applicationContext, getString(R.string.selectMCar), Toast.LENGTH_LONG)
                .show()
        } else if (yearSelected.isEmpty() || yearSelected == yearList[0]) {
            Toast.makeText(applicationContext, getString(R.string.selectMYear), Toast.LENGTH_LONG)
                .show()
        } else if (bankSelected.isEmpty() || bankSelected == bankList[0]) {
            Toast.makeText(applicationContext, getString(R.string.selectBank), Toast.LENGTH_LONG)
                .show()
        } else if (accountNo.isEmpty()) {
            Toast.makeText(
                applicationContext,
                getString(R.string.insertBankNumber),
                Toast.LENGTH_LONG
            ).show()
        } else if (drivingImgFile == null || iqamaImgFile == null || carFormImgFile == null || personalImgFile == null || carFrontImgFile == null || carBackImgFile == null) {
            Toast.makeText(
                applicationContext,
                getString(R.string.allImagesReq),
                Toast.LENGTH_LONG
            ).show()
        } else {
            // The button is disabled so a second submit cannot start while this one is pending.
            // The error path undoes both the spinner and the disabled button, and the success path
            // leaves the screen.
            spin_kit4.visibility = View.VISIBLE
            submitAgentBtn.isEnabled = false
            val body = MultipartBody.Builder()
            body.setType(MultipartBody.FORM)
            // Part names are the field names the server reads. Each photo goes under a fixed file
            // name with type image/jpeg, and the !! operators rely on the null check in the branch
            // above.
            body.addFormDataPart("car_model", carSelected)
                .addFormDataPart("car_year", yearSelected)
                .addFormDataPart("bank_account_id", accountNo)
                .addFormDataPart("bank_account_name", bankSelected)
                .addFormDataPart(
                    "identity", "iqamaImgFile.jpg",
                    RequestBody.create(MediaType.parse("image/jpeg"), iqamaImgFile!!)
                )
                .addFormDataPart(
                    "personal", "personalImgFile.jpg",
                    RequestBody.create(MediaType.parse("image/jpeg"), personalImgFile!!)
                )
                .addFormDataPart(
                    "licence", "drivingImgFile.jpg",
                    RequestBody.create(MediaType.parse("image/jpeg"), drivingImgFile!!)
                )
                .addFormDataPart(
                    "car_licence", "carFormImgFile.jpg",
                    RequestBody.create(MediaType.parse("image/jpeg"), carFormImgFile!!)
                )
                .addFormDataPart(
                    "car_photo", "carFrontImgFile.jpg",
                    RequestBody.create(MediaType.parse("image/jpeg"), carFrontImgFile!!)
                )
                .addFormDataPart(
                    "car_photo2", "carBackImgFile.jpg",
                    RequestBody.create(MediaType.parse("image/jpeg"), carBackImgFile!!)
                )
            val data = body.build()

            // Sends the token in the same form as onCreate. The response is handled on the main
            // thread.
            disposable = client.joinMandoobs("${sp!!.getString(Constants.userToken)}", data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        println("$response")
                        // Records the user id through RealTimeDataBase once the server has
                        // accepted the request.
                        RealTimeDataBase.addUserToMandoobsRequest(
                            sp!!.getInt(Constants.userID)
                        )
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.sendedSuccessfully),
                            Toast.LENGTH_LONG
                        ).show()
                        // After writing false under Constants.isLogged(), finishAffinity closes
                        // this activity and the ones below it in the task, and then LoginActivity
                        // is started.
                        sp!!.putBoolean(Constants.isLogged(), false)
                        finishAffinity()
                        val intent = Intent(this, LoginActivity::class.java)
                        startActivity(intent)
                    },
                    { error ->
                        spin_kit4.visibility = View.GONE
                        // The throwable's localized message is the fallback when no server message
                        // can be read.
                        var message = error.localizedMessage
                        try {
                            // Only HTTP errors carry a server body, whose first "errors" message is
                            // shown. The catch covers failures while reading that body.
                            if (error is HttpException)
                                // For example, a body of {"errors":[{"message":"X"}]} shows X. A
                                // missing key, an empty array, a null body or text that is not
                                // JSON throws inside the try, and the fallback message is kept.
                                message = JSONObject(error.response()!!.errorBody()!!.string())
                                    .getJSONArray("errors").getJSONObject(0).getString("message")
                        } catch (e: Exception) {
                            println("EX => $e")
                        }
                        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
                        // Re-enabling the button lets the user correct the form and send again.
                        submitAgentBtn.isEnabled = true


                    })


        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is handled. A cancelled pick leaves the earlier preview and file as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                100 -> {
                    // Expects the picker to return the image as the intent's data URI.
                    val fileUri = data!!.data!!
                    // The preview shows the original URI, while the file that is uploaded is the
                    // re-encoded copy written below.
                    drivingLicenseImg.setImageURI(fileUri)
                    try {

                        // Decodes the picked image and writes it back as PNG. PNG is lossless, so
                        // the quality value 80 has no effect on the output.
                        val yourSelectedImage: Bitmap = BitmapFactory.decodeStream(
                            contentResolver.openInputStream(
                                fileUri
                            )
                        )
                        val filesDir = applicationContext.cacheDir
                        // The fixed name means a new pick for the same slot overwrites the old
                        // file. Each slot has its own name, so slots never overwrite each other.
                        drivingImgFile = File(filesDir, "drivingImgFile" + ".png")
                        drivingImgFile!!.createNewFile()
                        val bos = ByteArrayOutputStream()
                        yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 80, bos)
                        val bitmapdata: ByteArray = bos.toByteArray()
                        val fos = FileOutputStream(drivingImgFile!!)
                        fos.write(bitmapdata)
                        fos.flush()
                        // The bytes are built in memory first and then written to the file in one
                        // call.
                        fos.close()
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
                // Same steps as code 100, for the iqama preview and iqamaImgFile.
                101 -> {
                    val fileUri = data!!.data!!
                    iqamaIDImg.setImageURI(fileUri)
                    try {

                        val yourSelectedImage: Bitmap = BitmapFactory.decodeStream(
                            contentResolver.openInputStream(
                                fileUri
                            )
                        )
                        val filesDir = applicationContext.cacheDir
                        iqamaImgFile = File(filesDir, "iqamaImgFile" + ".png")
                        iqamaImgFile!!.createNewFile()
                        val bos = ByteArrayOutputStream()
                        yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 80, bos)
                        val bitmapdata: ByteArray = bos.toByteArray()
                        val fos = FileOutputStream(iqamaImgFile!!)
                        fos.write(bitmapdata)
                        fos.flush()
                        fos.close()
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
                // Same steps as code 100, for the car form preview and carFormImgFile.
                102 -> {
                    val fileUri = data!!.data!!
                    carFormImg.setImageURI(fileUri)
                    try {

                        val yourSelectedImage: Bitmap = BitmapFactory.decodeStream(
                            contentResolver.openInputStream(
                                fileUri
                            )
                        )
                        val filesDir = applicationContext.cacheDir
                        carFormImgFile = File(filesDir, "carFormImgFile" + ".png")
                        carFormImgFile!!.createNewFile()
                        val bos = ByteArrayOutputStream()
                        yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 80, bos)
                        val bitmapdata: ByteArray = bos.toByteArray()
                        val fos = FileOutputStream(carFormImgFile!!)
                        fos.write(bitmapdata)
                        fos.flush()
                        fos.close()
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
                // Same steps as code 100, for the personal picture preview and personalImgFile.
                103 -> {
                    val fileUri = data!!.data!!
                    personalPictureImg.setImageURI(fileUri)
                    try {

                        val yourSelectedImage: Bitmap = BitmapFactory.decodeStream(
                            contentResolver.openInputStream(
                                fileUri
                            )
                        )
                        val filesDir = applicationContext.cacheDir
                        personalImgFile = File(filesDir, "personalImgFile" + ".png")
                        personalImgFile!!.createNewFile()
                        val bos = ByteArrayOutputStream()
                        yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 80, bos)
                        val bitmapdata: ByteArray = bos.toByteArray()
                        val fos = FileOutputStream(personalImgFile!!)
                        fos.write(bitmapdata)
                        fos.flush()
                        fos.close()
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
                // Same steps as code 100, for the car front preview and carFrontImgFile.
                104 -> {
                    val fileUri = data!!.data!!
                    carFrontImg.setImageURI(fileUri)
                    try {

                        val yourSelectedImage: Bitmap = BitmapFactory.decodeStream(
                            contentResolver.openInputStream(
                                fileUri
                            )
                        )
                        val filesDir = applicationContext.cacheDir
                        carFrontImgFile = File(filesDir, "carFrontImgFile" + ".png")
                        carFrontImgFile!!.createNewFile()
                        val bos = ByteArrayOutputStream()
                        yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 80, bos)
                        val bitmapdata: ByteArray = bos.toByteArray()
                        val fos = FileOutputStream(carFrontImgFile!!)
                        fos.write(bitmapdata)
                        fos.flush()
                        fos.close()
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
                // Same steps as code 100, for the car back preview and carBackImgFile.
                105 -> {
                    val fileUri = data!!.data!!
                    carBackImg.setImageURI(fileUri)
                    try {

                        val yourSelectedImage: Bitmap = BitmapFactory.decodeStream(
                            contentResolver.openInputStream(
                                fileUri
                            )
                        )
                        val filesDir = applicationContext.cacheDir
                        carBackImgFile = File(filesDir, "carBackImgFile" + ".png")
                        carBackImgFile!!.createNewFile()
                        val bos = ByteArrayOutputStream()
                        yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 80, bos)
                        val bitmapdata: ByteArray = bos.toByteArray()
                        val fos = FileOutputStream(carBackImgFile!!)
                        fos.write(bitmapdata)
                        fos.flush()
                        fos.close()
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }

        }
    }

    /**
     * Writes false under Constants.isLogged() before the normal back handling closes the screen,
     * the same as the menu button.
     */
    override fun onBackPressed() {
        sp!!.putBoolean(Constants.isLogged(), false)
        super.onBackPressed()
    }
}
