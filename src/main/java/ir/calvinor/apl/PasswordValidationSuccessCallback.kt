/*
 * Runs when password validation passes: it hides the password field's error and appends true to
 * the caller's shared result list.
 */
package ir.calvinor.apl

import ir.calvinor.apl.Helpers.Errors

class PasswordValidationSuccessCallback(private val handler: LoginClickListener, private val errorManager: Errors, private val isValid: ArrayList<Boolean>): () -> Unit {
    override fun invoke() {
        errorManager.hideError(handler.passwordView)
        isValid.add(true)
    }

}
