/*
 * Marks marital status as passing: it hides the error on the reserve screen's marital view and
 * appends true to the shared validation result list.
 */
package ir.calvinor.apl

import ir.calvinor.apl.Helpers.Errors
import kotlin.jvm.internal.Ref

internal class MaritalValidHandler(
    private val validator: FormValidator,
    private val errorManager: Errors,
    private val isValid: Ref.ObjectRef<ArrayList<Boolean>>
) : Function0<Unit> {
    override fun invoke() {
        errorManager.hideError(validator.reserve.maritalView)
        isValid.element.add(true)
    }
}
