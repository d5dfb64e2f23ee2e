// Stand-in for EasyValidation (com.wajahatkarim3.easyvalidation), which no registry serves here:
// the rules chained on a text are checked in order by check(); the first that fails hands its
// message (the one given, else one naming the rule) to the error callback and check() returns
// false; when all pass the success callback runs and check() returns true. Digits may be ASCII or
// any other script's (Persian, Arabic-Indic); the number comparisons ignore grouping marks
// ("," "،" "٬" and spaces), as typed by the app's thousands formatter.
package com.wajahatkarim3.easyvalidation.core

import android.util.Patterns
import java.math.BigDecimal

class Validator(private val text: String) {

    private val rules = ArrayList<Pair<String, (String) -> Boolean>>()
    private var errorCallback: ((String) -> Unit)? = null
    private var successCallback: (() -> Unit)? = null

    private fun rule(message: String, passes: (String) -> Boolean): Validator {
        rules.add(message to passes)
        return this
    }

    fun nonEmpty(errorMsg: String = "Can't be empty!") = rule(errorMsg) { it.isNotEmpty() }

    fun minLength(length: Int, errorMsg: String = "Should be at least $length characters long!") =
        rule(errorMsg) { it.length >= length }

    fun maxLength(length: Int, errorMsg: String = "Should be at most $length characters long!") =
        rule(errorMsg) { it.length <= length }

    fun validEmail(errorMsg: String = "Not a valid email address!") =
        rule(errorMsg) { Patterns.EMAIL_ADDRESS.matcher(it).matches() }

    /** An optional sign, digits, and optionally a decimal point and more digits. */
    fun validNumber(errorMsg: String = "Not a valid number!") = rule(errorMsg) { toNumber(it, false) != null }

    /** Every character is a digit. */
    fun onlyNumbers(errorMsg: String = "Should contain only digits!") = rule(errorMsg) { it.all(Char::isDigit) }

    fun greaterThanOrEqual(number: Number, errorMsg: String = "Should be greater than or equal to $number!") =
        rule(errorMsg) { value -> toNumber(value, true)?.let { it >= BigDecimal(number.toString()) } ?: false }

    fun lessThanOrEqual(number: Number, errorMsg: String = "Should be less than or equal to $number!") =
        rule(errorMsg) { value -> toNumber(value, true)?.let { it <= BigDecimal(number.toString()) } ?: false }

    fun textEqualTo(target: String, errorMsg: String = "Should be equal to the text it must match!") =
        rule(errorMsg) { it == target }

    fun addErrorCallback(callback: (String) -> Unit): Validator {
        errorCallback = callback
        return this
    }

    fun addSuccessCallback(callback: () -> Unit): Validator {
        successCallback = callback
        return this
    }

    fun check(): Boolean {
        for ((message, passes) in rules) {
            if (!passes(text)) {
                errorCallback?.invoke(message)
                return false
            }
        }
        successCallback?.invoke()
        return true
    }

    /** The text as a number (digits of any script), or null when it is not one. */
    private fun toNumber(value: String, ignoreGrouping: Boolean): BigDecimal? {
        val kept = if (ignoreGrouping) value.filterNot { it == ',' || it == '،' || it == '٬' || it.isWhitespace() } else value
        val ascii = kept.map { if (it.isDigit()) Character.forDigit(Character.digit(it, 10), 10) else it }.joinToString("")
        if (!Regex("[+-]?[0-9]+(\\.[0-9]+)?").matches(ascii)) return null
        return BigDecimal(ascii)
    }
}
