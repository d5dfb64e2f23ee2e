/*
 * Declares a login activity with fields for the email/mobile and password inputs, an
 * AccountManager and an auth token type, while onCreate only calls the superclass.
 */
package ir.calvinor.apl

import android.accounts.AccountManager
import android.os.Bundle
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatCallback

class Login : AppCompatActivity(),AppCompatCallback {
    private val REQ_SIGNUP: Int = 1
    private var emailMobileEditText: EditText? = null
    private var passwordEditText: EditText? = null

    private var mAccountManager: AccountManager? = null
    private var mAuthTokenType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
