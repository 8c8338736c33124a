/*
 * Shared base for the registration screens: subclasses supply the current login kind and login
 * text, and the reporting helpers send them with each step to Yandex Metrica as user profile
 * attributes. Its companion packs RegParams into an intent bundle and unpacks it on the next
 * screen.
 */
package z.adv.register

import android.content.Intent
import android.os.Bundle

import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.profile.Attribute
import com.yandex.metrica.profile.UserProfile
import java.util.Locale

import z.adv.BaseActivity
import z.adv.srv.HttpApi

abstract class RegisterActivityBase : BaseActivity() {
    enum class LoginKind { PHONE, EMAIL }

    protected abstract val loginKind: LoginKind
    protected abstract val login: String

    protected fun reportError(step: String, errStringRes: Int) {
        // Sends the resource's entry name, not its localized text, so reports do not depend on the
        // device language.
        _reportGenericStatus(step, resources.getResourceEntryName(errStringRes))
    }

    protected fun reportSuccess(step: String) {
        _reportGenericStatus(step)
    }

    /**
     * reg_type gets the lowercase kind ("phone" or "email"), and reg_phone holds the login even
     * for email. An error adds reg_error and raises reg_nb_errors by 1.
     */
    protected fun _reportGenericStatus(step: String, error: String? = null) {
        val profileBuilder = UserProfile.newBuilder()
            .apply(Attribute.customString("reg_type").withValue(loginKind.name.toLowerCase(Locale.ROOT)))
            .apply(Attribute.customString("reg_phone").withValue(login))
            .apply(Attribute.customString("reg_step").withValue(step))
        if (error != null) {
            profileBuilder
                .apply(Attribute.customString("reg_error").withValue(error))
                .apply(Attribute.customCounter("reg_nb_errors").withDelta(1.0))
        }

        val profile: UserProfile = profileBuilder.build()
        YandexMetrica.reportUserProfile(profile)
    }

    data class RegParams(val loginKind: LoginKind, val login: String, val regId: String)

    companion object {
        private const val EPB = "epb"

        fun makeParams(params: RegParams, intent: Intent) {
            val bundle = Bundle()

            // The ordinal is stored and mapped back through values() in extractRegParams, so 0
            // means PHONE and 1 means EMAIL; reordering the enum changes what stored values mean.
            bundle.putInt("loginKind", params.loginKind.ordinal)
            bundle.putString("login", params.login)
            bundle.putString("regId", params.regId)

            intent.putExtra(EPB, bundle)
        }

        /**
         * Returns null when the intent has no bundle; once the bundle exists, login and regId must
         * be present.
         */
        fun extractRegParams(intent: Intent): RegParams? {
            val bundle = intent.getBundleExtra(EPB)

            return if (bundle != null) {
                val loginKind = LoginKind.values()[bundle.getInt("loginKind")]
                val login = bundle.getString("login")!!
                val regId = bundle.getString("regId")!!

                RegParams(loginKind, login, regId)
            } else
                null
        }
    }

    /**
     * Fetched from HttpApi.getInstance on each access rather than kept in a field.
     */
    protected val httpApi: HttpApi
        get() = HttpApi.getInstance()
}
