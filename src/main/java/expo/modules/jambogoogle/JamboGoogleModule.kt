package expo.modules.jambogoogle

import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

private const val TAG = "JamboGoogle"

/**
 * Native Google sign-in, exposed to JS as the native module `JamboGoogle`.
 *
 * Uses `androidx.credentials` with Google's Sign in with Google option and hands Google's ID token
 * to JS.
 *
 * Result shapes (resolved as literals, never thrown as errors):
 *   { kind: 'token', idToken: string }     — signed in; `idToken` is Google's ID token
 *   { kind: 'cancelled', reason: string }  — the credential request was cancelled
 *   { kind: 'failed', reason: string }     — anything else
 */
class JamboGoogleModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("JamboGoogle")

    // Reports whether Google Play services are available for the current React context.
    AsyncFunction("isAvailable") {
      // No React context means the check cannot run, reported as unavailable.
      val context = appContext.reactContext ?: return@AsyncFunction false
      GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
        ConnectionResult.SUCCESS
    }

    AsyncFunction("signIn") Coroutine { webClientId: String ->
      val activity =
        appContext.currentActivity
          ?: throw Exceptions.MissingActivity()

      val option =
        GetSignInWithGoogleOption.Builder(webClientId).build()

      val request =
        GetCredentialRequest.Builder()
          .addCredentialOption(option)
          .build()

      try {
        // Created per call from the current activity so the picker attaches to it.
        val credentialManager = CredentialManager.create(activity)
        // Suspends until the user picks an account or the request fails.
        val response = credentialManager.getCredential(activity, request)
        val credential = response.credential

        if (
          credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
          val googleIdTokenCredential =
            GoogleIdTokenCredential.createFrom(credential.data)
          mapOf("kind" to "token", "idToken" to googleIdTokenCredential.idToken)
        } else {
          // Any other credential type is reported as a failure.
          failed("unexpected credential type ${credential.type}")
        }
      } catch (e: GetCredentialCancellationException) {
        // Reported as a cancellation rather than a failure; logged so it stays visible in logcat.
        Log.i(TAG, "Google sign-in cancelled: ${e.message}")
        // A null message becomes an empty reason so JS always gets a string.
        mapOf("kind" to "cancelled", "reason" to (e.message ?: ""))
      } catch (e: GetCredentialException) {
        // Caught after the cancellation subclass, so cancellations never reach here.
        failed("${e.type}: ${e.message}")
      } catch (e: GoogleIdTokenParsingException) {
        // A fixed reason is returned rather than the exception text.
        failed("Google's credential could not be read")
      }
    }
  }

  /** Logs why the sign-in failed and returns the literal JS reads as a failure. */
  private fun failed(reason: String): Map<String, Any> {
    Log.w(TAG, "Google sign-in did not complete: $reason")
    // Resolved, not thrown, so JS handles failures through the same result shape.
    return mapOf("kind" to "failed", "reason" to reason)
  }
}
