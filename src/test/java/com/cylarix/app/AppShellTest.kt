/*
 * Launches the app under Robolectric through Host and checks its shell. The tests cover splash
 * registration, the main surface, the two registered Expo modules, density scaling on televisions,
 * back-press behaviour by API level, and how configuration changes are delivered. Each test starts
 * from Host.launch, which resets the device first.
 */
package com.cylarix.app

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.uimanager.DisplayMetricsHolder
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
  @Test
  fun launchRegistersTheSplashSetsUpMainAndHoldsBothModules() {
    val activity = Host.launch().get()
    assertSame(activity, SplashScreenManager.activity)
    assertEquals("main", Host.app.reactHost.surface!!.moduleName)
    assertEquals(setOf("JamboGoogle", "JamboMedia"), Host.expo.registry.keys)
    assertSame(activity, Host.expo.currentActivity)
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
  fun tvUnder1280dpIsScaledForTheDesktopLayout() {
    val activity = Host.launch().get()
    // An xhdpi screen at 960dp is 1920 pixels wide, and 1920 divided by 1.5 gives exactly 1280dp.
    // Density is scaled from 2 down to 1.5 everywhere it is read.
    assertEquals(1.5f, activity.resources.displayMetrics.density)
    assertEquals(1.5f, Host.app.resources.displayMetrics.density)
    assertEquals(1.5f, DisplayMetricsHolder.getWindowDisplayMetrics().density)
    assertEquals(1.5f, DisplayMetricsHolder.getScreenDisplayMetrics().density)
  }

  @Test
  @Config(qualifiers = "w1920dp-h1080dp-land-television-xhdpi")
  fun tvAt1280dpOrMoreIsLeftAlone() {
    // 1920dp is already 1280dp or more, so xhdpi keeps its density of 2.
    assertEquals(2f, Host.launch().get().resources.displayMetrics.density)
  }

  @Test
  @Config(qualifiers = "w400dp-h800dp-xhdpi")
  fun phoneIsLeftAlone() {
    assertEquals(2f, Host.launch().get().resources.displayMetrics.density)
  }

  @Test
  fun backOnApi30MovesTheRootTaskToTheBack() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      val activity = Host.launch().get()
      activity.onBackPressed()
      assertFalse(activity.isFinishing)
    } finally {
      // Resetting SDK_INT in finally means later tests in the same run never see 30, even if this
      // test fails.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  @Test
  fun backAbove30FinishesTheRootActivity() {
    val activity = Host.launch().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun configurationChangeReachesTheLifecycleDispatcher() {
    val seen = mutableListOf<Configuration>()
    ApplicationLifecycleDispatcher.listeners +=
      object : ApplicationLifecycleListener {
        override fun onConfigurationChanged(newConfig: Configuration) {
          seen += newConfig
        }
      }
    Host.changeConfiguration(Host.launch(), "+land")
    // single() also fails if the listener heard more than one change.
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, seen.single().orientation)
  }
}
