package base

import android.content.Context
import android.content.res.Configuration
import android.view.Display
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * Shows every screen in the language the user chose, kept in the "lang" preferences.
 */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        val locale = Locale(getLanguage(newBase))
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    /**
     * The display of this screen's window: the configuration context made above is tied to none.
     */
    override fun getDisplay(): Display = windowManager.defaultDisplay

    /**
     * The chosen language, or the device's until one is chosen.
     */
    fun getLanguage(context: Context): String =
        prefs(context).getString(KEY_LANG, null) ?: Locale.getDefault().language

    fun setLanguage(context: Context, lang: String) {
        prefs(context).edit().putString(KEY_LANG, lang).apply()
    }

    fun isLanguageSelected(context: Context): Boolean = prefs(context).contains(KEY_LANG)

    private fun prefs(context: Context) = context.getSharedPreferences("lang", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_LANG = "lang"
    }
}
