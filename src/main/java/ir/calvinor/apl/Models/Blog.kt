/*
 * Serializable blog post record. The primary constructor sets only the summary fields, and the
 * secondary constructor also fills the comment list and total.
 */
package ir.calvinor.apl.Models

import java.io.Serializable
import java.util.ArrayList

class Blog
    (
    var id: Int,
    var title: String,
    var image: String,
    var summary: String,
    var author: String,
    var comments: String,
    var date: String
) : Serializable {
    // Stays 0, and commentsList stays null, unless the secondary constructor is used; both are
    // nullable, so readers must check.
    var commentsTotal: Int? = 0
    var commentsList: ArrayList<Comment>? = null

    // Delegates to the primary constructor first, so these defaults are set before the body
    // overwrites them.
    constructor(
        id: Int,
        title: String,
        image: String,
        summary: String,
        author: String,
        comments: String,
        date: String,
        commentsList: ArrayList<Comment>,
        commentsTotal: Int

    ) : this(id, title, image, summary, author, comments, date) {
        this.commentsList = commentsList
        this.commentsTotal = commentsTotal
    }

}
