/*
 * Groups option sets for input fields, buttons, toasts and validation as nested enums. They sit
 * under one holder class that has no members of its own, so callers write them as
 * Enums.ButtonColor and similar.
 */
package ir.calvinor.apl.Helpers

class Enums {
    enum class InputMethod{
        TEXT,
        EMAIL,
        PASSWORD,
        NUMBER,
        MULTILINE
    }

    enum class InputGravity{
        LEFT,
        CENTER,
        RIGHT
    }

    enum class ButtonSize{
        MEDIUM,
        LARGE
    }

    enum class ButtonColor{
        WHITE,
        GREEN,
        BLUE,
        RED,
        PINK
    }

    enum class ToastType{
        SUCCESS,
        ERROR,
        WARNING,
        INFO
    }

    enum class Validation{
        TEXT,
        EMAIL,
        MOBILE,
        TELEPHONE
    }
}
