/*
 * Second step of the reservation. It runs when ServerTokenTime delivers the token, copies every
 * reservation field into a JSON body and posts it with high priority. Field values are read at
 * this point, not at validation time, so any edit made while the token is pending is included.
 */
package ir.calvinor.apl

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import ir.calvinor.apl.Helpers.Network
import org.json.JSONObject

/**
 * Posts the reservation once the token and cookie arrive; the form fields are read from the
 * validator's reserve screen.
 */
class EventReserveTokenListener(val validator: FormValidator) : Interfaces.TokenTime {
  /**
   * Captured once at construction. It is the same screen the validator checked.
   */
  private val reserve = validator.reserve

  override fun tokenTimeReceived(
    token: String,
    cookie: String,
    username: String,
    key: String,
    key2: String
  ) {
    val parameter = JSONObject()
    // username and key come from the token callback.
    parameter.put("username", username)
    parameter.put("key", key)
    // eventId is sent as text, like every other value in the body.
    parameter.put("event_id", reserve.eventId.toString())
    parameter.put("name", reserve.nameEditText.text.toString())
    parameter.put("family", reserve.familyEditText.text.toString())
    // The tag is sent, not the shown label, so the spinner must have set a tag before submit.
    parameter.put("gender", reserve.genderTextView.tag.toString())
    parameter.put("father", reserve.fatherEditText.text.toString())
    parameter.put("marital", reserve.maritalTextView.tag.toString())
    parameter.put("national_code", reserve.nationalCodeEditText.text.toString())
    parameter.put("mobile", reserve.mobileEditText.text.toString())
    parameter.put("mobile_emergency", reserve.mobileEmergencyEditText.text.toString())
    parameter.put("telephone_emergency", reserve.telephoneEmergencyEditText.text.toString())
    parameter.put("description", reserve.descriptionEditText.text.toString())

    // The server reply is handled in EventReserveResponseListener.
    AndroidNetworking.post(Network().mainUrl + "mobile/post/submit/event/reserve")
      .addJSONObjectBody(parameter)
      .setPriority(Priority.HIGH)
      .addHeaders("X-XSRF-TOKEN", token)
      .addHeaders("cookie", cookie)
      .build().getAsJSONObject(EventReserveResponseListener(this))
  }
}
