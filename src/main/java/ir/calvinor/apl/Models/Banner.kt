/*
 * Serializable banner record pairing a title and image with a model name and model_id.
 */
package ir.calvinor.apl.Models

import java.io.Serializable

class Banner
    (
    var id: Int,
    var title: String,
    var model: String,
    var model_id: Int,
    var image: String
) : Serializable
