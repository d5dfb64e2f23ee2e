/*
 * Serializable pair of a numeric page id and its title.
 */
package ir.calvinor.apl.Models

import java.io.Serializable

class Page(var id: Int, var title: String) : Serializable
