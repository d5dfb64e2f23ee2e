/*
 * Runs the reservation form's checks when the reserve button is tapped. Each input goes through a
 * validator chain. Its error callback shows an inline message on the input's container view and
 * records false, and its success callback hides the message and records true. Errors also receives
 * the form's NestedScrollView. If any check fails, the tap stops with focus on the first failing
 * field. Otherwise a connection check, the button animation and a ServerTokenTime request follow,
 * which lead to EventReserveTokenListener and then EventReserveResponseListener.
 */
package ir.calvinor.apl

import android.view.View
import android.widget.RelativeLayout
import androidx.core.widget.NestedScrollView
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General

/**
 * Handles the reserve button: checks every field, and only when all pass does it fetch a token and
 * post the reservation.
 */
class FormValidator(
  internal val reserve: EventReserve,
  internal val nameView: View,
  private val familyView: View,
  private val fatherView: View,
  internal val nationalCodeView: View,
  internal val mobileView: View,
  internal val mobileEmergencyView: View,
  internal val telephoneEmergencyView: View,
  internal val descriptionView: View,
  internal val reserveButton: View
) : View.OnClickListener {

  /**
   * valid and firstFocusOn are locals, so each tap starts with no results and no focus target.
   */
  override fun onClick(view: View) {
    val errors = Errors(
      reserve,
      reserve.findViewById<RelativeLayout>(R.id.eventReserveInputsRootContainer)!!,
      reserve.findViewById<NestedScrollView>(R.id.eventReserveScrollContainer)
    )
    // Each check records its result; the first failing field gets the focus.
    var firstFocusOn: View? = null
    // Every validator below runs, with no early exit, so all field errors show at once. A single
    // false entry blocks the submit.
    val valid = ArrayList<Boolean>()

    // check() runs the chain's rules and then the matching callback.
    reserve.nameEditText.validator()
      .nonEmpty()
      .maxLength(30)
      .addErrorCallback {
        errors.showError(nameView, it)
        valid.add(false)
        // Fields are checked top to bottom, so only the first failing field in that order keeps
        // the focus.
        if (firstFocusOn == null) {
          // Focus targets are the inputs themselves, while errors are shown on their wrapping
          // views.
          firstFocusOn = reserve.nameEditText
        }
      }
      .addSuccessCallback {
        // Hiding on every pass clears any message left from an earlier tap.
        errors.hideError(nameView)
        valid.add(true)
      }
      .check()

    reserve.familyEditText.validator()
      .nonEmpty()
      .maxLength(30)
      .addErrorCallback {
        errors.showError(familyView, it)
        valid.add(false)
        if (firstFocusOn == null) {
          firstFocusOn = reserve.familyEditText
        }
      }
      .addSuccessCallback {
        errors.hideError(familyView)
        valid.add(true)
      }
      .check()

    reserve.fatherEditText.validator()
      .nonEmpty()
      .maxLength(30)
      .addErrorCallback {
        errors.showError(fatherView, it)
        valid.add(false)
        if (firstFocusOn == null) {
          firstFocusOn = reserve.fatherEditText
        }
      }
      .addSuccessCallback {
        errors.hideError(fatherView)
        valid.add(true)
      }
      .check()

    // The gender and marital fields are checked on their text, but errors are shown on their
    // surrounding views, and the tag is what gets sent.
    reserve.genderTextView.validator()
      .nonEmpty()
      .addErrorCallback {
        // genderView and maritalView are read from the screen, unlike the other containers, which
        // are passed in.
        errors.showError(reserve.genderView, it)
        valid.add(false)
        if (firstFocusOn == null) {
          firstFocusOn = reserve.genderTextView
        }
      }
      .addSuccessCallback {
        errors.hideError(reserve.genderView)
        valid.add(true)
      }
      .check()

    reserve.maritalTextView.validator()
      .nonEmpty()
      .addErrorCallback {
        errors.showError(reserve.maritalView, it)
        valid.add(false)
        if (firstFocusOn == null) {
          firstFocusOn = reserve.maritalTextView
        }
      }
      .addSuccessCallback {
        errors.hideError(reserve.maritalView)
        valid.add(true)
      }
      .check()

    // The national code must be exactly 10 characters.
    reserve.nationalCodeEditText.validator()
      .nonEmpty()
      .minLength(10)
      .maxLength(10)
      .addErrorCallback {
        // Example: 9 digits fails, 10 passes and 11 fails.
        errors.showError(nationalCodeView, it)
        valid.add(false)
        if (firstFocusOn == null) {
          firstFocusOn = reserve.nationalCodeEditText
        }
      }
      .addSuccessCallback {
        errors.hideError(nationalCodeView)
        valid.add(true)
      }
      .check()

    // The mobile numbers must be exactly 11 characters and pass validNumber.
    reserve.mobileEditText.validator()
      .nonEmpty()
      .validNumber()
      .minLength(11)
      .maxLength(11)
      .addErrorCallback {
        // Example: 12345678901 has 11 digits and passes, while 1234567890 has 10 and fails.
        errors.showError(mobileView, it)
        valid.add(false)
        if (firstFocusOn == null) {
          firstFocusOn = reserve.mobileEditText
        }
      }
      .addSuccessCallback {
        errors.hideError(mobileView)
        valid.add(true)
      }
      .check()

    // The emergency mobile uses the same 11-character rule as the mobile number.
    reserve.mobileEmergencyEditText.validator()
      .nonEmpty()
      .validNumber()
      .minLength(11)
      .maxLength(11)
      .addErrorCallback {
        errors.showError(mobileEmergencyView, it)
        valid.add(false)
        if (firstFocusOn == null) {
          firstFocusOn = reserve.mobileEmergencyEditText
        }
      }
      .addSuccessCallback {
        errors.hideError(mobileEmergencyView)
        valid.add(true)
      }
      .check()

    // The emergency telephone also needs exactly 11 characters. The prefill from code plus number
    // has to meet this too.
    reserve.telephoneEmergencyEditText.validator()
      .nonEmpty()
      .validNumber()
      .minLength(11)
      .maxLength(11)
      .addErrorCallback {
        errors.showError(telephoneEmergencyView, it)
        valid.add(false)
        if (firstFocusOn == null) {
          firstFocusOn = reserve.telephoneEmergencyEditText
        }
      }
      .addSuccessCallback {
        errors.hideError(telephoneEmergencyView)
        valid.add(true)
      }
      .check()

    // The description is optional: an empty value passes, and only lengths over 1000 fail.
    reserve.descriptionEditText.validator()
      .maxLength(1000)
      .addErrorCallback {
        errors.showError(descriptionView, it)
        valid.add(false)
        if (firstFocusOn == null) {
          firstFocusOn = reserve.descriptionEditText
        }
      }
      .addSuccessCallback {
        errors.hideError(descriptionView)
        valid.add(true)
      }
      .check()

    if (valid.contains(false)) {
      // Example: if name passes and both family and mobile fail, family gets the focus.
      firstFocusOn?.requestFocus()
      firstFocusOn = null
      // Nothing is sent and the button stays idle until the next tap.
      return
    }

    // Checked after validation and before the button animation, so an offline tap returns with the
    // button unchanged.
    val allowToSend = General().handleConnectionErrors(reserve, null, 2)
    if (!allowToSend) return

    AnimatedButton().startAnim(reserveButton)

    // The request needs the XSRF token and cookie in its headers, so it is only built once they
    // arrive.
    ServerTokenTime(reserve, 2).setOnTokenTimeReceivedListener(EventReserveTokenListener(this))
  }
}
