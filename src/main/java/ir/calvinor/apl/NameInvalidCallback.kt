/*
 * Reacts to a failed name-field check by showing the message on its view and appending false to
 * the shared validity list.
 */
package ir.calvinor.apl

import android.view.View
import ir.calvinor.apl.Helpers.Errors
import kotlin.jvm.internal.Ref

class NameInvalidCallback(private val errorManager: Errors, private val isValid: ArrayList<Boolean>, private val fragment: LoginFragment, private val nameView: View, private val firstInvalidInput: Ref.ObjectRef<View?>): (String) -> Unit {
    override fun invoke(message: String) {
        errorManager.showError(nameView,message)
        isValid.add(false)
        // Only the first failing callback fills this slot, so a field that failed earlier keeps
        // it.
        if (firstInvalidInput.element == null) {
            firstInvalidInput.element = fragment.registerNameEditText
        }
    }
}
