/*
 * Shows a mobile validation error on the mobile view, appends false to the shared result list, and
 * remembers the failing field.
 */
package ir.calvinor.apl

import android.widget.EditText
import ir.calvinor.apl.Helpers.Errors
import kotlin.jvm.internal.Ref

internal class MobileErrorHandler(
    private val validator: FormValidator,
    private val errorManager: Errors,
    private val isValid: Ref.ObjectRef<ArrayList<Boolean>>,
    private val view: Ref.ObjectRef<EditText?>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        errorManager.showError(validator.mobileView, it)
        isValid.element.add(false)
        // The field is recorded only when no earlier error handler has set one, so the first
        // failure is kept.
        if (view.element == null) {
            view.element = validator.reserve.mobileEditText
        }
    }
}
