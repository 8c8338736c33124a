/*
 * Registration screen that collects a phone number or an email plus a password, validates them,
 * and starts registration on the server. regWith sets loginKind and shows the matching input, and
 * getLoginField and login read whichever input that kind selects, so every later step follows the
 * last toggle. beginReg validates, reports the step, disables the form and queues the regBegin
 * request. Its callback either shows a toast and re-enables the form, or opens
 * RegisterVerifyActivity with the returned regId packed into the intent. In this code the
 * forgot-password flag from the intent only changes the screen title.
 */
package z.adv.register

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import z.adv.R
import z.adv.RegisterVerifyActivity
import z.adv.app.Mark
import z.adv.configureActionBarForNztPoker
import z.adv.configureSupportLinkWhenNoNetwork
import z.adv.makeShowOrGone
import z.adv.setBackgroundResourceAntibug
import z.adv.srv.HttpApi
import z.adv.utils.makeEnforcingInternationalPhoneNumber
import z.adv.utils.validateEmail
import z.adv.utils.validatePassword
import z.adv.utils.validatePhone

class RegisterActivity: RegisterActivityBase() {
    /**
     * Read once from the launching intent in onCreate.
     */
    private var forgotPasswordMode = false
    /**
     * Starts as PHONE, and only regWith changes it, because the setter is private.
     */
    override var loginKind: LoginKind = LoginKind.PHONE
        private set

    /**
     * Reads the visible field's text on each access, so the success callback gets the text as it
     * is then; the form stays disabled while the request runs.
     */
    override val login: String
        get() = getLoginField().text.toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register)

        configureActionBarForNztPoker()

        forgotPasswordMode = isForgotPasswordMode(intent)

        if(forgotPasswordMode) {
            val screenTitle = findViewById<TextView>(R.id.screenTitle)
            screenTitle.text = resources.getText(R.string.Register_forgotPassword_header)
        }

        // Applied on create so the visible input matches the default PHONE kind before the user
        // taps either tab.
        regWith(LoginKind.PHONE)

        findViewById<TextView>(R.id.tvMobile).setOnClickListener { regWith(LoginKind.PHONE) }
        findViewById<TextView>(R.id.tvEmail).setOnClickListener { regWith(LoginKind.EMAIL) }

        val supportContact = findViewById<TextView>(R.id.tvSupportContact)
        supportContact.configureSupportLinkWhenNoNetwork(this)

        // Format phone input
        val mobileInput = findViewById<EditText>(R.id.input_phone)
        makeEnforcingInternationalPhoneNumber(mobileInput)

        // Init button
        findViewById<Button>(R.id.btn_beginReg).setOnClickListener { beginReg() }
        findViewById<Button>(R.id.btn_beginReg).setBackgroundResourceAntibug(R.drawable.bg_btn_primary)
    }

    companion object {
        private const val ForgotPasswordMode = "fpm"

        /**
         * Callers use this to launch the screen in forgot-password mode; isForgotPasswordMode
         * falls back to false when the extra is missing.
         */
        fun makeParams(intent: Intent, forgotPasswordMode: Boolean) {
            intent.putExtra(ForgotPasswordMode, forgotPasswordMode)
        }

        fun isForgotPasswordMode(intent: Intent): Boolean {
            return intent.getBooleanExtra(ForgotPasswordMode, false)
        }
    }

    override fun onResume() {
        super.onResume()
        // The success path never re-enables the form, so this makes it usable again when the user
        // comes back from the verification screen.
        toggleInput(enabled = true)
    }

    /**
     * Only the login check for the current kind runs, then the password check. It returns true
     * when a check fails, after reporting that error step, and false once the request is queued.
     */
    private fun beginReg(): Boolean {
        if (loginKind == LoginKind.PHONE) {
            // Validate mobile
            val mobile = findViewById<EditText>(R.id.input_phone)
            if (!validatePhone(mobile)) {
                _reportGenericStatus("invalidPhoneInputUserError", "invalidPhone")
                return true
            }
        }
        if (loginKind == LoginKind.EMAIL) {
            // Validate email
            val email = findViewById<EditText>(R.id.input_email)
            if (!validateEmail(email)) {
                _reportGenericStatus("invalidEmailInputUserError", "invalidEmail")
                return true
            }
        }

        // Validate password
        val password = findViewById<EditText>(R.id.input_password)
        if (!validatePassword(password)) {
            _reportGenericStatus("invalidPasswordInputUserError", "invalidPassword")
            return true
        }

        val login = getLoginField().text.toString()
        val password1 = password.text.toString()

        reportSuccess("beginReg")

        toggleInput(enabled = false)

        // Schedule request
        val incomingAgent = Mark.fromPrefs(this)?.agentId ?: 0L
        httpApi
            .regBegin(login, password1, loginKind == LoginKind.EMAIL, incomingAgent)
            .enqueue(object : Callback<HttpApi.RegBeginResult> {
                override fun onFailure(call: Call<HttpApi.RegBeginResult>, t: Throwable) {
                    beginRegReturnedError(R.string.Register_errorBeginningOfRegistrationFailedDueToNetworkError_toast)
                }

                override fun onResponse(call: Call<HttpApi.RegBeginResult>, response: Response<HttpApi.RegBeginResult>) {
                    // A non-2xx response gets the server-error toast, while onFailure (no response
                    // at all) gets the network-error toast.
                    if(!response.isSuccessful) {
                        beginRegReturnedError(R.string.Register_errorBeginningOfRegistrationFailedDueToServerError_toast)
                    } else {
                        beginRegSuccessful(response.body()!!)
                    }
                }
            })

        return false
    }

    /**
     * The tab labels are toggled too, so the login kind cannot change while a request is in
     * flight.
     */
    private fun toggleInput(enabled: Boolean) {
        getLoginField().isEnabled = enabled
        findViewById<EditText>(R.id.input_password).isEnabled = enabled
        findViewById<Button>(R.id.btn_beginReg).isEnabled = enabled
        findViewById<TextView>(R.id.tvMobile).isEnabled = enabled
        findViewById<TextView>(R.id.tvEmail).isEnabled = enabled
    }

    private fun regWith(type: LoginKind) {
        loginKind = type

        findViewById<EditText>(R.id.input_phone).makeShowOrGone(show = loginKind == LoginKind.PHONE)
        findViewById<EditText>(R.id.input_email).makeShowOrGone(show = loginKind == LoginKind.EMAIL)
    }

    private fun getLoginField(): EditText {
        return if (loginKind == LoginKind.PHONE)
            findViewById(R.id.input_phone)
        else
            findViewById(R.id.input_email)
    }

    /**
     * Reports the error under the string resource's entry name, shows its text as a short toast,
     * and re-enables the form for another try.
     */
    private fun beginRegReturnedError(errStringRes: Int) {
        reportError("beginSysError", errStringRes)

        val text = resources.getString(errStringRes)

        val duration = Toast.LENGTH_SHORT

        val toast = Toast.makeText(this, text, duration)
        toast.show()

        toggleInput(enabled = true)
    }

    private fun beginRegSuccessful(reg: HttpApi.RegBeginResult) {
        val regId = reg.regId

        val intent = Intent(this, RegisterVerifyActivity::class.java)
        // Pairs the server's regId with the kind and login that were sent.
        val regParams = RegParams(loginKind, login, regId)

        // The argument order (RegParams, Intent) resolves to the base class companion's overload,
        // not this class's flag version.
        makeParams(regParams, intent)
        startActivity(intent)
    }
}
