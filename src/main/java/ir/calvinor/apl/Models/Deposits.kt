/*
 * Non-Serializable record that keeps an Int status beside statusString, and both date and
 * dateString.
 */
package ir.calvinor.apl.Models

class Deposits(
    var transferType: String,
    var trackingCode: String,
    var price: String,
    var status: Int,
    var statusString: String,
    var dateString: String,
    var date: String
)
