// Replacement for the Places SDK's PlacesClient: fetches place details and photos from the replacement server (Constants.SERVER_URL) with OkHttp, answering through Tasks.
package com.google.android.libraries.places.api.net

import android.graphics.BitmapFactory
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.libraries.places.api.model.Place
import com.norlafen.appTam_driver.utils.Constants
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

class PlacesClient internal constructor() {
    private val http = OkHttpClient()

    /** Fails with an ApiException when the server has no such place. */
    fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse> =
        get("maps/api/place/details/json?place_id=" + URLEncoder.encode(request.placeId, "UTF-8")) { body ->
            val answer = JSONObject(body.string())
            // The request's place fields are never read, so every answer is parsed the same way,
            // whereas the Places SDK returns only the fields named in the request.
            val result = answer.optJSONObject("result") ?: throw ApiException(ERROR, answer.optString("status"))
            FetchPlaceResponse(Place.fromJson(result))
        }

    /** The photo at its own width (the server's limit is 1600 px). */
    fun fetchPhoto(request: FetchPhotoRequest): Task<FetchPhotoResponse> {
        val metadata = request.photoMetadata
        val maxWidth = metadata.width.toInt().let { if (it in 1..1600) it else 1600 }
        return get("maps/api/place/photo?photo_reference=" + URLEncoder.encode(metadata.photoReference, "UTF-8") + "&maxwidth=" + maxWidth) { body ->
            FetchPhotoResponse(BitmapFactory.decodeStream(body.byteStream()) ?: throw ApiException(ERROR, "not an image"))
        }
    }

    private fun <T> get(path: String, read: (ResponseBody) -> T): Task<T> {
        val source = TaskCompletionSource<T>()
        http.newCall(Request.Builder().url(Constants.SERVER_URL + path).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                source.setException(ApiException(NETWORK_ERROR, e.message))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    try {
                        if (!it.isSuccessful) throw ApiException(ERROR, "HTTP " + it.code())
                        source.setResult(read(it.body()!!))
                    } catch (e: Exception) {
                        source.setException(e as? ApiException ?: ApiException(ERROR, e.message))
                    }
                }
            }
        })
        return source.task
    }

    private companion object {
        // Play services' CommonStatusCodes
        const val NETWORK_ERROR = 7
        const val ERROR = 13
    }
}
