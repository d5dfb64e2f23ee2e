/*
 * Holds one account's identifiers, counters and status strings as mutable properties, and can be
 * written with Java serialization.
 */
package ir.calvinor.apl.Models

class Account(
        var id : Int,
        var unique_id : Int,
        var full_name: String,
        var role: String,
        var avatar: String,
        var rank: Int,
        var card_status: String,
        var card_post_barcode: String,
        var donations: Int,
        var orders: Int,
        var messages: Int,
        var status: String
):java.io.Serializable
