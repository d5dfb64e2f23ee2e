/*
 * Serializable cart line. totalPrice is stored as given and is not computed here from price and
 * quantity.
 */
package ir.calvinor.apl.Models

import java.io.Serializable

class Cart(
        var id: Int,
        var productName: String,
        var image: String,
        var color: String,
        var price: Int,
        var totalPrice: Int,
        var quantity: Int,
        var availStocks: Int
): Serializable
