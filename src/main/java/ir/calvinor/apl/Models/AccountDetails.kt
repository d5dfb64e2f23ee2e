/*
 * Holds profile fields, every one a String including both ids; unlike Account it is not
 * Serializable.
 */
package ir.calvinor.apl.Models

class AccountDetails(
        var id : String,
        var unique_id : String,
        var gender: String,
        var name: String,
        var family: String,
        var mobile : String,
        var email: String,
        var aid_obligation: String,
        var reagent_code: String
)
