package com.cylarix.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.app.Service
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import android.os.Looper
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import expo.modules.jambomedia.StreamSessionCache
import expo.modules.jambomedia.offline.DownloadEngine
import expo.modules.jambomedia.offline.JamboDownloadService
import expo.modules.jambomedia.offline.OfflineCache
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.Security
import java.time.Duration
import kotlin.math.sin
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowStatFs
import standin.keystore.AndroidKeyStoreProvider

/**
 * The host's part around the app under Robolectric: Android starting the app, the device's
 * services, and a caller standing in for the JS bundle.
 */
object Host {
  val app: MainApplication
    get() = RuntimeEnvironment.getApplication() as MainApplication

  val expo: AppContext
    get() = app.reactHost.nativeModules.filterIsInstance<AppContext>().single()

  /**
   * The device: its keystore, free space on the files volume (8 GiB of 16), and no framework
   * credential service (Robolectric's never answers), so that androidx.credentials uses the
   * provider that the app's manifest declares.
   */
  fun device() {
    restartProcess()
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    ShadowStatFs.registerStats(app.filesDir, 4_194_304, 2_097_152, 2_097_152)
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    network(metered = false)
  }

  /**
   * Robolectric gives each test a new Application but keeps the app's singletons: they are let go
   * here, as a new process would start without them.
   */
  private fun restartProcess() {
    fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    runCatching { (field(DownloadEngine::class.java, "manager").get(null) as DownloadManager?)?.release() }
    field(DownloadEngine::class.java, "manager").set(null, null)
    (field(DownloadService::class.java, "downloadManagerHelpers").get(null) as MutableMap<*, *>).clear()
    field(JamboDownloadService::class.java, "helper").set(null, null)
    OfflineCache.wipe(app)
    StreamSessionCache.wipe(app)
    field(OfflineCache::class.java, "database").set(null, null)
    services.clear()
  }

  /**
   * The active network: Wi-Fi, or a metered mobile link; the callbacks that it matches hear of the
   * change on the main looper. With [active] false the link comes up beside the active one.
   */
  @Suppress("DEPRECATION")
  fun network(metered: Boolean, active: Boolean = true) {
    val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    val type = if (metered) ConnectivityManager.TYPE_MOBILE else ConnectivityManager.TYPE_WIFI
    if (active) cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    val capabilities = ShadowNetworkCapabilities.newInstance()
    // What a working Wi-Fi or mobile link has, and a plain network request asks for.
    listOf(
      NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED,
      NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_NOT_VCN_MANAGED, NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED,
    ).forEach { shadowOf(capabilities).addCapability(it) }
    if (!metered) shadowOf(capabilities).addCapability(NET_CAPABILITY_NOT_METERED)
    cm.setNetworkCapabilities(ShadowNetwork.newInstance(type), capabilities)
  }

  private val services = mutableMapOf<String, ServiceController<out Service>>()
  private var startId = 0

  /** Android creates each service the app starts once, hands it every start command, and destroys it when it stops itself. */
  @Suppress("UNCHECKED_CAST")
  private fun startServices() {
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return
      val name = intent.component!!.className
      val controller = services.getOrPut(name) {
        Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
      }
      controller.withIntent(intent).startCommand(0, ++startId)
      if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)!!.destroy()
    }
  }

  /**
   * Installs Google Play services and the Play Store as enabled system apps of a recent version,
   * both signed with one stand-in key: Google's certificate is not available to sign them with.
   */
  @Suppress("DEPRECATION")
  fun installPlayServices() {
    for (name in listOf("com.google.android.gms", "com.android.vending")) {
      shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
          packageName = name
          versionCode = 250_000_000
          signatures = arrayOf(Signature("stand-in signing key".toByteArray()))
          applicationInfo = ApplicationInfo().apply {
            packageName = name
            enabled = true
            flags = ApplicationInfo.FLAG_SYSTEM
          }
        },
      )
    }
  }

  /** Android starts the launcher activity: create, start, resume. */
  fun launch(): ActivityController<MainActivity> {
    device()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /** A WAV file of [seconds] of 8 kHz mono 16-bit tone, named [name] in [folder]. */
  fun wav(folder: File, name: String, seconds: Int): File {
    val data = seconds * 16_000
    val out = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
    out.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
    out.putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
    out.put("data".toByteArray()).putInt(data)
    for (i in 0 until data / 2) out.putShort((sin(i * 0.3) * 8_000).toInt().toShort())
    return File(folder.apply { mkdirs() }, name).apply { writeBytes(out.array()) }
  }

  /** Android applies a configuration change to the application and to the activity in front. */
  fun changeConfiguration(activity: ActivityController<MainActivity>, qualifiers: String) {
    RuntimeEnvironment.setQualifiers(qualifiers)
    val config = app.resources.configuration
    app.onConfigurationChanged(config)
    activity.configurationChange(config)
  }

  class JsError(val code: String, message: String?) : Exception("$code: $message")

  /** Calls a module function as JS does and waits for its promise. */
  fun call(module: String, function: String, vararg args: Any?): Any? =
    settle { expo.callFunction(module, function, args.toList(), it) }

  fun callView(view: android.view.View, function: String, vararg args: Any?): Any? =
    settle { expo.callViewFunction(view, function, args.toList(), it) }

  private fun settle(start: (Promise) -> Unit): Any? {
    var result: Result<Any?>? = null
    start(
      object : Promise {
        override fun resolve(value: Any?) {
          result = Result.success(value)
        }

        override fun reject(code: String, message: String?, cause: Throwable?) {
          result = Result.failure(JsError(code, message))
        }
      },
    )
    runUntil { result != null }
    return result!!.getOrThrow()
  }

  /** Lets the app run, time passing on the main looper, until [done] holds. */
  fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      check(System.currentTimeMillis() < deadline) { "Timed out" }
      startServices()
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(2)
    }
  }
}
