package ir.calvinor.apl

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority

import ir.calvinor.apl.Helpers.Network

class ReceiveUserDataTokenListener(internal val reserve: EventReserve) : Interfaces.TokenTime {

    override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {

        // Sends username and key with the session's XSRF token and cookie, and hands the JSON
        // reply to ReceiveUserDataResponseListener.
        AndroidNetworking.post(Network().mainUrl + "mobile/post/user_data")
                .addBodyParameter("username", username)
                .addBodyParameter("key", key)
                .setPriority(Priority.HIGH)
                .addHeaders("X-XSRF-TOKEN", token)
                .addHeaders("cookie", cookie)
                .build()
                .getAsJSONObject(ReceiveUserDataResponseListener(this))

    }

}
