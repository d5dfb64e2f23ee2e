/*
 * Fetches a CSRF token and session cookie from the server's mobile/token endpoint as soon as a
 * ServerToken is constructed. A private cookie jar reads both values out of the response cookies
 * while OkHttp handles the response. The success callback then URL-decodes the token, builds a
 * Cookie header string and hands both to the registered Interfaces.Token listener. Because the
 * request starts in init, setOnTokenReceivedListener must be called right after construction,
 * before the response comes back. Failures go to General().handleConnectionErrors with
 * requestCode.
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

class ServerToken(activity: Activity, requestCode: Int = 1) {
    private var onTokenReceived: Interfaces.Token? = null
    private lateinit var token: String
    private lateinit var cookie: String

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
                // Each response replaces the cookies kept for its host, so loadForRequest sends
                // back only the latest set.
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
                        // Percent-decodes the cookie value, e.g. "ab%3D" becomes "ab=".
                        token = URLDecoder.decode(token)
                        // Example: token "ab=" and session "s1" give "XSRF-TOKEN=ab=;
                        // laravel_session=s1".
                        cookie = "XSRF-TOKEN=$token; laravel_session=$cookie"
                        onTokenReceived!!.tokenReceived(token, cookie)
                    }

                    override fun onError(anError: ANError?) {
                        General().handleConnectionErrors(activity, anError, requestCode)
                    }
                })
    }

    fun setOnTokenReceivedListener(listener: Interfaces.Token) {
        onTokenReceived = listener
    }
}
