/*
 * Runs when email/mobile validation fails: it shows the message on the field's view and appends
 * false to the caller's shared result list.
 */
package ir.calvinor.apl

import android.view.View
import ir.calvinor.apl.Helpers.Errors
import kotlin.jvm.internal.Ref

class EmailValidationErrorCallback(private val handler: LoginClickListener, private val errorManager: Errors, private val isValid: ArrayList<Boolean>, private val view: Ref.ObjectRef<View?>): (String) -> Unit {
    override fun invoke(it: String) {
        errorManager.showError(handler.emailMobileView, it)
        isValid.add(false)
        // Only the first failing field is stored, so a view set by an earlier failure is kept.
        if (view.element == null)
            view.element = handler.fragment.loginEmailMobileEditText
    }

}
