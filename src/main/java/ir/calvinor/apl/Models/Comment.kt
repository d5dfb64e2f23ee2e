/*
 * Serializable comment record holding a name, text, reply and date, all as Strings.
 */
package ir.calvinor.apl.Models

import java.io.Serializable

class Comment(
    var name: String,
    var comment: String,
    var reply: String,
    var date: String
) : Serializable
