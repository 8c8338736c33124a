/*
 * Tests of log in and registration through the real screens and the stub server. Helpers start
 * from the welcome screen, fill and submit the registration form, and read toasts. The tests cover
 * a right and a wrong password, the forgot-password mode, field checks on each tab, a refused
 * start, wrong and right verification codes, and an expired code. After a successful sign in,
 * passwordInAUrl confirms that no request URL carried the password.
 */
package z.adv

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import z.adv.app.UokenStore
import z.adv.login.LoginActivity
import z.adv.register.RegisterActivity
import z.adv.register.RegisterActivityBase
import z.adv.tabs.TabsActivity

class AuthFlowTest : AppTest() {
    private val phone = "+12025550123"

    private fun Activity.edit(id: Int) = findViewById<EditText>(id)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * The sequence ends at the first null from takeRequest, and any stops at the first URL that
     * contains the password.
     */
    private fun passwordInAUrl() = generateSequence { server.takeRequest() }.any { "secret1" in it.requestUrl.toString() }

    private fun toastIs(res: Int) = ShadowToast.getTextOfLatestToast() == app.getString(res)

    /**
     * Clicks the given button on the screen the launch lands on, then waits for the activity it
     * opens.
     */
    private inline fun <reified T : Activity> fromWelcome(button: Int): T {
        launch().click(button)
        return waitFor()
    }

    /**
     * Fills phone and password and submits without waiting, so callers decide what to wait for.
     */
    private fun beginRegistration(login: String): RegisterActivity {
        val register = fromWelcome<RegisterActivity>(R.id.registerButton)
        register.edit(R.id.input_phone).setText(login)
        register.edit(R.id.input_password).setText("secret1")
        register.click(R.id.btn_beginReg)
        return register
    }

    @Test
    fun logInWithTheRightPasswordStoresTheTokenAndReachesTabs() {
        server.addUser(phone, "secret1")
        val login = fromWelcome<LoginActivity>(R.id.logInButton)
        login.edit(R.id.inputPhoneEditText).setText(phone)
        login.edit(R.id.inputPasswordEditText).setText("secret1")
        login.click(R.id.logInButton)
        waitFor<TabsActivity>()
        assertNotNull(UokenStore.getInstance().getUoken(app))
        assertTrue(app.started)
        assertFalse(passwordInAUrl())
    }

    @Test
    fun logInRefusesAWrongPasswordOnTheFieldAndSendsNoShortOne() {
        server.addUser(phone, "secret1")
        val login = fromWelcome<LoginActivity>(R.id.logInButton)
        val password = login.edit(R.id.inputPasswordEditText)
        val button = login.findViewById<View>(R.id.logInButton)
        login.edit(R.id.inputPhoneEditText).setText(phone)

        // A five-character password is refused on the field before any request, so the button
        // stays enabled.
        password.setText("abc")
        button.performClick()
        assertEquals(app.getString(R.string.passwordValidationErr_PasswordCanNotBeLessThan6Characters), password.error?.toString())
        assertTrue("sending disables the button", button.isEnabled)

        // A valid-length wrong password goes to the server; the refusal shows on the password
        // field and enables the field and button again.
        password.setText("wrong1")
        button.performClick()
        val refused = app.getString(R.string.Login_LoginAndPasswordWereNotRecognizedTryAgain)
        idleUntil("refusal") { password.error?.toString() == refused && button.isEnabled && password.isEnabled }
        assertNull(UokenStore.getInstance().getUoken(app))
    }

    @Test
    fun forgotPasswordOpensRegisterInThatMode() {
        fromWelcome<LoginActivity>(R.id.logInButton).click(R.id.forgotPasswordTextView)
        val register = waitFor<RegisterActivity>()
        assertEquals(app.getString(R.string.Register_forgotPassword_header), register.findViewById<TextView>(R.id.screenTitle).text.toString())
    }

