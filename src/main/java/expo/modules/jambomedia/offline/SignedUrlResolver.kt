package expo.modules.jambomedia.offline

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Resolves a `jambo://download/{uuid}` URI to a freshly signed URL immediately before a
 * connection is made.
 *
 * The resolved spec keeps [Companion.cacheKeyOf] as its key, so the cache key is never the signed
 * URL.
 */
internal class SignedUrlResolver(
    context: Context,
) : ResolvingDataSource.Resolver {
    /**
     * The application context is held so a resolver kept by the player does not keep an Activity
     * alive.
     */
    private val app = context.applicationContext

    override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
        val uuid = uuidOf(dataSpec.uri) ?: return dataSpec
        val signed = fetchSignedUrl(uuid) ?: throw IOException("Could not get a download URL for $uuid.")

        return dataSpec
            .buildUpon()
            .setUri(Uri.parse(signed))
            .setKey(cacheKeyOf(uuid))
            .build()
    }

    /**
     * GET {base}/downloads/{uuid}/source, Authorization: Bearer …
     *
     * Returns null when offline access is not configured or the response carries no URL.
     */
    private fun fetchSignedUrl(uuid: String): String? {
        // Both values are read on every resolution, so a token set later through
        // configureOffline() takes effect without rebuilding the player.
        val base = OfflineConfig.baseUrl(app) ?: return null
        val token = OfflineConfig.token(app) ?: return null

        val connection = URL("$base/downloads/$uuid/source").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Accept", "application/json")
        connection.connectTimeout = 20_000
        connection.readTimeout = 20_000

        // The try wraps every use of the connection, so it is always disconnected, including after
        // the throws below.
        return try {
            // A 4xx means the server refused: record the download as failed.
            if (connection.responseCode in 400..499) {
                // Only 4xx answers mark the licence failed; 5xx and other codes just fail this
                // read, so it can be retried.
                markRefused(uuid)
                throw IOException("Refused by the server (${connection.responseCode}) for $uuid.")
            }
            if (connection.responseCode !in 200..299) {
                throw IOException("Unexpected ${connection.responseCode} resolving $uuid.")
            }

            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // If "data" is missing, the method returns null and resolveDataSpec throws its "Could
            // not get a download URL" error.
            val data = json.optJSONObject("data") ?: return null

            // Anchor the clock to the server's time.
            AnchoredClock.anchor(app, data.optLong("server_time", 0))

            // optString returns "" for a missing key, which becomes null here.
            data.optString("url").takeIf { it.isNotEmpty() }
        } finally {
            connection.disconnect()
        }
    }

    private fun markRefused(uuid: String) {
        try {
            // The existing bytesDone is kept so progress is not reset; a missing record gives 0.
            LicenceVault(app).recordProgress(uuid, LicenceVault(app).find(uuid)?.bytesDone ?: 0, "failed")
        } catch (_: Throwable) {
            // Best effort.
        }
    }

    companion object {
        private const val SCHEME = "jambo"
        private const val HOST = "download"

        /** jambo://download/{uuid} */
        fun uriFor(uuid: String): Uri = Uri.parse("$SCHEME://$HOST/$uuid")

        /**
         * The value every byte is cached under.  Never derived from the signed URL.
         */
        fun cacheKeyOf(uuid: String): String = "jambo:$uuid"

        /**
         * Both scheme and host must match; any other URI, or an empty last segment, yields null.
         */
        fun uuidOf(uri: Uri): String? {
            if (uri.scheme != SCHEME || uri.host != HOST) return null
            return uri.lastPathSegment?.takeIf { it.isNotEmpty() }
        }
    }
}
