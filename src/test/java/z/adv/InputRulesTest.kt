package z.adv

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import z.adv.app.MaxLimitValue
import z.adv.register.RegisterActivity
import z.adv.srv.Api
import z.adv.utils.md5
import z.adv.utils.sha1
import z.adv.utils.validateEmail
import z.adv.utils.validatePassword
import z.adv.utils.validatePhone

@RunWith(RobolectricTestRunner::class)
class InputRulesTest {
    private val screen by lazy { Robolectric.buildActivity(RegisterActivity::class.java).setup().get() }

    /** The error a rule leaves on a field holding [text], or null when it passes. */
    private fun error(text: String, rule: (EditText) -> Boolean): String? {
        val field = EditText(screen).apply { setText(text) }
        val passed = rule(field)
        assertEquals(passed, field.error == null)
        return field.error?.toString()
    }

    private fun str(id: Int) = screen.getString(id)

    @Test
    fun phoneEmailAndPasswordRules() {
        val phone = { f: EditText -> screen.validatePhone(f) }
        assertEquals(str(R.string.phoneValidationErr_PhoneNumberMustBeginWithPlus), error("12025550123", phone))
        assertEquals(str(R.string.phoneValidationErr_PhoneNumberMustContainPlusAndDigitsOnly), error("+1202555O123", phone))
        assertEquals(str(R.string.phoneValidationErr_PhoneNumberCanNotBeLessThan11Digits), error("+1202555012", phone))
        assertEquals(null, error("+12025550123", phone))
        assertEquals(null, error("+1234567890123456", phone))
        assertEquals(str(R.string.phoneValidationErr_PhoneNumberCanNotBeLongerThan16Digits), error("+12345678901234567", phone))

        val email = { f: EditText -> screen.validateEmail(f) }
        assertEquals(str(R.string.emailValidationErr_EmailCanNotBeShorterThan5Digits), error("a@bc", email))
        assertEquals(str(R.string.emailValidationErr_EmailCanNotBeLongerThan48Digits), error("a".repeat(40) + "@example.com", email))
        assertEquals(str(R.string.emailValidationErr_TheInputIsNotAValidEmailAddress), error("user.example.com", email))
        assertEquals(null, error("user@example.com", email))

        val password = { f: EditText -> screen.validatePassword(f) }
        assertEquals(str(R.string.passwordValidationErr_PasswordCanNotBeLessThan6Characters), error("12345", password))
        assertEquals(null, error("123456", password))
        assertEquals(null, error("p".repeat(32), password))
        assertEquals(str(R.string.passwordValidationErr_PasswordCanNotBeLongerThan32Characters), error("p".repeat(33), password))
    }

    @Test
    fun phoneFieldKeepsPlusAndDigitsOnly() {
        val field = screen.findViewById<EditText>(R.id.input_phone)
        assertEquals("+", field.text.toString())
        field.setText("+1 (202) 555-01a99")
        assertEquals("+12025550199", field.text.toString())
        assertEquals(field.text.length, field.selectionEnd)
        field.setText("12025")
        assertEquals("+", field.text.toString())
    }

    @Test
    fun versionCompareAndContactFilter() {
        assertTrue(isAnotherVersionNewer("1.0.10"))
        assertTrue(isAnotherVersionNewer("0.0.10"))
        assertFalse(isAnotherVersionNewer("1.0.9"))
        assertFalse(isAnotherVersionNewer("9.9.8"))
        assertFalse(isAnotherVersionNewer("2.0"))
        assertFalse(isAnotherVersionNewer("1.0.x"))

        fun contact(name: String, scope: String, lang: String) =
            Api.Contact.newBuilder().setName(name).addScopes(scope).addLangs(lang).build()
        val all = listOf(contact("en-support", ContactScope.SUPPORT, "en"), contact("ru-any", ContactScope.ANY, "ru"),
            contact("any-payment", ContactScope.PAYMENT, ContactLang.ANY), contact("any-any", ContactScope.ANY, ContactLang.ANY))
        assertEquals(listOf("en-support", "any-any"), filterContacts(all, ContactScope.SUPPORT).map { it.name })
        assertEquals(listOf("en-support", "any-payment", "any-any"), filterContacts(all, ContactScope.ANY).map { it.name })
    }
}

class HashAndLimitRulesTest {
    @Test
    fun hashes() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(""))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"))
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1("abc"))
        assertEquals(md5("é".toByteArray(Charsets.UTF_8)), md5("é"))
    }

    @Test
    fun maxLimitDecode() {
        val straddle = MaxLimitValue.FromEncoded(150L * 2 + 1)
        assertEquals(150L, straddle.bbCents)
        assertTrue(straddle.hasStraddle)
        val plain = MaxLimitValue.FromEncoded(200L * 2)
        assertEquals(200L, plain.bbCents)
        assertFalse(plain.hasStraddle)
    }
}
