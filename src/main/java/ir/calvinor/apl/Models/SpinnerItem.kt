/*
 * Option with an Any-typed id and display text; serializing needs the id itself Serializable.
 */
package ir.calvinor.apl.Models

import java.io.Serializable

class SpinnerItem(var id: Any, var text: String) : Serializable
