/*
 * Handles the JSON reply to a user-data request. It first swaps the loading view for the input
 * container. When "result" is true, it copies each profile field into the reserve object held by
 * the token listener, fills the text fields and spinners from those values, and then calls
 * setPhotos. Request errors are passed to General's connection-error handling together with that
 * reserve object.
 */
package ir.calvinor.apl

import android.view.View
import android.widget.RelativeLayout
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import ir.calvinor.apl.Helpers.General
import org.json.JSONObject

class ReceiveUserDataResponseListener(private val tokenListener: ReceiveUserDataTokenListener) :
  JSONObjectRequestListener {

  override fun onResponse(response: JSONObject?) {
    tokenListener.reserve.findViewById<View>(R.id.eventReserveLoading)!!.visibility = View.GONE
    tokenListener.reserve.findViewById<RelativeLayout>(R.id.eventReserveInputsRootContainer)!!.visibility =
      View.VISIBLE
    // The views are switched before this check, so a null reply still leaves the inputs visible.
    if (response == null) throw NullPointerException()

    // A false result does nothing more, so the inputs stay visible but unfilled.
    if (response.getBoolean("result")) {
      // Index 0 tells whether the file exists and index 1 whether it is confirmed. For example,
      // ["true","false"] gives haveAvatar true and avatarEnabled false.
      val haveAvatar = response.getJSONArray("avatar").get(0).toString().toBoolean()
      val haveAvatarConfirmed = response.getJSONArray("avatar").get(1).toString().toBoolean()
      tokenListener.reserve.avatarEnabled = haveAvatarConfirmed

      val haveNationalCard = response.getJSONArray("national_card").get(0).toString().toBoolean()
      val haveNationalCardConfirmed = response.getJSONArray("national_card").get(1).toString().toBoolean()
      tokenListener.reserve.nationalCardEnabled = haveNationalCardConfirmed

      // The path is read only when the file exists; getString throws if the key is absent.
      if (haveAvatar) tokenListener.reserve.avatarPath = response.getString("avatar_path")
      if (haveNationalCard) tokenListener.reserve.nationalCardPath =
        response.getString("national_card_path")

      // Only the first element of each field's array is used.
      tokenListener.reserve.name = response.getJSONArray("name").get(0).toString()
      tokenListener.reserve.family = response.getJSONArray("family").get(0).toString()
      tokenListener.reserve.gender = response.getJSONArray("gender").get(0).toString()
      tokenListener.reserve.martial = response.getJSONArray("martial").get(0).toString()
      tokenListener.reserve.national_code = response.getJSONArray("national_code").get(0).toString()
      tokenListener.reserve.telphone_code = response.getJSONArray("telphone_code").get(0).toString()
      tokenListener.reserve.telphone = response.getJSONArray("telphone").get(0).toString()

      tokenListener.reserve.nameEditText.setText(tokenListener.reserve.name)
      tokenListener.reserve.familyEditText.setText(tokenListener.reserve.family)
      tokenListener.reserve.nationalCodeEditText.setText(tokenListener.reserve.national_code)
      // The code and number are joined with no separator, so "021" and "1234567" become
      // "0211234567".
      tokenListener.reserve.telephoneEmergencyEditText.setText(tokenListener.reserve.telphone_code + tokenListener.reserve.telphone)

      General().addSpinnerText(
        tokenListener.reserve.genderView,
        tokenListener.reserve.genderItems,
        tokenListener.reserve.gender
      )
      General().addSpinnerText(
        tokenListener.reserve.maritalView,
        tokenListener.reserve.maritalItems,
        tokenListener.reserve.martial
      )
      // This runs last, after the paths and enabled flags are set.
      tokenListener.reserve.setPhotos()
    }
  }

  override fun onError(anError: ANError?) {
    General().handleConnectionErrors(tokenListener.reserve, anError)
  }
}
