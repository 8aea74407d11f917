/*
 * Keeps the API base URL and bearer token in one private preferences file: set writes both
 * together, each getter returns null for a missing or empty value, and clear removes both.
 */
package expo.modules.jambomedia.offline

import android.content.Context
import android.content.SharedPreferences

/**
 * The API base URL and bearer token the native downloader needs, stored in app-private
 * preferences.
 */
internal object OfflineConfig {
  private const val PREFS = "jambo.offline.config"
  private const val KEY_BASE_URL = "api_base_url"
  private const val KEY_TOKEN = "auth_token"

  fun set(
    context: Context,
    baseUrl: String,
    token: String,
  ) {
    prefs(context)
      .edit()
      .putString(KEY_BASE_URL, baseUrl.trimEnd('/'))
      .putString(KEY_TOKEN, token)
      .apply()
  }

  fun baseUrl(context: Context): String? =
    prefs(context).getString(KEY_BASE_URL, null)?.takeIf { it.isNotEmpty() }

  fun token(context: Context): String? =
    prefs(context).getString(KEY_TOKEN, null)?.takeIf { it.isNotEmpty() }

  /**
   * An empty token or base URL counts as not configured.
   */
  fun isConfigured(context: Context): Boolean = baseUrl(context) != null && token(context) != null

  fun clear(context: Context) {
    prefs(context).edit().clear().apply()
  }

  /**
   * MODE_PRIVATE: this file holds a bearer token.
   */
  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
