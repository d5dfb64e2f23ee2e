/*
 * Serializable blog category holding an id, a name and a color string, all mutable.
 */
package ir.calvinor.apl.Models

import java.io.Serializable

class BlogCategory(var id: Int, var name: String, var color: String) : Serializable
