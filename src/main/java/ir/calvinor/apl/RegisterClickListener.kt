/*
 * Validates the registration form on each click and, when no checked field fails, requests a
 * server token. The fields are checked in a fixed order: name, family, mobile, optional email,
 * then password. Each check shows or hides the error on its matching view and adds a pass or fail
 * to a shared list. The first failing field gets focus. On success, connection errors are checked,
 * the button animates, the keyboard hides, and a ServerToken is started with a
 * RegisterTokenListener.
 */
package ir.calvinor.apl

import android.view.View
import android.widget.RelativeLayout
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General

class RegisterClickListener(
    private val fragment: LoginFragment,
    private val nameView: View,
    private val familyView: View,
    private val mobileView: View,
    private val emailView: View,
    private val passwordView: View,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A new Errors instance is built on every click, tied to the fragment's
        // registerRootContainer; fragment.activity!! throws if the fragment has no activity.
        val errors = Errors(
            fragment.activity!!,
            fragment.view
                .findViewById<RelativeLayout>(R.id.registerRootContainer)
        )
        // This shadows the onClick parameter and keeps only the first failing field, because each
        // error callback sets it only while it is still null.
        var view: View? = null
        // Only whether this list contains false matters, not its order or length.
        val isValid: ArrayList<Boolean> = ArrayList()
        //Validation for Name(Mandatory/min Length/max Length)
        fragment.registerNameEditText.validator().nonEmpty().minLength(2).maxLength(30)
            .addErrorCallback {
                errors.showError(nameView, it)
                isValid.add(false)
                if (view == null) {
                    view = fragment.registerNameEditText
                }
            }.addSuccessCallback {
                errors.hideError(nameView)
                isValid.add(true)
            }.check()
        //Validation for Family(Mandatory/min Length/max Length)
        fragment.registerFamilyEditText.validator().nonEmpty().minLength(2).maxLength(30)
            .addErrorCallback {
                errors.showError(familyView, it)
                isValid.add(false)
                if (view == null) {
                    view = fragment.registerFamilyEditText
                }
            }.addSuccessCallback {
                errors.hideError(familyView)
                isValid.add(true)
            }.check()
        //Validation for Mobile(Mandatory/min Length/max Length)
        fragment.registerMobileEditText.validator().nonEmpty().validNumber().minLength(11)
            .maxLength(11).addErrorCallback {
                errors.showError(mobileView, it)
                isValid.add(false)
                if (view == null) {
                    view = fragment.registerMobileEditText
                }
            }.addSuccessCallback {
                errors.hideError(mobileView)
                isValid.add(true)
            }.check()
        //Validation for Email(valid Email/max Length), only when entered
        if (fragment.registerEmailEditText.text.toString().isNotEmpty()) {
            fragment.registerEmailEditText.validator().validEmail().maxLength(100)
                .addErrorCallback {
                    errors.showError(emailView, it)
                    isValid.add(false)
                    if (view == null) {
                        view = fragment.registerEmailEditText
                    }
                }.addSuccessCallback {
                    errors.hideError(emailView)
                    isValid.add(true)
                }.check()
        }
        //Validation for Password(Mandatory/min Length/max Length)
        fragment.registerPasswordEditText.validator().nonEmpty().minLength(6).maxLength(30)
            .addErrorCallback {
                errors.showError(passwordView, it)
                isValid.add(false)
                if (view == null) {
                    view = fragment.registerPasswordEditText
                }
            }.addSuccessCallback {
                errors.hideError(passwordView)
                isValid.add(true)
            }.check()
        //Request focus to invalid input
        when {
            // Focus goes to the earliest invalid field in check order, and the click ends without
            // any network work.
            isValid.contains(false) -> {
                if (view != null)
                    view!!.requestFocus()
                view = null
                return
            }
            else -> {
                // Returns early when handleConnectionErrors reports false, so no animation or
                // token request happens.
                if (!General().handleConnectionErrors(fragment.activity!!, null, 2)) return
                //animate Register button
                AnimatedButton().startAnim(fragment.registerButton1!!)
                //hide keyboard
                General().hideKeyboard(fragment.activity!!)
                //getting token from server
                ServerToken(fragment.activity!!, 2).setOnTokenReceivedListener(
                    RegisterTokenListener(fragment))
            }
        }
    }
}
