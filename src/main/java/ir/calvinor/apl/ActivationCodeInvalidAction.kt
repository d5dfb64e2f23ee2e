/*
 * Runs with an error text when the activation code fails a check: it shows that error on the
 * activation code view and appends false to the shared result list.
 */
package ir.calvinor.apl

import android.widget.EditText
import ir.calvinor.apl.Helpers.Errors

import kotlin.jvm.internal.Ref

class ActivationCodeInvalidAction internal constructor(private val parent: ActivationSubmit, private val errorManager: Errors, private val isValid: Ref.ObjectRef<ArrayList<Boolean>>, private val view: Ref.ObjectRef<EditText?>) : Function1<String, Unit> {
    override fun invoke(errorText: String) {
        errorManager.showError(parent.activationCodeView, errorText)
        isValid.element.add(false)
        // Only the first failing field is stored in the shared reference; later failures leave it
        // unchanged.
        if (view.element == null) {
            view.element = parent.fragment.activationCodeEditText
        }
    }

}
