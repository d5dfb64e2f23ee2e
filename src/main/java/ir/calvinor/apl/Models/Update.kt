/*
 * Serializable holder for the image, description and date strings of an update, so it can travel
 * in Intent extras.
 */
package ir.calvinor.apl.Models

import java.io.Serializable

class Update(var image: String, var description: String, var date: String) : Serializable
