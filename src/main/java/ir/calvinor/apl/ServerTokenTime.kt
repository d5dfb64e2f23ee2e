/*
 * Fetches the same CSRF token and session cookie as ServerToken from mobile/token, and also reads
 * extra values out of the response body. The cookie jar fills token and cookie from the response
 * cookies. The success callback decodes the token, builds the Cookie header, and passes the body
 * to Network helpers for the account array and, when includeKey2 is true, key2. It then forwards
 * all five values to the Interfaces.TokenTime listener. The request starts in init, so
 * setOnTokenTimeReceivedListener has to be called before the response arrives.
 */
package ir.calvinor.apl

import android.app.Activity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network

import java.net.URLDecoder

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class ServerTokenTime(activity: Activity, requestCode: Int = 1, includeKey2: Boolean = false) {
    private var onTokenTimeReceived: Interfaces.TokenTime? = null
    private lateinit var token: String
    private lateinit var cookie: String
    private lateinit var account: Array<String>
    private lateinit var key2: String

    init {
        val apiCookieManager = object : CookieJar {
            private val cookieStore = HashMap<String, List<Cookie>>()

            // Captures the CSRF token and the session id from the response cookies
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                cookies.map {
                    when (it.name()) {
                        "XSRF-TOKEN" -> token = it.value()
                        "laravel_session" -> cookie = it.value()
                    }
                }
                // The latest cookies for each host replace older ones and are sent back on later
                // requests to that host.
                cookieStore[url.host()] = cookies
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                return cookieStore[url.host()] ?: ArrayList()
            }
        }

        val okHttpClient = OkHttpClient.Builder()
                .cookieJar(apiCookieManager)
                .build()
        AndroidNetworking.get(Network().mainUrl + "mobile/token")
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String?) {
                        token = URLDecoder.decode(token)
                        cookie = "XSRF-TOKEN=$token; laravel_session=$cookie"
                        // Only the first two entries of this array are used, as the third and
                        // fourth listener arguments.
                        account = Network().getUsernameAndPassword(activity, response)
                        if (includeKey2)
                            // Takes the second entry of getUsername's result; with includeKey2
                            // false the listener gets an empty string instead.
                            key2 = Network().getUsername(activity, response)[1]
                        else
                            key2 = ""
                        onTokenTimeReceived!!.tokenTimeReceived(token, cookie, account[0], account[1], key2)
                    }

                    override fun onError(anError: ANError?) {
                        General().handleConnectionErrors(activity, anError, requestCode)
                    }
                })
    }

    fun setOnTokenTimeReceivedListener(listener: Interfaces.TokenTime) {
        onTokenTimeReceived = listener
    }
}
