/*
 * Shows a description validation error on the description view, appends false to the result list
 * shared with the other handlers, and remembers the failing field.
 */
package ir.calvinor.apl

import android.widget.EditText
import ir.calvinor.apl.Helpers.Errors
import kotlin.jvm.internal.Ref

internal class DescriptionErrorHandler(
    private val validator: FormValidator,
    private val errorManager: Errors,
    private val isValid: Ref.ObjectRef<ArrayList<Boolean>>,
    private val view: Ref.ObjectRef<EditText?>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        errorManager.showError(validator.descriptionView, it)
        isValid.element.add(false)
        // Only the first failing field is kept, so later error handlers leave it unchanged.
        if (view.element == null) {
            view.element = validator.reserve.descriptionEditText
        }
    }
}
