/*
 * Drives the JamboGoogle module through Host.call, as the JS bundle would, on a Robolectric app
 * launched with or without a Play services package. Sign-in answers with a map whose "kind" is
 * "token", "cancelled" or "failed". The token's audience is read from its payload. The test that
 * sets the provider's static cancel flag clears it again before leaving.
 */
package expo.modules.jambogoogle

import com.cylarix.app.Host
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.playservices.PlayServicesCredentialProvider

@RunWith(RobolectricTestRunner::class)
class JamboGoogleTest {
  /**
   * Answers come back as a map; a rejected call surfaces instead as Host.JsError.
   */
  private fun signIn(clientId: String) = Host.call("JamboGoogle", "signIn", clientId) as Map<*, *>

  /**
   * The second dot-separated part of the ID token is base64url JSON, and its "aud" claim names the
   * client ID the token was issued for.
   */
  private fun audience(token: Any?) =
    JSONObject(String(Base64.getUrlDecoder().decode((token as String).split(".")[1]))).getString("aud")

  /** GoogleApiAvailability also wants Play services signed by Google, which no package here is. */
  @Test
  fun isAvailableAnswersFromGoogleApiAvailability() {
    Host.launch()
    assertEquals(false, Host.call("JamboGoogle", "isAvailable"))
    Host.installPlayServices()
    assertEquals(false, Host.call("JamboGoogle", "isAvailable"))
  }

  @Test
  fun signInAnswersAnIdTokenForEachClientId() {
    Host.installPlayServices()
    Host.launch()
    val a = signIn("client-a.apps.googleusercontent.com")
    val b = signIn("client-b.apps.googleusercontent.com")
    assertEquals("token", a["kind"])
    assertEquals("client-a.apps.googleusercontent.com", audience(a["idToken"]))
    assertEquals("client-b.apps.googleusercontent.com", audience(b["idToken"]))
    assertNotEquals(a["idToken"], b["idToken"])
  }

  @Test
  fun dismissedPickerIsCancelled() {
    Host.installPlayServices()
    Host.launch()
    // This static flag is shared by every test in the process, hence the finally block below.
    PlayServicesCredentialProvider.cancels = true
    try {
      val result = signIn("client-a")
      assertEquals("cancelled", result["kind"])
      assertTrue((result["reason"] as String).isNotEmpty())
    } finally {
      PlayServicesCredentialProvider.cancels = false
    }
  }

  @Test
  fun withoutPlayServicesNoProviderAnswersAndSignInFails() {
    Host.launch()
    val result = signIn("client-a")
    assertEquals("failed", result["kind"])
    assertTrue(result["reason"] as String, "no provider dependencies found" in result["reason"] as String)
  }

  @Test
  fun signInNeedsTheCurrentActivity() {
    // Before any launch there is no current activity, and after pause, stop and destroy there is
    // none again; both times the call is rejected with this code instead of answering a "failed"
    // map.
    assertEquals("ERR_MISSING_ACTIVITY", assertThrows(Host.JsError::class.java) { signIn("client-a") }.code)
    Host.launch().pause().stop().destroy()
    assertEquals("ERR_MISSING_ACTIVITY", assertThrows(Host.JsError::class.java) { signIn("client-a") }.code)
  }
}
