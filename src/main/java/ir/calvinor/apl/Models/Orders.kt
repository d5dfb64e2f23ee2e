/*
 * Order record holding transaction and price text, a numeric status beside its display string,
 * date text, a list of line items and one delivery address.
 */
package ir.calvinor.apl.Models

import java.io.Serializable
import java.util.ArrayList

class Orders(
        var orderId: Long,
        var transactionId: String,
        var price: String,
        var status: Int,
        var statusString: String,
        var dateString: String,
        var date: String,
        var products: ArrayList<Products>,
        var delivery: Delivery
) : Serializable {
    /**
     * Nested without inner, so line items can be built without an Orders instance; being
     * Serializable lets the order's item list serialize with it.
     */
    class Products(var name: String,
                   var price: Int,
                   var quantity: Int,
                   var color: String
    ) : Serializable

    /**
     * One recipient name, location and contact numbers; Serializable so it travels with its order.
     */
    class Delivery(var full_name: String,
                   var state: String,
                   var city: String,
                   var address: String,
                   var postal_code: String,
                   var telephone_code: String,
                   var telephone: String,
                   var mobile: String
    ) : Serializable
}
