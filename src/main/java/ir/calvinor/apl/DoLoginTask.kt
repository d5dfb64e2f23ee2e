/*
 * The constructor values are copied into a Bundle, using AccountManager keys for name, type and
 * token and LoginFragment PARAM keys for the rest. The vararg params passed to execute are never
 * read. onPostExecute runs on the main thread and chooses between showing a toast and calling
 * finishLogin based on whether KEY_ERROR_MESSAGE is present.
 */
package ir.calvinor.apl

import android.accounts.AccountManager
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast

/**
 * Builds the login result Intent on a worker thread and hands it to LoginFragment.finishLogin.
 */
class DoLoginTask(private val fragment: LoginFragment, private val userName: String?, private val accountType: String?,
                       private val id: String?, private val uniqueId: String?, private val email: String?,
                       private val mobile: String?, private val gender: String?, private val name: String?,
                       private val family: String?, private val aidObligation: String?, private val reagentCode: String?,
                       private val password: String?, private val hasCard: String?, private val isLogin: Boolean) : AsyncTask<String, Void, Intent>() {
    override fun doInBackground(vararg params: String): Intent {
        // authToken is never assigned, so KEY_AUTHTOKEN always holds null.
        var authToken: String? = null
        val data = Bundle()
        // Any exception while the bundle is being filled becomes a KEY_ERROR_MESSAGE entry instead
        // of failing the task. Entries put before the exception stay in the bundle.
        try {
            data.putString(AccountManager.KEY_ACCOUNT_NAME, userName)
            data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType)
            data.putString(AccountManager.KEY_AUTHTOKEN, authToken)
            data.putString(LoginFragment.PARAM_USER_ID, id)
            data.putString(LoginFragment.PARAM_USER_UNIQUE_ID, uniqueId)
            data.putString(LoginFragment.PARAM_USER_EMAIL, email)
            data.putString(LoginFragment.PARAM_USER_MOBILE, mobile)
            data.putString(LoginFragment.PARAM_USER_GENDER, gender)
            data.putString(LoginFragment.PARAM_USER_NAME, name)
            data.putString(LoginFragment.PARAM_USER_FAMILY, family)
            data.putString(LoginFragment.PARAM_USER_AID_OBLIGATION, aidObligation)
            data.putString(LoginFragment.PARAM_USER_REAGENT_CODE, reagentCode)
            data.putString(LoginFragment.PARAM_USER_PASS, password)
            data.putString(LoginFragment.PARAM_USER_HAS_CARD, hasCard)

        } catch (e: Exception) {
            data.putString(LoginFragment.KEY_ERROR_MESSAGE, e.message)
        }

        val response = Intent()
        response.putExtras(data)
        return response
    }

    override fun onPostExecute(result: Intent) {
        // The check looks for the key, not its value, so an exception whose message is null still
        // takes the toast path and then shows an empty toast.
        if (result.hasExtra(LoginFragment.KEY_ERROR_MESSAGE)) {
            // fragment.activity!! throws if the fragment has been detached by the time the task
            // finishes.
            Toast.makeText(fragment.activity!!, result.getStringExtra(LoginFragment.KEY_ERROR_MESSAGE), Toast.LENGTH_SHORT).show()
        } else {
            fragment.finishLogin(result, isLogin)
        }
    }

}
