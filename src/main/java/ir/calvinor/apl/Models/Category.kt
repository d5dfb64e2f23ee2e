/*
 * Serializable category record with name, slug, icon, image and an Int projects count.
 */
package ir.calvinor.apl.Models

import java.io.Serializable

class Category(
    var id: Int,
    var name: String,
    var slug: String,
    var projects: Int,
    var icon: String,
    var image: String

) : Serializable
