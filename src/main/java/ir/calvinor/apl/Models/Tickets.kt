/*
 * Serializable ticket model that holds a subject, a numeric status and its display string, two
 * date strings, and a list of Messages. Each message carries its writer, its text and a list of
 * Attachs name-and-link pairs.
 */
package ir.calvinor.apl.Models

import java.io.Serializable
import java.util.ArrayList

class Tickets(var id: Long, var subject: String, var messages: ArrayList<Messages>, var status: Int, var statusString: String, var dateString: String, var date: String) : Serializable {
    class Messages(
        var id: Int,
        var writer: String,
        var full_name: String,
        var message: String,
        var attachs: MutableList<Attachs>,
        var date: String
    ) : Serializable

    class Attachs(var name: String, var link: String) : Serializable
}
