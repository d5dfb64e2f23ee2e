/*
 * Holds one donation row; the status is kept both as an integer code and as display text.
 */
package ir.calvinor.apl.Models

class Donations(
        var title: String,
        var transactionId: String,
        var price: String,
        var status: Int,
        var statusString: String,
        var dateString: String,
        var date: String
) {}
