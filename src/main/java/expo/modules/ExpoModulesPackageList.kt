/* What Expo's autolinking generates for the app at build time: the Expo modules it links. */
package expo.modules

import expo.modules.jambogoogle.JamboGoogleModule
import expo.modules.jambomedia.JamboMediaModule
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module

class ExpoModulesPackageList : ModulesProvider {
  override fun getModulesList(): List<Class<out Module>> =
    listOf(JamboGoogleModule::class.java, JamboMediaModule::class.java)
}
