/*
 * Map marker data: a project id, a title, an image, coordinates as doubles and a marker string.
 */
package ir.calvinor.apl.Models

class MapItem(
        var project_id: Int,
        var title: String,
        var image: String,
        var latitude: Double,
        var longitude: Double,
        var marker: String
) {}
