/*
 * Stores app settings as strings in one private SharedPreferences file, each under its PrefName
 * lowercased as the key. Every public getter and setter goes through getValue or setValue.
 * setValue writes synchronously and then raises onChange with the name that changed, so a listener
 * that reads back gets the new value. Flags are kept as the string "true", fuel counters as
 * numeric strings that read as "0" while unset, and the hint appearance as Gson JSON. Callers
 * share the single companion instance because the constructor is private.
 */
package z.adv.app

import android.content.Context
import android.graphics.Typeface
import com.google.gson.Gson
import java.util.Locale
import org.slf4j.LoggerFactory
import z.adv.utils.SimpleEvent

class PrefsStore private constructor(){
    /**
     * Each constant's name, lowercased with Locale.ROOT, is its storage key: TRIAL_FUEL is stored
     * as "trial_fuel". Renaming a constant therefore changes its key, and values saved under the
     * old name are no longer read.
     */
    enum class PrefName {
        UNKNOWN,
        LANG,
        SERVER,
        HINT_TEXT_APPEARANCE,
        YAM_DEFERRED_DEEPLINK,
        FB_DEFERRED_DEEPLINK,
        INSTALL_REFERRER,
        FIRST_RUN_PROCESSED,
        MARK_JSON,
        FIRST_HINT_SEEN,
        TRIAL_FUEL,
        FUEL,
        COMMON_PURCHASED_FUEL,
        COMMON_SPENT_FUEL,
        FIRST_PURCHASED_FUEL
    }

    companion object  {
        /**
         * Reads and writes both open the preferences file by this name.
         */
        private var XML_FILE_NAME = "advprefs"
        private val gson = Gson()
        val instance = PrefsStore()
    }

    /**
     * Raised on the writing thread after each setValue, carrying the name of the setting just
     * written.
     */
    val onChange = SimpleEvent<PrefName>()


    private fun setValue(context: Context, prefName: PrefName, value: String) {
        LoggerFactory.getLogger(PrefsStore::class.java.name).info("setValue $prefName $value")
        // commit writes before it returns, unlike apply, so the onChange listeners that run next
        // read the value just stored.
        context.getSharedPreferences(XML_FILE_NAME, Context.MODE_PRIVATE).edit().let {
            it.putString(prefName.name.toLowerCase(Locale.ROOT), value)
            it.commit()
        }
        onChange(prefName)
    }

    /**
     * defaultValue is returned only when the key is absent; a stored empty string comes back as it
     * is.
     */
    private fun getValue(context: Context, optionName: PrefName, defaultValue: String?=null): String? {
        return  context.getSharedPreferences(XML_FILE_NAME, Context.MODE_PRIVATE).let { sharedPreferences ->
            sharedPreferences.getString(optionName.name.toLowerCase(Locale.ROOT), defaultValue)
        }
    }

    fun setLang(context: Context, lang:String) {
        setValue(context, PrefName.LANG, lang)
    }

    fun getLang(context: Context): String {
        // Falls back to the device locale's language code until a language is saved. The fallback
        // is non-null and setValue stores only non-null strings, so the !! does not throw.
        return getValue(context, PrefName.LANG, Locale.getDefault().language)!!
    }
    fun setServer(context: Context, server:String) {
        setValue(context, PrefName.SERVER, server)
    }

    fun getServer(context: Context): String? {
        return getValue(context, PrefName.SERVER, null)
    }

    fun setHintTextAppearance(context: Context, a: AdvTextAppearanceSettings) {
        setValue(context, PrefName.HINT_TEXT_APPEARANCE, gson.toJson(a))
    }

    /**
     * When nothing is stored this returns a built-in appearance (a packed color int, size 20f,
     * bold) and does not save it.
     */
    fun getHintTextAppearance(context: Context): AdvTextAppearanceSettings {
        val typeString = getValue(context, PrefName.HINT_TEXT_APPEARANCE)
        // The stored JSON is decoded back into the same class that setHintTextAppearance
        // serialized.
        return if(typeString!=null) gson.fromJson(typeString, AdvTextAppearanceSettings::class.java)
        else AdvTextAppearanceSettings(0xff0aac0a.toInt(), 20f, Typeface.BOLD)
    }

    fun setYamDD(context: Context, value:String) {
        setValue(context, PrefName.YAM_DEFERRED_DEEPLINK, value)
    }

    fun getYamDD(context: Context): String? {
        return getValue(context, PrefName.YAM_DEFERRED_DEEPLINK, null)
    }

    fun setFbDD(context: Context, value:String) {
        setValue(context, PrefName.FB_DEFERRED_DEEPLINK, value)
    }

    fun getFbDD(context: Context): String? {
        return getValue(context, PrefName.FB_DEFERRED_DEEPLINK, null)
    }

    fun setInstallReferrer(context: Context, value:String) {
        setValue(context, PrefName.INSTALL_REFERRER, value)
    }

    fun getInstallReferrer(context: Context): String? {
        return getValue(context, PrefName.INSTALL_REFERRER)
    }

    fun isFirstRunProcessed(context: Context): Boolean {
        // True only when the stored string is exactly "true"; a missing key gives false.
        return getValue(context, PrefName.FIRST_RUN_PROCESSED) == "true"
    }

    fun setFirstRunProcessed(context: Context) {
        setValue(context, PrefName.FIRST_RUN_PROCESSED, "true")
    }

    fun setTrialFuel(context: Context, value: String) {
        setValue(context, PrefName.TRIAL_FUEL, value)
    }
    fun getTrialFuel(context: Context): String? {
        // The "0" default means the fuel getters return "0", not null, before anything is saved.
        return getValue(context, PrefName.TRIAL_FUEL, "0")
    }

    fun setFuel(context: Context, value: String) {
        setValue(context, PrefName.FUEL, value)
    }
    fun getFuel(context: Context): String? {
        return getValue(context, PrefName.FUEL, "0")
    }

    fun setCommonPurchasedFuel(context: Context, value: String) {
        setValue(context, PrefName.COMMON_PURCHASED_FUEL, value)
    }
    fun getCommonPurchasedFuel(context: Context): String? {
        return getValue(context, PrefName.COMMON_PURCHASED_FUEL, "0")
    }

    fun setCommonSpentFuel(context: Context, value: String) {
        setValue(context, PrefName.COMMON_SPENT_FUEL, value)
    }
    fun getCommonSpentFuel(context: Context): String? {
        return getValue(context, PrefName.COMMON_SPENT_FUEL, "0")
    }

    fun setFirstPurchasedFuel(context: Context, value: String) {
        setValue(context, PrefName.FIRST_PURCHASED_FUEL, value)
    }
    fun getFirstPurchasedFuel(context: Context): String? {
        return getValue(context, PrefName.FIRST_PURCHASED_FUEL, "0")
    }

    fun setMarkJson(context: Context, value: String) {
        setValue(context, PrefName.MARK_JSON, value)
    }
    fun getMarkJson(context: Context): String? {
        // Returns null until a value has been saved; the string is stored and returned unchanged.
        return getValue(context, PrefName.MARK_JSON)
    }


    fun isFirstHintSeen(context: Context): Boolean {
        return getValue(context, PrefName.FIRST_HINT_SEEN) == "true"
    }

    fun setFirstHintSeen(context: Context) {
        setValue(context, PrefName.FIRST_HINT_SEEN, "true")
    }
}
