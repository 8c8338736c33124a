/*
 * Signs the user in with the login field and the password. The log-in button validates the
 * password, locks the inputs and sends both values through HttpApi.generateUoken. On success the
 * returned string is stored through UokenStore and EntryActivity replaces the whole task. On an
 * HTTP error or a network failure, loginFail shows a message and unlocks the inputs. The
 * forgot-password text opens RegisterActivity with makeParams(…, true).
 */
package z.adv.login

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import z.adv.BaseActivity
import z.adv.EntryActivity
import z.adv.R
import z.adv.app.UokenStore
import z.adv.configureActionBarForNztPoker
import z.adv.register.RegisterActivity
import z.adv.srv.HttpApi
import z.adv.utils.validatePassword

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        configureActionBarForNztPoker()

        findViewById<TextView>(R.id.forgotPasswordTextView).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java).apply {
                RegisterActivity.makeParams(this, true)
            })
        }

        findViewById<AppCompatButton>(R.id.logInButton).setOnClickListener {
            loginWithPassword()
        }
    }

    private fun loginWithPassword() {
        // A failed check returns before any control is disabled, so nothing has to be re-enabled.
        if (!validatePassword(findViewById<EditText>(R.id.inputPasswordEditText))) return
        // controls
        findViewById<AppCompatButton>(R.id.logInButton).isEnabled = false
        // All three inputs stay disabled while the request is in flight, which blocks a second
        // submission. Each callback path either leaves this screen or calls loginFail to unlock
        // them.
        loginField.isEnabled = false
        findViewById<EditText>(R.id.inputPasswordEditText).isEnabled = false
        // querying
        HttpApi.getInstance()
            .generateUoken(
                loginField.text.toString(),
                findViewById<EditText>(R.id.inputPasswordEditText).text.toString(),
                9,
                "YOUR_APP_HASH"
            ).enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    if (response.isSuccessful) {
                        // The response body is stored as it comes, before EntryActivity is
                        // started.
                        UokenStore.getInstance().setUoken(this@LoginActivity, response.body())
                        startActivity(Intent(this@LoginActivity, EntryActivity::class.java).apply {
                            // CLEAR_TASK together with NEW_TASK removes this activity and
                            // everything beneath it, so Back cannot return to the login form.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        })
                    } else {
                        // Integer division groups status codes by hundreds: 503 / 100 = 5 gives
                        // the server-error text. 401 / 100 = 4, and any other unsuccessful non-5xx
                        // code, gives the not-recognized text.
                        if ((response.code() / 100) == 5) {
                            loginFail(applicationContext.getString(R.string.Login_ServerInternalErrorTryAgain))
                        } else {
                            loginFail(applicationContext.getString(R.string.Login_LoginAndPasswordWereNotRecognizedTryAgain))
                        }
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    // Retrofit calls this when no HTTP response could be processed, for example on
                    // a network error.
                    loginFail(applicationContext.getString(R.string.Login_LoginFailedDueToNetworkProblemTryAgain))
                }
            })
    }

    /**
     * Undoes the locking done in loginWithPassword. The message always goes on the password field,
     * whatever the cause.
     */
    private fun loginFail(reason: String) {
        findViewById<EditText>(R.id.inputPasswordEditText).error = reason
        findViewById<AppCompatButton>(R.id.logInButton).isEnabled = true
        loginField.isEnabled = true
        findViewById<EditText>(R.id.inputPasswordEditText).isEnabled = true
    }

    /**
     * Looks the view up on every access instead of caching it. The login text is read from the
     * view with id inputPhoneEditText.
     */
    private val loginField: EditText
        get() = findViewById<EditText>(R.id.inputPhoneEditText)
}
