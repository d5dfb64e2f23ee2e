/*
 * A bound service through which the system AccountManager reaches the app's
 * AbstractAccountAuthenticator. onCreate builds the authenticator and onBind hands out its binder.
 * The Authenticator answers requests with null or fixed replies.
 */
package ir.calvinor.apl

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Registers the account type "ir.calvinor.apl" (res/xml/authenticator.xml), so the app may add,
 * update and remove its own accounts. Accounts are added by the login screen itself
 * (addAccountExplicitly), so the authenticator offers no flows of its own.
 */
class AuthenticatorService : Service() {
    /**
     * Created in onCreate, which the system runs before onBind, so it is set when onBind reads it.
     */
    private lateinit var authenticator: Authenticator

    override fun onCreate() {
        super.onCreate()
        authenticator = Authenticator(this)
    }

    override fun onBind(intent: Intent?): IBinder? = authenticator.iBinder

    class Authenticator(context: Context) : AbstractAccountAuthenticator(context) {
        override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle {
            // Property editing is not supported, so callers get UnsupportedOperationException.
            throw UnsupportedOperationException()
        }

        /**
         * Returns null, so this authenticator supplies no Bundle for account creation.
         */
        override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
                                requiredFeatures: Array<out String>?, options: Bundle?): Bundle? = null

        override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null

        override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
                                  options: Bundle?): Bundle? = null

        override fun getAuthTokenLabel(authTokenType: String?): String? = null

        override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
                                       options: Bundle?): Bundle? = null

        /**
         * Reports that the account has none of the requested features, whatever they are.
         */
        override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle =
            Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }
    }
}
