/*
 * Lets a driver enter the bill price for an order, optionally attach a receipt photo, and upload
 * both. onCreate first reads the delivery cost, order and offer ids and the order from the intent
 * in setup, then refetches the order in loadOrder. A picked image comes back through
 * onActivityResult under request code 111 and is re-encoded as PNG into a cache file kept in
 * imgFile, which sendBill later uploads. A successful upload stores the returned bill in orderData
 * and returns that order to the caller as the activity result. Both network calls share the one
 * disposable field, which onDestroy disposes.
 */
package com.norlafen.appTam_driver.activites.order.bill

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Toast

import com.github.dhaval2404.imagepicker.ImagePicker
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.Serializable

import kotlinx.android.synthetic.main.activity_bill.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class BillActivity : BaseActivity() {
    /**
     * Built on first use, from the application context.
     */
    val client by lazy { APIClient.create(this.applicationContext) }
    /**
     * Holds only the latest subscription, because each network call overwrites it.
     */
    var disposable: Disposable? = null

    lateinit var orderData: OrderData
    var offerID: Int = 0
    var orderID: Int = 0
    var deliveryCost: Double = 0.0
    var vat = 0.0

    /**
     * Stays null until an image is picked, and while it is null sendBill sends no image part.
     */
    var imgFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill)

        setup()

        loadOrder()
    }

    private fun setup() {
        menu_btn.setOnClickListener {
            finish()
        }

        deliveryCost = intent.getDoubleExtra("deliveryCost", 0.0)
        orderID = intent.getIntExtra("orderID", 0)
        offerID = intent.getIntExtra("offerID", 0)
        // The caller must supply orderData, because this non-null cast fails when the extra is
        // missing.
        orderData = intent.getSerializableExtra("orderData") as OrderData

        // Until a price is typed, the total shows the delivery cost alone.
        deliveryCostTxt.setText("${deliveryCost}")
        totalTxtView.text = "${getString(R.string.total)} $deliveryCost ${getString(R.string.sar)}"
        recieptImgBtn.setOnClickListener {
            try {
                // The picked image comes back to onActivityResult under request code 111.
                ImagePicker.with(this)
                    .compress(1024) //Final image size will be less than 1 MB(Optional)
                    .maxResultSize(1080, 1080) //Final image resolution will be less than 1080 x 1080(Optional)
                    .start(111)
            } catch (e: Exception) {
                println(e.localizedMessage)
            }
        }
        submitBtn.setOnClickListener {
            sendBill()
        }
        orderPriceTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Recomputes the total on every edit, so price 20 with delivery cost 15 shows 35.0.
            // Empty or non-numeric text counts as 0.0, which makes the total equal the delivery
            // cost.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (orderPriceTxt.text.toString().toDoubleOrNull() != null) {
                    val price = orderPriceTxt.text.toString().toDouble()
                    vat = deliveryCost * 0.05
                    totalTxtView.text = "${getString(R.string.total)} ${price + deliveryCost} ${getString(R.string.sar)}"
                } else {
                    vat = deliveryCost * 0.05
                    totalTxtView.text = "${getString(R.string.total)} ${0.0 + deliveryCost} ${getString(R.string.sar)}"
                }
            }
        })
    }

    // Reloads the order from the server; on failure the order passed in is kept
    private fun loadOrder() {
        disposable = client.getOrder(orderData.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                       // The fetched order replaces the one passed in.
                       this.orderData = it
                       },
                {
                    // On failure only the message is shown, and nothing else changes.
                    Toast.makeText(this, it.localizedMessage, Toast.LENGTH_LONG).show()
                })
    }

    private fun sendBill() {

        val billCost = orderPriceTxt.text.toString()

        // Empty or non-numeric input gets a prompt and sends nothing.
        if (billCost.toDoubleOrNull() == null) {
            Toast.makeText(this, getString(R.string.insertOrderCost), Toast.LENGTH_LONG).show()
            return
        } else {

            var imagePart: MultipartBody.Part? = null

            // The receipt is optional and goes under the form field "order_image".
            if (imgFile != null) {
                val receiptBody = RequestBody.create(MediaType.parse("image/*"), imgFile!!)
                imagePart =
                    MultipartBody.Part.createFormData("order_image", "orderImage", receiptBody)
            }

            // The price is sent after passing through Double, so "12" goes out as "12.0".
            val priceBody = RequestBody.create(MediaType.parse("text/plain"), billCost.toDouble().toString())

            // The token comes from shared preferences, and the !! throws if getSP returns null.
            disposable = client.createBillForOrder(
                orderID,
                this.getSP()!!.getString(Constants.getUserToken()).toString(),
                priceBody,
                imagePart
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        val bill = it.bill
                        // The bill returned by the server has its total_order_cost overwritten
                        // with the locally entered price.
                        bill.total_order_cost = billCost.toDouble()
                        this.orderData.bill = bill
                        val returnIntent = Intent()
                        // The caller gets the updated order under "orderData" with RESULT_OK.
                        returnIntent.putExtra("orderData", this.orderData as Serializable)
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                    },
                    {
                        // Upload failures are only logged, so the screen stays open and the user
                        // can submit again.
                        Log.e("ERROR", it.message)
                    })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the most recent call from delivering its result to a destroyed activity.
        disposable?.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 111 are handled, and a cancelled pick leaves imgFile
        // unchanged.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            val fileUri = data!!.data!!

            recieptImgBtn.setImageURI(fileUri)

            try {
                val bmp: Bitmap = BitmapFactory.decodeStream(
                    contentResolver.openInputStream(fileUri)
                )

                // The file name is fixed, so every pick overwrites the same cache file.
                this.imgFile = File(this.applicationContext.cacheDir, "imgFile.png")
                imgFile!!.createNewFile()
                val bos = ByteArrayOutputStream()
                // PNG is lossless, so the quality value of 80 has no effect here.
                bmp.compress(Bitmap.CompressFormat.PNG, 80, bos)
                val bitmapData = bos.toByteArray()

//write the bytes in file
                val fos = FileOutputStream(imgFile)
                fos.write(bitmapData)
                fos.flush()
                fos.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
    }
}
