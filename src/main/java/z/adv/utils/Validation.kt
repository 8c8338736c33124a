/*
 * Checks phone, email and password text fields against length limits read from integer resources,
 * and phone and email fields also against a format rule. The first rule that fails becomes the
 * error message, shown on the TextInputLayout when one is passed and on the EditText otherwise,
 * and the result is true only when no rule failed. A null error clears any message left by an
 * earlier call, so callers can rerun these checks on every edit. Each check exists as an activity
 * extension and as a top-level function taking Resources, and the single-argument forms forward to
 * the EditText form.
 */
package z.adv.utils

import android.content.res.Resources
import android.util.Patterns
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import z.adv.R

/**
 * Requires the layout to hold an EditText, since the non-null assertion throws otherwise.
 */
fun AppCompatActivity.validatePhone(layout: TextInputLayout): Boolean = validatePhone(
    layout.editText!!, layout
)

/**
 * Length limits come from the activity's resources, while the message strings come from the
 * field's own resources.
 */
fun AppCompatActivity.validatePhone(editText: EditText, layout: TextInputLayout? = null): Boolean {
    val phone = editText.text.toString()
    val phoneMinLength = resources.getInteger(R.integer.phone_min_length)
    val phoneMaxLength = resources.getInteger(R.integer.phone_max_length)

    val errorText = editText.resources.run {
        when {
            // This check must stay first, because an empty input would make substring(1) below
            // throw and the empty string already fails here.
            !phone.startsWith("+") -> getString(R.string.phoneValidationErr_PhoneNumberMustBeginWithPlus)
            // Only the characters after the leading plus are checked, so "+12a4" fails here before
            // any length test.
            phone.substring(1).any { !it.isDigit() } -> getString(R.string.phoneValidationErr_PhoneNumberMustContainPlusAndDigitsOnly)
            // Length counts the plus sign, so a 10-digit number such as "+1234567890" has length
            // 11.
            phone.length < phoneMinLength -> getString(R.string.phoneValidationErr_PhoneNumberCanNotBeLessThan11Digits)
            phone.length > phoneMaxLength -> getString(R.string.phoneValidationErr_PhoneNumberCanNotBeLongerThan16Digits)
            else -> null
        }
    }

    // Assigning null here removes an error shown by a previous call.
    if (layout != null) layout.error = errorText else editText.error = errorText
    return errorText == null
}


/**
 * Applies the same rules in the same order as the activity version, with every lookup going
 * through the given Resources.
 */
fun validatePhone(resources: Resources, editText: EditText, layout: TextInputLayout? = null): Boolean {
    val phone = editText.text.toString()
    val phoneMinLength = resources.getInteger(R.integer.phone_min_length)
    val phoneMaxLength = resources.getInteger(R.integer.phone_max_length)

    val errorText = resources.run {
        when {
            !phone.startsWith("+") -> getString(R.string.phoneValidationErr_PhoneNumberMustBeginWithPlus)
            phone.substring(1).any { !it.isDigit() } -> getString(R.string.phoneValidationErr_PhoneNumberMustContainPlusAndDigitsOnly)
            phone.length < phoneMinLength -> getString(R.string.phoneValidationErr_PhoneNumberCanNotBeLessThan11Digits)
            phone.length > phoneMaxLength -> getString(R.string.phoneValidationErr_PhoneNumberCanNotBeLongerThan16Digits)
            else -> null
        }
    }

    if (layout != null) layout.error = errorText else editText.error = errorText
    return errorText == null
}

/**
 * Throws if the layout holds no EditText.
 */
fun AppCompatActivity.validateEmail(layout: TextInputLayout): Boolean = validateEmail(
    layout.editText!!, layout
)

fun AppCompatActivity.validateEmail(editText: EditText, layout: TextInputLayout? = null): Boolean {
    val email = editText.text.toString()
    val emailMinLength = resources.getInteger(R.integer.email_min_length)
    val emailMaxLength = resources.getInteger(R.integer.email_max_length)

    val errorText = editText.resources.run {
        when {
            // Lengths are tested before the pattern, so an overlong input that is also malformed
            // gets the length message.
            email.length < emailMinLength -> getString(R.string.emailValidationErr_EmailCanNotBeShorterThan5Digits)
            email.length > emailMaxLength -> getString(R.string.emailValidationErr_EmailCanNotBeLongerThan48Digits)
            // The whole string must match the platform's email pattern, not just part of it.
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> getString(R.string.emailValidationErr_TheInputIsNotAValidEmailAddress)
            else -> null
        }
    }
    if (layout != null) layout.error = errorText else editText.error = errorText
    return errorText == null
}


/**
 * Applies the same three checks as the activity version, with limits and messages from the given
 * Resources.
 */
fun validateEmail(resources: Resources, editText: EditText, layout: TextInputLayout? = null): Boolean {
    val email = editText.text.toString()
    val emailMinLength = resources.getInteger(R.integer.email_min_length)
    val emailMaxLength = resources.getInteger(R.integer.email_max_length)

    val errorText = resources.run {
        when {
            email.length < emailMinLength -> getString(R.string.emailValidationErr_EmailCanNotBeShorterThan5Digits)
            email.length > emailMaxLength -> getString(R.string.emailValidationErr_EmailCanNotBeLongerThan48Digits)
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> getString(R.string.emailValidationErr_TheInputIsNotAValidEmailAddress)
            else -> null
        }
    }
    if (layout != null) layout.error = errorText else editText.error = errorText
    return errorText == null
}

/**
 * Throws if the layout holds no EditText.
 */
fun AppCompatActivity.validatePassword(layout: TextInputLayout): Boolean = validatePassword(
    layout.editText!!, layout
)

fun AppCompatActivity.validatePassword(editText: EditText,
                                       layout: TextInputLayout? = null): Boolean {
    val password = editText.text.toString()
    val passwordMinLength = resources.getInteger(R.integer.password_min_length)
    val passwordMaxLength = resources.getInteger(R.integer.password_max_length)

    val errorText = editText.resources.run {
        when {
            // Only length is checked, so any characters, including spaces, are accepted.
            password.length < passwordMinLength -> getString(R.string.passwordValidationErr_PasswordCanNotBeLessThan6Characters)
            password.length > passwordMaxLength -> getString(R.string.passwordValidationErr_PasswordCanNotBeLongerThan32Characters)
            else -> null
        }
    }
    if (layout != null) layout.error = errorText else editText.error = errorText
    return errorText == null
}

/**
 * Applies the same two length checks, reading limits and messages from the given Resources.
 */
fun validatePassword(resources: Resources, editText: EditText, layout: TextInputLayout? = null): Boolean {
    val password = editText.text.toString()
    val passwordMinLength = resources.getInteger(R.integer.password_min_length)
    val passwordMaxLength = resources.getInteger(R.integer.password_max_length)

    val errorText = resources.run {
        when {
            password.length < passwordMinLength -> getString(R.string.passwordValidationErr_PasswordCanNotBeLessThan6Characters)
            password.length > passwordMaxLength -> getString(R.string.passwordValidationErr_PasswordCanNotBeLongerThan32Characters)
            else -> null
        }
    }
    // A valid input clears the error, and an invalid one replaces any earlier message.
    if (layout != null) layout.error = errorText else editText.error = errorText
    return errorText == null
}
