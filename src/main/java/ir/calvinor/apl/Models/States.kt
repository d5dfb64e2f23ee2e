/*
 * Serializable state name paired with its list of city names.
 */
package ir.calvinor.apl.Models

import java.io.Serializable
import java.util.ArrayList

class States(var state: String, var cities: ArrayList<String>) : Serializable
