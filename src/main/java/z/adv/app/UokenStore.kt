/*
 * Stores one optional string in the private shared-preferences file "login" under the key "uoken",
 * through a single shared instance; passing null deletes the entry so the getter returns null
 * again.
 */
package z.adv.app

import android.content.Context

class UokenStore private constructor() {
    companion object {
        private const val XML_FILE_NAME = "login"
        private const val UOKEN = "uoken"

        private val instance = UokenStore()

        fun getInstance() = instance
    }

    fun setUoken(context: Context, uoken: String?) {
        val preference = context.getSharedPreferences(XML_FILE_NAME, Context.MODE_PRIVATE)
        val editor = preference.edit()
        if(uoken == null) {
            editor.remove(UOKEN)
        }
        else {
            editor.putString(UOKEN, uoken)
        }
        // commit writes synchronously, so a getUoken call that follows sees the new value.
        editor.commit()
    }

    fun getUoken(context: Context): String? {
        val preference = context.getSharedPreferences(XML_FILE_NAME, Context.MODE_PRIVATE)
        return preference.getString(UOKEN, null)
    }
}
