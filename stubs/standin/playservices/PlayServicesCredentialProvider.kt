/*
 * Stand-in for Google Play services' account picker behind androidx.credentials (the provider that
 * credentials-play-services-auth declares for devices without the framework credential service).
 * It is there where the com.google.android.gms package is installed and enabled; the real provider
 * asks GoogleApiAvailability, which needs the package signed with Google's own certificate, so it
 * can never say SUCCESS here. It picks one stand-in account without UI and answers a Sign in with
 * Google request with a GoogleIdTokenCredential whose ID token is a JWT for the requested client id
 * ("aud"), HMAC-signed with a stand-in key. Set [cancels] to have the user dismiss the picker.
 */
package standin.playservices

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.ClearCredentialUnsupportedException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** The manifest entry that carries the provider's class name, as the library's manifest has it. */
class PlayServicesProviderHolder : Service() {
  override fun onBind(intent: Intent?) = null
}

class PlayServicesCredentialProvider(private val context: Context) : CredentialProvider {
  companion object {
    /** When set, the user dismisses the account picker. */
    @Volatile var cancels = false
    const val ACCOUNT_ID = "100000000000000000001"
    const val ACCOUNT_EMAIL = "standin.user@gmail.com"
  }

  override fun isAvailableOnDevice(): Boolean =
    try {
      context.packageManager.getApplicationInfo("com.google.android.gms", 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }

  override fun onGetCredential(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
  ) {
    val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
    executor.execute {
      when {
        cancels -> callback.onError(GetCredentialCancellationException("activity is cancelled by the user."))
        option == null -> callback.onError(NoCredentialException("no Sign in with Google option"))
        else -> callback.onResult(GetCredentialResponse(credential(option)))
      }
    }
  }

  private fun credential(option: GetSignInWithGoogleOption): GoogleIdTokenCredential {
    val now = System.currentTimeMillis() / 1000
    val payload = JSONObject()
      .put("iss", "https://accounts.google.com").put("azp", option.serverClientId).put("aud", option.serverClientId)
      .put("sub", ACCOUNT_ID).put("email", ACCOUNT_EMAIL).put("email_verified", true)
      .put("iat", now).put("exp", now + 3600).putOpt("nonce", option.nonce)
    val signed = "${b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())}.${b64(payload.toString().toByteArray())}"
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("standin.playservices".toByteArray(), "HmacSHA256")) }
    return GoogleIdTokenCredential.Builder()
      .setId(ACCOUNT_EMAIL).setDisplayName("Stand-in User")
      .setIdToken("$signed.${b64(mac.doFinal(signed.toByteArray()))}")
      .build()
  }

  private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

  override fun onCreateCredential(
    context: Context,
    request: CreateCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
  ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

  override fun onClearCredential(
    request: ClearCredentialStateRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<Void?, ClearCredentialException>,
  ) = executor.execute { callback.onError(ClearCredentialUnsupportedException()) }
}
