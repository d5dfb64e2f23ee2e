package ir.calvinor.apl.Helpers

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import ir.calvinor.apl.Utils.CryptLib
import org.json.JSONArray

class Network {
    val mainUrl: String = System.getProperty("apl.mainUrl", "https://www.portal.example/")
    /**
     * Returns the encrypted user name and the encrypted pair of password and time; both are empty
     * when no account of the app type is on the device.
     */
    fun getUsernameAndPassword(context: Context?, time: String?): Array<String> {
        //Get Username and Password
        val mAccountManager = AccountManager.get(context)
        val accounts = mAccountManager.accounts
        var user = ""
        for (account in accounts)
            // The first account of this type is used.
            if (account.type == "ir.calvinor.apl") {
                user = account.name
                break
            }
        // With no account of this type there are no credentials to send.
        if (user.isEmpty()) return arrayOf("", "")
        val account = Account(user, "ir.calvinor.apl")
        val pass = mAccountManager.getPassword(account)
        val cryptPass = CryptLib().decrypt(pass)
        val cryptTime = CryptLib().decrypt(time)
        // JSON array in the order [password, time].
        val body = JSONArray(listOf(cryptPass, cryptTime)).toString()
        val cryptUser = CryptLib().encrypt(user)
        // The decrypted password serves as key here, and the result is encrypted once more.
        val changedTime = CryptLib().encrypt(body, cryptPass)
        val body2 = CryptLib().encrypt(changedTime)

        return arrayOf(cryptUser, body2)
    }

    /**
     * Same as above, but the pair is encrypted only once with the default key.
     */
    fun getUsername(context: Context?, time: String?): Array<String> {
        //Get Username and Password
        val mAccountManager = AccountManager.get(context)
        val accounts = mAccountManager.accounts
        var user = ""
        for (account in accounts)
            if (account.type == "ir.calvinor.apl") {
                user = account.name
                break
            }
        // With no account of this type there are no credentials to send.
        if (user.isEmpty()) return arrayOf("", "")
        val account = Account(user, "ir.calvinor.apl")
        val pass = mAccountManager.getPassword(account)
        val cryptPass = CryptLib().decrypt(pass)
        val cryptTime = CryptLib().decrypt(time)
        val body = JSONArray(listOf(cryptPass, cryptTime)).toString()
        val cryptUser = CryptLib().encrypt(user)
        val body2 = CryptLib().encrypt(body)

        return arrayOf(cryptUser, body2)
    }

    fun isNetworkAvailable(activity: Activity): Boolean {
        val connectMgr = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This is null when there is no active network.
        val mNetworkInfo = connectMgr.activeNetworkInfo
        return (mNetworkInfo != null && mNetworkInfo.isConnected())
    }
}
