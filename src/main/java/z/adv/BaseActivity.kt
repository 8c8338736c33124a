/*
 * Abstract base for the app's activities that applies the saved locale and the manifest label as
 * title, and reports the current screen to YandexMetrica. attachBaseContext wraps the context in
 * the saved locale before anything else runs, and onCreate records which language was active.
 * onResume compares that recorded language with PrefsStore. If it changed, it recreates the
 * activity; otherwise it sends a user profile naming this screen.
 */
package z.adv

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.profile.Attribute
import com.yandex.metrica.profile.UserProfile
import z.adv.app.PrefsStore
import z.adv.utils.LocaleHelper

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Language read from PrefsStore in onCreate; onResume compares against it to spot a change
     * made while this activity was not in front.
     */
    private var initialLang: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initialLang = PrefsStore.instance.getLang(this)
        LocaleHelper.setContextLocale(this)

        resetActivityTitle(this)
    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()


        if (initialLang != PrefsStore.instance.getLang(this)) {
            // language was changed, kill this activity and start new
            finish()
            // finish plus startActivity with the same intent recreates the activity, so
            // attachBaseContext applies the new locale; return skips reporting for the instance
            // being closed.
            startActivity(intent)
            return
        }

        reportUserProfile(UserProfile.newBuilder().apply(
                Attribute.customString("last_screen").withValue(javaClass.simpleName)
        ))
    }

    private fun reportUserProfile(profileBuilder: UserProfile.Builder) {
        profileBuilder.apply(Attribute.customNumber("app_id").withValue(9.0))
        // uid is added only once app.started is true; until then the profile carries app_id and
        // last_screen alone.
        if (app.started) {
            profileBuilder.apply(Attribute.customNumber("uid").withValue(app.uid.toDouble()))
        }

        val profile = profileBuilder.build()
        YandexMetrica.reportUserProfile(profile)
    }

    override fun attachBaseContext(base: Context) {
        // Wrapping the base context makes resources resolve in the saved locale from the start.
        super.attachBaseContext(LocaleHelper.setContextLocale(base))
    }

    private fun resetActivityTitle(activity: Activity) {
        try {
            val info = activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
            // labelRes of 0 means the activity has no label resource, so the application label is
            // tried; if both are 0 the title is left as it was.
            if (info.labelRes != 0) {
                activity.setTitle(info.labelRes)
            } else {
                val appInfo = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
                if (appInfo.labelRes != 0) activity.setTitle(appInfo.labelRes)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.toString()
        }

    }
}
