/*
 * Handles the activation button tap. It checks the activation code field against a five-character
 * length rule, shows or hides the field's inline error, and stops if the check fails. If the check
 * passes and the connection check passes, it starts the button's loading animation, hides the
 * keyboard and asks ServerTokenTime for a token. ActivationTokenTimeListener handles the token
 * when it arrives and gets this object as its source. The fragment and the code view are internal
 * fields so that listener can reach them.
 */
package ir.calvinor.apl

import android.view.View
import android.widget.RelativeLayout
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General

/**
 * Validates the five-character activation code, then fetches a server token time and passes it to
 * ActivationTokenTimeListener.
 */
class ActivationSubmit(internal val fragment: LoginFragment, internal val activationCodeView: View): View.OnClickListener {
    override fun onClick(v: View?) {
        // Assumes the fragment is attached. Both activity and view are force-unwrapped and throw
        // when it is not.
        val activity = fragment.activity!!
        val errorManager =
            Errors(activity, fragment.view!!.findViewById<RelativeLayout>(R.id.activationRootContainer))
        // The error callback sets this, and it is cleared again after the focus request below.
        var focusView: View? = null

        // Each validator callback appends one entry. Any false aborts the click before the
        // connection check, animation or token fetch.
        val isValid = ArrayList<Boolean>()

        fragment
            .activationCodeEditText
            .validator()
            .nonEmpty()
            .minLength(5)
            .maxLength(5)
            .addErrorCallback {
                errorManager.showError(activationCodeView, it)
                isValid.add(false)
                // Focus goes to the first failing field only.
                if (focusView == null)
                    focusView = fragment.activationCodeEditText
            }
            .addSuccessCallback {
                errorManager.hideError(activationCodeView)
                isValid.add(true)
            }
            .check()

        if (isValid.contains(false)) {
            focusView?.requestFocus()
            focusView = null
            return
        }

        // When this returns false, the button animation and keyboard hiding are skipped as well.
        if (!General().handleConnectionErrors(fragment.activity!!, null, 2))
            return

        AnimatedButton().startAnim(fragment.activationButton)

        General().hideKeyboard(fragment.activity!!)

        // The listener receives this object, which gives it the fragment and the activation view
        // for the next step.
        ServerTokenTime(fragment.activity!!, 2, true).setOnTokenTimeReceivedListener(ActivationTokenTimeListener(this))
    }
}
