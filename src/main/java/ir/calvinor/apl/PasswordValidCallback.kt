/*
 * Reacts to a passed password-field check by hiding its error and appending true to the shared
 * validity list.
 */
package ir.calvinor.apl

import android.view.View
import ir.calvinor.apl.Helpers.Errors

class PasswordValidCallback(private val errorManager: Errors, private val isValid: ArrayList<Boolean>, private val passwordView: View): () -> Unit {
    override fun invoke() {
        errorManager.hideError(passwordView)
        isValid.add(true)
    }
}
