/*
 * Marks the name field as passing: it hides the field's error and appends true to the result list
 * shared with the other handlers.
 */
package ir.calvinor.apl

import ir.calvinor.apl.Helpers.Errors
import kotlin.jvm.internal.Ref

internal class NameValidHandler(
    private val validator: FormValidator,
    private val errorManager: Errors,
    private val isValid: Ref.ObjectRef<ArrayList<Boolean>>
) : Function0<Unit> {
    override fun invoke() {
        errorManager.hideError(validator.nameView)
        isValid.element.add(true)
    }
}
