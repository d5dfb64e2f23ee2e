/*
 * Serializable order line; totalPrice is stored on its own and is not computed here from price and
 * quantity.
 */
package ir.calvinor.apl.Models

import java.io.Serializable

class OrderView(
        var id: Int,
        var productName: String,
        var color: String,
        var price: Int,
        var totalPrice: Int,
        var quantity: Int
) : Serializable {}
