/*
 * Serializable pair of an id string and a boolean flag.
 */
package ir.calvinor.apl.Models

import java.io.Serializable

class Teams(var id: String, var value: Boolean) : Serializable
