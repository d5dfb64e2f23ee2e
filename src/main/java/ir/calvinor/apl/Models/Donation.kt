/*
 * Plain data holder for one donation: campaign and user ids, display strings, the price and date
 * as text, and two raw JSON values.
 */
package ir.calvinor.apl.Models

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONObject

class Donation(
        var campaigns_id: Int,
        var user_id: Int,
        var avatar: String,
        var fullname: String,
        var anonymous: JSONArray,
        var price: String,
        var is_fund: Boolean,
        var date: String,
        var details: JSONObject
) : Serializable {}
