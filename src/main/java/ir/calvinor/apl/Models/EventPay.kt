package ir.calvinor.apl.Models

import java.io.Serializable

/**
 * Serializable id, title and price holder; the price stays a string.
 */
class EventPay(
        var id: Int,
        var title: String,
        var price: String
) : Serializable {}
