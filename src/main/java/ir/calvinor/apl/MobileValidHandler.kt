/*
 * Marks the mobile field as passing: it hides the field's error and appends true to the result
 * list shared with the other field handlers.
 */
package ir.calvinor.apl

import ir.calvinor.apl.Helpers.Errors
import kotlin.jvm.internal.Ref

internal class MobileValidHandler(
    private val validator: FormValidator,
    private val errorManager: Errors,
    private val isValid: Ref.ObjectRef<ArrayList<Boolean>>
) : Function0<Unit> {
    override fun invoke() {
        errorManager.hideError(validator.mobileView)
        isValid.element.add(true)
    }
}
