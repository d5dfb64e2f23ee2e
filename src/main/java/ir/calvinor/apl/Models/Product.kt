/*
 * Product model with no primary constructor: every property has a default, and each secondary
 * constructor overwrites only the fields it takes, leaving the rest at null or zero.
 */
package ir.calvinor.apl.Models

import java.io.Serializable
import java.util.ArrayList

class Product : Serializable {
    var id: Int = 0
    var name: String = ""
    var category: String? = null
    var category_color: String? = null
    var image: String? = null
    var old_price: Int? = 0
    var new_price: Int = 0
    var discount: String? = null
    var weight: Int? = 0
    var images: ArrayList<String>? = null
    var colors: ArrayList<Color>? = null
    var description: String? = null
    var summary: String? = null

    /**
     * A colour option paired with its stock count.
     */
    class Color(var color: String, var stock: Int)


    /**
     * Short form filling id, name, image and new price; the detail fields stay null, while
     * old_price and weight keep their default 0.
     */
    constructor(id: Int,
                name: String,
                image: String,
                new_price: Int) {
        this.id = id
        this.name = name
        this.image = image
        this.new_price = new_price
    }

    /**
     * Detail form that fills the category, both prices, discount, text fields, weight, image list
     * and colour list.
     */
    constructor(id: Int,
                name: String,
                category: String,
                category_color: String,
                old_price: Int,
                new_price: Int,
                discount: String,
                description: String,
                summary: String,
                weight: Int,
                images: ArrayList<String>,
                colors: ArrayList<Color>
    ) {
        this.id = id
        this.name = name
        this.category = category
        this.category_color = category_color
        this.image = this.image
        this.old_price = old_price
        this.new_price = new_price
        this.discount = discount
        this.weight = weight
        this.images = images
        this.colors = colors
        this.description = description
        this.summary = summary
    }
}
