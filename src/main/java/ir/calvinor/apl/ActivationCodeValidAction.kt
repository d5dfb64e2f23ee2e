/*
 * Runs when the activation code passes a check: it clears the error on the activation code view
 * and appends true to the shared result list.
 */
package ir.calvinor.apl

import ir.calvinor.apl.Helpers.Errors

import kotlin.jvm.internal.Ref

class ActivationCodeValidAction internal constructor(private val parent: ActivationSubmit, private val errorManager: Errors, private val isValid: Ref.ObjectRef<ArrayList<Boolean>>) : Function0<Unit> {
    override fun invoke() {
        errorManager.hideError(parent.activationCodeView)
        isValid.element.add(true)
    }

}
