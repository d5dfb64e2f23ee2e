/*
 * Reacts to a passed name-field check by hiding its error and appending true to the shared
 * validity list.
 */
package ir.calvinor.apl

import android.view.View
import ir.calvinor.apl.Helpers.Errors

class NameValidCallback(private val errorManager: Errors, private val isValid: ArrayList<Boolean>, private val nameView: View): () -> Unit {
    override fun invoke() {
        errorManager.hideError(nameView)
        isValid.add(true)
    }
}
