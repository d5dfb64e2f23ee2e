/*
 * Plain search hit record; unlike the sibling models it is not Serializable.
 */
package ir.calvinor.apl.Models

class SearchResults(var id: Int,
                    var title: String,
                    var category: String,
                    var image: String,
                    var type: String)
