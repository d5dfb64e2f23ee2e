/*
 * Serializable donation project model with an empty primary constructor; both secondary
 * constructors call this() first, so every property starts at its declared default and they then
 * overwrite the fields they take.
 */
package ir.calvinor.apl.Models

import java.io.Serializable
import java.util.ArrayList

class Project() : Serializable {
    /**
     * Nullable, yet defaulted to 0 rather than null, as are commentsTotal and donationsTotal.
     */
    var id: Int? = 0
    var title: String? = null
    var short_desc: String? = null
    var description: String? = null
    var image: String? = null
    var goal: String? = null
    /**
     * Goal, donation and progress values are kept as text, not numbers.
     */
    var donates: String? = null
    var totalDonations: String? = null
    var percentage: String? = null
    var remain: String? = null
    /**
     * Only non-nullable property; false until a constructor passes a value.
     */
    var finalized: Boolean = false
    var images: ArrayList<String>? = null
    var comments: ArrayList<Comment>? = null
    var commentsTotal: Int? = 0
    var donations: ArrayList<Donation>? = null
    var donationsTotal: Int? = 0
    var updates: ArrayList<Update>? = null

    /**
     * Full form: sets every property, including the image, comment, donation and update lists with
     * their totals.
     */
    constructor(id: Int,
                title: String,
                short_desc: String,
                description: String,
                image: String,
                goal: String,
                donates: String,
                totalDonations: String,
                percentage: String,
                remain: String,
                finalized: Boolean,
                images: ArrayList<String>,
                comments: ArrayList<Comment>,
                commentsTotal: Int,
                donations: ArrayList<Donation>,
                donationsTotal: Int,
                updates: ArrayList<Update>) : this() {
        this.id = id
        this.title = title
        this.short_desc = short_desc
        this.description = description
        this.image = image
        this.goal = goal
        this.donates = donates
        this.totalDonations = totalDonations
        this.percentage = percentage
        this.remain = remain
        this.finalized = finalized
        this.images = images
        this.comments = comments
        this.commentsTotal = commentsTotal
        this.donations = donations
        this.donationsTotal = donationsTotal
        this.updates = updates
    }

    /**
     * Summary form: sets only the headline and progress fields; short_desc, description and all
     * lists stay null, and both totals stay 0.
     */
    constructor(id: Int,
                title: String,
                image: String,
                goal: String,
                donates: String,
                totalDonations: String,
                percentage: String,
                remain: String,
                finalized: Boolean) : this() {
        this.id = id
        this.title = title
        this.image = image
        this.goal = goal
        this.donates = donates
        this.totalDonations = totalDonations
        this.percentage = percentage
        this.remain = remain
        this.finalized = finalized
    }
}
