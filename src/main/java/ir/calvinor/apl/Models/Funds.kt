/*
 * Serializable record of one fund entry for a project; the status is kept both as a code and as
 * display text.
 */
package ir.calvinor.apl.Models

import java.io.Serializable

class Funds(
        var project_id: Int,
        var title: String,
        var price: String,
        var status: Int,
        var statusString: String,
        var dateString: String,
        var date: String
) : Serializable {}
