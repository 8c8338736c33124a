/*
 * Applies the language saved in PrefsStore to a context's resources, and also to its application
 * context when that is a different object. setContextLocale drives the work and returns the first
 * context after updating it. updateResources always sets the JVM default locale first. If the
 * configuration already holds that locale, it stops there. Otherwise it rewrites the configuration
 * in place and asks App to refresh its UI context.
 */
package z.adv.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale
import z.adv.App
import z.adv.app.PrefsStore

class LocaleHelper {
  companion object {
    fun setContextLocale(context: Context): Context {
      val newLocale = Locale(PrefsStore.instance.getLang(context))
      val frameworkAppliedContext = updateResources(context, newLocale)
      val appContext = context.applicationContext
      // The application context holds its own resources, so it is updated separately, and that
      // call's return value is ignored.
      if (appContext != null && context != appContext) {
        updateResources(appContext, newLocale)
      }
      return frameworkAppliedContext
    }

    /**
     * Updates resources so additional steps needs to be taken to apply resources outside of wrapped
     * context.
     */
    private fun updateResources(context: Context, locale: Locale): Context {
      Locale.setDefault(locale)
      val resources = context.resources
      val configuration = resources.configuration
      val configLocale = getLocaleCompat(configuration)
      // With equal locales there is nothing to rewrite, so App is not asked to refresh.
      if (configLocale == locale) {
        return context
      }
      updateResourcesLocaleLegacy(context, locale)
      App.instance.updateUiContext(context)
      return context
    }

    private fun updateResourcesLocaleLegacy(context: Context, locale: Locale): Context {
      val resources = context.resources
      val configuration = resources.configuration
      configuration.setLocale(locale)
      resources.updateConfiguration(configuration, resources.displayMetrics)
      return context
    }

    @Suppress("DEPRECATION")
    private fun getLocaleCompat(configuration: Configuration): Locale {
      return if (isAtLeastSdkVersion(Build.VERSION_CODES.N)) {
        configuration.locales[0]
      } else configuration.locale
    }

    private fun isAtLeastSdkVersion(versionCode: Int): Boolean {
      return Build.VERSION.SDK_INT >= versionCode
    }
  }
}
