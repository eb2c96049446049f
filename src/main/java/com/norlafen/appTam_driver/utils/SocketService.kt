/*
 * Keeps one shared Socket.IO client in a companion object, connected to the "/chat" namespace with
 * the stored user id in the handshake query, and offers methods that emit order, offer, location,
 * chat and status events on it. connectSocket must run first, because every emit method
 * dereferences the shared socket with !! and throws while it is still null. Incoming events become
 * NotificationCenter posts. A disconnect or "error" event calls connectSocket again, which swaps
 * in a new socket. For drivers with notifications on, "newOrder" triggers a notification only when
 * the shop lies within Constants.ordersDistance kilometres of Constants.publicLat/publicLng.
 */
package com.norlafen.appTam_driver.utils

import android.content.Context
import android.location.Location
import android.util.Log
import com.norlafen.appTam_driver.classes.NotificationCenter
import com.norlafen.appTam_driver.classes.NotificationType
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SocketService {

    companion object{
        /**
         * Stays null until connectSocket reaches IO.socket, and each call to connectSocket
         * replaces it.
         */
        var socket: Socket? = null

        fun connectSocket(context: Context) {

            try {

                val preferences: MyPreferenceManager? = MyPreferenceManager.getInstance(context)

                val options = IO.Options()

                // If getInstance returns null, the !! throws here, before any socket exists; the
                // catch below only logs it, so socket keeps its previous value.
                options.query = "id=${preferences!!.getInt(Constants.userID)}"
                options.reconnection = true
                options.forceNew = true
                options.secure = true
                // 3 hours
                options.timeout = 1000.times(60).times(60*3)

                // The socket this one replaces (after a drop or an error) is unsubscribed and
                // closed, so that it neither reconnects on its own nor doubles the listeners.
                socket?.off()
                socket?.close()
                socket = IO.socket("${Constants.SOCKET_URL}/chat", options)

                socket!!.on(Socket.EVENT_CONNECT) {
                    println("connected")
                }

                    .on(Socket.EVENT_DISCONNECT) {
                        println("disconnected")

                        // A drop is answered by building a whole new socket through connectSocket,
                        // which turns off and closes this one first.
                        connectSocket(context)
                    }

                    .on("error") {
                        connectSocket(context)
                    }

                    .on("newOrder") {
                        // The first argument must be a JSONObject whose "data" holds Int "client"
                        // and "id". A different shape throws a ClassCastException when the
                        // listener runs, and the try/catch around the setup code does not cover
                        // that.
                        val payload = it[0] as JSONObject
                        val msgData = payload["data"] as JSONObject
                        val userId = msgData["client"] as Int
                        val orderId = msgData["id"] as Int

                        // A local order record is created only when the order's client is the
                        // stored user.
                        val isCurrentClient = MyPreferenceManager(context).getInt(Constants.userID) == userId
                        if (isCurrentClient){
                            RealTimeDataBase.createNewOrder(orderId, userId)
                        }
                        if (MyPreferenceManager(context).getString(Constants.userType) == "driver" &&
                            MyPreferenceManager(context).getBoolean(Constants.notificationEnabled)){
                            val shopDestination: JSONArray = msgData["shopDestination"] as JSONArray
                            val startPoint = Location("point A")
                            val endPoint = Location("point B")
                            startPoint.latitude = Constants.publicLat
                            startPoint.longitude = Constants.publicLng
                            // shopDestination is read as [latitude, longitude], the same order
                            // addNewOrder uses when it builds shopJson. Integer values would fail
                            // the Double cast.
                            endPoint.latitude = shopDestination[0] as Double
                            endPoint.longitude = shopDestination[1] as Double

                            // distanceTo returns metres, so dividing by 1000 gives kilometres. For
                            // example, 2500 m becomes 2.5, and a notification is posted when
                            // ordersDistance is 2.5 or more.
                            val distance = startPoint.distanceTo(endPoint)/1000
                            if (distance <= Constants.ordersDistance){
                                NotificationCenter().postNotification(context, NotificationType.newOrder, null)
                            }
                        }

                    }

                    .on("newMessage") {

                        val hashMap = HashMap<String, String>()
                        // The raw first argument is passed on as a string under "newMessage";
                        // parsing is left to the receiver of the notification.
                        hashMap["newMessage"] = it[0].toString()

                        NotificationCenter().postNotification(context, NotificationType.newChatMessage, hashMap)

                    }

                    .on("active") {
                        // The map is filled but nothing is posted for "active".
                        val hashMap = HashMap<String, String>()
                        hashMap["userActive"] = it[0].toString()
                    }

                    .on("newOffer") {
                        val hashMap = HashMap<String, String>()
                        hashMap["offerArray"] = it[0].toString()

                        NotificationCenter().postNotification(context, NotificationType.newOffer, hashMap)
                    }

                    .on("currentLocation") {
                        val hashMap = HashMap<String, String>()
                        hashMap["userActiveLocation"] = it[0].toString()

                        NotificationCenter().postNotification(context, NotificationType.location, hashMap)
                    }

                // All listeners are attached before connect, so events that arrive right after the
                // handshake are handled.
                socket!!.connect()

            } catch (e: Exception) {
                // Only failures while setting up the socket are logged here; errors inside the
                // listeners are not.
                Log.e("Connect Socket", e.message)
            }
        }

        /**
         * Emits "active" with the given id. Any reply comes back through the "active" listener
         * registered in connectSocket.
         */
        @Throws(JSONException::class)
        fun checkUserStatus(userID: String) {
            val jsonObject = JSONObject()
            jsonObject.put("userId", userID)
            socket!!.emit("active", jsonObject)
        }

        /**
         * Each coordinate list needs at least two elements; [0] and [1] are sent and any extra
         * elements are ignored. Fewer than two throws IndexOutOfBoundsException.
         */
        @Throws(JSONException::class)
        fun addNewOrder(userID: Int, clientDestination: List<Double>, shopDestination: List<Double>, description: String, shopName: String, time: String, coupon: String?, img: String?, modal: String?) {

            val jsonObject = JSONObject()

            val clientJson = JSONArray()
            clientJson.put(clientDestination[0])
            clientJson.put(clientDestination[1])

            val shopJson = JSONArray()
            shopJson.put(shopDestination[0])
            shopJson.put(shopDestination[1])

            jsonObject.put("userId", userID)
            jsonObject.put("clientDestination", clientJson)
            jsonObject.put("shopDestination", shopJson)
            jsonObject.put("description", description)
            jsonObject.put("shopName", shopName)
            jsonObject.put("time", time)

            // Only an empty string counts as no coupon. A null coupon passes this test and goes to
            // put with a null value.
            if (coupon != "") {
                jsonObject.put("coupon", coupon)
            }
            if (img != null) {
                jsonObject.put("img", img)
            }
            if (modal != null) {
                jsonObject.put("modal", modal)
            }

            if (img != null && coupon != "" && modal != null){
                jsonObject.put("coupon", coupon)
                jsonObject.put("modal", modal)
                jsonObject.put("img", img)
            }else if (img != null && coupon != ""){
                jsonObject.put("coupon", coupon)
                jsonObject.put("img", img)
            }

            socket!!.emit("newOrder", jsonObject)
        }
        /**
         * Sends the offer's destination pair and delivery cost; the client id goes under the key
         * "client", not "clientId".
         */
        @Throws(JSONException::class)
        fun addNewOffer(orderId: Int, clientId: Int, salesManId: Int, destination: List<Double>, deliveryCost: Double){

            val jsonObject = JSONObject()

            val destinationArray = JSONArray()
            destinationArray.put(destination[0])
            destinationArray.put(destination[1])

            jsonObject.put("client", clientId)
            jsonObject.put("orderId", orderId)
            jsonObject.put("salesManId", salesManId)
            jsonObject.put("destination", destinationArray)
            jsonObject.put("deliveryCost", deliveryCost)

            socket!!.emit("newOffer", jsonObject)
        }

        /**
         * The current position is sent as a two-element array under "currentLocation", the same
         * event name the "currentLocation" listener handles.
         */
        @Throws(JSONException::class)
        fun sendNewLocation(offerId: Int, toId: Int, salesManId: Int, currentLocation: List<Double>){

            val location = JSONArray()
            location.put(currentLocation[0])
            location.put(currentLocation[1])

            val jsonObject = JSONObject()
            jsonObject.put("offerId", offerId)
            jsonObject.put("toId", toId)
            jsonObject.put("salesManId", salesManId)
            jsonObject.put("currentLocation", location)

            socket!!.emit("currentLocation", jsonObject)
        }
        /**
         * The message body, with the sender wrapped as {"_id": id} and an optional "image", is
         * nested under "data". The recipient id sits at the top level beside it.
         */
        @Throws(JSONException::class)
        fun sendNewMsg(currentUserID: Int, toID: Int, msg: String, img: String?, orderId: Int) {

            val userJsonObject = JSONObject()
            userJsonObject.put("_id", currentUserID)

            val jsonObject = JSONObject()
            jsonObject.put("text", msg)
            jsonObject.put("orderId", orderId)
            jsonObject.put("user", userJsonObject)
            if (img != null) {
                jsonObject.put("image", img)
            }

            val mainJsonObject = JSONObject()
            mainJsonObject.put("toId", toID)
            mainJsonObject.put("data", jsonObject)

            socket!!.emit("newMessage", mainJsonObject)
        }
    }
}
