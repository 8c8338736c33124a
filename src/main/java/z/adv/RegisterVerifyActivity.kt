/*
 * Runs the last step of registration: checking the code sent by SMS or email. On creation it reads
 * the registration parameters from the launching intent, words the prompt by login kind and asks
 * the server to send the code. The verify button then submits the typed code. A correct answer
 * fires analytics events, stores the returned uoken and restarts the task at EntryActivity. An
 * expired code only shows a toast, and other failures report the error and re-enable input.
 */
package z.adv

import android.os.Bundle
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.yandex.metrica.YandexMetrica

import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import z.adv.app.Mark
import z.adv.app.UokenStore
import z.adv.register.RegisterActivityBase
import z.adv.srv.HttpApi

class RegisterVerifyActivity :
        RegisterActivityBase() {
    /**
     * Set in onCreate from the intent; loginKind and login read it, so reading them before that
     * assignment throws.
     */
    private lateinit var regParams : RegParams

    override val loginKind: LoginKind get() {
        return regParams.loginKind
    }

    override val login: String get() {
        return regParams.login
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_verify)

        // Without parameters the screen closes and onCreate returns early, so nothing below runs.
        regParams = extractRegParams(intent) ?: run { finish(); return; }

        configureActionBarForNztPoker()

        findViewById<TextView>(R.id.tvVerify).text = resources.getString(if (regParams.loginKind == LoginKind.PHONE)
            R.string.Register_enterThe6DigitCodFromSms_caption
        else
            R.string.Register_enterThe6DigitCodeFromEmail_caption)

        reportSuccess("sendCode")

        // Both outcomes of the send request are ignored; the user simply types whatever code
        // arrives.
        httpApi.regSendSms(regParams.regId).enqueue(object : retrofit2.Callback<Boolean> {
            override fun onFailure(call: Call<Boolean>, t: Throwable) {
                //ничего не должно делать
            }

            override fun onResponse(call: Call<Boolean>, response: Response<Boolean>) {
            }
        })

        val btnVerify = findViewById<Button>(R.id.btn_verify)
        btnVerify.setBackgroundResourceAntibug(R.drawable.bg_btn_primary)
        findViewById<Button>(R.id.btn_verify).setOnClickListener { goVerify() }

        findViewById<TextView>(R.id.tvSupportContact).configureSupportLinkWhenNoNetwork(this)
    }

    /**
     * Input is turned off while a check is in flight so the code can't be sent twice;
     * smsConfirmationFailed turns it back on.
     */
    private fun toggleInput(enabled : Boolean) {
        findViewById<Button>(R.id.btn_verify).isEnabled = enabled
        findViewById<EditText>(R.id.input_code).isEnabled = enabled
    }

    private fun goVerify() {
        toggleInput(false)
        // The code is sent exactly as typed, with no length or digit check here.
        val smsCode = findViewById<EditText>(R.id.input_code).text.toString()

        httpApi.regConfirmSms(regParams.regId, smsCode).enqueue(object : Callback<HttpApi.RegConfirmSmsResult> {
            override fun onFailure(call: Call<HttpApi.RegConfirmSmsResult>, t: Throwable) {
                smsConfirmationFailed(R.string.Register_errorVerificationFailedDueToNetworkError_toast)
            }

            override fun onResponse(call: Call<HttpApi.RegConfirmSmsResult>, response: Response<HttpApi.RegConfirmSmsResult>) {
                // A non-2xx status counts as a server error, while network failures arrive in
                // onFailure instead.
                if (!response.isSuccessful) {
                    smsConfirmationFailed(R.string.Register_errorVerificationFailedDueToServerError_toast)
                }
                else {
                    // A successful response is expected to carry a body; the !! throws otherwise.
                    val result = response.body()!!
                    if (result.correct) {
                        this@RegisterVerifyActivity.longToastRes(R.string.Register_youHaveRegisteredLetsLogin_textLabel)
                        reportSuccess("finishedSuccess")

                        // Each tracker gets the login kind's name in lower case, for example PHONE
                        // becomes "phone". Locale.ROOT keeps this the same whatever the device
                        // language.
                        logFbCompleteRegistrationEvent(regParams.loginKind.toString().toLowerCase(Locale.ROOT))
                        logYamCompleteRegistrationEvent(regParams.loginKind.toString().toLowerCase(Locale.ROOT))
                        logAppsflyerRegistration(regParams.loginKind.toString().toLowerCase(Locale.ROOT))

                        // Skipped when no Mark can be built from preferences.
                        Mark.fromPrefs(this@RegisterVerifyActivity)?.reportCrm(Mark.EventId.REGISTRATION)

                        // The flow moves on only when a uoken is returned. Without one, the
                        // success toast shows but the screen stays with input still disabled.
                        result.uoken?.let {
                            UokenStore.getInstance().setUoken(this@RegisterVerifyActivity, it)

                            val intent = (Intent(this@RegisterVerifyActivity, EntryActivity::class.java))
                            // NEW_TASK together with CLEAR_TASK wipes the existing back stack, so
                            // Back cannot lead to the registration screens.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            finish()
                        }
                    }
                    else if (result.expired) {
                        // Input stays disabled after this toast; only the incorrect-code branch
                        // and the error paths re-enable it.
                        this@RegisterVerifyActivity.longToastRes(R.string.Register_errorVerificationCodeExpiredStartRegistrationAgain_toast)
                    }
                    else {
                        // Flagged as a user error, which changes the reported event name.
                        smsConfirmationFailed(R.string.Register_errorVerificationFailedYouInputIncorrectCode_toast, true)
                    }
                }
            }
        })
    }

    /**
     * Reports an event named smsConfirmFail plus UserError or SysError, for example
     * smsConfirmFailSysError after a network failure. It then shows the message briefly and
     * re-enables input for another attempt.
     */
    private fun smsConfirmationFailed(errStringRes: Int, userError: Boolean = false) {
        reportError("smsConfirmFail${if (userError) "UserError" else "SysError"}", errStringRes)
        Toast.makeText(this, errStringRes, Toast.LENGTH_SHORT).show()
        toggleInput(true)
    }

    /**
     * The body is handed to ifAppsflyerSdk. It logs af_complete_registration with the method
     * stored under af_registration_method.
     */
    private fun logAppsflyerRegistration(registrationMethod : String) {
        ifAppsflyerSdk {
            val values = HashMap<String,Any>()
            values["af_registration_method"] = registrationMethod
            AppsFlyerLib.getInstance().trackEvent(applicationContext,
                    "af_complete_registration", values);
        }
    }

    /**
     * The body is handed to ifFbSdk. It logs the complete-registration event with the method as
     * its only parameter, using a logger made for this activity.
     */
    private fun logFbCompleteRegistrationEvent(registrationMethod: String) {
        ifFbSdk {
            val logger = AppEventsLogger.newLogger(this@RegisterVerifyActivity)
            val fbParams = Bundle()
            fbParams.putString("fb_registration_method", registrationMethod)
            logger.logEvent("fb_mobile_complete_registration", fbParams)
        }
    }

    /**
     * Sends the method as a JSON string, for example {"method":"phone"}, under the event name
     * registration.
     */
    private fun logYamCompleteRegistrationEvent(registrationMethod: String) {
        YandexMetrica.reportEvent("registration",JSONObject(mapOf("method" to registrationMethod)).toString())
    }

}