    @Test
    fun registerValidatesEachTabThenOpensVerifyWithItsParameters() {
        val register = fromWelcome<RegisterActivity>(R.id.registerButton)
        val phoneField = register.edit(R.id.input_phone)
        val email = register.edit(R.id.input_email)
        // The phone tab shows first, with the email field hidden.
        assertTrue(phoneField.isShown && !email.isShown)
        register.edit(R.id.input_password).setText("secret1")
        // "+1202" has too few digits, so the phone field shows the length error.
        phoneField.setText("+1202")
        register.click(R.id.btn_beginReg)
        assertEquals(app.getString(R.string.phoneValidationErr_PhoneNumberCanNotBeLessThan11Digits), phoneField.error?.toString())

        register.click(R.id.tvEmail)
        assertTrue(!phoneField.isShown && email.isShown)
        // An address with no dot in the domain fails the email check.
        email.setText("user@mail")
        register.click(R.id.btn_beginReg)
        assertEquals(app.getString(R.string.emailValidationErr_TheInputIsNotAValidEmailAddress), email.error?.toString())

        email.setText("user@mail.example")
        register.click(R.id.btn_beginReg)
        val verify = waitFor<RegisterVerifyActivity>()
        val params = RegisterActivityBase.extractRegParams(verify.intent)!!
        assertEquals(RegisterActivityBase.LoginKind.EMAIL, params.loginKind)
        assertEquals("user@mail.example", params.login)
        // The regId in the intent maps on the server to the same code as the email.
        assertEquals(server.codeFor("user@mail.example"), server.codeFor(params.regId))
        assertEquals(app.getString(R.string.Register_enterThe6DigitCodeFromEmail_caption), verify.findViewById<TextView>(R.id.tvVerify).text.toString())
    }

    @Test
    fun aRefusedBeginToastsAndEnablesTheFormAgain() {
        // The phone already belongs to a user, so the start of registration is refused with a
        // toast.
        server.addUser(phone, "secret1")
        val register = beginRegistration(phone)
        val button = register.findViewById<View>(R.id.btn_beginReg)
        idleUntil("refusal toast") {
            toastIs(R.string.Register_errorBeginningOfRegistrationFailedDueToServerError_toast) && button.isEnabled
        }
        assertTrue(register.edit(R.id.input_phone).isEnabled)
    }

    @Test
    fun fromTheStartARegistrationWithTheStandInsCodeReachesTabs() {
        beginRegistration(phone)
        val verify = waitFor<RegisterVerifyActivity>()
        val code = verify.edit(R.id.input_code)
        val button = verify.findViewById<View>(R.id.btn_verify)
        // A wrong code gives the incorrect-code toast and enables the code input and button again
        // for a retry.
        code.setText("000000")
        button.performClick()
        idleUntil("wrong-code toast") {
            toastIs(R.string.Register_errorVerificationFailedYouInputIncorrectCode_toast) && button.isEnabled && code.isEnabled
        }

        // The code the server issued for this phone completes registration and signs in.
        code.setText(server.codeFor(phone))
        button.performClick()
        waitFor<TabsActivity>()
        assertNotNull(UokenStore.getInstance().getUoken(app))
        assertTrue(app.started)
        assertFalse(passwordInAUrl())
    }

    @Test
    fun anExpiredCodeSaysSoAndLeavesTheInputOff() {
        // A negative lifetime makes each code expired as soon as it is issued.
        server.codeTtlMs = -1
        beginRegistration(phone)
        val verify = waitFor<RegisterVerifyActivity>()
        verify.edit(R.id.input_code).setText(server.codeFor(phone))
        verify.click(R.id.btn_verify)
        idleUntil("expired toast") { toastIs(R.string.Register_errorVerificationCodeExpiredStartRegistrationAgain_toast) }
        // After an expired code the verify button stays off and no token is stored, so
        // registration has to start again.
        assertFalse(verify.findViewById<View>(R.id.btn_verify).isEnabled)
        assertNull(UokenStore.getInstance().getUoken(app))
    }
}
