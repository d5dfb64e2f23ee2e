/*
 * Reacts to a passed family-field check by hiding its error and appending true to the shared
 * validity list.
 */
package ir.calvinor.apl

import android.view.View
import ir.calvinor.apl.Helpers.Errors

class FamilyValidCallback(private val errorManager: Errors, private val isValid: ArrayList<Boolean>, private val familyView: View): () -> Unit {
    override fun invoke() {
        errorManager.hideError(familyView)
        isValid.add(true)
    }
}
